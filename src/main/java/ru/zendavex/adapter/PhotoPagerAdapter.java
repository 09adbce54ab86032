/*
 * Full-screen swipeable photo viewer. Each page inflates a zoomable LPImageViewTouch, registers
 * the surrounding panels with it and loads the photo's thumb URL through ImageLoaderHelper. The
 * load listener shows a progress bar and placeholder while loading, retries on failure, and
 * enables fitting and double-tap once loaded. updatePhotos replaces the page list from an Album,
 * optionally moving the chosen photo to the front. getItemPosition returns POSITION_NONE, so the
 * pager rebuilds every page after a data change. The fragment and pager are held only through weak
 * references.
 */
package ru.zendavex.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gamemeet.datingapp.best.date.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.backend.image.ImageLoadingListener;
import ru.zendavex.data.Album;
import ru.zendavex.data.Photo;
import ru.zendavex.ui.AlbumsTabFragment;
import ru.zendavex.ui.LPImageViewTouch;
import ru.zendavex.ui.OtherUserPhotoFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.view.LPViewPager;

public class PhotoPagerAdapter extends PagerAdapter {
    private List<Photo> photos = new ArrayList<Photo>();
    private final LayoutInflater inflater;
    /**
     * Set in the constructor when the wrapping fragment is an OtherUserPhotoFragment whose
     * initState() returns 2; it decides whether the other-user panels are handed to each photo
     * view.
     */
    private boolean isSelfView = false;
    private View rootView;
    private Activity activity;
    private WeakReference<Fragment> parentFragment;
    private WeakReference<LPViewPager> pagerRef;
    /**
     * Read by each page's listener when loading starts, so setPlaceholder must run before pages
     * are instantiated; until then it is 0.
     */
    private int placeholderResId;

    public PhotoPagerAdapter(final Activity activity, final View rootView, final Fragment fragmentWrapper, final LPViewPager pager, int stubResId) {
        inflater = activity.getLayoutInflater();
        this.activity = activity;
        this.rootView = rootView;
        parentFragment = new WeakReference<Fragment>(fragmentWrapper);
        pagerRef = new WeakReference<LPViewPager>(pager);
        if (fragmentWrapper instanceof OtherUserPhotoFragment &&
                ((OtherUserPhotoFragment) fragmentWrapper).initState() == 2) {
            isSelfView = true;
        }

    }

    /**
     * Returns null and adds nothing when position is outside the list; otherwise the inflated page
     * is added to container and returned as the page key.
     */
    public View createPageView(final ViewGroup container, final int position) {
        if (photos != null && position < photos.size()) {
            final Photo photo = photos.get(position);
            final View view = inflater.inflate(R.layout.view_user_photo, null);
            final LPImageViewTouch photoView = (LPImageViewTouch) view.findViewById(R.id.view_user_photo_img_view_touch_photo);

            // Zoom is limited to 1x–12x, and double-tap stays off with the image shown unscaled
            // until loading completes.
            photoView.setMinScale(1.0f);
            photoView.setMaxScale(12.0f);
            photoView.setDoubleTapEnabled(false);

            photoView.setDisplayType(ImageViewTouchBase.DisplayType.NONE);

            // Without a root view no panels are registered. The first entry is the activity's
            // navigation view on tablets and null elsewhere; the self view passes only that entry.
            if (rootView != null) {
                if (isSelfView) {
                    photoView.setViews(new View[]{
                            LPApplication.isTablet ? UserHomeActivity.adapter.navigationView : null});
                } else {
                    photoView.setViews(new View[]{
                            LPApplication.isTablet ? UserHomeActivity.adapter.navigationView : null,
                            rootView.findViewById(R.id.otheruser_photoalbum_buttons_wrapper),
                            rootView.findViewById(R.id.otheruser_photoalbum_fullscreen_rel_lay_bottom_panel),
                            rootView.findViewById(R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel)
                    });
                }
            }


            final ImageLoadingListener listener = new ImageLoadingListener() {
                // Every retry passes this same listener, so the counter is shared. retries-- > 0
                // lets failures 1–3 trigger a reload and stops at the fourth, giving at most four
                // attempts.
                int retries = 3;
                @Override
                public void onLoadingStarted(String imageUri, View targetView) {
                    photoView.setDoubleTapEnabled(false);
                    // show loading progress
                    View progress = view.findViewById(R.id.image_loader_progress);
                    progress.setVisibility(View.VISIBLE);
                    // show stub
                    ImageView stub = (ImageView) view.findViewById(R.id.loading_stub);
                    stub.setVisibility(View.VISIBLE);
                    stub.setImageResource(placeholderResId);
                }


                @Override
                public void onLoadingFailed(String imageUri, View targetView) {
                    // Hides the progress bar but keeps the placeholder visible after a failure.
                    hideLoading(view, true);

                    // при неудаче пробуем загрузить ещё до 3 раз
                    if (retries-- > 0) {
                        ImageLoaderHelper.getInstance().loadImageWithSize(photo.getThumbUrl(), photoView, 0, true,
                                300, null, this, 5, 0, 0);

                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View targetView, com.bumptech.glide.load.resource.drawable.GlideDrawable loadedImage) {
                    hideLoading(view, false);

                    // Fitting and double-tap zoom are switched on only once a real image is in
                    // place.
                    photoView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                    photoView.setDoubleTapEnabled(true);
                }
            };


            ImageLoaderHelper.getInstance().loadImageWithSize(photo.getThumbUrl(), photoView, 0, true,
                    300, null, listener, 5, 0, 0);


            container.addView(view);
            return view;
        }

        return null;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        return createPageView(container, position);
    }

    @Override
    public int getCount() {
        return photos != null ? photos.size() : 0;
    }

    @Override
    public boolean isViewFromObject(final View arg0, final Object arg1) {
        // instantiateItem returns the page view itself, so an identity comparison is enough.
        return arg0 == (View) arg1;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    /**
     * Works on a copy of the album's photos. Unless the parent fragment is an AlbumsTabFragment
     * (or has been collected), the photo at position moves to the front: [A,B,C] with position 2
     * becomes [C,A,B]. Position 0 or an out-of-range position keeps the order. The copy replaces
     * photos only when the size or any URL differs in order, and the method returns true when
     * nothing changed. The pager is not notified here.
     */
    public boolean updatePhotos(Album album, int position){
        List<Photo> copy = new ArrayList<Photo>(album.photos);
        boolean equals = false;
        Log.v("TEST","parentFragment.get():"+parentFragment.get());


        if (!(parentFragment.get() instanceof AlbumsTabFragment) && position>0 && position<copy.size()) {
            Photo tmp = copy.get(position);
            copy.remove(position);
            copy.add(0,tmp);
        }

        if (photos.size() == copy.size()) {
            equals = true;
            for (int i=0; i < photos.size(); i++) {
                if (!photos.get(i).url.equals(copy.get(i).url)) {
                    equals = false;
                    break;
                }
            }
        }

        if (!equals) {
            photos.clear();
            photos.addAll(copy);
        }

        return equals;
    }

    /**
     * Returns null for positions at or past the end.
     */
    public Photo getPhoto(final int position) {
        return (position < getCount()) ? photos.get(position) : null;
    }


    /**
     * With leaveStub true only the progress bar is hidden, with false both are; views not found
     * are skipped.
     */
    private void hideLoading(final View parentView, final boolean leaveStub) {
        if (parentView != null) {
            // hide loading progress
            final View progress = parentView.findViewById(R.id.image_loader_progress);
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }

            // hide loading stub
            if (!leaveStub) {
                final View stub = parentView.findViewById(R.id.loading_stub);
                if (stub != null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setPlaceholder(int photoResId) {
        placeholderResId = photoResId;
    }



    @Override
    public int getItemPosition(Object object) {
        // Marks every page as gone after notifyDataSetChanged, so ViewPager destroys and
        // re-instantiates each one from the current list, which reloads every image.
        return POSITION_NONE;
    }

}

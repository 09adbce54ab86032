/*
 * Shows one album of the current user in a full-screen pager with a caption of the form "pos from
 * len", marked for the avatar, hidden or cover photo, and with a settings action that opens a
 * popup of photo operations. The album is set with setAlbum before display or, after recreation,
 * loaded by id from the saved bundle. Each popup choice runs one API client call on a ProgressTask
 * and saves the albums on success. After a successful call, the pager is rebuilt at the same
 * position, or the screen is left when the album is empty. actionInProgress stops a second popup
 * while a call runs, and prepareMenu adds the item with id 1 that onOptionsItemSelected answers.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.activeandroid.sebbia.Model;
import com.gamemeet.datingapp.best.date.R;

import ru.zendavex.adapter.PhotoPagerAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.view.LPViewPager;

public class UserPhotoFullscreenFragment extends BaseFragment {
    private Album album;
    private Activity activity;
    private User user;
    private float startX;
    private float startY;
    /**
     * The pager index shown first; it is set through setStartPosition, which clamps it, or
     * restored from "startPos".
     */
    private int startPosition;
    private PhotoPagerAdapter photoPagerAdapter;
    private LPViewPager photoPager;
    private TextView positionText;
    /**
     * True from a popup task's onPreExecute until its handleResult, and while true
     * onOptionsItemSelected shows no popup.
     */
    private boolean actionInProgress;

    public UserPhotoFullscreenFragment() {
        this.startX = -2.1474836E09F;
        this.startY = -2.1474836E09F;
        this.startPosition = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.user = LPApplication.getInstance().getApiClient().getCurrentUser();
        // State is restored only when no album was set through setAlbum; the album id and start
        // position come from the keys written in onSaveInstanceState().
        if ((savedInstanceState != null) && (savedInstanceState.containsKey("user_album_id")) && album == null) {
            // ActiveAndroid's Model.load returns null when no row has this id, and album then
            // stays null.
            Album savedAlbum = Model.load(Album.class, savedInstanceState.getLong("user_album_id", 0));
            if (savedAlbum != null) {
                savedAlbum.loadPhotos();
                album = savedAlbum;
            }
            // Read even when the album failed to load; a missing key gives 0.
            this.startPosition = savedInstanceState.getInt("startPos");
        }
        this.rootView = inflater.inflate(R.layout.fragment_user_photoalbum_fullscreen, null);
        this.activity = getActivity();
        this.actionInProgress = false;
        UserHomeActivity.contentView = rootView;
        UserHomeActivity.getInstance().onDataReady();
        this.rootView.findViewById(R.id.photo_before_loading_stub).setVisibility(View.GONE);

        View linLayUpRootView = this.rootView.findViewById(R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel);
        // Moves the top panel above the pager in drawing order.
        linLayUpRootView.bringToFront();
        ImageView img = (ImageView) this.rootView.findViewById(R.id.stub);
        img.setImageResource(LPApplication.getInstance().getDefaultAvatarRes(this.user));
        this.photoPager = ((LPViewPager) this.rootView.findViewById(R.id.user_photoalbum_pag_view_image));
        this.photoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The caption is rebuilt on each onPageSelected callback.
                releaseState();
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
        this.photoPagerAdapter = new PhotoPagerAdapter(getActivity(), this.rootView, this, this.photoPager, LPApplication.getInstance().getDefaultAvatarRes(this.user));
        this.photoPager.setAdapter(this.photoPagerAdapter);
        this.positionText = ((TextView) this.rootView.findViewById(R.id.otheruser_photoalbum_fullscreen_tv_position));
        initState();
        return this.rootView;
    }


    private void initState() {
        if (getActivity() == null) {
            return;
        }

        // Loads the album into the adapter, jumps to startPosition without animation and rebuilds
        // the caption; it runs at creation and after every successful popup action.
        photoPagerAdapter.updatePhotos(this.album, 0);
        this.photoPagerAdapter.notifyDataSetChanged();
        this.photoPager.setCurrentItem(startPosition, false);
        releaseState();
    }

    private void releaseState() {
        if (getActivity() == null) {
            return;
        }
        // The caption is 1-based, so pager item 0 shows as "1 from N".
        int pos = this.photoPager.getCurrentItem() + 1;
        int len = this.photoPagerAdapter.getCount();

        String str = "";
        // The mark is skipped when there is no album, the index is past the count, or the page has
        // no photo.
        if ((this.album != null) && (this.photoPager.getCurrentItem() < len)
                && (this.photoPagerAdapter.getPhoto(this.photoPager.getCurrentItem()).asPhoto() != null)) {
            if (this.album.main) {
                boolean inAva = (this.user.avatarPhotoIndex == this.photoPagerAdapter.getPhoto(photoPager.getCurrentItem()).asPhoto().photoId);
                boolean isHidden = ((this.photoPagerAdapter.getPhoto(this.photoPager.getCurrentItem()).asPhoto().state == 2));

                if ((inAva || isHidden)) {
                    // For example, a main-album photo that is both avatar and hidden gets " (" +
                    // str_avatar + " " + str_and + " " + str_hidden + ")", and one that is only
                    // hidden gets " (" + str_hidden + ")".
                    str = " (" + (inAva ? getResources().getText(R.string.str_avatar) : "") + (((inAva) && (isHidden)) ? " " + getResources().getText(R.string.str_and) + " " : "") + (isHidden ? getResources().getText(R.string.str_hidden) : "") + ")";
                }
            } else {
                // A negative coverId never matches, so no thumbnail mark is shown then.
                if ((this.album.coverId >= 0) && (this.photoPagerAdapter.getPhoto(this.photoPager.getCurrentItem()).asPhoto().photoId == this.album.coverId)) {
                    str = "(" + getResources().getText(R.string.str_thumbnail) + ")";
                }
            }
        }
        // An empty album shows str_cant_photo in place of the counter.
        if (len != 0) {
            this.positionText.setText(new StringBuilder().append(pos).append(" ").append(getResources().getText(R.string.str_from)).append(" ").append(len).append(str).toString());
        } else {
            this.positionText.setText(R.string.str_cant_photo);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // The icon is dimmed to alpha 50 while a task runs and set back to 255 in
            // handleResult.
            final Drawable icon = item.getIcon();
            PopupMenu popup = new PopupMenu(activity, this.rootView.findViewById(R.id.otheruser_photoalbum_buttons_wrapper));
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.manage_photo_popup_menu, popup.getMenu());
            // The popup is inflated before these checks; when there is nothing to act on or a task
            // is running, it is never shown, though the event still counts as handled.
            if ((this.album == null) || (this.photoPager == null) || (this.photoPager.getAdapter().getCount() == 0)
                    || (this.photoPagerAdapter == null) || (this.photoPagerAdapter.getCount() == 0) || (this.actionInProgress)) {
                return true;
            }
            // State 1 counts as blocked here, while releaseState treats state 2 as hidden.
            boolean blocked = this.photoPagerAdapter.getPhoto(this.photoPager.getCurrentItem()).asPhoto().state == 1;
            // Of the items handled below, this pruning leaves, in the main album: make_avatar
            // unless the photo is already the avatar or blocked, plus hide or unhide by state when
            // unblocked; in other albums: make_thumbnail unless the photo is already the cover;
            // delete stays in both.
            if ((!this.album.main) || (this.user.avatarPhotoIndex == this.photoPagerAdapter.getPhoto(this.photoPager.getCurrentItem()).asPhoto().photoId) || (blocked)) {
                popup.getMenu().removeItem(R.id.make_avatar);
            }
            if ((this.album.main) && (!blocked)) {
                if (this.photoPagerAdapter.getPhoto(this.photoPager.getCurrentItem()).asPhoto().state == 2) {
                    popup.getMenu().removeItem(R.id.hide);
                } else {
                    popup.getMenu().removeItem(R.id.unhide);
                }
                popup.getMenu().removeItem(R.id.make_thumbnail);
            } else {
                popup.getMenu().removeItem(R.id.unhide);
                popup.getMenu().removeItem(R.id.hide);
            }

            if (!this.album.main) {
                popup.getMenu().removeItem(R.id.make_avatar);
                if ((this.album.coverId >= 0) && (this.photoPagerAdapter.getPhoto(this.photoPager.getCurrentItem()).asPhoto().photoId == this.album.coverId)) {
                    popup.getMenu().removeItem(R.id.make_thumbnail);
                }
            } else {
                popup.getMenu().removeItem(R.id.make_thumbnail);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    // The item id and pager position are captured at click time, so the task acts
                    // on the photo shown when the choice was made even if the user swipes
                    // afterwards.
                    final int menuItemClicked = item.getItemId();
                    final int pos = photoPager.getCurrentItem();
                    icon.setAlpha(50);

                    ProgressTask task = new ProgressTask(activity) {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            return loadInBackground((Void[]) params);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            handleResult((ApiResponse) result);
                        }

                        protected ApiResponse loadInBackground(Void[] paramArrayOfVoid) {
                            // Item ids not matched below keep this default response.
                            ApiResponse result = new ApiResponse(-1, "", null);
                            switch (menuItemClicked) {
                                case R.id.make_avatar: {
                                    result = LPApplication.getInstance().getApiClient().setAvatarPhoto(photoPagerAdapter.getPhoto(pos).asPhoto());
                                    break;
                                }
                                case R.id.hide:
                                case R.id.unhide: {
                                    // One call serves both items: hide passes true and unhide
                                    // passes false.
                                    result = LPApplication.getInstance().getApiClient().setPhotoHidden(photoPagerAdapter.getPhoto(pos).asPhoto(), menuItemClicked == R.id.hide);
                                    break;
                                }
                                case R.id.make_thumbnail: {
                                    result = LPApplication.getInstance().getApiClient().setAlbumThumbnail(album, photoPagerAdapter.getPhoto(pos).asPhoto());
                                    break;
                                }
                                case R.id.delete: {
                                    result = LPApplication.getInstance().getApiClient().deletePhoto(album, photoPagerAdapter.getPhoto(pos).asPhoto());
                                    break;
                                }
                            }
                            // Albums are saved only when the call succeeds.
                            if (result.success) {
                                LPApplication.getInstance().getApiClient().getCurrentUser().saveAlbumsAndBlocks();
                            }
                            return result;
                        }

                        protected void handleResult(ApiResponse response) {
                            super.onPostExecute(response);
                            if ((UserPhotoFullscreenFragment.this.isAdded()) && (response.success)) {
                                // Deleting the last photo leaves the screen. Otherwise
                                // setStartPosition clamps the old index: deleting index 3 of 4
                                // photos leaves 3, so the pager reopens at 2.
                                if (album.photos.size() == 0) {
                                    UserPhotoFullscreenFragment.this.getActivity().onBackPressed();
                                } else {
                                    setStartPosition(pos);
                                    initState();
                                    if (UserHomeActivity.getInstance() != null) {
                                        UserHomeActivity.getInstance();
                                        UserHomeActivity.adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            // These lines run on failure too, so the menu works again after any
                            // result.
                            icon.setAlpha(255);
                            actionInProgress = false;
                        }

                        protected void onPreExecute() {
                            this.showDialog = false;
                            this.setShowProgress(false);
                            super.onPreExecute();
                            // Set after super.onPreExecute and cleared only in handleResult.
                            actionInProgress = true;
                        }
                    };

                    task.executeThreadPool(new Void[0]);


                    return true;
                }
            });

            popup.show();

        } else {
            return false;
        }
        return true;

    }

    public String getTitle() {
        if (getActivity() != null) {
            // Falls back to str_name_album_null when the album or its name is missing or empty,
            // and gives null without an activity.
            if (album != null && album.name != null && album.name.length() > 0) {
                return album.name;
            } else {
                return getActivity().getResources().getString(R.string.str_name_album_null);
            }
        }
        return null;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    @Override
    public void onSaveInstanceState(Bundle paramBundle) {
        super.onSaveInstanceState(paramBundle);
        // The "user_album_id" and "startPos" keys written here are the ones onCreateView reads
        // back.
        if ((this.user != null) && (this.user.getId() != null)) {
            paramBundle.putLong("user_id", this.user.getId());
        }
        if ((this.album != null) && (this.album.getId() != null)) {
            paramBundle.putLong("user_album_id", this.album.getId());
        }
        paramBundle.putInt("startPos", this.startPosition);
    }

    /**
     * Requires album to be set. Values at or above the photo count are clamped to the last index (3
     * photos, 5 becomes 2); an empty album gives 0.
     */
    public void setStartPosition(int paramInt) {
        if (paramInt >= this.album.photos.size()) {
            if (this.album.photos.size() != 0) {
                paramInt = this.album.photos.size() - 1;
            } else {
                paramInt = 0;
            }
        }
        this.startPosition = paramInt;
    }

    public boolean prepareMenu(Menu paramMenu) {
        // Value 2 is MenuItem.SHOW_AS_ACTION_ALWAYS; item id 1 is what onOptionsItemSelected handles.
        if (getActivity() != null && !UserHomeActivity.getInstance().isReady()) {
            paramMenu.add(0, 1, 0, getString(R.string.str_action_bar_menu_title_search)).setIcon(R.drawable.img_settings).setShowAsAction(2);
        }
        return true;
    }

    public void onVisible() {
    }
}

/*
 * Shows photo thumbnails in a horizontal list and opens a full-screen viewer for the tapped
 * photo's album. The viewer starts at that photo's index. The tap is honoured only while the host
 * fragment is still alive and reports itself ready; the fragment is then marked not ready, so
 * repeated taps do not open several viewers. `addAll` replaces the list's contents rather than
 * appending. Every `getView` call inflates a fresh row with its own click listener.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.gamemeet.datingapp.best.date.R;

import it.sephiroth.android.library.widget.HListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Photo;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.UserPhotoFullscreenFragment;

public class HorizontalPhotoAdapter extends BaseAdapter implements Appender<Photo> {

    private final static String TAG = PhotoGalleryAdapter.class.getSimpleName();
    /**
     * The caller's list itself; `addAll` and `clearPhotos` change it in place.
     */
    private ArrayList<Photo> photos;
    /**
     * Padded with null entries up to the highest position drawn, and cleared again whenever
     * `addAll` replaces the photos.
     */
    private ArrayList<WeakReference<View>> viewRefs = new ArrayList<>();
    private final Context context;
    private final LayoutInflater inflater;
    private HListView listView;
    /**
     * Held weakly, so the adapter does not keep a closed fragment in memory; `onClick` checks it
     * for null before use.
     */
    private WeakReference<Fragment> fragmentRef;

    public HorizontalPhotoAdapter(final Context context, final ArrayList<Photo>
            photos, HListView listView, final Fragment fragment) {
        this.photos = photos;
        this.context = context;
        this.listView = listView;
        inflater = (LayoutInflater) this.context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragmentRef = new WeakReference<>(fragment);
        viewRefs.ensureCapacity(photos.size());
    }

    @Override
    public int getCount() {
        return photos != null ? photos.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getPhoto(position);
    }

    /**
     * Returns null for an index at or past the end; the catch also turns any other out-of-range
     * index into null.
     */
    public Photo getPhoto(final int index) {
        if (index >= photos.size()) {
            return null;
        }
        Photo photo = null;
        try {
            photo = photos.get(index);
        } catch (IndexOutOfBoundsException e) {
        }
        return photo;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class PhotoHolder {
        ImageView imageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Photo photo = getPhoto(position);
        // Example: drawing position 3 while the list holds 1 entry adds 3 nulls, so its size
        // becomes 4.
        while (viewRefs.size() <= position) {
            viewRefs.add(null);
        }

        PhotoHolder holder;
        // `convertView` is ignored, so each row, and the listener bound to its position, is new.
        convertView = inflater.inflate(R.layout.view_row_photo_list_horiz, parent, false);
        holder = new PhotoHolder();
        holder.imageView = (ImageView) convertView.findViewById(R.id.search_result_horiz_item_btn_image);
        convertView.setTag(holder);
        ImageLoaderHelper.getInstance().loadFittedImage(photo.getThumbUrl(), holder.imageView,
                R.drawable.img_photos_icon_stub, true, 0, LPApplication.getInstance().
                        dpToPx(100), 300, null);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in this order: the fragment still exists and is ready, then the
                // photo exists, then its album exists. The later calls rely on the earlier checks
                // passing.
                if (fragmentRef.get() != null && ((BaseFragment) fragmentRef.get()).isReady() &&
                        getPhoto(position) != null && getPhoto(position).album != null) {
                    final UserPhotoFullscreenFragment fragment = new
                            UserPhotoFullscreenFragment();
                    fragment.setAlbum(getPhoto(position).album);
                    // index of the tapped photo within its album
                    int startPos = 0;
                    // Compares by reference, not `equals`. Example: the third photo of its album
                    // gives `startPos` 2; a photo not found leaves `startPos` equal to the album
                    // size.
                    for (Photo photo : getPhoto(position).album.photos) {
                        if (photo == getPhoto(position)) {
                            break;
                        }
                        startPos++;
                    }
                    fragment.setStartPosition(startPos);
                    // After showing the viewer, the host is set not ready, which blocks further
                    // taps until something sets it ready again.
                    UserHomeActivity.showFragment(fragment, "ru.zendavex.ui.UserCurrentAlbumViewFragment", false);
                    ((BaseFragment) fragmentRef.get()).setReady(false);
                }
            }
        });
        return convertView;
    }

    @Override
    public int addAll(Collection<? extends Photo> photos) {
        if (photos != null) {
            // The old contents are dropped first, so this replaces the photos. The return is the
            // size of the passed collection.
            clearPhotos();
            this.photos.addAll(photos);
            viewRefs.clear();
            viewRefs.ensureCapacity(this.photos.size());
        }
        return photos.size();
    }

    /**
     * Empties the shared list only; `viewRefs` is left as it is.
     */
    public void clearPhotos() {
        this.photos.clear();
    }
}

/*
 * Feeds a horizontal HListView with photo thumbnails from a shared list. Tapping a thumbnail opens
 * an AlbumsTabFragment on an Album holding every listed photo, starting at the tapped position.
 * The list can grow through addAll from the Appender interface, which also resets viewCache.
 */
package ru.zendavex.adapter;

import android.content.Context;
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
import ru.zendavex.data.Album;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.AlbumsTabFragment;
import ru.zendavex.ui.UserHomeActivity;

public class PhotoGalleryAdapter extends BaseAdapter implements Appender<Photo> {
    private static final String emptyTitle = "";
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Held by reference, not copied: addAll and getPhotos both work on the list the caller passed
     * in.
     */
    private ArrayList<Photo> photos;
    private HListView list;

    private ArrayList<WeakReference<View>> viewCache = new ArrayList();
    private OtherUser user;

    public PhotoGalleryAdapter(Context context, ArrayList<Photo> photos, OtherUser user, HListView movies_row){
        this.photos = photos;
        this.context = context;
        this.user = user;
        this.list = movies_row;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        viewCache.ensureCapacity(photos.size());


    }

    public ArrayList<Photo> getPhotos(){
        return photos;
    }

    public int getCount() {
        return photos.size();
    }


    public Object getItem(final int position) {
        return getPhoto(position);
    }

    /**
     * Returns null past the end; the catch also turns a negative position into null, since -1
     * passes the size check but makes get throw IndexOutOfBoundsException.
     */
    public Photo getPhoto(final int position) {
        if (position >= photos.size()) {
            return null;
        }

        Photo photo = null;

        try {
            photo = photos.get(position);
        } catch (IndexOutOfBoundsException ignored) {
        }
        return photo;
    }

    public long getItemId(final int position) {
        return position;
    }

    public View getView(final int position, final View cachedView, final ViewGroup parent) {
        final Photo photo = getPhoto(position);

        // Grows viewCache to at least position+1 slots; for example, position 4 on an empty list
        // adds five nulls.
        while (viewCache.size()<=position) {
            viewCache.add(null);
        }

        // A fresh row is inflated on every call and cachedView is not reused, so each row gets its
        // own holder and click listener.
        final View row_photo = inflater.inflate(R.layout.view_row_photo_list_horiz, parent, false);
        final PhotoViewHolder viewHolder = new PhotoViewHolder();
        viewHolder.image = (ImageView) row_photo.findViewById(R.id.search_result_horiz_item_btn_image);

        row_photo.setTag(viewHolder);
        // загрузка фотографий

        ImageLoaderHelper.getInstance().loadFittedImage(photo.getThumbUrl(),
                viewHolder.image, R.drawable.img_photos_icon_stub, true, 0, LPApplication.getInstance().dpToPx(100), 300, null);
        // The listener captures position, so the opened fragment starts at the tapped photo, and
        // the Album is filled at click time, so it includes photos appended after the row was
        // built.
        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlbumsTabFragment fragment =  new AlbumsTabFragment();
                fragment.setUser(user);
                Album album = new Album();
                album.photos.addAll(getPhotos());
                fragment.setAlbum(album);
                fragment.setPosition(position);
                UserHomeActivity.showFragment(
                        fragment,
                        "ru.zendavex.ui.ViewUserAlbumsPhotoFragment" ,
                        false);
            }
        });

        return row_photo;
    }

    /**
     * Appends and returns the size of the given collection, which equals the number added. This
     * method does not notify the list, so the caller has to.
     */
    public int addAll(Collection<? extends Photo> collection) {
        if (collection!=null) {
            photos.addAll(collection);
            viewCache.clear();
            viewCache.ensureCapacity(photos.size());
        }

        return collection.size();
    }


    /**
     * Tag object attached to each row; it holds only the thumbnail view.
     */
    private class PhotoViewHolder
    {
        ImageView image;
    }
}

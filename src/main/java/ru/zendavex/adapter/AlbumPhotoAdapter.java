/*
 * Builds the grid cells for one album's photos. For the viewer's own album, cell 0 is an add-photo
 * button (or a cancel-upload button while `uploading` is set), and the photo cells after it are
 * shifted by one. For another user's album, each cell maps straight to a photo. `setAlbum` swaps
 * the source, and `getCount` and `getView` read it when they are called. Each `getView` recomputes
 * the cell size from the parent's width and a column count that grows when `screenOrientation` is
 * 2, then loads the photo at that size.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.gamemeet.datingapp.best.date.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Album;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.OtherUser;

public class AlbumPhotoAdapter extends BaseAdapter {

    private Album album;
    /**
     * Static, so it is shared by every instance. It is the base column count: `getView` adds one
     * column on tablets and two otherwise when `screenOrientation` is 2.
     */
    public static int columns = 2;
    /**
     * Given in dp. `getView` converts it to pixels and subtracts it from both the image width and
     * the image height.
     */
    public static int padding = 4;
    /**
     * Fixed in the constructor. When true there is no add-photo cell, so cell positions equal
     * photo indexes.
     */
    private boolean otherUser;
    /**
     * Read only when drawing cell 0 of an own album: true shows the cancel image at half alpha
     * with the progress view visible, false shows the add image at full alpha with progress
     * hidden.
     */
    public boolean uploading = false;
    /**
     * Overwritten on every `getView` call and also passed to the image loader as the target width.
     */
    private int itemSize;
    private final LayoutInflater inflater;
    /**
     * Copied into a holder's `index` only when a cell is freshly inflated; a reused cell keeps the
     * value it got then.
     */
    public int selectedIndex;


    public AlbumPhotoAdapter(final AbstractUser user) {
        this.otherUser = user instanceof OtherUser;
        inflater = (LayoutInflater) LPApplication.
                getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    @Override
    public int getCount() {
        // own albums reserve the first cell for the add-photo button
        final int extra = otherUser ? 0 : 1;
        // With no album the count is 1 whatever the owner. Example: an own album with 3 photos
        // gives 4 cells, and another user's album with 3 photos gives 3.
        return album != null ? album.photos.size() + extra : 1;
    }

    @Override
    public Object getItem(int position) {
        return getPhoto(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The index counts photos, not cells. Returns null when the album is null or the index is at
     * or past the photo count.
     */
    public Photo getPhoto(final int index) {
        return album != null && index < album.photos.size()
                ? album.photos.get(index) : null;
    }

    public class AlbumPhotoHolder {
        ImageView imageView;
        public int index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AlbumPhotoHolder holder;
        // Cell 0 of an own album is always inflated fresh, so the button is never drawn into a
        // recycled photo cell.
        if (convertView == null || position == 0 && !otherUser) {
            convertView = inflater.inflate(R.layout.view_photo, parent, false);
            holder = new AlbumPhotoHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.view_photo_iv);
            holder.index = selectedIndex;
            convertView.setTag(holder);
        } else {
            holder = (AlbumPhotoHolder) convertView.getTag();
        }
        // Example: 2 columns normally; when `screenOrientation` is 2 it is 3 on a tablet and 4
        // otherwise.
        final int numColumns = columns +
                (LPApplication.screenOrientation == 2
                        ? LPApplication.isTablet ? 1 : 2 : 0);
        // Example: a parent 1000 px wide with 2 columns gives an `itemSize` of 500.
        itemSize = parent.getWidth() / numColumns;

        final int padding = LPApplication.getInstance().dpToPx(AlbumPhotoAdapter.padding);
        final ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
        params.width = itemSize - padding;
        // Division happens before multiplication, so the height truncates: 500 / 3 * 2 = 166 * 2 =
        // 332, minus the padding.
        params.height = itemSize / 3 * 2 - padding;
        convertView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize / 3 * 2));
        // The cell and its image are made non-clickable and non-focusable so that taps reach the
        // grid's own item handling instead of being consumed by the child views.
        convertView.setClickable(false);
        convertView.setFocusable(false);
        convertView.setFocusableInTouchMode(false);
        holder.imageView.setClickable(false);
        holder.imageView.setFocusable(false);
        holder.imageView.setFocusableInTouchMode(false);

        if (position == 0 && !otherUser) {
            if (uploading) {
                holder.imageView.setImageResource(R.drawable.img_cancel_photo_upload);
                holder.imageView.setAlpha(0.5f);
                convertView.findViewById(R.id.photo_loader_progress).setVisibility(View.VISIBLE);
            } else {
                holder.imageView.setImageResource(R.drawable.img_add_photo);
                holder.imageView.setAlpha(1.0f);
                convertView.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
            }
        } else {
            convertView.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
            // On an own album, cell 1 shows photo 0, because cell 0 is the button.
            final Photo photo = getPhoto(otherUser ? position : position - 1);
            if (photo == null && album.isLocked()) {
                holder.imageView.setImageResource(R.drawable.stub_default_photo);
            } else {
                ImageLoaderHelper.getInstance().loadUserImageByUrl(otherUser ?
                        album.otherUser : album.user, photo.url, holder.imageView,
                        R.drawable.stub_default_photo, true, itemSize,
                        itemSize / 3 * 2, 300, null);
                // A photo in state 2 is drawn at half alpha; every other state is reset to full
                // alpha, since the cell may be a reused one.
                if (photo.state == 2) {
                    holder.imageView.setAlpha(0.5f);
                } else {
                    holder.imageView.setAlpha(1.0f);
                }
            }
        }
        return convertView;
    }
}

/*
 * Shows gift images in a horizontal list, one cell per entry of the list the caller passes in. The
 * adapter keeps that very list object, so `addAll` appends to it and `getGifts` returns it.
 * `getView` reuses cells through a tagged holder and loads each gift's image into it. A position
 * with no gift yields an empty layout so a view is always returned.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gamemeet.datingapp.best.date.R;

import it.sephiroth.android.library.widget.HListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.photo.UserPhoto;

public class HorizontalGiftAdapter extends BaseAdapter implements Appender<UserPhoto> {

    /**
     * The caller's list itself, not a copy, so the caller's changes show up in `getCount`.
     */
    private ArrayList<UserPhoto> gifts;
    private Context context;
    private HListView listView;
    private WeakReference<Fragment> fragmentRef;
    private final LayoutInflater inflater;
    private int mode = 0;

    public HorizontalGiftAdapter(final Context context, final
                ArrayList<UserPhoto> gifts, final
                                 Fragment fragment, HListView listView) {
        this.context = context;
        this.gifts = gifts;
        this.fragmentRef = new WeakReference<>(fragment);
        this.listView = listView;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<UserPhoto> getGifts() {
        return gifts;
    }

    @Override
    public int getCount() {
        return gifts.size();
    }

    @Override
    public Object getItem(int position) {
        return getGift(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns null for an empty list or an index at or past the end.
     */
    public UserPhoto getGift(final int index) {
        if (getCount() == 0) {
            return null;
        }
        UserPhoto gift = null;
        if (index < getCount()) {
            gift = gifts.get(index);
        }
        return gift;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserPhoto gift = getGift(position);
        if (gift != null) {
            GiftImageHolder holder;
            // A cell is inflated only when nothing is recycled; otherwise the holder stored as the
            // view's tag is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_row_user_gift_horizontal, parent, false);
                holder = new GiftImageHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.gift_image);
                convertView.setTag(holder);
            } else {
                holder = (GiftImageHolder) convertView.getTag();
            }
            // Loads the `getUrl(2)` variant of the gift, with the stub drawable shown until it
            // arrives; the last argument is 100 dp converted to pixels.
            ImageLoaderHelper.getInstance().loadImageWithSize(gift.getUrl(2),
                    holder.imageView, R.drawable.img_attach_gift_stub, true,
                    300, null, null, 5, 0, LPApplication.getInstance().dpToPx(100));
        }
        // When there is no gift and no recycled view, an empty `LinearLayout` is returned because
        // the list needs a non-null view.
        return convertView == null ? new LinearLayout(context) : convertView;
    }

    @Override
    public int addAll(Collection<? extends UserPhoto> gifts) {
        // Appends to the shared list. The return value is the number of items passed in, not the
        // new total.
        this.gifts.addAll(gifts);
        return gifts.size();
    }

    private class GiftImageHolder {
        ImageView imageView;
    }

}

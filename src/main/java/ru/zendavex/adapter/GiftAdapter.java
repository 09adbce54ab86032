/*
 * Feeds a grid of gift images. setData supplies the gift list, and getView inflates or reuses a
 * cell, sizes it from the parent's width and loads the gift's image with a stub placeholder. Cell
 * size is recomputed on every getView call from the current orientation and device type, and the
 * shared static padding is rewritten from it each time.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.gamemeet.datingapp.best.date.R;

import java.util.ArrayList;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.photo.Photo2;

public class GiftAdapter extends BaseAdapter {

    public boolean selectable = false;

    /**
     * Static, so the column and padding settings are shared by every GiftAdapter instance.
     */
    public static int minColumns = 4;
    public static int padding = 3;

    private final LayoutInflater inflater;

    private ArrayList<Photo2> gifts;

    private int sectionId;

    private int itemSize;

    public GiftAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Stores the list reference as given; the adapter's view is not notified here.
     */
    public void setData(int sectionId, ArrayList<Photo2> gifts) {
        this.sectionId = sectionId;
        this.gifts = gifts;
    }

    @Override
    public int getCount() {
        return (gifts != null) ? gifts.size() : 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Photo2 getGift(int position) {
        // Null when no list is set or when the position is at or past its end.
        return (gifts != null && position < gifts.size()) ? gifts.get(position) : null;
    }

    @Override
    public Object getItem(int position) {
        return getGift(position);
    }


    public class GiftHolder {

        ImageView image;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final GiftHolder holder;

        // A fresh cell gets its progress loader hidden and its holder stored as the view tag;
        // recycled cells reuse that holder.
        if (convertView == null) {

            view = inflater.inflate(R.layout.view_gift, parent, false);
            view.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
            holder = new GiftHolder();
            holder.image = (ImageView) view.findViewById(R.id.gift_image);
            view.setTag(holder);

        } else {
            holder = (GiftHolder) convertView.getTag();
        }

        //Для Landscape увеличиваем количество колонок
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Example: a parent width of 720 in portrait gives 720 / 4 = 180; a landscape phone
        // divides by 6 and a landscape tablet by 5.
        itemSize = parent.getWidth() / (minColumns + (LPApplication.screenOrientation == Configuration.ORIENTATION_LANDSCAPE ? (LPApplication.isTablet ? 1 : 2) : 0));
        // Continuing the example, padding is 180 / 20 = 9, so the image becomes 171 by 171 inside
        // a 180 by 180 cell.
        padding = itemSize / 20;
        layoutParams.height = itemSize - padding;
        layoutParams.width = itemSize - padding;

        ViewGroup.LayoutParams imgLayoutParams = holder.image.getLayoutParams();
        imgLayoutParams.height = itemSize - padding;
        imgLayoutParams.width = itemSize - padding;

        //размеры всей ячейки
        view.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));

        // The cell and image are made neither clickable nor focusable, so taps reach the
        // containing grid's own item handling.
        view.setClickable(false);
        view.setFocusable(false);
        holder.image.setClickable(false);
        holder.image.setFocusable(false);


        // The image load starts on every getView call, whether the cell is recycled or not, with
        // the gift stub drawable as placeholder.
        ImageLoaderHelper.getInstance().loadImageWithSize(getGift(position).getUrl(1), holder.image, R.drawable.img_attach_gift_stub, true, 300, null, null, 5, 0, 0);

        return view;
    }
}

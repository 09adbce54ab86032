/*
 * Shows sticker sets as a strip of icons in a RecyclerView and tracks one selected position. A tap
 * reports the set's id to the listener, stores the tapped position and rebinds every row, so only
 * the selected row gets the highlight background. selectedPosition starts at 0, so the first set
 * is highlighted before any tap.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gamemeet.datingapp.best.date.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.sticker.StickerSet;

public class StickerSetAdapter extends RecyclerView.Adapter<StickerSetAdapter.StickerViewHolder>
        implements Appender<StickerSet> {

    private Context context;
    private ArrayList<StickerSet> stickerSets;
    private final LayoutInflater inflater;
    private OnSetSelectedListener listener;
    private WeakReference<Fragment> hostRef;
    private int selectedPosition;

    public StickerSetAdapter(Context context, ArrayList<StickerSet> sets,
                             Fragment hostFragment, OnSetSelectedListener listener) {
        this.context = context;
        this.stickerSets = sets;
        this.hostRef = new WeakReference<>(hostFragment);
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View row = inflater.inflate(R.layout.view_row_sticker_set_horizontal, parent, false);
        return new StickerViewHolder(row);
    }

    @Override
    public void onBindViewHolder(final StickerViewHolder holder, final int position) {
        final StickerSet set = getStickerSet(position);

        ImageLoaderHelper.getInstance().loadImageWithSize(
                set.getFullUrl(), holder.iconView, R.drawable.stub_default_photo,
                true, 300, null, null, 5,
                0, 0);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the selection changes. notifyDataSetChanged then
                // repaints all rows, because both the old and the new selection need a new
                // background.
                listener.onSetSelected(set.setId);
                setSelectedPosition(position);
                notifyDataSetChanged();
            }
        });
        holder.rootView.setBackgroundColor(
                LPApplication.getInstance().
                        getResources().getColor(
                        position == selectedPosition ?
                                R.color.selected_light_gray_color : R.color.light_gray_color));
    }

    @Override
    public int getItemCount() {
        return stickerSets.size();
    }

    public StickerSet getStickerSet(int i) {
        // Indexes past the end return null.
        return i >= getItemCount() ? null : stickerSets.get(i);
    }

    @Override
    public long getItemId(int position) {
        return stickerSets.get(position).setId;
    }

    @Override
    public int addAll(Collection<? extends StickerSet> collection) {
        // Replaces rather than appends. The previous list, which at first is the one passed to the
        // constructor, is emptied, and the adapter then holds its own copy of the collection.
        // Returns the new size and does not notify.
        stickerSets.clear();
        stickerSets = new ArrayList<>(collection);
        return collection.size();
    }

    public void setSelectedPosition(int pos) {
        this.selectedPosition = pos;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        View rootView;

        public StickerViewHolder(View v) {
            super(v);
            iconView = (ImageView) v.findViewById(R.id.sticker_set_icon);
            rootView = v.findViewById(R.id.sticker_set_icon_root);
        }
    }

    public interface OnSetSelectedListener {
        void onSetSelected(int setId);
    }
}

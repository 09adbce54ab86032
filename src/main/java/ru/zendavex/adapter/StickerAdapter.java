/*
 * Shows a list of stickers in a RecyclerView, each row one image sized from the sticker's own
 * width and height. RecyclerView calls onCreateViewHolder and onBindViewHolder, which hand off to
 * createStickerHolder and bindSticker. bindSticker sizes the image view, starts the image load
 * with a listener that swaps the stub image for the real one, and wires a click. The click passes
 * the stickerId to the host StickersFragment's initState(). The host is held weakly, so a click
 * after the fragment is gone does nothing.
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

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.backend.image.ImageLoadingListener;
import ru.zendavex.data.sticker.Sticker;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.ui.StickersFragment;

public class StickerAdapter extends RecyclerView.Adapter {

    /**
     * Shared list reference supplied by the caller; every count and lookup reads it directly, and
     * null counts as empty.
     */
    private ArrayList<Sticker> items;
    private int columns = 1;
    /**
     * Weak reference so the adapter does not keep a destroyed fragment alive; each click re-reads
     * it.
     */
    private WeakReference<Fragment> host;
    private final LayoutInflater inflater;

    public StickerAdapter(ArrayList<Sticker> items, int columns,  Fragment host) {

        this.items = items;
        this.host = new WeakReference<>(host);
        this.columns = columns;
        inflater = (LayoutInflater) LPApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Stable ids come from getItemId, so every sticker in items needs a distinct stickerId.
        setHasStableIds(true);
    }

    public StickerViewHolder createStickerHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.view_row_sticker_item, parent, false);
        return new StickerViewHolder(view);
    }

    public void bindSticker(final StickerViewHolder holder, final int position) {

        final Sticker sticker = getSticker(position);

        // Size is in multiples of computeColumnCount(). With height 40 and 3 columns, the view is
        // 120 high.
        holder.imageView.getLayoutParams().height = sticker.height * StickerSet.computeColumnCount();
        holder.imageView.getLayoutParams().width =  sticker.width * StickerSet.computeColumnCount();

        // Нужно для утановки высоты
        ImageLoadingListener listener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

                holder.stubView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view) {

                // A failed load leaves the stub showing; only onLoadingComplete hides it.
                holder.stubView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, com.bumptech.glide.load.resource.drawable.GlideDrawable loadedImage) {

                holder.stubView.setVisibility(View.GONE);
                // Re-runs layout so the view is measured again with the sized layout params once
                // the image is in.
                holder.imageView.requestLayout();
            }
        };

        ImageLoaderHelper.getInstance().loadImageWithSize(sticker.getImageUrl(), holder.imageView, 0, true, 300, null, listener, 5, 0, 0);
        // The listener is replaced on every bind, so a recycled view always reports the sticker it
        // was last bound to.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Fragment baseFragment = host.get();
                // Clicks do nothing if the host was collected, is not a StickersFragment, or has
                // no initState().
                if (baseFragment != null && baseFragment instanceof StickersFragment) {
                    StickersFragment stickersFragment = (StickersFragment) baseFragment;
                    if (stickersFragment.initState() != null) {
                        stickersFragment.initState().onStickerSelected(sticker.stickerId);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {

        return items != null ? items.size() : 0;
    }

    public Sticker getSticker(int position) {

        // Returns null when items is null or position is past the end.
        return items == null || position >= items.size() ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {

        // This id is what setHasStableIds(true) makes RecyclerView track across changes.
        return items.get(position).stickerId;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createStickerHolder.
        bindSticker((StickerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStickerHolder(parent, viewType);
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView imageView;
        ImageView stubView;

        public StickerViewHolder(View itemView) {

            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.sticker_image);
            stubView = (ImageView) itemView.findViewById(R.id.sticker_stub);
        }

        @Override
        public void onClick(View view) {

        }
    }
}

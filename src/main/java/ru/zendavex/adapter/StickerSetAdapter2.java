/*
 * Shows sticker sets in a draggable list built on DragItemAdapter, with `mode` choosing how each
 * row behaves. In mode 0 a row shows a buy button, which opens a StickersFragment for that set. In
 * any other mode the row instead shows a drag handle and a switch, and the switch stores the set's
 * panel visibility through ActiveAndroid. Both onBindViewHolder overloads go through
 * bindStickerSet. Items come from DragItemAdapter's own item list and must be StickerSet objects.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.sebbia.query.Select;
import com.gamemeet.datingapp.best.date.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.lang.ref.WeakReference;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.StickersFragment;
import ru.zendavex.ui.UserHomeActivity;

public class StickerSetAdapter2 extends DragItemAdapter {

    /**
     * Mode 0 shows the buy button and hides the switch and drag handle; any other value does the
     * opposite.
     */
    private int mode = 0;
    private Context context;
    /**
     * Weak reference to the host; its ready flag guards against opening a second fragment.
     */
    private WeakReference<BaseFragment> host;
    private final LayoutInflater inflater;

    public StickerSetAdapter2(Context context, int mode, BaseFragment host) {

        this.context = context;
        this.host = new WeakReference<>(host);
        this.mode = mode;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setHasStableIds(true);
    }

    public StickerSetViewHolder createStickerSetHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.view_row_sticker_set_item, parent, false);
        return new StickerSetViewHolder(view);
    }

    public void bindStickerSet(final StickerSetViewHolder holder, final int position) {

        // DragItemAdapter does its own binding of the row first; the set's fields are applied
        // after it.
        super.onBindViewHolder(holder, position);
        final StickerSet stickerSet = getStickerSet(position);
        // Clears the cover so a recycled row does not show the previous set's image while the new
        // one loads.
        holder.coverView.setImageDrawable(null);
        holder.buyButton.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        // When cost is 0 or less, the button text is left as it is.
        if (stickerSet.cost > 0) {
            holder.buyButton.setText(LPApplication.getInstance().getString(R.string.str_sticker_set_list_price, stickerSet.cost));
        }
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (host.get() != null && host.get().isReady()) {
                    StickersFragment stickersFragment = new StickersFragment();
                    stickersFragment.setStickerSetId(stickerSet.setId);
                    stickersFragment.setMode(1);
                    UserHomeActivity.showFragment(stickersFragment, "ru.zendavex.ui.StickersFragment", false);
                    // Clears the host's ready flag so repeated taps open one StickersFragment, not
                    // several, until the host sets it again.
                    host.get().setReady(false);
                }
            }
        });

        holder.includeSwitch.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        // Removes the old listener before setChecked, so restoring state on a recycled row does
        // not fire a save for whichever set the row last held.
        holder.includeSwitch.setOnCheckedChangeListener(null);
        holder.includeSwitch.setChecked(stickerSet.visibleOnPanel);
        holder.includeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                if (!isChecked) {
                    // at least one owned set must stay visible on the panel
                    int currentActiveNumber = new Select().from(StickerSet.class).where("isOwned = ? and isVisibleOnPanel = ?", true, true).count();
                    Log.v("TEST", "currentActiveNumber:" + currentActiveNumber);
                    if (currentActiveNumber > 1) {
                        stickerSet.visibleOnPanel = false;
                        stickerSet.save();
                    } else {
                        // With a count of 1, re-checking fires this listener again with isChecked
                        // true, which keeps visibleOnPanel true and saves the set.
                        compoundButton.setChecked(true);
                    }
                } else {
                    stickerSet.visibleOnPanel = true;
                    stickerSet.save();
                }
            }
        });

        holder.dragHandle.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        holder.nameView.setText(stickerSet.name);
        // The new badge is hidden in mode 1 even for new sets.
        holder.newBadge.setVisibility(mode != 1 && stickerSet.isNew ? View.VISIBLE : View.GONE);

        ImageLoaderHelper.getInstance().loadImageWithSize(stickerSet.getPreviewUrl(), holder.coverView, R.drawable.stub_default_photo, true, 300, null, null, 5, 0, 0);
    }

    public StickerSet getStickerSet(int position) {

        // Returns null for positions past the end; negative positions are not checked.
        if (position >= getItemCount()) {
            return null;
        }

        return (StickerSet) getItemList().get(position);
    }

    @Override
    public long getItemId(int position) {

        // The set's setId becomes the stable id, so every set in the list needs a distinct setId.
        return  getStickerSet(position).setId;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindStickerSet((StickerSetViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        bindStickerSet((StickerSetAdapter2.StickerSetViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStickerSetHolder(parent, viewType);
    }

    public class StickerSetViewHolder extends ViewHolder {

        ImageView coverView;
        TextView nameView;
        Button buyButton;
        TextView newBadge;
        SwitchCompat includeSwitch;
        ImageView dragHandle;

        public StickerSetViewHolder(View itemView) {

            // Registers the row's drag_handle view as the handle that DragItemAdapter drags the
            // item by.
            super(itemView, R.id.drag_handle, true);

            coverView = (ImageView) itemView.findViewById(R.id.sticker_set_cover);
            nameView = (TextView) itemView.findViewById(R.id.sticker_set_name);
            buyButton = (Button) itemView.findViewById(R.id.buy_sticker_set);
            newBadge = (TextView) itemView.findViewById(R.id.sticker_set_new);
            includeSwitch = (SwitchCompat) itemView.findViewById(R.id.include_this_sticker_set);
            dragHandle = (ImageView) itemView.findViewById(R.id.drag_handle);
        }

        @Override
        public void onItemClicked(View view) {
        }

        @Override
        public boolean onItemLongClicked(View view) {

            // Returning true consumes the long click.
            return true;
        }
    }
}

/*
 * Shows the stickers of one set, looked up by id in LPApplication.stickerSetsById, in a vertical
 * staggered grid of two columns, or four in landscape. The caller sets the set id and mode through
 * the setters before the view is created; both values are also saved to and restored from the
 * instance state. In mode 1 the screen also shows the set's name, its cover and a buy button that
 * sends a payment request. In any other mode the purchase area is hidden and the root padding is
 * removed. The stored StickerListener is only handed back through initState.
 */
package ru.zendavex.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

import ru.zendavex.adapter.StickerAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.sticker.StickerListener;
import ru.zendavex.data.sticker.StickerSet;

public class StickersFragment extends BaseFragment {

    /**
     * Key of the set in LPApplication.stickerSetsById, given through setStickerSetId or restored
     * from the saved bundle.
     */
    private int stickerSetId;
    private RecyclerView stickersList;
    private StickerListener callback;
    /**
     * 1 selects the purchase layout; any other value shows only the grid. The value is also passed
     * to StickerAdapter.
     */
    private int mode = 0;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreateView(inflater, viewGroup, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_stickers,
                null);

        // A restored bundle overrides whatever the setters gave; mode is read only when the set id
        // key is present.
        if (savedInstanceState != null && savedInstanceState.containsKey("sticker_set_id")) {
            stickerSetId = savedInstanceState.getInt("sticker_set_id", 1);
            mode = savedInstanceState.getInt("mode", 0);
        }

        UserHomeActivity.contentView = rootView;
        UserHomeActivity.getInstance().onDataReady();


        // An unknown id leaves the grid without an adapter and the purchase controls unbound; only
        // the container visibility below is still applied.
        final StickerSet stickerSet = LPApplication.stickerSetsById.get(stickerSetId);

        stickersList = (RecyclerView)rootView.findViewById(R.id.stickers_list);
        // Two columns in portrait and four when the application-wide orientation is landscape.
        stickersList.setLayoutManager(new StaggeredGridLayoutManager(LPApplication.screenOrientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 2, StaggeredGridLayoutManager.VERTICAL));

        if (stickerSet != null) {
            // Stickers are taken from the values of the set's map, so they appear in that map's
            // iteration order. Clearing the item animator turns off RecyclerView's change
            // animations.
            StickerAdapter stickers = new StickerAdapter(new ArrayList<>(stickerSet.stickers.values()), mode, this);
            stickersList.setAdapter(stickers);
            stickersList.setItemAnimator(null);

            if (mode == 1) {
                ((TextView) rootView.findViewById(R.id.sticker_set_name)).setText(stickerSet.name);
                ImageLoaderHelper.getInstance().loadImageWithSize(stickerSet.getPreviewUrl(), (ImageView) rootView.findViewById(R.id.sticker_set_cover),
                        R.drawable.stub_default_photo, true, 300, null, null,
                        5, 0, 0);
                Button buyBtn = (Button) rootView.findViewById(R.id.buy_sticker_set);
                // A set with a positive cost gets the buy label; a cost of zero or less gets the
                // free-premium label, yet the click sends the same request in both cases.
                buyBtn.setText(stickerSet.cost > 0 ? R.string.str_sticker_set_list_buy : R.string.str_earn_premium_for_free);
                buyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Once a request has been sent, setReady(false) turns later taps into
                        // no-ops until the ready flag is set again.
                        if (isReady()) {
                            ArrayList args = new ArrayList();
                            // The request goes to the "sticks" payment service and carries the set
                            // id and its cost as strings, with a null view argument.
                            args.add(new BasicNameValuePair("id", String.valueOf(stickerSetId)));
                            args.add(new BasicNameValuePair("sticker_cost", String.valueOf(stickerSet.cost)));
                            LPApplication.getInstance().getApiClient().makePaymentServiceRequest(null, "sticks", args);
                            setReady(false);
                        }
                    }
                });
            } else {
                // Outside mode 1 the sticker list fills the root with no padding.
                rootView.findViewById(R.id.stickers_root).setPadding(0,0,0,0);
            }
        }
        // The purchase area is shown only in mode 1, even when no set was found.
        rootView.findViewById(R.id.buy_sticker_container).setVisibility(mode == 1 ? View.VISIBLE : View.GONE);

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (getActivity() == null || newConfig == null) {
            return;
        }
        // Recomputes the column count the same way as onCreateView, from
        // LPApplication.screenOrientation.
        stickersList.setLayoutManager(new StaggeredGridLayoutManager(LPApplication.screenOrientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 2, StaggeredGridLayoutManager.VERTICAL));
    }

    @Override
    public void onVisible() {
    }

    @Override
    public String getTitle() {
        // Only the purchase screen has a title; other modes, or a detached fragment, return null.
        if (getActivity() != null && mode == 1) {
            return getString(R.string.str_sticker_set_list_buy_title);
        }
        return null;
    }

    public void setStickerSetId(int stickerSetId) {
        this.stickerSetId = stickerSetId;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setCallback(StickerListener callback) {
        this.callback = callback;
    }

    /**
     * Returns the listener given to setCallback, or null if none was set.
     */
    public StickerListener initState() {
        return callback;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are always written, so onCreateView can restore the same set and mode.
        outState.putInt("sticker_set_id", stickerSetId);
        outState.putInt("mode", mode);
    }

}

/*
 * Shows a user's gifts in an endlessly loading list. onCreateView inflates the layout, publishes
 * the root view through UserHomeActivity, and wraps a UserGiftAdapter in GiftListAdapter, which
 * pages gifts through a GiftManager. Each load's callback keeps the received items in the gifts
 * field, and onAppendSuccess then moves them into the wrapped adapter. setUserId and setGiftsMode
 * only take effect if called before onCreateView, because both values are read there.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gamemeet.datingapp.best.date.R;
import com.melvonex.adapter.EndlessAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.zendavex.adapter.Appender;
import ru.zendavex.adapter.UserGiftAdapter;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.photo.UserPhoto;
import ru.zendavex.callbacks.CountingLoadListener;
import ru.zendavex.social.GiftManager;

public class MyGiftsFragment extends BaseFragment {
    public static final String TAG = "t";

    private Activity activity;
    private String userId;

    private int giftsMode = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_my_gifts, null);
        activity = getActivity();
        UserHomeActivity.contentView = rootView;
        UserHomeActivity.getInstance().onDataReady();

        // The loader is built from whatever userId holds now, which is still null if setUserId was
        // not called first.
        GiftManager loader = new GiftManager(userId);

        ListView listGifts = (ListView) rootView.findViewById(R.id.gifts);
        UserGiftAdapter adapter = new UserGiftAdapter(getActivity(), new ArrayList<>(), this);
        // Calling setGiftsMode later does not reach this adapter, because the mode is copied only
        // here.
        adapter.setMode(giftsMode);
        listGifts.setAdapter(new GiftListAdapter(getActivity(), adapter, loader, listGifts));

        return rootView;
    }

    @Override
    public String getTitle() {
        // getString needs an attached activity, so a detached fragment reports a null title
        // instead.
        if (getActivity() != null) {
            return getString(R.string.str_other_user_profile_gifts);
        } else {
            return null;
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setGiftsMode(int gifts) {
        this.giftsMode = gifts;
    }

    public class GiftListAdapter extends EndlessAdapter {
        private List<UserPhoto> gifts = new ArrayList<>();
        private GiftManager loader;
        private ListView listView;
        /**
         * Set at the start of each loadMore and read in onAppendSuccess to decide whether the
         * shown list is replaced rather than extended.
         */
        private AtomicBoolean firstLoad = new AtomicBoolean(true);

        public GiftListAdapter(Context context, ListAdapter wrapped, GiftManager loader, ListView listView) {
            super(context, wrapped, R.layout.list_loading);
            this.loader = loader;
            this.listView = listView;
        }

        @Override
        protected View createPendingView(ViewGroup parent) {
            View view = super.createPendingView(parent);
            if (view != null) {
                View pAddIndicator = view.findViewById(R.id.loading_round);
                // While ready is false the pending row stays but its spinner is hidden; once it is
                // true the whole row is hidden.
                if (!ready.get()) {
                    pAddIndicator.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }

            return view;
        }

        @Override
        protected void onAppendFinished() {
            // Appending is switched off after each finished append, so another load is not started
            // automatically.
            setKeepOnAppending(false);
        }

        @Override
        public boolean loadMore() {
            // For example, with loader.loadedCount at 0 this is the first page, so firstLoad
            // becomes true.
            firstLoad.set(loader.loadedCount == 0);
            loader.loadGifts(new CountingLoadListener() {
                @Override
                public int onMessagesLoaded(List messages) {
                    // A null result keeps the previous contents of gifts, and the count returned
                    // is the size of gifts, not of messages.
                    if (messages != null) {
                        gifts = messages;
                    }
                    Log.e(TAG, "loadGifts: " + (messages != null ? messages.size() : 0) + " items");
                    return gifts.size();
                }

                @Override
                public void onError(ApiResponse response) {
                    Log.e(TAG, "loadGifts error: " + response.message);
                }
            });
            return loader.hasMore();
        }

        @Override
        public void onAppendSuccess() {
            // Existing entries are cleared only for a first page, so later pages add to what is
            // already shown.
            if (firstLoad.get()) {
                ((UserGiftAdapter) getWrappedAdapter()).getGifts().clear();
            }
            if (gifts.size() > 0) {
                ((Appender) getWrappedAdapter()).addAll(gifts);
                // Emptying gifts after the hand-off stops a later append from adding the same
                // items twice.
                gifts.clear();
            }
        }

    }

    @Override
    public void onVisible() {
    }
}

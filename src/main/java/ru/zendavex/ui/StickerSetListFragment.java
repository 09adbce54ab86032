/*
 * Shows two tabs of sticker sets read from the local database: sets not marked as owned, and owned
 * sets in their saved order. onCreateView builds both tabs through createSetTab, which pairs each
 * DragListView with its own adapter. reload fills both adapters from database queries; it runs on
 * every resume and again after the background profile load started by applyTopPadding finishes.
 * Dropping a dragged row rewrites sortPosition for the owned sets in their current list order,
 * which is the order the owned-sets query reads back. The selected tab index is kept across
 * recreation through the saved instance state.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.activeandroid.sebbia.query.Select;
import com.gamemeet.datingapp.best.date.R;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

import ru.zendavex.adapter.StickerSetAdapter2;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.utill.ProgressTask;

public class StickerSetListFragment extends BaseFragment {

    /**
     * Adapter for sets whose isOwned is not true; null until onCreateView runs, which is why
     * reload checks it.
     */
    public StickerSetAdapter2 allSetsAdapter;
    /**
     * Adapter for owned sets; its item list is also the one the drag listener of either tab
     * renumbers and saves.
     */
    public StickerSetAdapter2 mySetsAdapter;
    private TabHost tabHost;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreateView(inflater, viewGroup, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_sticker_set_list,
                null);
        // Registers this root view as the home activity's current content and notifies that
        // activity through its shared instance.
        UserHomeActivity.contentView = rootView;
        UserHomeActivity.getInstance().onDataReady();

        tabHost = ((TabHost) rootView.findViewById(android.R.id.tabhost));
        // setup has to run before createSetTab adds any tab, as TabHost requires when it is found
        // by id rather than hosted by a TabActivity.
        tabHost.setup();
        // The call order fixes the tab indices: the unowned sets are tab 0 with adapter mode 0,
        // the owned sets are tab 1 with mode 1; the saved tab index refers to this order.
        allSetsAdapter = createSetTab(0, "sticker_set_list", R.id.sticker_set_list, R.string.str_sticker_set_list_all, 0);
        mySetsAdapter = createSetTab(1, "my_sticker_set_list", R.id.my_sticker_set_list, R.string.str_sticker_set_list_my, 1);

        // Restores the tab written by onSaveInstanceState; a fresh start or a bundle without the
        // key opens tab 0.
        if (savedInstanceState != null && savedInstanceState.containsKey("selected_tab_index")) {
            tabHost.setCurrentTab(savedInstanceState.getInt("selected_tab_index", 0));
        } else {
            tabHost.setCurrentTab(0);
        }

        LPApplication.getInstance().styleTabs(tabHost);

        // Every tab indicator gets tiny_margin horizontal padding and no vertical padding; only
        // indicators that have a title view get the 10sp text size.
        int padding = getResources().getDimensionPixelSize(R.dimen.tiny_margin);
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setPadding(padding, 0, padding, 0);
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            if (tv != null) {
                tv.setTextSize(10.0F);
            }
        }

        // styleTabs is called again after each tab switch, in addition to the single call above.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                LPApplication.getInstance().styleTabs(tabHost);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-reads both lists from the database.
        reload();
    }

    /**
     * Adds one tab whose content is the DragListView with viewId, labels it with labelId, gives
     * the list a new adapter of the given mode, and returns that adapter. rootView and tabHost
     * must already be set when this runs.
     */
    private StickerSetAdapter2 createSetTab(int tabIndex, String tag, int viewId, int labelId, int mode) {

        TabHost.TabSpec setsTab = tabHost.newTabSpec(tag);
        setsTab.setContent(viewId);
        setsTab.setIndicator(getActivity().getString(labelId));
        tabHost.addTab(setsTab);

        StickerSetAdapter2 setsAdapter = new StickerSetAdapter2(getActivity(), mode, this);

        DragListView stickerSetList = (DragListView)rootView.findViewById(viewId);
        stickerSetList.getRecyclerView().setVerticalScrollBarEnabled(true);

        // The same listener goes on both lists and always renumbers mySetsAdapter's items as 0, 1,
        // 2 and so on, saving each one. For example, dragging the third owned set to the top makes
        // it sortPosition 0 and moves the former first two to 1 and 2. A drop back onto its start
        // position writes nothing.
        stickerSetList.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {

                if (fromPosition != toPosition) {

                    int i = 0;
                    for (StickerSet set : (List<StickerSet>) mySetsAdapter.getItemList()) {
                        set.sortPosition = i;
                        set.save();
                        i++;
                    }
                }
            }
        });

        stickerSetList.setLayoutManager(new LinearLayoutManager(getContext()));
        stickerSetList.setAdapter(setsAdapter, true);
        // Rows can be moved only vertically.
        stickerSetList.setCanDragHorizontally(false);

        return setsAdapter;
    }

    /**
     * Starts a thread-pool task with no progress dialog that loads the current user's profile,
     * then calls reload so both lists are rebuilt from the database.
     */
    @Override
    public void applyTopPadding() {
        ProgressTask<Void, Void, ApiResponse> getSetsTask = new ProgressTask<Void, Void, ApiResponse>(LPApplication.getInstance()) {

            @Override
            protected void onPreExecute() {
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected ApiResponse doInBackground(Void... params) {
                // The default result is a failure with code -1 and the no-internet message; it is
                // returned unchanged if there is still no connection.
                ApiResponse response = new ApiResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), "");

                // Without a connection, saveProfile is called on the home activity and the
                // connection is checked a second time; the profile is loaded only if that second
                // check passes.
                if (!LPApplication.getInstance().getApiClient().checkConnection(false)) {
                    UserHomeActivity.getInstance().saveProfile();
                }

                if (LPApplication.getInstance().getApiClient().checkConnection(false)) {
                    response = LPApplication.getInstance().getApiClient().loadMyProfile();
                }
                return response;
                }

            @Override
            protected void onPostExecute(ApiResponse result) {
                // reload runs whether the load succeeded or failed.
                super.onPostExecute(result);
                reload();
            }
        };
        getSetsTask.executeThreadPool();
    }

    @Override
    public void reload() {
        if (allSetsAdapter != null) {
            // Every set whose isOwned is not true, in the order the query returns them.
            List<StickerSet> allSets = new Select().from(StickerSet.class).where("isOwned != ?", true).execute();
            Log.v("TEST","locale:"+LPApplication.getInstance().locale.getLanguage());
            // The unowned tab is emptied for every locale language other than Russian, so it shows
            // no sets anywhere else.
            if (!"ru".equals(LPApplication.getInstance().locale.getLanguage())) {
                allSets.clear();
            }
            // The adapters receive new ArrayList copies of the query results.
            allSetsAdapter.setItemList(new ArrayList<>(allSets));
            allSetsAdapter.notifyDataSetChanged();
        }

        if (mySetsAdapter != null) {
            // Owned sets in ascending sortPosition, the order the drag listener writes.
            List<StickerSet> mySets = new Select().from(StickerSet.class).where("isOwned = ?", true).orderBy("sortPosition ASC").execute();
            mySetsAdapter.setItemList(new ArrayList<>(mySets));
            mySetsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onVisible() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tab index is written only after onCreateView has created the tab host.
        if (tabHost != null) {
            outState.putInt("selected_tab_index", tabHost.getCurrentTab());
        }
    }

    @Override
    public String getTitle() {
        // Returns null while detached, because getString needs an attached activity.
        if (getActivity() != null)
            return getString(R.string.str_sticker_set_list_title);
        return null;
    }

}

/*
 * Shows search results as a paged list or grid of users that the user can pull to refresh, plus an
 * "up" button that sends a payment-service request. onCreateView builds the views, adapter and
 * SearchManager before calling reload, because reload needs all of them. reload picks the layout
 * by column count, works out the column width and binds a Paginate helper. Paginate calls
 * onLoadMore, which runs loadPeople on a new thread, and the results are applied back on the UI
 * thread. The volatile loading flag is shared between the loader thread and Paginate's checks.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.gamemeet.datingapp.best.date.R;

import com.paginate.Paginate;
import com.paginate.recycler.LoadingListItemSpanLookup;

import ru.zendavex.adapter.SearchGridAdapter2;
import ru.zendavex.app.LPApplication;
import ru.zendavex.callbacks.CountingLoadListener;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.search.SearchManager;

public class SearchPageFragment extends BaseFragment implements Paginate.Callbacks {

    private static final String TAG = "ac";

    private SearchGridAdapter2 adapter;

    protected User user;
    private SwipeRefreshLayout refreshLayout;

    private RecyclerView recyclerView;
    private Activity activity;
    private Paginate scrollPager;
    // 1: big avatars, 2: medium avatars, 3: small avatars
    protected SearchManager loader;
    /**
     * Any value other than 1 or 2 takes the GridLayoutManager branch in reload.
     */
    private int columnCount = 3;
    /**
     * Written on the loader thread and read through isLoading by Paginate, so it is volatile to
     * keep the write visible across threads.
     */
    private volatile boolean loading = false;
    /**
     * Pixel width of one column, recomputed on each reload and passed to the adapter and the
     * loader.
     */
    public int columnWidth;
    /**
     * Chooses the title (0, 1 or 2) and the paging trigger threshold; the loader only receives it
     * in onCreateView, so set it before the view is created.
     */
    private int searchType;

    public SearchPageFragment() {
        super();
        this.hasOptionsMenu = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        System.currentTimeMillis();
        this.rootView = inflater.inflate(R.layout.fragment_search_page, null);
        // Marks the fragment ready; the up button only reacts while ready and clears the flag
        // after one request, so later taps are ignored until something sets it back to true.
        this.setReady(true);
        this.user = LPApplication.getInstance().getApiClient().getCurrentUser();
        this.activity = getActivity();

        // Publishes this root view through a static field on the home activity and tells that
        // activity the data is ready.
        UserHomeActivity.contentView = this.rootView;
        UserHomeActivity.getInstance().onDataReady();

        this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.search_list);
        this.refreshLayout = (SwipeRefreshLayout) this.rootView.findViewById(R.id.search_list_container);

        this.adapter = new SearchGridAdapter2(new ArrayList(), 0, this, recyclerView);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.setItemAnimator(null);
        // Lets the shared pool keep up to 21 views of view type 0, and the item cache holds 21
        // views as well.
        this.recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 21);
        this.recyclerView.setItemViewCacheSize(21);

        this.loader = new SearchManager(LPApplication.getInstance().getApiClient().getCurrentUser());

        this.loader.setSearchType(this.searchType);

        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                Log.e(TAG, "about to pull to refresh");
                // Setting the offset to 0 makes the load callback treat the result as a restart,
                // so the current list is cleared and replaced.
                loader.setOffset(0);
                loadPeople();
            }
        });

        this.reload();
        LPApplication.logEvent("search_show", null);

        this.rootView.findViewById(R.id.up_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isReady()) {
                    ArrayList<NameValuePair> fl = new ArrayList<NameValuePair>();
                    fl.add(new BasicNameValuePair("origin", "organic_up"));
                    LPApplication.getInstance().getApiClient().setNotify("paysource", "15");
                    LPApplication.getInstance().getApiClient().makePaymentServiceRequest(null, "up", fl);
                    LPApplication.logEvent("upprofile_show", null);
                    setReady(false);
                }
            }
        });

        return this.rootView;
    }

    @Override
    public void reload() {
        // Unbinds the previous pager so it stops watching scrolls before a new one is bound to the
        // same RecyclerView.
        if (scrollPager != null) {
            scrollPager.unbind();
            scrollPager.setHasMoreDataToLoad(false);
        }
        int margin;
        if (columnCount == 1) {
            android.support.v4.app.FragmentActivity activity = getActivity();
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);
            margin = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.search_grid_large_padding);
        } else if (columnCount == 2) {
            int orientation = LPApplication.screenOrientation;
            StaggeredGridLayoutManager sglm;
            sglm = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
            sglm.setGapStrategy(2);
            recyclerView.setLayoutManager(sglm);
            margin = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.search_grid_middle_padding);

        } else {
            android.support.v4.app.FragmentActivity activity = getActivity();
            int orientation = LPApplication.screenOrientation;
            GridLayoutManager glm;
            glm = new GridLayoutManager(activity, columnCount);
            recyclerView.setLayoutManager(glm);
            margin = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.search_grid_small_padding);
        }
        // Only the left margin is set; the params object is taken from the refresh layout and then
        // assigned to the RecyclerView.
        ViewGroup.MarginLayoutParams rvLayoutParams = (ViewGroup.MarginLayoutParams) refreshLayout.getLayoutParams();
        rvLayoutParams.setMargins(margin, 0, 0, 0);
        recyclerView.setLayoutParams(rvLayoutParams);

        // width of one column once the paddings between and around the columns are taken off
        columnWidth = (LPApplication.getInstance().displayMetrics.widthPixels - (columnCount + 1) * margin) / columnCount;
        adapter.setImageWidth(columnWidth);
        adapter.setDisplayMode(columnCount);
        loader.setPhotoSize(columnWidth);
        loader.setLayout(columnCount);

        // Clears any stale loading state so the new pager can request pages.
        loading = false;
        // Gallery mode (searchType 0) starts the next load when columnCount items remain, for
        // example 3; other types start 40 items ahead.
        scrollPager = Paginate.with(recyclerView, this).setLoadingTriggerThreshold(searchType != 0 ? 40 : columnCount).addLoadingListItem(true).setLoadingListItemSpanSizeLookup(new LoadingListItemSpanLookup() {
            @Override
            public int getSpanSize() {
                // The loading row spans every column, so it takes a full row of the grid.
                return columnCount;
            }
        }).build();
        // Tells Paginate there is no more data yet, so the loading row stays out of the list.
        scrollPager.setHasMoreDataToLoad(false);
    }

    private void loadPeople() {
        loading = true;
        // The offset is captured before the thread starts, so the callback judges restart or
        // append by the offset that was actually requested.
        final int offset = loader.offset;
        new Thread(new Runnable() {

            @Override
            public void run() {
                loader.loadUsers(new CountingLoadListener() {

                    @Override
                    public int onMessagesLoaded(final List users) {
                        // Cleared on the loader thread before the UI update runs, which lets
                        // Paginate ask for another page.
                        loading = false;
                        final Activity activity = getActivity();
                        // The items change on the UI thread together with their notifications, so
                        // a layout pass never meets items that were not announced yet. When the
                        // fragment has no activity, the items are still changed here but the
                        // notifications and the spinner reset are skipped.
                        Runnable apply = new Runnable() {
                            @Override
                            public void run() {
                                final int itemCount = adapter.getItemCount();
                                // A result for offset 0 replaces the list, but a removal is only
                                // announced when there were items to remove.
                                if (offset == 0 && itemCount > 0) {
                                    adapter.clear();
                                    if (activity != null) {
                                        adapter.notifyItemRangeRemoved(0, itemCount);
                                    }
                                }
                                adapter.addAll(users);
                                if (activity != null) {
                                    // after a restart the new items start at 0 again
                                    if (itemCount == 0 || offset == 0) {
                                        adapter.notifyItemRangeInserted(0, users.size());
                                    } else {
                                        // Appends after the old items: with 30 items shown and 15
                                        // new ones, positions 30 to 44 are announced.
                                        adapter.notifyItemRangeInserted(itemCount, users.size());
                                    }
                                    if (refreshLayout.isRefreshing()) {
                                        refreshLayout.setRefreshing(false);
                                    }
                                }
                            }
                        };
                        if (activity != null) {
                            activity.runOnUiThread(apply);
                        } else {
                            // Without an activity the list is changed on the loader thread itself.
                            apply.run();
                        }
                        Log.e(TAG, "loadPeopleOther: " + users.size() + " persons");
                        // The count of received users is returned to the listener.
                        return users.size();
                    }

                    @Override
                    public void onError(final ApiResponse response) {
                        // Resetting the flag lets Paginate retry on the next scroll; only the
                        // refresh spinner is stopped, and the list is left unchanged.
                        loading = false;
                        Log.e(TAG, "loadPeopleOther error: " + response.message);
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (refreshLayout.isRefreshing()) {
                                        refreshLayout.setRefreshing(false);
                                    }
                                }
                            });
                        }
                    }
                }, new String[0]);
            }

        }
        ).start();
    }

    @Override
    public void onLoadMore() {
        loadPeople();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean hasLoadedAllItems() {
        // Once the loader reports no more pages, Paginate stops calling onLoadMore.
        return !loader.hasMore();
    }

    @Override
    public void applyTopPadding() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Activity activity = getActivity();
        // Does nothing when detached or given no configuration; otherwise reload rebuilds the
        // layout and recomputes the column width from the current display width.
        if (activity == null || newConfig == null) {
            return;
        }
        reload();
    }

    @Override
    public void onVisible() {
    }

    @Override
    public String getTitle() {
        String title = "";
        if (LPApplication.getInstance() != null) {
            switch (this.searchType) {
                case 0:
                    title = LPApplication.getInstance().getString(R.string.str_people_gallery);
                    break;
                case 1:
                    title = LPApplication.getInstance().getString(R.string.str_people_near);
                    break;
                // Location search takes its title from the loader and stays empty if the loader
                // has not been created yet.
                case 2:
                    if (loader != null) {
                        title = loader.getLocationName();
                    }
                    break;

                default:
                    break;
            }
        }
        return title;
    }

    public void resetData() {
        Log.e(TAG, "about to update (reset) data");
        // Acts only after the view exists and only when the static filter-changed flag is set;
        // this method never clears that flag.
        if (refreshLayout != null && SearchManager.filtersChanged) {
            refreshLayout.setRefreshing(true);
            loader.setOffset(0);
            // Reloads the search settings before the first page is fetched again from offset 0.
            loader.loadSettings(false);
            loadPeople();
        }
    }

    public void setSearchType(int type) {
        this.searchType = type;
    }

    /**
     * Needs the loader created in onCreateView; the adapter, widths and layout manager only follow
     * on the next reload.
     */
    public void setColumns(int columnCount) {
        this.columnCount = columnCount;
        loader.setLayout(columnCount);
    }

    public SearchManager getLoader() {
        return loader;
    }
}

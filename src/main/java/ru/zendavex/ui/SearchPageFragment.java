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

import ru.zendavex.adapter.SearchGridAdapter2;
import ru.zendavex.app.LPApplication;
import ru.zendavex.callbacks.CountingLoadListener;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.search.SearchManager;

public class SearchPageFragment extends BaseFragment implements com.c.a_2.a_3 {

    private static final String TAG = "ac";

    private SearchGridAdapter2 adapter;

    protected User user;
    private SwipeRefreshLayout refreshLayout;

    private RecyclerView recyclerView;
    private Activity activity;
    private com.c.a_2 scrollPager;
    // 1: big avatars, 2: medium avatars, 3: small avatars
    protected SearchManager loader;
    private int columnCount = 3;
    private boolean loading = false;
    public int columnWidth;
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
        this.setReady(true);
        this.user = LPApplication.getInstance().getSession().getUser();
        this.activity = l();

        UserHomeActivity.contentView = this.rootView;
        UserHomeActivity.getInstance().onDataReady();

        this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.search_list);
        this.refreshLayout = (SwipeRefreshLayout) this.rootView.findViewById(R.id.search_list_container);

        this.adapter = new SearchGridAdapter2(new ArrayList(), 0, this, recyclerView);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setAdapter(adapter);
        // With no item animator, range notifications take effect without animation.
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.getRecycledViewPool().a(0, 21);
        // Up to 21 off-screen item views are kept for reuse without rebinding.
        this.recyclerView.setItemViewCacheSize(21);

        this.loader = new SearchManager(LPApplication.getInstance().getSession().getUser());

        // searchType must be set through setSearchType before the view is created, or the loader
        // keeps the default 0.
        this.loader.setSearchType(this.searchType);

        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.b_2() {

            @Override
            public void a() {
                Log.e(TAG, "about to pull to refresh");
                // Resetting to offset 0 makes the next load replace the list rather than append to
                // it.
                loader.setOffset(0);
                loadPeople();
            }
        });

        this.reload();
        LPApplication.trackEvent("search_show", null);

        this.rootView.findViewById(R.id.up_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored once the service has been opened, until readiness is set again.
                if (isReady()) {
                    ArrayList<NameValuePair> fl = new ArrayList<NameValuePair>();
                    fl.add(new BasicNameValuePair("origin", "organic_up"));
                    LPApplication.getInstance().getSession().setParam("paysource", "15");
                    LPApplication.getInstance().getSession().openService(null, "up", fl);
                    LPApplication.trackEvent("upprofile_show", null);
                    setReady(false);
                }
            }
        });

        return this.rootView;
    }

    @Override
    public void reload() {
        // reload runs again on configuration change, so the previous pager is shut down before a
        // new one replaces it.
        if (scrollPager != null) {
            scrollPager.a();
            scrollPager.a(false);
        }
        int margin;
        if (columnCount == 1) {
            android.support.v4.a.j activity = l();
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);
            margin = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.search_grid_large_padding);
        } else if (columnCount == 2) {
            int orientation = LPApplication.orientation;
            StaggeredGridLayoutManager sglm;
            sglm = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
            sglm.c(2);
            recyclerView.setLayoutManager(sglm);
            margin = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.search_grid_middle_padding);

        } else {
            android.support.v4.a.j activity = l();
            int orientation = LPApplication.orientation;
            GridLayoutManager glm;
            glm = new GridLayoutManager(activity, columnCount);
            recyclerView.setLayoutManager(glm);
            margin = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.search_grid_small_padding);
        }
        ViewGroup.MarginLayoutParams rvLayoutParams = (ViewGroup.MarginLayoutParams) refreshLayout.getLayoutParams();
        // Only the left margin is set; the width formula still reserves columnCount + 1 margins.
        rvLayoutParams.setMargins(margin, 0, 0, 0);
        recyclerView.setLayoutParams(rvLayoutParams);

        // width of one column once the paddings between and around the columns are taken off
        columnWidth = (LPApplication.getInstance().displayMetrics.widthPixels - (columnCount + 1) * margin) / columnCount;
        adapter.setImageWidth(columnWidth);
        adapter.setDisplayMode(columnCount);
        loader.setPhotoSize(columnWidth);
        loader.setLayout(columnCount);

        // Cleared so a load flag from before the rebuild does not carry over to the new pager.
        loading = false;
        scrollPager = com.c.a_2.a(recyclerView, this).a(searchType != 0 ? 40 : columnCount).a(true).a(new com.c.a.c_2() {
            @Override
            public int a() {
                return columnCount;
            }
        }).a();
        scrollPager.a(false);
    }

    private void loadPeople() {
        // Set before the thread starts and cleared on both success and error, so a failed request
        // leaves it false.
        loading = true;
        // The offset is read once before the request starts, so the callback decides on the value
        // this load began with.
        final int offset = loader.offset;
        new Thread(new Runnable() {

            @Override
            public void run() {
                loader.loadUsers(new CountingLoadListener() {

                    @Override
                    public int onMessagesLoaded(final List users) {
                        loading = false;
                        // Counted before addAll so appended items are reported from where the old
                        // list ended; with 21 shown and 20 arriving, 20 inserts are reported
                        // starting at position 21.
                        final int itemCount = adapter.getItemCount();
                        // A load that began at offset 0 (first page or refresh) drops the current
                        // items first, so the list restarts instead of growing.
                        if (offset == 0 && itemCount > 0) {
                            adapter.clear();
                            adapter.notifyItemRangeRemoved(0, itemCount);
                        }
                        adapter.addAll(users);
                        Activity activity = l();
                        // When the fragment has no activity, the items are still added but the
                        // insert notification and the spinner reset are skipped.
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (itemCount == 0) {
                                        adapter.notifyItemRangeInserted(0, users.size());
                                    } else {
                                        adapter.notifyItemRangeInserted(itemCount, users.size());
                                    }
                                    if (refreshLayout.b()) {
                                        refreshLayout.setRefreshing(false);
                                    }
                                }
                            });
                        }
                        Log.e(TAG, "loadPeopleOther: " + users.size() + " persons");
                        return users.size();
                    }

                    @Override
                    public void onError(final ApiResponse response) {
                        loading = false;
                        Log.e(TAG, "loadPeopleOther error: " + response.message);
                    }
                }, new String[0]);
            }

        }
        ).start();
    }

    @Override
    public void P_() {
        loadPeople();
    }

    @Override
    public boolean b() {
        return loading;
    }

    @Override
    public boolean c() {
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
        Activity activity = l();
        // No reload while detached or without a configuration.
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
            // Type 2 shows the loader's location name, empty before the loader exists; unknown
            // types give an empty title.
            switch (this.searchType) {
                case 0:
                    title = LPApplication.getInstance().getString(R.string.str_people_gallery);
                    break;
                case 1:
                    title = LPApplication.getInstance().getString(R.string.str_people_near);
                    break;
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
        // Does nothing before the view exists or when the search filters are unchanged.
        if (refreshLayout != null && SearchManager.filtersChanged) {
            refreshLayout.setRefreshing(true);
            loader.setOffset(0);
            loader.loadSettings(false);
            loadPeople();
        }
    }

    public void setSearchType(int type) {
        this.searchType = type;
    }

    /**
     * loader is created in onCreateView, so calling this earlier throws a NullPointerException;
     * the new count takes effect in the grid only on the next reload.
     */
    public void setColumns(int columnCount) {
        this.columnCount = columnCount;
        loader.setLayout(columnCount);
    }

    public SearchManager getLoader() {
        return loader;
    }
}

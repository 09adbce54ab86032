/*
 * Shows one tab's list of chat contacts in a RecyclerView, filled by a UserListLoader built for
 * the tab index. Paginate calls onLoadMore as the list nears its end. Pull-to-refresh and
 * refreshData both reset the loader offset to zero before calling loadContacts. loadContacts runs
 * the loader on a new thread, and its listener applies the rows on the UI thread, clearing them
 * first when the request began at offset zero. The loading flag is shared by these paths:
 * onRefresh checks it directly, and Paginate reads it through isLoading. setTabIndex must run
 * before onCreateView.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gamemeet.datingapp.best.date.R;
import com.paginate.Paginate;
import com.paginate.recycler.LoadingListItemSpanLookup;

import java.util.ArrayList;
import java.util.List;

import ru.zendavex.adapter.ChatUsersAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.callbacks.CountingLoadListener;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.paging.UserListLoader;

public class MessagesPageFragment extends BaseFragment implements Paginate.Callbacks {

    private static final String TAG = "r";

    private Activity activity;

    private UserListLoader dataSource;
    private Paginate pager;
    private boolean loading = false;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    public ChatUsersAdapter adapter;
    public MessagesTabsFragment2 listener;

    /**
     * This value selects the loader type, the cached list key in LPApplication.otherUsersFirst and
     * the title, all of which onCreateView reads.
     */
    public int tabIndex = 0;

    public MessagesPageFragment() {
        hasOptionsMenu = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {

        super.onCreateView(inflater, root, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_messages_page, null);

        activity = getActivity();

        UserHomeActivity.contentView = rootView;
        UserHomeActivity.getInstance().onDataReady();

        LPApplication.trackScreen("Private_messenger_list");

        dataSource = new UserListLoader(tabIndex);
        // The starting rows come from a list cached per tab index. A missing entry is created
        // empty and stored under the same key, so later instances for this tab find it.
        ArrayList<OtherUser> usersInitial = LPApplication.otherUsersFirst.get(tabIndex);

        if (usersInitial == null) {
            usersInitial = new ArrayList<>();
            LPApplication.otherUsersFirst.put(tabIndex, usersInitial);
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.messages_list);

        adapter = new ChatUsersAdapter(activity, usersInitial, MessagesPageFragment.this);

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.messages_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e(TAG, "about to pull to refresh");

                if (loading) {
                    return;
                }

                dataSource.offset = 0;

                loadContacts();
            }
        });

        // Binds Paginate to the list before any refresh is decided, so paging works whether or not
        // refreshData runs below.
        reload();

        // A refresh starts only when at least 10 rows were already cached and no load is running.
        // For example, 12 cached rows trigger an offset-0 load that clears and replaces them.
        if (adapter.getItemCount() > 0 && adapter.getItemCount() >= 10 && !loading) {
            refreshData();
        }

        return rootView;
    }

    @Override()
    public void reload() {

        if (pager != null) {
            pager.unbind();
            pager.setHasMoreDataToLoad(false);
        }

        if (recyclerView!= null) {
            // Cleared so that a flag left set from before the rebinding doesn't keep the new
            // Paginate from asking for data.
            loading = false;
            // A threshold of 10 makes Paginate call onLoadMore once the last visible row is within
            // 10 rows of the end, but only while isLoading and hasLoadedAllItems both return
            // false.
            pager = Paginate.with(recyclerView, this)
                    .setLoadingTriggerThreshold(10)
                    .addLoadingListItem(true)
                    .setLoadingListItemSpanSizeLookup(new LoadingListItemSpanLookup() {
                @Override
                public int getSpanSize() {
                    return 1;
                }
            }).build();
            pager.setHasMoreDataToLoad(true);
        }
    }

    private void loadContacts() {

        loading = true;
        // Captured before the thread starts, so the callback decides between clear and append by
        // the offset this request used, even if dataSource.offset changes meanwhile.
        final int offset = dataSource.offset;
        new Thread(new Runnable() {
            @Override
            public void run() {
                dataSource.load(new CountingLoadListener() {
                    @Override
                    public int onMessagesLoaded(final List items) {
                        // Cleared on the loader's callback thread, before the UI update runs, so
                        // the next page or refresh may start as soon as the data is in hand.
                        loading = false;

                        // The rows change on the UI thread together with their notification, so
                        // a layout pass never meets rows that were not announced yet. When
                        // detached, the adapter data is still updated, but no view is notified.
                        final Activity host = getActivity();
                        Runnable apply = new Runnable(){
                                @Override
                                public void run() {
                                    if (offset == 0) {
                                        adapter.clear();
                                    }

                                    // Read after any clear, so appended rows are announced from
                                    // the old end. For example, 20 rows added to 30 give
                                    // notifyItemRangeInserted(30, 20).
                                    final int position = adapter.getItemCount();
                                    adapter.addAll(items);

                                    if (host == null) {
                                        return;
                                    }
                                    if (offset == 0) {
                                        adapter.notifyDataSetChanged();

                                    } else {
                                        adapter.notifyItemRangeInserted(position, items.size());
                                    }

                                    if (swipeLayout.isRefreshing()) {
                                        swipeLayout.setRefreshing(false);
                                    }
                                }
                            };
                        if (host != null) {
                            host.runOnUiThread(apply);
                        } else {
                            apply.run();
                        }

                        Log.e(TAG, "loadContacts: " + items.size() + " persons");
                        // The loader receives the number of rows delivered in this batch.
                        return items.size();
                    }

                    @Override
                    public void onError(ApiResponse error) {
                        Log.e("TEST", "loadContacts error: " + error.message);
                        // Clearing the flag on failure lets the next pull or page request try
                        // again. The spinner is only stopped while a host activity is attached.
                        loading = false;
                        final Activity host = getActivity();
                        if (host != null) {
                            host.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    swipeLayout.setRefreshing(false);
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Does nothing until onCreateView has set swipeLayout. Unlike the pull-to-refresh handler,
     * this method doesn't check loading before starting.
     */
    public void refreshData() {

        Log.e("TEST", "about to update (reset) data " + adapter);

        if (swipeLayout != null) {
            swipeLayout.setRefreshing(true);
            dataSource.offset = 0;

            loadContacts();
        }
    }

    @Override
    public void onLoadMore() {

        loadContacts();
    }

    @Override
    public boolean isLoading() {

        return loading;
    }

    @Override
    public boolean hasLoadedAllItems() {

        // Once the loader reports that no more rows are available, Paginate stops calling
        // onLoadMore.
        return !dataSource.canLoadMore();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.v("TEST", "clear onConfigurationChanged");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onVisible() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    public String getTitle() {

        String title = "";

        if (LPApplication.getInstance() != null) {
            // Indexes 0 to 3 map to the all, online, new and selected titles. Any other index, or
            // a missing application instance, leaves the title empty.
            switch (tabIndex) {
                case 0:
                    title = LPApplication.getInstance().getString(R.string.str_messages_all);
                    break;
                case 1:
                    title = LPApplication.getInstance().getString(R.string.str_messages_online);
                    break;
                case 2:
                    title = LPApplication.getInstance().getString(R.string.str_messages_new);
                    break;
                case 3:
                    title = LPApplication.getInstance().getString(R.string.str_messages_selected);
                    break;
            }
        }

        // Lowercases the whole title, then capitalises its first letter. For example, "ONLINE NOW"
        // becomes "Online now".
        title = title.toLowerCase();
        title = title.substring(0, 1).toUpperCase() + title.substring(1);

        return title;
    }

    public void setTabIndex(int tabIndex) {

        this.tabIndex = tabIndex;
    }

    public void setListener(MessagesTabsFragment2 listener) {

        this.listener = listener;
    }
}

/*
 * Hosts four TabHost tabs of chat contacts (all, online, new, favourites). Each tab has a ListView
 * with a ContactsAdapter backed by a UserListLoader of its type, and a SwipeRefreshLayout kept in
 * refreshLayouts by tab index. refreshTab resets a tab's loader offset and runs at most one
 * ProgressTask per adapter, tracked in loadTasks. That task calls loadMore in the background, then
 * feeds the loaded contacts to the wrapped adapter through onAppendSuccess. Tab changes,
 * pull-to-refresh and applyTopPadding all go through refreshTab, and initState shows only the
 * current tab's refresh layout. openChat opens a ChatFragment when messaging is allowed and clears
 * the chat user's unread counts.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.activeandroid.sebbia.Model;
import com.gamemeet.datingapp.best.date.R;
import com.melvonex.adapter.EndlessAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.zendavex.adapter.Appender;
import ru.zendavex.adapter.ChatUsersAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.callbacks.CountingLoadListener;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.paging.UserListLoader;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.view.FlingTouchInterceptView;

public class MessagesTabsFragment extends BaseFragment {

    /**
     * Filled by createTab at the tab index it is given. initState reads every slot, so all four
     * tabs must be created before it runs.
     */
    SwipeRefreshLayout[] refreshLayouts = new SwipeRefreshLayout[4];

    private Activity activity;
    public int mode = 0;
    private OtherUser selectedUser = null;

    private TabHost tabHost;

    ContactsAdapter allTab;
    private ChatUsersAdapter allAdapter;
    private ArrayList<OtherUser> allUsets;

    ContactsAdapter onlineTab;
    private ChatUsersAdapter onlineAdapter;
    private ArrayList<OtherUser> onlineUsets;

    ContactsAdapter newTab;
    private ChatUsersAdapter newAdapter;
    private ArrayList<OtherUser> newUsets;

    ContactsAdapter favTab;
    private ChatUsersAdapter favAdapter;
    private ArrayList<OtherUser> favUsets;


    FlingTouchInterceptView touchInterceptor;

    /**
     * Holds one task per adapter. refreshTab starts a new task only when there is none or the last
     * one has finished, so a refresh requested during a load is dropped.
     */
    HashMap<ContactsAdapter, ProgressTask> loadTasks = new HashMap<>();

    public MessagesTabsFragment() {
        hasOptionsMenu = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {

        super.onCreateView(inflater, root, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_messages, null);

        activity = getActivity();

        UserHomeActivity.contentView = rootView;
        UserHomeActivity.getInstance().onDataReady();

        LPApplication.trackScreen("Private_messenger_list");

        touchInterceptor = (FlingTouchInterceptView) rootView.findViewById(R.id.touch_interceptor);

        tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        tabHost.setup();

        // The arguments are the tab index, the tag matched in onTabChanged, the list view id, the
        // refresh layout id, the indicator title and the loader type.
        allTab = createTab(0, "all_messages", R.id.all_messages, R.id.all_messages_container, R.string.str_messages_all, 0, "ContactsAll");
        allAdapter = (ChatUsersAdapter) allTab.getWrappedAdapter2();
        allUsets = allAdapter.getUsers();

        onlineTab = createTab(1, "online_now", R.id.online_now, R.id.online_now_container, R.string.str_messages_online, 1, "ContactsOnline");
        onlineAdapter = (ChatUsersAdapter) onlineTab.getWrappedAdapter2();
        onlineUsets = onlineAdapter.getUsers();

        // Switches off endless appending for this tab, so it changes only through refreshTab. The
        // all tab keeps the adapter's default setting.
        onlineTab.setKeepOnAppending(false);

        newTab = createTab(2, "new", R.id.new_messages, R.id.new_messages_container, R.string.str_messages_new, 2, "ContactsUnreaded");
        newAdapter = (ChatUsersAdapter) newTab.getWrappedAdapter2();
        newUsets = newAdapter.getUsers();

        newTab.setKeepOnAppending(false);

        favTab = createTab(3, "fav", R.id.fav, R.id.fav_container, R.string.str_messages_selected, 3, "ContactsFavorites");
        favAdapter = (ChatUsersAdapter) favTab.getWrappedAdapter2();
        favUsets = favAdapter.getUsers();

        favTab.setKeepOnAppending(false);

        // Restores the selected user from the local database by the saved id, with its albums and
        // blocks loaded. The saved mode is read only when such an id was stored.
        if (savedInstanceState != null && savedInstanceState.containsKey("other_user_id")) {
            OtherUser user = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0));
            if (user != null) {
                user.loadAlbumsAndBlocks();
                selectedUser = user;
            }

            mode = savedInstanceState.getInt("mode");
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("selected_tab_index")) {
            tabHost.setCurrentTab(savedInstanceState.getInt("selected_tab_index", 0));

        } else {
            tabHost.setCurrentTab(0);
        }

        LPApplication.getInstance().styleTabs(tabHost);

        int tabHorizontalPadding = getResources().getDimensionPixelSize(R.dimen.tiny_margin);
        // Runs after styleTabs, so this padding and the size-10 title text override whatever
        // styling it applied to each indicator.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setPadding(tabHorizontalPadding, 0, tabHorizontalPadding, 0);

            TextView title = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            if (title != null) {
                title.setTextSize(10);

            }
        }

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                LPApplication.getInstance().styleTabs(tabHost);

                touchInterceptor.clearListeners();

                initState();

                if ("all_messages".equals(tabId)) {
                    refreshTab(allTab);
                    LPApplication.logEvent("messenger_show", null);

                } else if ("online_now".equals(tabId)) {
                    refreshTab(onlineTab);
                    LPApplication.logEvent("messenger_show_online", null);

                } else if ("new".equals(tabId)) {
                    refreshTab(newTab);
                    LPApplication.logEvent("messenger_show_new", null);

                } else if ("fav".equals(tabId)) {
                    refreshTab(favTab);
                    LPApplication.logEvent("messenger_show_favorites", null);
                }
            }
        });

        initState();

        // Mode 1 with a restored user reopens that chat. In that case openChat skips the
        // messenger_open event.
        if (mode == 1 && selectedUser != null) {
            openChat(selectedUser);

        } else {
            LPApplication.logEvent("messenger_show", null);
        }

        return rootView;
    }

    /**
     * Shows the refresh layout whose index equals the current tab and hides all the others.
     */
    private void initState() {

        for (int i = 0; i < refreshLayouts.length; i++) {
            refreshLayouts[i].setVisibility(i != tabHost.getCurrentTab() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Adds the tab to the TabHost, prepares the tab's loader and cached list (created empty under
     * the type key when missing) and wires pull-to-refresh. Registering the refresh layout at the
     * end is what initState later relies on.
     */
    private ContactsAdapter createTab(
            int tabIndex, final String tabTag, int tabContentId, int resId, int titleId,
            int type, String analyticsName) {

        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabTag);
        tabSpec.setContent(tabContentId);
        tabSpec.setIndicator(getActivity().getString(titleId));

        tabHost.addTab(tabSpec);

        final UserListLoader dataSource = new UserListLoader(type);
        ArrayList<OtherUser> usersInitial = LPApplication.otherUsersFirst.get(type);
        if (usersInitial == null) {
            usersInitial = new ArrayList<>();
            LPApplication.otherUsersFirst.put(type, usersInitial);
        }

        final ListView listView1 = (ListView) rootView.findViewById(tabContentId);

        new ChatUsersAdapter(activity, usersInitial, this);

        final ContactsAdapter adapter = new ContactsAdapter(getActivity(), null, dataSource, null);
        listView1.setAdapter(adapter);

        // A tab whose wrapped adapter already has rows starts a reload at once, during setup.
        if (adapter.getWrappedAdapter2().getCount() > 0) {
            refreshTab(adapter);
        }

        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(resId);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e("MessagesFragment", "about to pull to refresh");

                // Reads the adapter back from the list view and sets ready before refreshing.
                // createPendingView reads that flag to hide the pending row during the pull.
                final ContactsAdapter adapter = (ContactsAdapter) listView1.getAdapter();
                adapter.ready.set(true);
                refreshTab(adapter);
            }
        });

        refreshLayouts[tabIndex] = swipeLayout;

        return adapter;
    }

    /**
     * Users with isStar set, or other users who allow messaging, get a ChatFragment. Anyone else
     * gets the restriction popup, and the method returns before the unread clean-up and the status
     * request.
     */
    public void openChat(OtherUser user){

        final OtherUser otherUser = user;

        if (mode != 1) {
            LPApplication.logEvent("messenger_open", null);
        }

        if (LPApplication.getInstance().getApiClient().getCurrentUser().isStar || otherUser.isMessagingAllowed()) {
            final ChatFragment chatFragment = new ChatFragment();

            chatFragment.setOtherUser(otherUser);
            chatFragment.setRefreshFlag(true);

            UserHomeActivity.showFragment(chatFragment, "ru.zendavex.ui.CurrentChatFragment", false);

            setReady(false);

            ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(otherUser.login, 1);
            UserHomeActivity.lastState -= otherUser.newMessageCount;

        }else{
            UserHomeActivity.getInstance().showChatRestrictionPopup(user);
            return;
        }

        // After 300 ms, zeroes this login's newMessageCount in the cached lists under keys 0, 1
        // and 2, then notifies all four tabs so their rows redraw.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for(int i=0; i<3; i++){

                    ArrayList<OtherUser> list = LPApplication.otherUsersFirst.get(i);

                    if(list!=null) {
                        for (OtherUser chatUser : list) {
                            if (chatUser.login.equals(otherUser.login)) {
                                chatUser.newMessageCount = 0;
                            }
                        }
                    }
                }
                allTab.notifyDataSetChanged();
                onlineTab.notifyDataSetChanged();
                newTab.notifyDataSetChanged();
                favTab.notifyDataSetChanged();
            }
        }, 300);

        final Void[] v = {};

        // Requests the other user's status details on the thread pool, with no progress dialog
        // shown.
        ProgressTask<Void, Void, Void> task = new ProgressTask<Void, Void, Void>(activity) {

            @Override
            protected void onPreExecute() {
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                LPApplication.getInstance().getApiClient().requestStatusDetails(otherUser.login);

                return null;
            }
        };
        task.executeThreadPool(v);
    }

    private void refreshTab(final ContactsAdapter adapter){

        Log.e("TEST", "about to update (reset) data " + adapter);

        // The offset is reset even when a task is still running for this adapter, so the next
        // loadMore starts from the beginning.
        adapter.getLoader().offset = 0;

        if (loadTasks.get(adapter) == null || loadTasks.get(adapter).getStatus() == AsyncTask.Status.FINISHED) {

            ProgressTask<Object, Void, Boolean> loadTask = new ProgressTask<Object, Void, Boolean>(UserHomeActivity.getInstance()) {

                @Override
                protected Boolean doInBackground(Object... params) {
                    return adapter.loadMore();
                }

                @Override
                protected void onPreExecute() {
                    showDialog = false;
                    setShowProgress(false);
                    super.onPreExecute();

                    // The list view's parent is taken to be its SwipeRefreshLayout; the spinner is
                    // turned on unless a pull already started it.
                    if (!((SwipeRefreshLayout)adapter.getListView().getParent()).isRefreshing()) {
                        ((SwipeRefreshLayout)adapter.getListView().getParent()).setRefreshing(true);

                    }
                }

                @Override
                protected void onPostExecute(Boolean loadingEnabled) {
                    super.onPostExecute(loadingEnabled);
                    adapter.setKeepOnAppending(loadingEnabled);
                    adapter.onAppendSuccess();
                    adapter.onAppendFinished();
                    adapter.onDataReady2();

                }

            };

            loadTask.executeThreadPool();

            loadTasks.put(adapter, loadTask);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.v("TEST", "clear onConfigurationChanged");

        // Fling listeners attached before the configuration change are cleared.
        touchInterceptor.clearListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The first call only marks the fragment loaded. Later calls reload the current tab unless
     * isHidden() returns true.
     */
    @Override
    public void onHidden() {
        super.onHidden();

        if (isLoaded) {
            if (!isHidden()) {
                // applyTopPadding reloads whichever tab is current.
                applyTopPadding();
            }

        } else {
            isLoaded = true;
        }
    }

    @Override
    public void onVisible() {
    }

    @Override
    public void applyTopPadding() {

        // allTab is null until onCreateView has built the tabs, so before that nothing is
        // reloaded.
        if (allTab != null) {

            switch (tabHost.getCurrentTab()) {
                case 0:
                    refreshTab(allTab);
                    break;
                case 1:
                    refreshTab(onlineTab);
                    break;
                case 2:
                    refreshTab(newTab);
                    break;
                case 3:
                    refreshTab(favTab);
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The id is saved only for a user with a database id. onCreateView restores the user and
        // the mode only when this key is present.
        if(selectedUser != null && selectedUser.getId() != null){
            outState.putLong("other_user_id", selectedUser.getId());
        }

        outState.putInt("mode", mode);

        if (tabHost != null) {
            outState.putInt("selected_tab_index", tabHost.getCurrentTab());
        }
    }

    @Override
    public String getTitle() {

        // The title is read from the resources while an activity is attached; otherwise the method
        // returns null.
        if (getActivity() != null) {
            return getString(R.string.str_messages);
        }

        return null;
    }

    /**
     * Адаптер списка диалогов
     */
    public class ContactsAdapter extends EndlessAdapter {

        /**
         * Holds the last non-null batch from loadMore, which onAppendSuccess passes to the wrapped
         * adapter.
         */
        private List<OtherUser> contacts = new ArrayList<>();
        /**
         * True when the current loadMore began at offset zero, that is, a full reload rather than
         * a next page.
         */
        private AtomicBoolean firstLoad = new AtomicBoolean(true);
        private UserListLoader loader;
        private ListView listView;

        public ContactsAdapter(Context context, ListAdapter wrapped, UserListLoader loader, ListView listView) {
            super(context, wrapped, R.layout.list_loading);

            this.loader = loader;
            this.listView = listView;
        }

        public UserListLoader getLoader() {
            return loader;
        }

        public ListView getListView() {
            return listView;
        }
        @Override
        protected View createPendingView(ViewGroup parent) {

            View v = super.createPendingView(parent);

            if (v != null) {

                View progressView = v.findViewById(R.id.loading_round);

                if (ready.get() || isPrepend()) {
                    v.setVisibility(View.GONE);

                } else {
                    progressView.setVisibility(View.GONE);
                }
            }

            return v;
        }

        @Override
        protected void onAppendFinished() {

            setPrepend(false);

            boolean isCanLoad = loadingEnabled.get();
        }

        @Override
        public boolean loadMore() {

            firstLoad.set(loader.offset == 0);

            loader.load(new CountingLoadListener() {
                @Override
                public int onMessagesLoaded(List items) {

                    // A null batch leaves the previous contacts in place.
                    if (items != null) {
                        contacts = items;
                    }

                    Log.e("MessagesFragment", "loadContacts: " + items.size() + " persons");
                    return contacts.size();
                }
                @Override
                public void onError(ApiResponse error) {
                    Log.e("TEST", "loadContacts error: " + error.message);
                }
            });

            return loader.canLoadMore();
        }

        @Override
        public void onAppendSuccess() {

            if (loadingEnabled.get()) {
                if (contacts.size() == 0) {
                    // больше ничего не грузим
                    if (ready.get()) {
                        ready.set(false);
                    }

                    ((SwipeRefreshLayout)listView.getParent()).setRefreshing(false);

                    return;

                }
                loadingEnabled.set(false);
            }

            if (!firstLoad.get()) {
                ready.get();
            }

            // Adds the batch to the wrapped adapter through Appender and logs its size. For
            // example, 15 contacts log chat_number 15.
            if (contacts.size() > 0) {
                ((Appender)getWrappedAdapter()).addAll(contacts);

                Bundle bundle = new Bundle();
                bundle.putInt("chat_number", contacts.size());
                LPApplication.logEvent("Personal_message_Open_contact_list ", bundle);
                bundle.clear();
            }

            // Clearing ready lets createPendingView show the pending row with its spinner hidden
            // on the next load.
            if (ready.get()) {
                ready.set(false);
            }

            ((SwipeRefreshLayout)listView.getParent()).setRefreshing(false);
        }
    }
}

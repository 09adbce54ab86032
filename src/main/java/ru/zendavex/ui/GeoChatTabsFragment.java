/*
 * Hosts three GeoChatListFragment pages, popular, nearby and my (types 3, 2, 1 in page order), in
 * a ViewPager and acts as their shared parent. The pages read and write createEnabled,
 * createButton, mode and chatIdToOpen, and call initState after they load. Mode and chatIdToOpen
 * decide what happens on creation. Mode 4 opens the create screen. Mode 2 opens a chat with a
 * positive id directly, and mode 3 subscribes to it first. In modes 2 and 3, a negative id fetches
 * the nearby list and opens the closest chat. openChat shows the chat screen, clears the pending
 * id and cancels the chat's notification. The selected tab and the mode survive recreation through
 * the saved bundle, and updateChats copies changed counters into every page's list.
 */
package ru.zendavex.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.activeandroid.sebbia.query.Select;
import com.gamemeet.datingapp.best.date.R;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.adapter.FragmentsPagerAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.GeoChat;
import ru.zendavex.utill.ProgressTask;

public class GeoChatTabsFragment extends BaseFragment {
    private ViewPager viewPager;
    public FragmentsPagerAdapter pagerAdapter;
    private static final String TAG = "m";
    /**
     * The values acted on here are 0, 2, 3 and 4. openChat also picks its fragment tag by whether
     * mode is 0.
     */
    private int mode = 0;
    /**
     * Mirrors the create button's enabled state. List pages change both together, and onCreateView
     * applies the flag to a newly inflated button.
     */
    public boolean createEnabled = true;
    private GeoChatListFragment myFragment;
    private GeoChatListFragment nearFragment;
    private GeoChatListFragment popularFragment;
    /**
     * Assigned in onCreateView after the pages are added. Pages call setEnabled on it when their
     * first load finishes.
     */
    FloatingActionButton createButton;
    /**
     * A positive value is a chat id to open, a negative value means "open the nearest nearby
     * chat", and 0 means nothing is pending. openChat resets it to 0.
     */
    public long chatIdToOpen = 0;
    /**
     * The page to show on creation. It can be set beforehand through setSelectedTab, but a saved
     * index takes precedence.
     */
    public int selectedTab = 0;

    @Override
    public String getTitle() {
        if (getActivity() != null) {
            return getString(R.string.str_geo_chat_anonymous_chat);
        }
        return null;
    }

    public GeoChatTabsFragment() {
        super();
        hasOptionsMenu = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_geo_chat_tabs, null);

        // Блок перекрашивания индикатора
        // Имеется ввиду подчеркивание названия заголовка при перелистывании страниц в табе
        PagerTabStrip strip = (PagerTabStrip) rootView.
                findViewById(R.id.pager_title_strip);
        strip.setTabIndicatorColor(getResources().
                getColor(R.color.pager_stripe_color));
        // Конец блока перекрашивания индикатора

        pagerAdapter = new FragmentsPagerAdapter(getChildFragmentManager());

        // Page indices follow insertion order: 0 popular (type 3), 1 near (type 2), 2 my (type 1).
        // Each page gets its type and this parent before being added, since both are read in its
        // onCreateView.
        popularFragment = new GeoChatListFragment();
        nearFragment = new GeoChatListFragment();
        myFragment = new GeoChatListFragment();

        popularFragment.setType(3);
        popularFragment.setTabsFragment(this);
        pagerAdapter.addFragment(popularFragment);

        nearFragment.setType(2);
        nearFragment.setTabsFragment(this);
        pagerAdapter.addFragment(nearFragment);

        myFragment.setType(1);
        myFragment.setTabsFragment(this);
        pagerAdapter.addFragment(myFragment);

        viewPager = (ViewPager) rootView.findViewById(R.id.geo_chat_tab_list);
        viewPager.setAdapter(pagerAdapter);
        // With three pages, a limit of 2 keeps every page's view alive whichever page is current,
        // so updateChats and applyTopPadding can reach all three adapters.
        viewPager.setOffscreenPageLimit(2);

        if (savedInstanceState != null && savedInstanceState.containsKey("selected_tab_index")) {
            selectedTab = savedInstanceState.getInt("selected_tab_index", 0);
        }
        // The index is checked against the adapter's page count, so it applies before any
        // children are attached.
        selectTab(selectedTab);

        // Mode is restored here, before the mode 4 check and initState read it below.
        if (savedInstanceState != null && savedInstanceState.containsKey("mode")) {
            setMode(savedInstanceState.getInt("mode", 0));
        }

        createButton = (FloatingActionButton) rootView.findViewById(R.id.create_geo_chat);
        createButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GeoChatCreateFragment createFragment = new GeoChatCreateFragment();
                createFragment.setMode(0);
                UserHomeActivity.showFragment(createFragment, "ru.zendavex.ui.GeoChatCreateFragment", false);

                setReady(false);
            }
        });
        // Applies createEnabled, which a list page may have changed before this button existed.
        createButton.setEnabled(createEnabled);

        FloatingActionButton profileButton = (FloatingActionButton) rootView
                .findViewById(R.id.geo_chat_profile);
        profileButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserHomeActivity.showFragment(
                        new KarmaProfileFragment(), "ru.zendavex.ui.MyKarmaProfileFragment", false);
            }
        });

        // Mode 4 opens the create screen straight away, just as tapping the create button does.
        if (mode == 4) {
            GeoChatCreateFragment createFragment = new GeoChatCreateFragment();
            createFragment.setMode(0);
            UserHomeActivity.showFragment(createFragment, "ru.zendavex.ui.GeoChatCreateFragment", false);

            setReady(false);
        }
        // Can open a chat at once. List pages call this again after a load while mode is 2 and an
        // id is still pending.
        initState();
        return rootView;
    }

    /**
     * Acts only in modes 2 and 3. For a positive id, it loads the stored GeoChat by chat_id (or
     * makes a new one), sets the id and saves it so a row exists. Mode 2 then opens it, and mode 3
     * subscribes in the background and opens it afterwards. A negative id fetches nearby chats and
     * opens the closest one, and an id of 0 does nothing.
     */
    public void initState() {
        if (mode == 2 ||
                mode == 3) {
            if (chatIdToOpen > 0) {
                GeoChat chat = new Select()
                        .from(GeoChat.class)
                        .where("chat_id = ?", chatIdToOpen)
                        .executeSingle();
                if (chat == null) {
                    chat = new GeoChat();
                }
                Log.v("TEST", "chatIdToOpen:" + chatIdToOpen);

                chat.chatId = chatIdToOpen;
                chat.save();
                if (mode == 2) {
                    openChat(chat);
                } else {
                    final GeoChat geoChat = chat;
                    new ProgressTask<Void, Void, ApiResponse>(null) {

                        @Override
                        protected ApiResponse doInBackground(Void... params) {
                            return fetchChat(params);
                        }

                        @Override
                        protected void onPostExecute(ApiResponse result) {
                            handleResult(result);
                        }

                        protected ApiResponse fetchChat(Void... params) {
                            return LPApplication.getInstance().getApiClient().subscribeGeoChat(chatIdToOpen, "");
                        };

                        protected void handleResult(ApiResponse result) {
                            super.onPostExecute(result);
                            // Result code 4 is handled like success, so the chat still opens. Any
                            // other failure shows the server message and leaves chatIdToOpen set.
                            if (!result.success && result.code != 4) {
                                LPApplication.getInstance().showToast(result.message.toString(), 1);
                            } else {
                                JSONObject geoChatData = result.json.optJSONObject("chat");
                                Log.v("TEST", "geoChatData:" + geoChatData + " result.jsResponse:" + result.json);

                                if (geoChatData != null) {
                                    // Server data, when present, is parsed into the same object
                                    // that was saved above. It is not saved again here.
                                    geoChat.parseJson(geoChatData);
                                }
                                // показать промо пуша
                                UserHomeActivity.getInstance().showGeoChatInvite(geoChat);

                                // открыть приглашенный чат
                                openChat(geoChat);
                            }
                        }
                    }.executeThreadPool();
                }
            } else if (chatIdToOpen < 0){
                new ProgressTask<Void, Void, ApiResponse>(null) {

                    @Override
                    protected ApiResponse doInBackground(Void... params) {
                        return fetchChats(params);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse result) {
                        handleResult(result);
                    }

                    protected ApiResponse fetchChats(Void... params) {
                        // Requests list type 2, the same number the nearby page uses.
                        return LPApplication.getInstance().getApiClient().requestGeoChatList(2);
                    };

                    @SuppressWarnings("deprecation")
                    protected void handleResult(ApiResponse result) {
                        super.onPostExecute(result);
                        Log.v("TEST", "result:" + result.json);
                        if (result.success) {
                            JSONArray messages = result.json.optJSONArray("chats");
                            if (messages == null) {
                                // Without a "chats" array nothing opens, and chatIdToOpen stays
                                // negative.
                                return;
                            }
                            final List<GeoChat> chatsArray = new ArrayList<GeoChat>();

                            int n = messages.length();
                            for (int i = 0; i < n; i++) {
                                GeoChat chat = new GeoChat();
                                JSONObject msgObject = messages.optJSONObject(i);
                                if (msgObject != null) {
                                    chat.parseJson(msgObject);
                                    // Only chats with a distance above zero are candidates;
                                    // entries with 0 or a negative distance are dropped.
                                    if (chat.distance > 0) {
                                        chatsArray.add(chat);
                                    }
                                }
                            }
                            // Sorts by ascending distance. For example, distances 300, 80 and 1200
                            // end up as 80, 300, 1200, so the chat at 80 is the one opened.
                            Collections.sort(chatsArray, new Comparator() {
                                @Override
                                public int compare(Object m1, Object m2) {
                                    return compare((GeoChat) m1, (GeoChat) m2);
                                }

                                public int compare(GeoChat m1, GeoChat m2) {
                                    if (m1.distance == m2.distance) {
                                        return 0;
                                    }
                                    return m1.distance < m2.distance ? -1 : 1;
                                }
                            });
                            // If filtering left no chats, nothing opens.
                            if (chatsArray.size() > 0 && chatsArray.get(0) != null) {
                                GeoChat geoChat = chatsArray.get(0);
                                geoChat.save();
                                openChat(geoChat);
                            }
                        }
                    }
                }.executeThreadPool();
            }
        }
    }

    /**
     * For each changed chat, copies its counters into matching entries of every page's list, then
     * refreshes each page adapter once. Each page's adapter field is read, so every page must have
     * created its view.
     */
    public void updateChats(HashMap<Long, GeoChat> map) {
        for (GeoChat chat : map.values()) {
            if (pagerAdapter != null) {
                for (GeoChatListFragment fragment : pagerAdapter.getFragments()) {
                    updateChatInList(fragment.adapter.getChats(), chat);
                }
            }
        }
        if (pagerAdapter != null) {
            for (GeoChatListFragment fragment : pagerAdapter.getFragments()) {
                fragment.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Matches on chatId and copies only lastDate, unread and msgTotal. Every match in the list is
     * updated, and the returned count is the number of matches.
     */
    private int updateChatInList(ArrayList<GeoChat> list, GeoChat matchingChat) {
        int count = 0;
        for (GeoChat updatedChat : list) {
            if (updatedChat.chatId == matchingChat.chatId) {
                updatedChat.lastDate = matchingChat.lastDate;
                updatedChat.unread = matchingChat.unread;
                updatedChat.msgTotal = matchingChat.msgTotal;
                count++;
            }
        }
        return count;
    }

    /**
     * Ignores indices outside the adapter's page count, and calls made before an adapter is set.
     * Otherwise it scrolls to the page with animation.
     */
    public void selectTab(int index) {
        if (viewPager != null && viewPager.getAdapter() != null && index >= 0
                && index < viewPager.getAdapter().getCount()) {
            viewPager.setCurrentItem(index, true);
        }
    }

    /**
     * Tags the chat screen by mode: 0 uses one tag, any other mode the other. Clearing
     * chatIdToOpen stops later initState calls from reopening the chat. The notification tag is
     * "geo_" plus the chat id, for example "geo_42" with id 1. The fragment must be attached,
     * because getActivity is dereferenced. unread is zeroed on the passed object only.
     */
    public void openChat(GeoChat mChat) {
        GeoChatFragment fragment = new GeoChatFragment();
        fragment.setGeoChat(mChat);
        UserHomeActivity.showFragment(fragment,
                mode == 0 ? "ru.zendavex.ui.CurrentGeoChatFragment" :
                        "my.ru.zendavex.ui.CurrentGeoChatFragment.my", false);
        setReady(false);

        chatIdToOpen = 0;

        // Закрыть нотификацию в шторке уведомлений
        NotificationManager nMgr = (NotificationManager) getActivity().
                getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel("geo_" + String.valueOf(mChat.chatId), 1);
        mChat.unread = 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onVisible() {

    }

    @Override
    public void onResume() {
        super.onResume();
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void applyTopPadding() {
        // After 250 ms, if the base title equals either create-screen tag, every page reloads from
        // offset zero.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if ("my.ru.zendavex.ui.GeoChatCreateFragment.my".equals(title) ||
                        "ru.zendavex.ui.GeoChatCreateFragment".equals(title)) {
                    if (pagerAdapter != null) {
                        for (GeoChatListFragment fragment : pagerAdapter.getFragments()) {
                            fragment.resetData();
                        }
                    }
                }
            }
        }, 250);
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        if (viewPager != null) {
            icicle.putInt("selected_tab_index", viewPager.getCurrentItem());
        }
        // Written even when no pager exists; onCreateView restores it under the same key.
        icicle.putInt("mode", mode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public boolean prepareMenu(Menu menu) {
        if (LPApplication.getInstance() != null) {
            UserHomeActivity.getInstance().isReady();
        }
        return true;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }
}

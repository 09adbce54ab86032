/*
 * Shows a paged, pull-to-refresh list of other users for one filter value. It also shows an
 * overlay when there is nothing to list and a blocked-likes panel of up to nine avatar slots that
 * lead to a premium purchase. The user list and the loaded page count are cached per filter in
 * LPApplication.otherUsersSecond and intMapFirst, so a recreated fragment starts from earlier
 * results. Paginate calls onLoadMore as the list nears its end. loadMessages then asks a
 * ViewsManager, on a new thread, for the next page and applies it on the UI thread, after which
 * refreshBlock recomputes the overlay and panel. The loading flag ties these steps together: it is
 * set when a load starts and cleared when it returns.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import com.paginate.Paginate;
import com.paginate.recycler.LoadingListItemSpanLookup;

import ru.zendavex.adapter.UserListAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.callbacks.CountingLoadListener;
import ru.zendavex.social.ViewsManager;

public class SympathyFragment extends BaseFragment implements Paginate.Callbacks {
    private static final String TAG = "ah";
    private SwipeRefreshLayout refreshLayout;
    /**
     * Created for the current filter in onCreateView; its loadedPages value is the offset each
     * load asks for.
     */
    public ViewsManager messagesManager;
    private Context context;
    /**
     * True while a page request is in flight. It is written from the loader thread and read by
     * Paginate through isLoading and by the pull-to-refresh listener.
     */
    private boolean loading = false;
    private RecyclerView sympathyList;
    private Paginate paginator;
    public UserListAdapter sympathyAdapter;
    private View absentOverlay;
    private View blockContainer;
    /**
     * Selects which list is shown; refreshBlock and getTitle handle only 4, 5 and 6. It keys both
     * caches and the ViewsManager, so it has to be set before onCreateView.
     */
    public int filter = 1;
    public SympathyTabsFragment listener;

    private View.OnClickListener eliteClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreateView(inflater, viewGroup, savedInstanceState);
        LPApplication.trackScreen("Likes");
        rootView = inflater.inflate(R.layout.fragment_sympathy_page, null);
        context = getActivity();
        UserHomeActivity.contentView = rootView;
        // Opening this screen resets the home activity's count of new likes to zero.
        UserHomeActivity.likeNewCount = 0;

        messagesManager = new ViewsManager(filter);
        ArrayList users = LPApplication.otherUsersSecond.get(filter);
        // On the first visit for a filter, an empty list and a page count of 0 are cached. Later
        // visits reuse the cached list and resume paging from the cached page count.
        if (users == null) {
            users = new ArrayList();
            LPApplication.otherUsersSecond.put(filter, users);
            LPApplication.intMapFirst.put(filter, 0);
        } else {
            Integer loadedPages = LPApplication.intMapFirst.get(filter);
            if (loadedPages != null) {
                messagesManager.loadedPages = loadedPages;
            }
        }
        this.sympathyList = (RecyclerView) rootView.findViewById(R.id.sympathy_list);

        sympathyAdapter = new UserListAdapter(getActivity(), users, this);
        sympathyList.setAdapter(sympathyAdapter);
        sympathyList.setHasFixedSize(true);
        sympathyList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.sympathy_container);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e(TAG, "about to pull to refresh");
                if (loading) {
                    return;
                }
                // Pull-to-refresh restarts at offset 0, which makes the loaded page replace the
                // list; a pull while a load is running is ignored.
                messagesManager.loadedPages = 0;
                loadMessages();
            }
        });

        // With 200 or more cached users, the list is reloaded from the start; smaller caches are
        // kept and paging continues from them.
        if (sympathyAdapter.getItemCount() > 0 && sympathyAdapter.getItemCount() >= 200) {
            refresh();
        }

        absentOverlay = rootView.findViewById(R.id.sympathy_overlay_sympathy_absent);
        // The landscape panel is used in landscape and the other panel otherwise; refreshBlock
        // hides whichever one was not picked.
        blockContainer = rootView.findViewById(LPApplication.screenOrientation == Configuration.ORIENTATION_LANDSCAPE ? R.id.sympathy_block_container_land : R.id.sympathy_block_container);
        View.OnClickListener datingsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isReady()) {
                    // Opens DatingsFragment once, because the ready flag blocks repeated taps.
                    UserHomeActivity.showFragment(new DatingsFragment(), "ru.zendavex.ui.DatingsFragment", false);
                    setReady(false);
                }
            }
        };

        eliteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isReady()) {
                    // The tapped view is disabled and passed along with the payment request, which
                    // is tagged with origin likeslist and event purchase.
                    view.setEnabled(false);
                    ArrayList args = new ArrayList();
                    args.add(new BasicNameValuePair("origin", "likeslist"));
                    args.add(new BasicNameValuePair("event", "purchase"));
                    LPApplication.getInstance().getApiClient().makePaymentServiceRequest(view, "elite", args);
                    LPApplication.logEvent("sympathy_show_likeme_premium", null);
                    setReady(false);
                }
            }
        };

        rootView.findViewById(R.id.play_game_btn).setOnClickListener(datingsClickListener);
        // The second play button is found by tag inside the orientation-specific panel.
        blockContainer.findViewWithTag("play_game_btn_2").setOnClickListener(datingsClickListener);

        // refreshBlock is posted to the current thread's queue instead of being called directly,
        // so it runs after onCreateView returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                refreshBlock();
            }
        });

        // Attaches a fresh paginator to the list; from here on, page loads arrive through
        // onLoadMore.
        reload();

        return rootView;
    }

    /**
     * Chooses between the empty overlay and the list, and fills the blocked-likes panel. The count
     * starts from the current user's counter for the filter (likedMeCount for 4, iLikeCount for 5,
     * matchesLikesCount for 6) and is raised to the loaded list size if that is larger; any loaded
     * user makes the list count as shown.
     */
    private synchronized void refreshBlock() {
        final User user = LPApplication.getInstance().getApiClient().getCurrentUser();
        List<OtherUser> users = sympathyAdapter.getUsers();

        boolean showList = false;
        int matches = 0;

        // Any other filter value leaves showList false and the count at 0 until users are loaded.
        switch (filter) {
            case 4:
                showList = user.likedMeCount > 0;
                matches = user.likedMeCount;
                blockContainer.findViewWithTag("people_want_meet").setVisibility(View.INVISIBLE);
                break;
            case 5:
                showList = user.iLikeCount > 0;
                matches = user.iLikeCount;
                blockContainer.findViewWithTag("people_want_meet").setVisibility(View.VISIBLE);
                // Filter 5 also sets the API client's "paysource" notify value to "2" on every
                // refresh.
                LPApplication.getInstance().getApiClient().setNotify("paysource", "2");
                break;
            case 6:
                showList = user.matchesLikesCount > 0;
                matches = user.matchesLikesCount;
                break;
        }

        if (users != null && users.size() > 0) {
            if (users.size() > matches) {
                matches = users.size();
            }
            showList = true;
        }

        absentOverlay.setVisibility(showList ? View.GONE : View.VISIBLE);
        // This reduces to: the panel is shown only for a non-star user with blocked likes, when
        // nothing is listed or the filter is neither 4 nor 6. For example, such a user with 3
        // loaded users sees no panel on filter 4, but still sees it on filter 5.
        blockContainer.setVisibility(!user.isStar && (user.isStar || user.likesBlocked) && (!showList || filter != 4 && filter != 6) ? View.VISIBLE : View.GONE);

        // Slots tagged sympathy_block_stub_0 to 8 take the first nine loaded users' avatars, with
        // a placeholder chosen by sex, or a generic stub where there is no user; every slot opens
        // the premium purchase.
        if (!user.isStar && user.likesBlocked) {
            for (int i = 0; i < 9; i++) {
                String tag = "sympathy_block_stub_" + i;
                ImageView userAvatar = (ImageView)((ViewGroup)blockContainer.findViewWithTag(tag)).getChildAt(0);
                OtherUser otherUser = (users != null && users.size() > i ? users.get(i) : null);
                if (otherUser != null) {
                    ImageLoaderHelper.getInstance().loadUserAvatarSized(otherUser, userAvatar, true,
                            LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.sympathy_block_avatar_size),
                            LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.sympathy_block_avatar_size),
                            null, true, 300, otherUser.sexId == 1 ? R.drawable.stub_default_user_male : R.drawable.stub_default_user_female, 3, null, null);
                } else {
                    userAvatar.setImageResource(R.drawable.img_sympathy_user_stub);
                }
                userAvatar.setOnClickListener(eliteClickListener);
                // With more than nine counted users, the ninth slot gives way to a "+N" badge. For
                // example, 14 shows eight avatars and "+5"; with nine or fewer, the ninth avatar
                // shows and the badge hides.
                if (i == 8 && matches > 9) {
                    userAvatar.setVisibility(View.GONE);
                    View moreUsersBtn = blockContainer.findViewWithTag("sympathy_block_more_users_container");
                    moreUsersBtn.setOnClickListener(eliteClickListener);
                    moreUsersBtn.setVisibility(View.VISIBLE);
                    ((TextView)moreUsersBtn.findViewWithTag("sympathy_block_more_users")).setText("+"+(matches - 9));
                    break;
                } else if (i == 8) {
                    userAvatar.setVisibility(View.VISIBLE);
                    blockContainer.findViewWithTag("sympathy_block_more_users_container").setVisibility(View.GONE);
                }
            }
        }

        android.view.ViewGroup.MarginLayoutParams params = (android.view.ViewGroup.MarginLayoutParams) blockContainer.getLayoutParams();
        // The panel for the other orientation is hidden, so only the container held in
        // blockContainer can be visible.
        rootView.findViewById(LPApplication.screenOrientation == Configuration.ORIENTATION_LANDSCAPE ? R.id.sympathy_block_container : R.id.sympathy_block_container_land).setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Picks the panel again from LPApplication.screenOrientation, not from newConfig, before
        // refreshing it.
        blockContainer = rootView.findViewById(LPApplication.screenOrientation == Configuration.ORIENTATION_LANDSCAPE ? R.id.sympathy_block_container_land : R.id.sympathy_block_container);
        refreshBlock();
    }

    @Override
    public void reload() {
        // Detaches any earlier paginator and marks it finished, so it stops requesting pages.
        if (paginator != null) {
            paginator.unbind();
            paginator.setHasMoreDataToLoad(false);
        }

        if (this.sympathyList != null) {
            // Cleared before the new paginator is built, since isLoading() reports this flag.
            loading = false;
            // A load is triggered when scrolling comes within 10 rows of the end; while a page is
            // in flight, a loading row spanning one column is appended.
            paginator = Paginate.with(this.sympathyList, this)
                    .setLoadingTriggerThreshold(10)
                    .addLoadingListItem(true)
                    .setLoadingListItemSpanSizeLookup(new LoadingListItemSpanLookup() {
                        @Override
                        public int getSpanSize() {
                            return 1;
                        }
                    })
                    .build();
            // Paging is allowed again; hasLoadedAllItems still decides through
            // messagesManager.hasMore.
            paginator.setHasMoreDataToLoad(true);
        }
    }

    /**
     * Marks a load as running, then fetches the page at the current loadedPages value on a new
     * thread. The offset is captured at the start, so the first-page decision in the callback does
     * not depend on later changes to loadedPages.
     */
    private void loadMessages() {
        loading = true;
        final int offset = messagesManager.loadedPages;
        Log.v("TEST", "messagesManager.offset:" + messagesManager.loadedPages + " this:" + this.toString());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                messagesManager.loadViews(new CountingLoadListener() {
                    @Override
                    public int onMessagesLoaded(final List messages) {
                        loading = false;
                        // The users change on the UI thread together with their notification, so a
                        // layout pass never meets rows that were not announced yet. Without an
                        // activity the users are still added here, but nothing is redrawn.
                        final Activity activity = getActivity();
                        Runnable apply = new Runnable() {
                            @Override
                            public void run() {
                                // A first page replaces the list and later pages are appended. For
                                // example, 20 rows plus a page of 20 notify an insertion of 20
                                // items starting at position 20.
                                if (offset == 0) {
                                    sympathyAdapter.clearUsers();
                                }
                                final int currentLoadedCount = sympathyAdapter.getItemCount();
                                sympathyAdapter.addAll(messages);

                                if (activity != null) {
                                    if (offset == 0) {
                                        sympathyAdapter.notifyDataSetChanged();
                                    } else {
                                        sympathyAdapter.notifyItemRangeInserted(currentLoadedCount, messages.size());
                                    }
                                    if (refreshLayout.isRefreshing()) {
                                        refreshLayout.setRefreshing(false);
                                    }
                                    refreshBlock();
                                }
                            }
                        };
                        if (activity != null) {
                            activity.runOnUiThread(apply);
                        } else {
                            apply.run();
                        }
                        Log.e(TAG, "loadViews: " + messages.size() + " persons");
                        // The page count is cached under messagesManager.userId, while
                        // onCreateView looks it up by filter.
                        LPApplication.intMapFirst.put(messagesManager.userId, messagesManager.loadedPages);
                        // Reports the number of users in this page back to the listener.
                        return messages.size();
                    }

                    @Override
                    public void onError(final ApiResponse error) {
                        Log.e("TEST", "loadViews error: " + error.message);
                        loading = false;
                        // After an error, the spinner is stopped and the panel refreshed on the
                        // main thread 200 ms later; the list itself is left unchanged.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (refreshLayout.isRefreshing()) {
                                    refreshLayout.setRefreshing(false);
                                }
                                refreshBlock();
                            }
                        }, 200L);
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    public void onVisible() {
    }

    /**
     * Shows the spinner and reloads from offset 0 without checking the loading flag; before
     * onCreateView has set refreshLayout, it does nothing.
     */
    public void refresh() {

        if (this.refreshLayout != null) {
            refreshLayout.setRefreshing(true);
            messagesManager.loadedPages = 0;
            loadMessages();
        }
    }

    @Override
    public void onLoadMore() {
        loadMessages();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean hasLoadedAllItems() {
        // Paging ends once the manager reports no more data.
        return !messagesManager.hasMore();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public String getTitle() {
        String title = "";
        if (LPApplication.getInstance() != null) {
            switch (filter) {
                case 4:
                    title = LPApplication.getInstance().getString(R.string.str_messages_me);
                    break;
                case 5:
                    title = LPApplication.getInstance().getString(R.string.str_messages_i);
                    break;
                case 6:
                    title = LPApplication.getInstance().getString(R.string.str_messages_both);
                    break;
            }
        }
        String s = title.toLowerCase();
        if (s.isEmpty()) {
            return s;
        }
        return s.substring(0,1).toUpperCase() + s.substring(1);
    }

    /** set for a page of a tab pager */
    private boolean isTabPage;

    public SympathyFragment() {
        isTabPage = true;
    }

    /**
     * Has to be called before onCreateView, which uses the filter to key the caches and to create
     * the ViewsManager.
     */
    public void setFilter(int filter) {
        this.filter = filter;
    }

    public void setListener(SympathyTabsFragment listener) {
        this.listener = listener;
    }


}

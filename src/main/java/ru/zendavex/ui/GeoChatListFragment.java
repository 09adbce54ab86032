/*
 * Shows one paged list of geo chats in a RecyclerView, where type picks which of three lists (1
 * my, 2 nearby, 3 popular) seeds the adapter and drives the loader. reload installs a Paginate
 * pager that calls onLoadMore, which runs loadChats. Pull to refresh and resetData first set the
 * loader offset to zero, so the next result replaces the list instead of appending to it.
 * loadChats fetches on a new thread and posts list changes to the UI thread, where it also clears
 * the loading flag that Paginate polls through isLoading. The owning tabs fragment must be set
 * through setTabsFragment before results arrive, because each successful load reads and updates
 * its create button and may call its initState.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import com.gamemeet.datingapp.best.date.R;
import com.paginate.Paginate;
import com.paginate.recycler.LoadingListItemSpanLookup;

import ru.zendavex.adapter.GeoChatAdapter2;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.GeoChat;
import ru.zendavex.callbacks.CountingLoadListener;
import ru.zendavex.chatloader.GeoChatListLoader;

public class GeoChatListFragment extends BaseFragment implements Paginate.Callbacks {

  private static final String TAG = "l";

  public GeoChatAdapter2 adapter;
  // 1 - my chats, 2 - chats nearby, 3 - popular chats
  public int type = 3;
  /**
   * Its offset field is shared with loadChats: an offset of zero makes the next result clear the
   * adapter first, any other offset appends.
   */
  protected GeoChatListLoader loader;

  private Activity activity;
  private RecyclerView recyclerView;
  private SwipeRefreshLayout refreshLayout;
  private Paginate paginator;
  /**
   * Set to true by loadChats on the calling thread and set back to false on the UI thread after
   * success or error. Paginate reads it through isLoading, so no second page is requested while
   * one is in flight.
   */
  private boolean loading = false;
  private GeoChatTabsFragment tabsFragment;

  public GeoChatListFragment() {
    super();
    hasOptionsMenu = true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    rootView = inflater.inflate(R.layout.fragment_geo_chat_page, null);
    activity = getActivity();
    UserHomeActivity.contentView = rootView;
    UserHomeActivity.getInstance().onDataReady();

    // Restores the list chosen before recreation, falling back to 3 (popular) when the bundle
    // holds no usable value.
    if (savedInstanceState != null && savedInstanceState.containsKey("type")) {
      setType(savedInstanceState.getInt("type", 3));
    }

    recyclerView = (RecyclerView) rootView.findViewById(R.id.geoChatList);
    refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.geoChatList_container);
    // Starts from the application-wide cached list for this type when there is one, otherwise from
    // an empty list. The adapter receives tabsFragment here, so it must already have been set.
    ArrayList<GeoChat> chats = LPApplication.geoChatLists.get(type);
    if (chats == null) {
      chats = new ArrayList<GeoChat>();
    }
    adapter = new GeoChatAdapter2(activity, chats, tabsFragment);
    adapter.setViewMode(type);
    recyclerView.setHasFixedSize(true);
    recyclerView.setAdapter(adapter);
    recyclerView.setItemAnimator(null);
    // The loader is built from the type at this moment, so calling setType after the view exists
    // changes neither the loader nor the adapter mode.
    loader = new GeoChatListLoader(type);

    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        Log.e(TAG, "about to pull to refresh");
        // Zeroing the offset makes the result handler clear the adapter before adding, so a
        // refresh replaces the list.
        loader.offset = 0;
        loadChats();
      }
    });

    // Nothing here calls loadChats directly; the first page is requested through the pager that
    // reload installs.
    reload();
    return rootView;
  }

  @Override
  public void reload() {
    if (paginator != null) {
      paginator.unbind();
      paginator.setHasMoreDataToLoad(false);
    }
    if (recyclerView != null) {
      LinearLayoutManager lllm = new LinearLayoutManager(getActivity(),
              LinearLayoutManager.VERTICAL, false);
      recyclerView.setLayoutManager(lllm);
      loading = false;
      // A load is triggered when the list comes within 5 items of its end. A loading row is
      // appended, and it spans the single column of the linear layout.
      paginator = Paginate
              .with(recyclerView, this)
              .setLoadingTriggerThreshold(5)
              .addLoadingListItem(true)
              .setLoadingListItemSpanSizeLookup(new LoadingListItemSpanLookup() {
                @Override
                public int getSpanSize() {
                  return 1;
                }
              }).build();
      // Marks more data as available until hasLoadedAllItems reports otherwise.
      paginator.setHasMoreDataToLoad(true);
    }
  }

  /**
   * The offset is captured before the thread starts, so the UI callback decides between clearing
   * and appending from the offset this request was made with, even if loader.offset has changed by
   * then.
   */
  private void loadChats() {
    loading = true;
    final int offset = loader.offset;
    new Thread(new Runnable() {
      @Override
      public void run() {
        loader.load(new CountingLoadListener() {
          @Override
          public int onMessagesLoaded(final List messages) {
            // The list and the view are updated together on the main thread, so the list never
            // changes under a layout pass; a detached fragment (no activity) is not updated.
            final Activity act = getActivity();
            if (act != null) {
              act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  if (offset == 0) {
                    adapter.clearChats();
                  }
                  adapter.addAll(messages);
                  adapter.notifyDataSetChanged();
                  loading = false;
                  if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                  }
                  // The create button is written only when loader.getMayCreate differs from the
                  // parent's stored flag, and the flag and the button are kept equal.
                  if (tabsFragment.createEnabled != loader.getMayCreate()) {
                    tabsFragment.createEnabled = loader.getMayCreate();
                    tabsFragment.createButton.setEnabled(loader.getMayCreate());
                  }

                  // In mode 2 with a pending chat id, the parent tries again to open that chat
                  // once a list has loaded. openChat resets chatIdToOpen to 0, so this happens
                  // once per successful open.
                  if (tabsFragment.getMode() == 2
                          && tabsFragment.chatIdToOpen > 0) {
                    tabsFragment.initState();
                  }
                }
              });
            }
            // Analytics run on the loading thread, even when the fragment is detached. The loader
            // type picks the label: 2 near, 1 my, anything else popular. For example, type 2 with
            // 20 chats logs "level_up" with level 20 and character "near", then
            // "Chats_list_Open_near" with level 20.
            if (LPApplication.firebaseAnalytics != null) {
              String character = "popular";
              String eventName = "Chats_list_Open_popular";
              if (loader.getType() == 2) {
                character = "near";
                eventName = "Chats_list_Open_near";
              } else if (loader.getType() == 1) {
                character = "my";
                eventName = "Chats_list_Open_my";
              }
              Bundle params = new Bundle();
              params.putLong("level", messages.size());
              params.putString("character", character);
              LPApplication.logEvent("level_up", params);
              params = new Bundle();
              params.putLong("level", messages.size());
              LPApplication.logEvent(eventName, params);
            }
            return messages.size();
          }

          @Override
          public void onError(ApiResponse error) {
            Log.e("TEST", "loadChats error: " + error.message);
            final Activity act = getActivity();
            if (act != null) {
              act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  loading = false;
                  if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                  }
                }
              });
            }
          }
        });
      }
    }).start();
  }

  /**
   * Shows the refresh spinner and reloads from offset zero. It does nothing before the view is
   * created, because refreshLayout is still null then. The tabs fragment calls it on every page
   * from applyTopPadding.
   */
  public void resetData() {
    Log.e(TAG, "about to update (reset) data");
    if (refreshLayout != null) {
      refreshLayout.setRefreshing(true);
      loader.offset = 0;
      loadChats();
    }
  }

  @Override
  public void onLoadMore() {
    loadChats();
  }

  @Override
  public boolean isLoading() {
    return loading;
  }

  @Override
  public boolean hasLoadedAllItems() {
    return !loader.canLoadMore();
  }

  @Override
  public void onSaveInstanceState(Bundle icicle) {
    super.onSaveInstanceState(icicle);
    // Read back under the same key in onCreateView.
    icicle.putInt("type", type);
  }

  /**
   * Only stores the value. It must be called before onCreateView to affect the adapter, the loader
   * and the title.
   */
  public void setType(int type) {
    this.type = type;
  }

  @Override
  public void onVisible() {

  }

  @Override
  public String getTitle() {
    String title = "";
    if (LPApplication.getInstance() != null) {
      switch (type) {
        case 1:
          title = LPApplication.getInstance().getString(R.string.str_geo_chat_tab_my);
          break;
        case 2:
          title = LPApplication.getInstance().getString(R.string.str_geo_chat_tab_near);
          break;
        case 3:
          title = LPApplication.getInstance().getString(R.string.str_geo_chat_tab_popular);
          break;
        default:
          break;
      }
    }
    return title;
  }

  /**
   * Must be called before onCreateView, because the adapter receives this reference there and
   * every successful load dereferences it.
   */
  public void setTabsFragment(GeoChatTabsFragment tabsFragment) {
    this.tabsFragment = tabsFragment;
  }
}

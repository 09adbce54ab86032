/*
 * Shows a paged vertical list of users for one period, chosen by setPeriod before the view is
 * created. onCreateView reuses the rows cached for that period in an application-wide map, builds
 * the adapter and pull-to-refresh, and reload() binds a Paginate instance that calls onLoadMore as
 * scrolling nears the end. loadViews runs the ViewsManager request on a new thread. Its success
 * callback applies rows on the UI thread, replacing them when the request began at offset 0 and
 * appending otherwise, then stores the loader's page count back in a map. The loading flag is
 * shared by pull-to-refresh, Paginate's isLoading() and both callbacks.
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

import ru.zendavex.adapter.UserViewsAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.callbacks.CountingLoadListener;
import ru.zendavex.social.ViewsManager;

public class ViewsListFragment extends BaseFragment implements Paginate.Callbacks {
	private static final String TAG = "an";
	public UserViewsAdapter adapter;
	/**
	 * 1, 2 and 3 give the today, week and month titles in getTitle; the value is read in
	 * onCreateView for the loader and the cache keys, so a later change does not affect the shown
	 * list.
	 */
	public int period = 1;
	private ViewsManager loader;
	private RecyclerView recyclerView;
	private Paginate paginator;
	/**
	 * Set when a load starts and cleared when a page arrives. The pull-to-refresh listener and isLoading()
	 * read it so loads do not overlap.
	 */
	private boolean loading = false;
	public ViewsTabsFragment tabsFragment;
	private SwipeRefreshLayout refreshLayout;

	public ViewsListFragment() {
		hasOptionsMenu = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		LPApplication.trackScreen("Looks");
		rootView = inflater.inflate(R.layout.fragment_views_page, null);
		UserHomeActivity.lastMultiplicity = 0;
		UserHomeActivity.contentView = rootView;
		
		loader = new ViewsManager(period);
		// cached list and offset for this period survive fragment recreation
		ArrayList<OtherUser> list = LPApplication.otherUsersThird.get(period);
		if(list == null) {
			list = new ArrayList<OtherUser>();
			LPApplication.otherUsersThird.put(period, list);
			LPApplication.intMapSecond.put(period, 0);
		} else {
			// When rows for this period are already cached, the stored offset becomes the loader's
			// page count, so the next page request continues after them instead of starting at
			// page 0.
			Integer offset = LPApplication.intMapSecond.get(period);
			if(offset != null) {
				loader.loadedPages = offset;
			}
		}
		recyclerView = (RecyclerView) rootView.findViewById(R.id.views_list);
		adapter = new UserViewsAdapter(getActivity(), list, this);
		recyclerView.setAdapter(adapter);
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.views_container);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Log.e(TAG, "about to pull to refresh");
				// A pull during a pending load is dropped; otherwise resetting loadedPages to 0
				// makes the result replace the list.
				if(loading) {
					return;
				}
				loader.loadedPages = 0;
				loadViews();
			}
		});

		// The test reduces to 200 or more cached rows, in which case the list is fetched again
		// from page 0 with the spinner shown.
		if(adapter.getItemCount() > 0 && adapter.getItemCount() >= 200) {
			refreshViews();
		}
		reload();
		return rootView;
	}

	@Override
	public void updateView() {
	}

	@Override
	public void reload() {
		// The old paginator is unbound and stopped before a new one is built on the same
		// RecyclerView.
		if(paginator != null) {
			paginator.unbind();
			paginator.setHasMoreDataToLoad(false);
		}
		if(recyclerView != null) {
			// Clearing the flag lets the new paginator see isLoading() as false and request a
			// page; the threshold of 10 triggers onLoadMore within 10 rows of the end.
			this.loading = false;

			paginator = Paginate.with(recyclerView, this).setLoadingTriggerThreshold(10)
					.addLoadingListItem(true)
					.setLoadingListItemSpanSizeLookup(new LoadingListItemSpanLookup() {
						@Override
						public int getSpanSize() {
							return 1;
						}
					}).build();
			paginator.setHasMoreDataToLoad(true);
		}
	}

	@SuppressWarnings("rawtypes")
	private void loadViews() {
		loading = true;
		// The offset is captured before the thread starts; the callback uses it to decide between
		// replacing and appending.
		final int offset = loader.loadedPages;
		Log.v("TEST", "messagesManager.offset:" + loader.loadedPages + " this:" + this);
		new Thread(new Runnable() {
			public void run() {
				loader.loadViews(new CountingLoadListener() {
					@Override
					public int onMessagesLoaded(final List messages) {
						loading = false;
						{
							// The rows change on the UI thread together with their notification, so
							// a layout pass never meets rows that were not announced yet. When
							// getActivity() is null the adapter data still changes here, but no
							// notification is posted.
							final Activity activity = getActivity();
							Runnable apply = new Runnable() {
								public void run() {
									// Example: with 20 rows shown and 20 arriving at a non-zero
									// offset, count is 20 and notifyItemRangeInserted(20, 20)
									// announces rows 20 to 39.
									if(offset == 0) {
										adapter.clearUsers();
									}

									final int count = adapter.getItemCount();
									adapter.addAll(messages);

									if(activity != null) {
										if(offset == 0) {
											adapter.notifyDataSetChanged();
										} else {
											adapter.notifyItemRangeInserted(count, messages.size());
										}

										if(refreshLayout.isRefreshing()) {
											refreshLayout.setRefreshing(false);
										}
									}
								}
							};
							if(activity != null) {
								activity.runOnUiThread(apply);
							} else {
								apply.run();
							}
							Log.e(TAG, "loadViews: " + messages.size() + " persons");
						}
						// The page count is stored under loader.userId, and the row count is
						// returned to the listener.
						LPApplication.intMapSecond.put(loader.userId, loader.loadedPages);
						return messages.size();
					}

					@Override
					public void onError(ApiResponse response) {
						// On error the rows stay as they were; only the flag and the spinner are
						// reset.
						loading = false;
						Log.e("TEST", "loadViews error: " + response.message);
						final Activity activity = getActivity();
						if(activity != null) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									refreshLayout.setRefreshing(false);
								}
							});
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Before onCreateView the refresh layout is null and nothing happens.
	 */
	public void refreshViews() {
		if(refreshLayout != null) {
			refreshLayout.setRefreshing(true);
			loader.loadedPages = 0;
			loadViews();
		}
	}

	@Override
	public void onLoadMore() {
		loadViews();
	}

	@Override
	public boolean isLoading() {
		return loading;
	}

	@Override
	public boolean hasLoadedAllItems() {
		return !loader.hasMore();
	}

	@Override
	public String getTitle() {
		String title = "";
		if(LPApplication.getInstance() != null) {
			switch (period) {
				case 1:
					title = LPApplication.getInstance().getString(R.string.str_views_today);
					break;
				case 2:
					title = LPApplication.getInstance().getString(R.string.str_views_week);
					break;
				case 3:
					title = LPApplication.getInstance().getString(R.string.str_views_month);
					break;
				default:
					break;
			}
		}
		// Lowercases the title and uppercases its first character, so "ABC DEF" becomes "Abc def".
		title = title.toLowerCase();
		title = title.substring(0, 1).toUpperCase() + title.substring(1);
		return title;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public void setTabsFragment(ViewsTabsFragment parent) {
		tabsFragment = parent;
	}
}

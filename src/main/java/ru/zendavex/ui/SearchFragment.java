/*
 * Runs the search screen: a horizontal gallery of users above a paged grid, all inside a
 * pull-to-refresh container. onCreateView builds both adapters and restores their lists from the
 * bundle that onSaveInstanceState fills. Grid pages come through LoadingAdapter. Its loadMore()
 * runs off the UI thread, asks SearchManager for a page and, for the first page, asks initState()
 * for nearby users. onAppendSuccess() then applies the result on the UI thread. releaseState()
 * sets the offset back to 0 and runs that same cycle in a ProgressTask, and it is reached from
 * pull to refresh, onVisible(), a repeated loadPeople() call and changed search settings.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.gamemeet.datingapp.best.date.R;
import com.melvonex.adapter.EndlessAdapter;

import ru.zendavex.adapter.SearchGridAdapter;
import ru.zendavex.adapter.SearchListAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.callbacks.CountingLoadListener;
import ru.zendavex.search.SearchManager;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.view.HorizontalListView;

public class SearchFragment extends BaseFragment {
	
	/**
	 * The current user, whose login forms the key of the "_searchNear" preference read in
	 * initState().
	 */
	protected User user;
	protected SearchGridAdapter peopleAdapter;
	protected SearchListAdapter galleryAdapter;
	protected ListView listView;
	/**
	 * Wraps peopleAdapter and is the adapter the grid ListView actually holds; releaseState()
	 * drives its load cycle by hand.
	 */
	protected LoadingAdapter loadingAdapter;
	private SwipeRefreshLayout swipeRefresh;
	private Activity activity;
	/**
	 * Shared by every load path; it is created in loadPeople(), and releaseState() dereferences
	 * it, so it must exist before any refresh runs.
	 */
	protected SearchManager searchFilter;
	
	public SearchFragment() {
		hasOptionsMenu = true;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		long currentTime = System.currentTimeMillis();
		Log.e("TEST", "*** SearchFragment onCreateView() started:" + this);
		LPApplication.trackScreen("Search");
		Log.e("SearchFragment", "search onCreateView");
		rootView = inflater.inflate(R.layout.fragment_search, null);
		// The ready flag is set true only here. Gallery selection and the search menu item act
		// only while it is true and then clear it, so rapid repeated taps open a single screen.
		setReady(true);
		try {
			UserHomeActivity.contentView = rootView;
			UserHomeActivity.getInstance().onDataReady();
			user = LPApplication.getInstance().getApiClient().getCurrentUser();
			activity = getActivity();

	    	swipeRefresh = ((SwipeRefreshLayout) rootView.findViewById(R.id.search_list_container));
	    	swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					Log.e("SearchFragment", "about to pull to refresh");
					releaseState();
				}
			});
	    	listView = (ListView) rootView.findViewById(R.id.global_scroll);
	    	final View wantToBeThereBtnCont = rootView.findViewById(R.id.want_there_container);
			// Darkens the button image with a colour filter while pressed and removes it on
			// release or cancel. Returning false leaves the event to the view, so the click
			// listener below still fires.
			wantToBeThereBtnCont.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            switch(event.getAction()) {
		            case MotionEvent.ACTION_DOWN: { 
		            	final ImageView imgBtn = (ImageView) v.findViewById(R.id.want_there_image);
		            	imgBtn.getDrawable().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
		            	imgBtn.invalidate();
		                return false;
		            }
		            case MotionEvent.ACTION_UP: 
		            case MotionEvent.ACTION_CANCEL: { 
		            	final ImageView imgBtn = (ImageView) v.findViewById(R.id.want_there_image);
		            	imgBtn.getDrawable().clearColorFilter();
		            	imgBtn.invalidate();	
		                return false;
		            }
		            }
		            return false;
		        }
		    });
			// Draws the button container above its siblings in the same parent.
			wantToBeThereBtnCont.bringToFront();
			wantToBeThereBtnCont.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps are ignored when the activity instance is gone or within 3000 ms of its
					// lastUpRequestTime; with lastUpRequestTime 10000, any tap before 13000
					// returns here.
					if (UserHomeActivity.getInstance() == null || System.currentTimeMillis() < UserHomeActivity.getInstance().lastUpRequestTime + 3000)
						return;
					// The button is disabled before the request, and the same view is handed to
					// makePaymentServiceRequest.
					v.setEnabled(false);
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("origin", "organic_up"));
					LPApplication.getInstance().getApiClient().makePaymentServiceRequest(v, "up", params);
					LPApplication.logEvent("upprofile_show", null);
					LPApplication.getInstance().getApiClient().setNotify("paysource", "15");
				}
			});
			// These keys must match those written in onSaveInstanceState. When the lists were not
			// saved, loadGallery(null) and loadPeople(null, null) build empty adapters.
			if (savedInstanceState != null && savedInstanceState.containsKey("gallery_people_list")) {
				// Unchecked cast of the serialized list; it holds because onSaveInstanceState
				// stores these lists under the same key.
				loadGallery((ArrayList<OtherUser>) savedInstanceState.getSerializable("gallery_people_list"));
			} else {
				loadGallery(null);
			}
			if (savedInstanceState != null &&
					(savedInstanceState.containsKey("people_near_me_list") || savedInstanceState.containsKey("other_people_list"))) {
				// Only one of the two keys may be present; getSerializable returns null for the
				// missing one and loadPeople skips a null list.
				loadPeople((ArrayList<OtherUser>) savedInstanceState.getSerializable("people_near_me_list"),
							(ArrayList<OtherUser>) savedInstanceState.getSerializable("other_people_list"));
			} else {
				loadPeople((ArrayList<OtherUser>)null, (ArrayList<OtherUser>)null);
			}
		} catch (Exception th) {
			th.printStackTrace();
		}
		LPApplication.logEvent("search_show", null);
		Log.e("TEST", "*** SearchFragment onCreateView() completed in " + (System.currentTimeMillis() - currentTime) + " ms");
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A list is saved only when non-empty, so an empty list leaves its key out and
		// onCreateView rebuilds that adapter empty.
		if (peopleAdapter != null) {
			if (peopleAdapter.getNearbyUsers() != null && peopleAdapter.getNearbyUsers().size() > 0)
				outState.putSerializable("people_near_me_list", peopleAdapter.getNearbyUsers());
			if (peopleAdapter.getSearchUsers() != null && peopleAdapter.getSearchUsers().size() > 0)
				outState.putSerializable("other_people_list", peopleAdapter.getSearchUsers());
		}
		if (galleryAdapter != null && galleryAdapter.getUsers() != null && galleryAdapter.getUsers().size() > 0)
			outState.putSerializable("gallery_people_list", galleryAdapter.getUsers());
	}
	/**
	 * Called from the background load. Nearby users are requested only when location is enabled
	 * and known, the locale language is "ru" and the per-login "_searchNear" preference (default
	 * true) is set. An API error gives an empty list and unparsable users are skipped. Users for
	 * whom isDeleted() is true are left out, and the online-only filter is applied again on
	 * each user.
	 */
	protected List<OtherUser> initState() {
		final List<OtherUser> nearbyUsers = new ArrayList<OtherUser>();
		boolean searchNear = LPApplication.getInstance()
				.getSharedPreferences("searchData", Context.MODE_PRIVATE)
				.getBoolean(user.login + "_searchNear", true);
		if (LPApplication.getInstance().getLocationTracker().isSettingsSatisfied()
				&& LPApplication.getInstance().getLocationTracker().hasLocation()
				&& "ru".equals(LPApplication.locale.getLanguage())
				&& searchNear) {
			// The response's JSON text is read from its url field, and its "data" array holds one
			// object per user.
			final ApiResponse near = LPApplication.getInstance().getApiClient().searchUsers(searchFilter.minAge, searchFilter.maxAge,
				searchFilter.searchWho, searchFilter.onlineOnly);
			if (!near.success) {
				Log.e("SearchFragment", "loadPeopleNearMe error: " + near.message);
				return nearbyUsers;
			}
			try {
				final JSONObject resJson = new JSONObject(near.url);
				final JSONArray nearArr = resJson.getJSONArray("data");
				for (int i = 0; i < nearArr.length(); i++) {
					final JSONObject nearUsr = nearArr.getJSONObject(i);
					final OtherUser newUser = new OtherUser();
					final ApiResponse parseRes = newUser.updateFromJson(nearUsr);
					if (!parseRes.success) {
						Log.e("SearchFragment", "loadPeopleNearMe parse user error: " + parseRes.message);
						continue;
					}
					if (!newUser.isDeleted() && (!searchFilter.onlineOnly || newUser.online))
						nearbyUsers.add(newUser);
					// Counting stops once maxNearUsers users have been kept; with a maximum of 10,
					// entries after the tenth kept user are not parsed.
					if (nearbyUsers.size() >= LPApplication.maxNearUsers)
						break;
				}
			} catch (JSONException e) {
				Log.e("SearchFragment", "", e);
			}
		}
		Log.d("SearchFragment", "loadPeopleNearMe: " + nearbyUsers.size() + " persons");
		return nearbyUsers;
	}
	protected void loadGallery(ArrayList<OtherUser> otherUsers) {
		final View gallery = rootView.findViewById(R.id.gallery_container);
		final HorizontalListView listView = (HorizontalListView) gallery.findViewById(R.id.horizontalListView);
		// The adapter is created once and reused, so a second call appends to the users it already
		// holds instead of replacing them.
		if (galleryAdapter == null)
			galleryAdapter = new SearchListAdapter(getActivity(), new ArrayList<OtherUser>(),
					(ProgressBar) rootView.findViewById(R.id.loading_round));
		listView.setAdapter(galleryAdapter);
		if (otherUsers != null) {
			galleryAdapter.addAll(otherUsers);
		}
		// The profile opens on item selection, not on a click, and only while the ready flag is
		// set.
		listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (isReady()) {
					openProfile(galleryAdapter.getUser(position));
					setReady(false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// The gallery row's height is set to the adapter's item width, so row height follows the
		// computed column width.
		gallery.getLayoutParams().height = galleryAdapter.getItemWidth();
	}
	protected void loadPeople(ArrayList<OtherUser> nearbyUsers, ArrayList<OtherUser> otherUsers) {
		try {
			// The first call creates the grid adapter and hides its titles outside the "ru"
			// locale. Later calls clear its search users but keep its nearby users.
			if (peopleAdapter == null) {
				peopleAdapter = new SearchGridAdapter(this);
				if (!"ru".equals(LPApplication.locale.getLanguage())) {
					peopleAdapter.titlesHidden = true;
				}
			} else {
				peopleAdapter.clearSearchUsers();
			}
			if (searchFilter == null) {
				searchFilter = new SearchManager(LPApplication.getInstance().getApiClient().getCurrentUser());
				// the grid is a filtered search by location (its title), not the gallery (type 0)
				searchFilter.setSearchType(2);
			}
			searchFilter.geoMap = false;
			peopleAdapter.setTitle(searchFilter.getLocationName());
			if (loadingAdapter == null) {
				loadingAdapter = new LoadingAdapter(getActivity(), peopleAdapter);
			} else {
				// On a repeated call a fresh load from offset 0 starts. Its first-page result
				// clears and replaces whatever lists are added below.
				releaseState();
			}
			listView.setAdapter(loadingAdapter);
			if (otherUsers != null) {
				peopleAdapter.addAll(otherUsers);
			}
			if (nearbyUsers != null) {
				peopleAdapter.setNearbyUsers(nearbyUsers);
			}
			peopleAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			Log.e("SearchFragment", "", e);
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (getActivity() == null) {
			return;
		}
		if (newConfig == null) {
			return;
		}
		if (galleryAdapter == null) {
			return;
		}
		if (peopleAdapter == null) {
			return;
		}
		int addSize = 0;
		// In landscape the gallery fits extra items into the same width: 2 more on tablets, 4 more
		// otherwise.
		if (LPApplication.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			addSize = LPApplication.isTablet?2:4;
		}
		galleryAdapter.itemWidth = LPApplication.getInstance().computeColumnWidth(0, 0, SearchListAdapter.maxVisibleItems + addSize);
		
		View gallery =  rootView.findViewById(R.id.gallery_container);
		gallery.getLayoutParams().height = galleryAdapter.itemWidth;
		peopleAdapter.columns = LPApplication.gridColumns;
		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape the grid gains 1 column on tablets and 3 otherwise; with gridColumns 3
			// a phone shows 6 columns.
			peopleAdapter.columns += (LPApplication.isTablet) ? 1 : 3;
		}
		peopleAdapter.itemSize = LPApplication.getInstance().computeColumnWidth(6, 1, peopleAdapter.columns);
		// Cached section cells and views are dropped so they are rebuilt at the new item size.
		peopleAdapter.sectionCells.clear();
		peopleAdapter.sectionViews.clear();
		Log.v("TEST", "peopleAdapter.columnsCount:" + peopleAdapter.columns + " peopleAdapter.photoWidth:" + peopleAdapter.itemSize);

		galleryAdapter.notifyDataSetChanged();
		peopleAdapter.notifyDataSetChanged();
		
		int  orient = newConfig.orientation;
	}
	/**
	 * Cancelled in onVisible() and onPause(); onPause() also drops it.
	 */
	private CountDownTimer timer;
	private void cancelTimer() {
		if (timer != null)
			timer.cancel();
	}
	@Override
	public boolean prepareMenu(Menu menu) {
	    // The search item (id 1) is added only while the activity reports it is not ready;
	    // onOptionsItemSelected handles that id.
	    if (LPApplication.getInstance() != null && !UserHomeActivity.getInstance().isReady()) {
	    	menu.add(0, 1, 0, LPApplication.getInstance().getString(R.string.str_action_bar_menu_title_search))
	    		.setIcon(R.drawable.action_bar_search_icon)
	    		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			if (isReady()) {
				SearchSettingsFragment searchFilterFragment = new SearchSettingsFragment();
				searchFilterFragment.setListener(searchFilter);
				// Cleared before the settings screen opens, so applyTopPadding() reloads only when
				// the filters change inside that screen.
				SearchManager.filtersChanged = false;
				UserHomeActivity.showFragment(searchFilterFragment, "ru.zendavex.ui.SearchSettingsFragment", false);
				setReady(false);
			}
			return true;
		}
		return false;
	}
	
	@Override
	public String getTitle() {
		if (LPApplication.getInstance() != null)
			return LPApplication.getInstance().getString(R.string.str_people_near);
		return null;
	}
	@Override
	public void onVisible() {
		// Every list is emptied here. Content returns through a new load from offset 0.
		cancelTimer();
		if (peopleAdapter != null) {
			peopleAdapter.clearSearchUsers();
			peopleAdapter.clearNearbyUsers();
			peopleAdapter.notifyDataSetChanged();
		}
		if (galleryAdapter != null) {
			galleryAdapter.clear();
			galleryAdapter.notifyDataSetChanged();
		}
		if (loadingAdapter != null)
			releaseState();
	}
	/**
	 * Opens the tapped user's profile and logs the navigation event; the gallery is the caller
	 * shown here.
	 */
	public void openProfile(OtherUser ou) {
		UserProfileFragment otherUserProfileFragment = new UserProfileFragment();
		otherUserProfileFragment.setUser(ou);
		UserHomeActivity.showFragment(otherUserProfileFragment, "ru.zendavex.ui.OtherUserProfileFragment", false);
		LPApplication.logEvent("search_goto_profile", null);
	}
	/**
	 * Wraps peopleAdapter with a loading row for paging. loadMore() fetches a page off the UI
	 * thread and onAppendSuccess() applies it on the UI thread. firstPage is atomic because it is
	 * written in loadMore() and read in onAppendSuccess().
	 */
	protected class LoadingAdapter extends EndlessAdapter {
		
		/**
		 * Last page handed over by SearchManager; it is kept until onAppendSuccess() adds it to
		 * the grid.
		 */
		private List<OtherUser> loadedUsers = new ArrayList<OtherUser>();
		/**
		 * Nearby users fetched with a first page and placed in the grid by onAppendSuccess().
		 */
		private List<OtherUser> nearUsers = new ArrayList<OtherUser>();
		private AtomicBoolean firstPage = new AtomicBoolean(true);
		/** first call of the paging wrapper */
		public AtomicBoolean isFirstCall = new AtomicBoolean(true);
		/** the load was started by a pull to refresh */
		public AtomicBoolean fromPull = new AtomicBoolean(false);

		@Override
		public ListAdapter getWrappedAdapter() {
			return getPeopleAdapter();
		}
		public LoadingAdapter(Context context, ListAdapter wrapped) {
			super(context, wrapped, R.layout.list_loading);
		}
		public SearchGridAdapter getPeopleAdapter() {
			return (SearchGridAdapter) super.getWrappedAdapter();
		}
		@Override
		protected View createPendingView(ViewGroup parent) {
			View row = super.createPendingView(parent);
			if (row != null) {
				final View loading = row.findViewById(R.id.loading_round);
				if (!fromPull.get())
					loading.setVisibility(View.GONE);
				else
					row.setVisibility(View.GONE);
			}
			return row;
		}
		@Override
		protected void onAppendFinished() {
			setPrepend(false);
			isFirstCall.get();
		}
		@Override
		public boolean loadMore() {
			// Offset 0 marks a first page. Nearby users are fetched as well, and onAppendSuccess() replaces the
			// whole grid instead of appending.
			LoadingAdapter.this.firstPage.set(SearchFragment.this.searchFilter.offset == 0);
			if (LoadingAdapter.this.firstPage.get()) {
				nearUsers = initState();
				SearchFragment.this.searchFilter.setOffset(0);
			}
			// Replaces loadedUsers with the new page; a null page keeps the previous list, and the
			// returned count is that list's size.
			SearchFragment.this.searchFilter.loadUsers(new CountingLoadListener() {
				@Override
				public int onMessagesLoaded(List u){
					if (u != null) {
						loadedUsers = u;
						Log.e("SearchFragment", "loadPeopleOther: " + u.size() + " persons");
					}
					return LoadingAdapter.this.loadedUsers.size();
				}
				@Override
				public void onError(ApiResponse error) {
					Log.e("SearchFragment", "loadPeopleOther error: " + error.message);
				}
			}, new String[]{});
			// Whether SearchManager reports more pages; releaseState() passes this to
			// setKeepOnAppending().
			return SearchFragment.this.searchFilter.hasMore();
		}
		@Override
		public void onAppendSuccess() {
			// The next-page event is logged only for a later, non-empty page that was not started
			// by a refresh.
			if (!LoadingAdapter.this.firstPage.get() && !fromPull.get() && loadedUsers.size() > 0) {
				LPApplication.logEvent("search_next", null);
			}
			// A first page clears both grid lists even when no nearby users came back, so stale
			// users never stay above a new search.
			if (LoadingAdapter.this.firstPage.get()) {
				peopleAdapter.clearSearchUsers();
				peopleAdapter.clearNearbyUsers();
				isFirstCall.set(false);
				if (nearUsers.size() > 0)
					peopleAdapter.setNearbyUsers(nearUsers);
				nearUsers.clear();
			}
			if (loadedUsers.size() > 0) {
				getPeopleAdapter().addAll(loadedUsers);
			}
			// Cleared after being handed over, so a later onAppendSuccess() without a new load adds
			// nothing twice.
			loadedUsers.clear();
			if (fromPull.get()) {
				fromPull.set(false);
				// The scroll to the top is posted to run 50 ms later on the current thread's
				// looper.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						listView.smoothScrollToPosition(0);
					}
				}, 50);
			}
			((SwipeRefreshLayout) listView.getParent()).setRefreshing(false);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// The pre-draw listener is added here and removed in onPause(), which also cancels and drops the
		// timer.
		if (!isHidden() && listView != null) {
			initPreDrawListener();
			listView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (listView != null)
			listView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void applyTopPadding() {
		// Reloads only when the fragment's title equals the settings tag used in
		// onOptionsItemSelected and the filters changed there.
		if ("ru.zendavex.ui.SearchSettingsFragment".equals(title)) {
			if (SearchManager.filtersChanged) {
				peopleAdapter.setTitle(searchFilter.getLocationName());
				searchFilter.geoMap = false;
			    releaseState();
			}
		}
	}
	ProgressTask refreshTask;
	protected void releaseState() {
		Log.e("SearchFragment", "about to update (reset) data");
		// The offset is reset before the running check, so a call made while a refresh task runs
		// only resets the offset and starts nothing.
		searchFilter.setOffset(0);
		if (refreshTask == null || refreshTask.getStatus() == AsyncTask.Status.FINISHED) {
			refreshTask = new ProgressTask(UserHomeActivity.getInstance()) {
				@Override
				protected Boolean doInBackground(Object... params) {
					// Runs one first-page load through loadingAdapter off the UI thread and
					// returns whether more pages exist.
					return loadInBackground(params);
				}
				protected Boolean loadInBackground(Object[] serviceSpecific) {
					// With this flag set, onAppendSuccess() skips the next-page event, scrolls to the
					// top and then clears the flag.
					loadingAdapter.fromPull.set(true);
					return loadingAdapter.loadMore();
				}
				@Override
				protected void onPostExecute(Object result) {
					handleResult((Boolean)result);
				}
				// Repeats on the UI thread the steps that close a paging cycle: set whether
				// appending continues, apply the page, finish the append and signal that data is
				// ready.
				protected void  handleResult(Boolean loaded) {
					super.onPostExecute(loaded);
					loadingAdapter.setKeepOnAppending(loaded);
					loadingAdapter.onAppendSuccess();
					loadingAdapter.onAppendFinished();
					loadingAdapter.onDataReady2();
				}
				@Override
				protected void onPreExecute() {
					// The task shows no dialog or progress of its own; the swipe indicator is used
					// instead and is switched on only if not already spinning.
					showDialog = false;
					setShowProgress(false);
					super.onPreExecute();
					if (!swipeRefresh.isRefreshing())
						swipeRefresh.setRefreshing(true);
				};
			};
			refreshTask.executeThreadPool(new Object[0]);
		}
	}
	public void notifyDataChanged() {
		if (peopleAdapter != null)
			peopleAdapter.notifyDataSetChanged();
	}
	/**
	 * Passes the index to the grid adapter's removeAdPosition(); nothing happens before that
	 * adapter exists.
	 */
	public void setLoadIndex(Integer searchLoadIndex) {
		if (peopleAdapter != null) {
			peopleAdapter.removeAdPosition(searchLoadIndex);
		}
	}
}

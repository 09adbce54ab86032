/*
 * Lists the user's geo chats so someone can be invited to one: type 0 invites the author of
 * inviteMessage and type 1 invites inviteUser, whose avatar is shown at the top. The list is an
 * inner EndlessAdapter subclass wrapping a GeoChatInviteAdapter and fed by a GeoChatListLoader.
 * loadMore fetches a page into a pending list, and onAppendSuccess moves that list into the
 * wrapped adapter. Pull-to-refresh and refreshChats reset the loader offset to 0, so the next page
 * replaces the shown chats. Only the invite type survives recreation; the message and user must be
 * set through their setters before the view is created.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import com.gamemeet.datingapp.best.date.R;

import com.melvonex.adapter.EndlessAdapter;

import ru.zendavex.adapter.Appender;
import ru.zendavex.adapter.GeoChatInviteAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.callbacks.CountingLoadListener;
import ru.zendavex.chatloader.GeoChatListLoader;

public class GeoChatInviteFragment extends BaseFragment {
	
	private Activity activity;
	private ArrayList<GeoChat> chats;
	private GeoChatInviteAdapter chatAdapter;
	private int inviteType = 0;
	private GeoChatMessage inviteMessage;
	private OtherUser inviteUser;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_geo_chat_invite, null);
		activity = getActivity();

		// Registers this view as the activity's content and tells the activity its data is ready.
		UserHomeActivity.contentView = rootView;
		UserHomeActivity.getInstance().onDataReady();
		
		GeoChatListLoader loader = new GeoChatListLoader(1);
		ArrayList<GeoChat> chatList = new ArrayList<GeoChat>();
		GeoChatInviteAdapter geoChatListAdapter = new GeoChatInviteAdapter(activity, chatList, this);

		final ListView listView = (ListView) rootView
				.findViewById(R.id.myGeoChatList);
		GeoChatListAdapter endlessAdapter = new GeoChatListAdapter(getActivity(), geoChatListAdapter, loader, listView);
		listView.setAdapter(endlessAdapter);
		listView.setAdapter(endlessAdapter);

		// Runs only if the wrapped adapter already has rows. It then marks a refresh, stops the
		// loadingEnabled shortcut and reloads from offset 0.
		if (endlessAdapter.getWrappedAdapter2().getCount() > 0) {
			endlessAdapter.ready.set(true);
			endlessAdapter.loadingEnabled.set(false);
			refreshChats(endlessAdapter);
		}

		SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.myGeoChatList_container);
		swipeLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						Log.e("GeoChatFragment", "about to pull to refresh");
						// Setting ready makes the pending row hide itself and lets onAppendSuccess
						// stop the spinner.
						GeoChatListAdapter adapter = (GeoChatListAdapter) listView.getAdapter();
						adapter.ready.set(true);
						refreshChats(adapter);
					}
				});
    	
    	// chats refers to the adapter's own list, not a copy made here.
    	chatAdapter = (GeoChatInviteAdapter) endlessAdapter.getWrappedAdapter2();
		chats = chatAdapter.getChats();

    	// Only the type is restored; inviteMessage and inviteUser stay null unless set again,
    	// which skips the avatar.
    	if(savedInstanceState!=null) {
	    	if(savedInstanceState.containsKey("mode")){
	    		setInviteType(savedInstanceState.getInt("mode", 0));
	    	}
	    }

		ImageView avatar = (ImageView)rootView.findViewById(R.id.geoChatInviteUserAvatar);
		// Type 0 needs inviteMessage and type 1 needs inviteUser to be set before the view is
		// created; other values, or a missing message or user, leave the avatar untouched.
		if (inviteType==0 && inviteMessage != null){
			if (inviteMessage.avaUrl==null || inviteMessage.avaUrl.isEmpty()){
				if (inviteMessage.userId >= 0) {
					avatar.setVisibility(View.VISIBLE);
					// The drawable is chosen by name from the user's index, e.g. "geo_chat_" plus
					// the index, and the round background is tinted with the user's color.
					avatar.setImageResource(activity.getResources().getIdentifier("geo_chat_"+GeoChatMessage.getIndex(inviteMessage.userId), "drawable", activity.getResources().getString(R.string.package_name_for_resources)));
					avatar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.round_background));
					((GradientDrawable) avatar.getBackground()).setColor(GeoChatMessage.getColor(inviteMessage.userId));
				}
				else{
					avatar.setVisibility(View.GONE);
				}
			}
			else{
				ImageLoaderHelper.getInstance().loadCircleImage(
						LPApplication.replaceLast(inviteMessage.avaUrl, "@", "m_"),
						avatar,
						0,
						null,
						true,
						LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_invite_user_avatar),
						LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_invite_user_avatar),
						null,
						300,
						null);
				avatar.setBackgroundResource(0);
			}
		}
		else if(inviteType==1 && inviteUser != null){
			ImageLoaderHelper.getInstance().loadCircleImage(
					LPApplication.replaceLast(inviteUser.geoChatAvatarUrl, "@", "m_"),
					avatar,
					0,
					null,
					true,
					LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_invite_user_avatar),
					LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_invite_user_avatar),
					null,
					300,
					null);
			avatar.setBackgroundResource(0);
		}
    	
    	return rootView;
	}
	
	public class GeoChatListAdapter extends EndlessAdapter {

		private GeoChatListLoader loader;
		private ListView listView;
		/**
		 * Records whether the current page began at offset 0, so onAppendSuccess knows to clear
		 * the list first.
		 */
		private AtomicBoolean firstLoad = new AtomicBoolean(true);
		/**
		 * Holds the last loaded page between the loader callback and onAppendSuccess.
		 */
		private List<GeoChat> chatList = new ArrayList<>();

		public GeoChatListAdapter(Context context, ListAdapter wrapped,
				GeoChatListLoader loader, ListView listView) {
			super(context, wrapped, R.layout.list_loading);
			this.loader = loader;
			this.listView = listView;
		}

		public GeoChatListLoader getLoader() {
			return loader;
		}

		@Override
		protected View createPendingView(ViewGroup parent) {
			View view = super.createPendingView(parent);

			if (view != null) {
				View loadingView = view.findViewById(R.id.loading_round);
				// The loading spinner is hidden only when neither ready is set nor isPrepend() returns true;
				// otherwise the whole row is hidden.
				if (!ready.get() && !isPrepend())
					loadingView.setVisibility(View.GONE);
				else
					view.setVisibility(View.GONE);
			}
			return view;
		}

		/**
		 * Paired with onAppendFinished, which turns appending off again.
		 */
		public void showLoading() {
			setKeepOnAppending(true);
		}

		@Override
		protected void onAppendFinished() {
			setKeepOnAppending(false);
		}

		@Override
		public boolean loadMore() {
			int amount = getWrappedAdapter2().getCount();

			// With loadingEnabled set and items already present, no request is made; the offset just moves to
			// the current count, e.g. 20 items gives offset 20.
			if (loadingEnabled.get() && amount > 0) {
				loader.offset = amount;
				return true;
			} else {
				// An offset of 0 marks a first load, so onAppendSuccess() clears the shown chats before adding
				// the new ones.
				firstLoad.set(loader.offset == 0);
				loader.load(new CountingLoadListener() {

					@Override
					public int onMessagesLoaded(List list) {
						if (list != null)
							chatList = list;

						if (inviteType == 0 && inviteMessage != null) {
							int indexToDelete = -1;

							for (int i = 0; i < chatList.size(); i++)
								if (chatList.get(i).chatId == inviteMessage.geoChat.chatId) {
									indexToDelete = i;
									break;
								}

							if (indexToDelete >= 0)
								chatList.remove(indexToDelete);
						}

						Log.e("TEST", "loadChats: " + (list != null ? list.size() : 0));

						return chatList.size();
					}

					@Override
					public void onError(ApiResponse response) {
						Log.e("TEST", "loadChats error: " + response.message);
					}
				});

				// Reports whether the loader has more pages.
				return loader.canLoadMore();
			}
		}

		@Override
		public void onAppendSuccess() {
			// With loadingEnabled set and nothing pending, only the refresh spinner is stopped. Otherwise loadingEnabled is
			// cleared and the pending chats are appended.
			if (loadingEnabled.get()) {
				if (chatList.size() == 0) {
					if (ready.get()) {
						ready.set(false);
						((SwipeRefreshLayout) listView.getParent())
								.setRefreshing(false);
					}
					return;
				} else
					loadingEnabled.set(false);
			}

			// A page loaded from offset 0 replaces the shown chats instead of adding to them.
			if (firstLoad.get())
				((GeoChatInviteAdapter) getWrappedAdapter2()).getChats().clear();

			if (chatList.size() > 0) {
				((Appender) getWrappedAdapter2()).addAll(chatList);
				// The pending list is emptied after being handed to the adapter, so a later append
				// does not add it twice.
				chatList.clear();
			}

			// After a pull-to-refresh the spinner stops once the page is shown.
			if (ready.get()) {
				ready.set(false);
				((SwipeRefreshLayout) listView.getParent())
						.setRefreshing(false);
			}
		}
	}

	/**
	 * The offset must be 0 before appending restarts, so that loadMore sets firstLoad and the new
	 * page replaces the old list.
	 */
	private void refreshChats(GeoChatListAdapter adapter) {
		Log.e("TEST", "GeoChatList about to update (reset) data " + adapter);
		adapter.getLoader().offset = 0;
		adapter.showLoading();
		adapter.restartAppending();
	}
	
	@Override
	public void onVisible() {
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The type is saved under "mode", the key onCreateView reads back.
		outState.putInt("mode", inviteType);
	}

	public void setInviteType(int inviteType) {
		this.inviteType = inviteType;
	}
	
	@Override
	public String getTitle() {
		return getActivity()!=null ? getString(R.string.str_geo_chat_message_menu_invite_user) : null;
	}
	
	public void setInviteMessage(GeoChatMessage inviteMessage) {
		// Set before onCreateView for type 0; its user drives the avatar, and its chat is left out
		// of the list.
		this.inviteMessage = inviteMessage;
	}

	public void setInviteUser(OtherUser inviteUser) {
		// Set before onCreateView for type 1; its geo chat avatar URL is shown at the top.
		this.inviteUser = inviteUser;
	}

	public int getInviteType() {
		return inviteType;
	}
	
	public GeoChatMessage getInviteMessage() {
		return inviteMessage;
	}

	public OtherUser getInviteUser() {
		return inviteUser;
	}
	
}

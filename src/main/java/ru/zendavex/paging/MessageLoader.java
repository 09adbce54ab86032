/*
 * Pages a user's message history from the server into ChatMessage rows, 50 at a time, and reports
 * each page to the listener passed in. loadMessages serialises requests with a lock and hands the
 * reply body to parseMessages. parseMessages saves the messages, advances offset and dbOffset, and
 * signals the constructor listener with null before delivering the page. Paging stops when the
 * server reports no more, a page is empty or offset passes 2500.
 */
package ru.zendavex.paging;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;
import com.gamemeet.datingapp.best.date.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.callbacks.CountingLoadListener;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.utill.ProgressTask;

public class MessageLoader {

	private int hasMore = 1;
	public int offset;
	/**
	 * Starts at -1; after every parsed page it equals offset.
	 */
	public int dbOffset=-1;
	private OtherUser user;
	CountingLoadListener listener;
	private static final String LOG_TAG = "b";
	private Object lock = new Object();

	public MessageLoader(OtherUser user, CountingLoadListener listener) {
		this.listener = listener;
		this.user = user;
	}

	public void loadMessages(CountingLoadListener listener) {
		// A call with offset 0 runs even when canLoadMore is false.
		if (!canLoadMore() && offset > 0) {
			return;
		}
		synchronized (lock) {
			Log.e(LOG_TAG, "---about to load messages starting from " + offset);
			try {
				parseMessages(
						LPApplication.getInstance().getApiClient()
								.requestGiftHistory(user.login, offset, 50).url,
						listener);
			} catch (Exception e) {
				// Failures of the request itself are only logged; the listener gets no callback on
				// this path.
				Log.e(LOG_TAG, "", e);
			}
		}
	}

	private void parseMessages(String url, CountingLoadListener listener) {
		try {
			
			JSONObject json = new JSONObject(url);
			int errNo = json.optInt("errno");
			if (errNo != 0) {
				String err = json.optString("error", LPApplication.getInstance()
						.getString(R.string.err_internet_failed));
				listener.onError(new ApiResponse(errNo, err, url));
				hasMore = 0;
				return;
			}
			JSONArray array = json.optJSONArray("messages");
			if (array == null) {
				// Falls back to the mess key when messages is absent.
				array = json.optJSONArray("mess");
				if (array == null) {
					listener.onError(new ApiResponse(-1, LPApplication.getInstance()
							.getString(R.string.err_internet_failed),
							url));
					hasMore = 0;
					return;
				}
			}
			// has_more wins, more is the fallback, and 0 is used when both are missing.
			hasMore = json.optInt("has_more", json.optInt("more", 0));
			ChatMessage lastSavedMessage = new Select().from(ChatMessage.class)
					.where("otherUser = ?", user.getId()).limit(1).orderBy("timestamp DESC").executeSingle();
			List chats = new ArrayList();
			if (array != null) {
				for (int i = array.length() - 1; i >= 0; i--) {
					ChatMessage chat = new Select().from(ChatMessage.class)
							.where("muid = ?", array.getJSONObject(i).optLong("muid", -1)).executeSingle();
					if (chat == null) {
						chat = new ChatMessage();
						chat.otherUser = user;
					}
					chat.sent = true;
					chat.fromJson(array.getJSONObject(i));
					// Marks where the newest stored message sits, e.g. offset 50 and a match at i
					// 3 gives 54; the value is replaced with offset once the page is done.
					if(lastSavedMessage != null && chat.muid == lastSavedMessage.muid){
						dbOffset=offset+i+1;
						Log.w("TEST", "getWrappedAdapter: currentDBOffset = "+dbOffset);
					}
					chat.save();
					chats.add(chat);
				}
			}
			if(chats.size() == 0){
				hasMore=0;
			}
			if (!user.fakeUser && offset == 0) {
				// Only the first page of a non-fake user triggers the status request.
				clearMessages(null);
			}
			if (this.listener != null) {
				this.listener.onMessagesLoaded(null);
			}
			// Offset advances by the page size, e.g. from 0 to 50 after a full page.
			offset += chats.size();
			dbOffset = offset;
			listener.onMessagesLoaded(chats);
		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
			listener.onError(new ApiResponse(-1, LPApplication.getInstance()
					.getString(R.string.err_internet_failed), url));
		}

	}

	public void clearMessages(final CountingLoadListener listener) {
		// Runs requestStatusDetails on a thread pool with showDialog off, then calls the optional
		// listener from that background thread.
		ProgressTask<Void, Void, Void> clearTask = new ProgressTask<Void, Void, Void>(LPApplication.getInstance()) {

			@Override
			protected void onPreExecute() {
				showDialog = false;
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
        LPApplication.getInstance().getApiClient().requestStatusDetails(user.login);
				if (listener != null) {
					listener.onMessagesLoaded(null);
				}
				return null;
			}
		};
		clearTask.executeThreadPool();

	}

	public boolean canLoadMore() {
		Log.e(LOG_TAG, "about to load messages isNext "
				+ (hasMore==1 && offset<=2500));
		// Offset 2500 still passes, so one more page can load after reaching exactly 2500.
		return (hasMore==1 && offset<=2500);
	}

	public void setHasMore(int hasMore) {
		this.hasMore = hasMore;
	}
}

/*
 * Loads a geo chat's messages page by page, saves each one locally and decides when to report
 * them. Under a lock, loadMessages repeats requests, at most five times, until handleResponse says
 * to stop. handleResponse persists the page, refreshes the chat's ban, ownership and moderator
 * fields and advances offset by the count the adapter deems new. It then notifies the constructor
 * listener with null and the call's listener with the collected messages. The messages list and
 * offset carry state across the retries of one call.
 */
package ru.zendavex.chatloader;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;
import com.gamemeet.datingapp.best.date.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import ru.zendavex.adapter.GeoChatAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.callbacks.CountingLoadListener;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;

public class GeoChatMessageLoader {

	private int hasMore = 1;
	public int offset;
	/**
	 * Counts messages that had no stored row, across all calls; canLoadMore compares it with the
	 * stored total.
	 */
	public int newMessageCount=0;
	private GeoChat chat;
	CountingLoadListener listener;
	private static final String LOG_TAG = "b";
	private Object lock = new Object();
	List<GeoChatMessage> messages;
	/**
	 * Offset at the start of the current loadMessages call, used only in logging.
	 */
	private int savedOffset;

	public GeoChatMessageLoader(GeoChat chat, CountingLoadListener listener) {
		this.listener = listener;
		this.chat = chat;
	}

	public void loadMessages(CountingLoadListener listener,GeoChatAdapter aadapter) {
		// Once hasMore is 0 after a first page, further calls return at once; with offset 0 a call
		// still goes through.
		if (hasMore == 0 && offset > 0) {
			return;
		}
		// Fresh list per call; handleResponse appends to it on every retry.
		messages = new ArrayList<GeoChatMessage>();
		savedOffset=offset;
		
		synchronized (lock) {
			Log.e(LOG_TAG, "---about to load geo chat messages starting from "
					+ offset);

			// up to 5 requests; after the first one, larger pages are requested
			int counter = 5;
			while (true) {
				ApiResponse apiResponse;
				// The first pass asks for 50 messages and later passes for 100, since counter
				// drops below 5 after the first.
				apiResponse = LPApplication
						.getInstance()
						.getApiClient()
						.requestGeoChatMessages(chat.chatId,
								offset, counter < 5 ? 100 : 50);
				
				if (handleResponse(apiResponse, listener,counter,aadapter))
					break;
				counter--;
				// Ends the loop after the fifth pass even when handleResponse returned false, as
				// it does after an exception.
				if (counter == 0)
					break;
			}
		}
	}

	private boolean handleResponse(ApiResponse apiResponse, CountingLoadListener listener, int maxCount, GeoChatAdapter adapter) {
		try {

			if (!apiResponse.success) {
				String err = apiResponse.json.optString("error", LPApplication
						.getInstance().getString(R.string.err_internet_failed));
				listener.onError(new ApiResponse(apiResponse.code, err,
						apiResponse.url));
				hasMore = 0;
				return true;
			}
			JSONArray array = apiResponse.json.optJSONArray("messages");
			if (array == null) {
				listener.onError(new ApiResponse(-1, LPApplication.getInstance()
						.getString(R.string.err_internet_failed),
						apiResponse.url));
				hasMore = 0;
				return true;
			}
			hasMore = apiResponse.json.optInt("has_more", 0);

			GeoChatMessage lastSavedMessage = new Select().from(GeoChatMessage.class)
					.where("parentGeoChat = ?", chat.getId()).limit(1).orderBy("timestamp DESC").executeSingle();
			if (array != null) {
				// Walks the array from last to first, so messages are saved and collected in
				// reverse of the server's order.
				for (int i = array.length() - 1; i >= 0; i--) {

					GeoChatMessage message = new Select()
							.from(GeoChatMessage.class)
							.where("muid = ?",
									array.getJSONObject(i).optLong("muid", -1))
							.executeSingle();
					if (message == null) {
						message = new GeoChatMessage();
						newMessageCount++;
					}
					message.parseJson(array.getJSONObject(i), chat);
					message.sent = true;
					message.save();
					messages.add(message);
				}
			}
			chat.ban=apiResponse.json.optInt("ban", chat.ban);
			chat.subscribed = apiResponse.json.optInt("subscr", chat.subscribed ? 1 : 0) == 1;
			chat.userId = apiResponse.json.optLong("user_id", chat.userId);
			// Unlike the neighbouring fields, a missing owner_id becomes -1, and own is derived
			// from it next.
			chat.ownerId = apiResponse.json.optLong("owner_id", -1);
			chat.moderator = apiResponse.json.optInt("is_moder", 0) == 1;
			chat.own = chat.ownerId == chat.userId;
			chat.banned = apiResponse.json.optInt("ban", chat.banned ? 1 : 0) == 1;
			// topIsReached is set only on a non-empty page while still false, and this code never
			// clears it.
			if(!chat.topIsReached && messages.size()>0)
				chat.topIsReached= (hasMore==0);
			chat.save();
			Log.v("TEST", "geoChat.topIsReached:"+chat.topIsReached);
			if (messages.size() == 0) {
				hasMore = 0;
			}
			// The adapter decides which collected messages count as new; only those advance
			// offset.
			int newMsgCount= adapter.countNew(messages);

			offset+=newMsgCount;
			Log.e("TEST", "more:"+hasMore+" newMsgCount:"+newMsgCount+" maxCount:"+maxCount+" currentMessagesNumber:"+offset+" currentMessagesNumberSave:"+savedOffset+" count:"+adapter.getCount());
			// Stops and reports when 50 or more new messages arrived, when the server has no more,
			// or on the fifth pass (maxCount 1). Example: hasMore 1 with 30 new on pass one
			// returns false, and the loop asks for 100 more from the advanced offset.
			if((hasMore==1&&newMsgCount>=50)||hasMore==0 ||(maxCount-1 == 0)){
				if (this.listener != null) {
						this.listener.onMessagesLoaded(null);
				}
				listener.onMessagesLoaded(messages);
				// Marks the chat seen on the server; null skips the callback.
				clearMessages(null);
				return true;
			}
			return false;
		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
			listener.onError(new ApiResponse(-1, LPApplication.getInstance().getString(
					R.string.err_internet_failed), apiResponse.url));
		}
		// An exception returns false with offset unchanged, so loadMessages retries the same
		// offset until its counter runs out.
		return false;
	}

	public void clearMessages(CountingLoadListener listener) {
		LPApplication.getInstance().getApiClient().markGeoChatSeen(chat.chatId);
		if (listener != null) {
			listener.onMessagesLoaded(null);
		}
	}

	public boolean canLoadMore() {
		boolean result = true; 
		int messages = new Select().from(GeoChatMessage.class).where("parentGeoChat = ?", chat.getId()).count();
		
		// Nothing more can load once the top was reached and every stored message of the chat was
		// counted as new by this loader.
		if(chat.topIsReached && messages == newMessageCount)
			result = false;
		Log.e(LOG_TAG, "about to load messages isNext " + (result  && hasMore == 1));
		return (result && hasMore == 1);
	}

	public void setHasMore(int hasMore) {
		this.hasMore = hasMore;
	}
}

/*
 * Loads pages of ten users of one collection type, builds an OtherUser from each entry and passes
 * the list to the listener. offset grows by each page's size. canLoadMore turns false after an
 * error, an empty page, a has_more other than 1, or offset above 300.
 */
package ru.zendavex.paging;

import android.util.Log;

import com.gamemeet.datingapp.best.date.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.callbacks.CountingLoadListener;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.user.OtherUser;

public class UserListLoader {

	private int type;
	public int offset;
	private int hasMore = 1;
	private static final String LOG_TAG = "a";

	public UserListLoader(int type) {
		this.type = type;
	}

	public void load(CountingLoadListener listener) {
		try {
			ApiResponse response = LPApplication.getInstance().getApiClient()
					.requestGiftCollection(type, offset, 10);
			JSONObject json = new JSONObject(response.url);
			int errNo = json.optInt("errno");
			JSONArray array = json.optJSONArray("user");
			if (errNo != 0 || array == null) {
				hasMore = 0;
				String err = json.optString("error", LPApplication.getInstance()
						.getString(R.string.err_internet_failed));
				listener
						.onError(new ApiResponse(errNo, err, response.url));
				return;
			}
			// A missing has_more reads as 0 and ends paging.
			hasMore = json.optInt("has_more");
			List chats = new ArrayList();
			int length = array.length();
			for (int i = 0; i < length; i++) {
				OtherUser user = new OtherUser();
				user.updateFromJson(array.getJSONObject(i));
				chats.add(user);
				// Only anonymous users get their albums and blocks saved.
				if (user.anonymousUser) {
					user.saveAlbumsAndBlocks();
				}
			}
			if(chats.size() == 0){
				hasMore=0;
			}
			offset += chats.size();
			Log.v("TEST","offset:"+offset+" next:"+canLoadMore());
			listener.onMessagesLoaded(chats);
		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
			// Any exception ends paging before the listener hears of it.
			hasMore = 0;
			listener.onError(new ApiResponse(-1, LPApplication.getInstance()
					.getString(R.string.str_messages_no), null));
		}
	}

	public boolean canLoadMore() {
		// With pages of ten, offset can reach 310 before loading stops, since 300 still passes.
		return (hasMore==1 && offset<=300);
	}

}

/*
 * Fetches the geo chat list for one type and merges each entry into its stored GeoChat row. It
 * then hands a type-filtered list to the listener. load makes one synchronous request and never
 * sends offset. Whether it succeeds or fails, hasMore ends at 0, so canLoadMore then returns
 * false. A successful reply also updates the may_create flag read by getMayCreate.
 */
package ru.zendavex.chatloader;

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
import ru.zendavex.data.GeoChat;

public class GeoChatListLoader {

	private int type;
	public int offset;
	private int hasMore = 1;
	private boolean mayCreate = true;
	private static final String LOG_TAG = "a";

	public GeoChatListLoader(int type) {
		this.type = type;
	}

	public void load(CountingLoadListener listener) {
		try {
			ApiResponse response = LPApplication.getInstance().getApiClient()
					.requestGeoChatList(type == 3 ? 2 : type);
			JSONObject json = new JSONObject(response.url);
			int errNo = json.optInt("errno");
			JSONArray array = json.optJSONArray("chats");
			if (errNo != 0 || array == null) {
				hasMore = 0;
				String err = json.optString("error", LPApplication.getInstance()
						.getString(R.string.err_internet_failed));
				listener.onError(new ApiResponse(errNo, err, response.url));
				return;
			}
			hasMore = 0;
			List chats = new ArrayList();
			int length = array.length();
			for (int i = 0; i < length; i++) {
				GeoChat chat = new Select().from(GeoChat.class)
						.where("chat_id = ?",array.getJSONObject(i).optLong("chat_id",0)).executeSingle();
				if(chat == null){
					chat = new GeoChat();
				}
				int savedStatus = chat.status;
				if (type == 2) {
					// For type 2 the stored avatar URL is restored after parseJson, so the locally
					// kept avatar wins over the server's.
					String savedAvaUrl = new String(chat.avaUrl);
					chat.parseJson(array.getJSONObject(i));
					chat.avaUrl = savedAvaUrl;
				} else {
					chat.parseJson(array.getJSONObject(i));
				}
				if(type == 1)
				{
					// Type 1 keeps the locally stored status instead of the one from the reply.
					chat.status = savedStatus;
				}
				chat.save();
				// Every chat is saved before filtering. Types other than 2 and 3 keep all chats,
				// type 3 drops status 1 and 3, and type 2 keeps only status 1, 2, 3 and 7.
				if(type != 2 && type != 3)
					chats.add(chat);
				else if(type == 3){
					if(chat.status != 1 && chat.status != 3)
						chats.add(chat);
				}else
				if (     chat.status == 1
						|| chat.status == 2
						|| chat.status == 3
						|| chat.status == 3
						|| chat.status == 7
					)
					chats.add(chat);
			}
			// A missing may_create keeps the previous value; only the value 1 counts as true.
			mayCreate = json.optInt("may_create", mayCreate ? 1 : 0) == 1;
			listener.onMessagesLoaded(chats);
		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
			hasMore = 0;
			listener.onError(new ApiResponse(-1, LPApplication.getInstance()
					.getString(R.string.str_messages_no), null));
		}
	}

	public boolean canLoadMore() {
		return hasMore == 1;
	}

	public boolean getMayCreate() {
		return mayCreate;
	}

	public int getType() {
		return type;
	}

}

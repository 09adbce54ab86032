/*
 * Loads, one page per call, the users returned by requestLookFeed for a user id, leaving out
 * deleted and unparsable entries, and reports them to a listener that must not be null.
 * loadedPages is both the page index that is sent and the count of successful loads. hasMore
 * combines the server's "more" flag with a 200-page cap, and any error clears that flag.
 */
package ru.zendavex.social;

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

public class ViewsManager
{
	private static final String TAG = "b";

	private int moreFlag = 1;
	public int loadedPages = 0;
	public int userId;

	public ViewsManager(int userId){
		this.userId = userId;
		loadedPages = 0;
	}

	public void loadViews(CountingLoadListener messageLoadListener){
		try{
			// The first call asks for page 0. loadedPages advances only after a successful parse,
			// so a failed page is not skipped, but paging stops because moreFlag is cleared.
			ApiResponse response = LPApplication.getInstance().getApiClient().requestLookFeed(userId, loadedPages);

			JSONObject json = new JSONObject(response.url);

			int errorNo = json.optInt("errno");

			if (errorNo != 0){
				moreFlag = 0;
				messageLoadListener.onError(new ApiResponse(errorNo, response.message, response.url));
				return;
			}

			JSONArray messagesJson = json.optJSONArray("data");

			if (messagesJson == null){
				moreFlag = 0;
				messageLoadListener.onError(new ApiResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), response.url));
				return;
			}

			// A missing "more" reads as 0.
			moreFlag = json.optInt("more");

			List<OtherUser> messages = new ArrayList<OtherUser>();
			int n = messagesJson.length();
			for (int i = 0; i < n; i++){
				// A non-object entry throws, and the whole page is reported through the catch as
				// an error.
				JSONObject userJson = messagesJson.getJSONObject(i);
				OtherUser u=new OtherUser();
				ApiResponse updateResponse = u.updateFromJson(userJson);

				if (updateResponse.success){

					// Deleted users are skipped.
					if(u.isDeleted()){
						continue;
					}

					messages.add(u);
				}else{
					Log.e(TAG, "ViewsManager parse user error: " + updateResponse.message);
				}
			}

			// An empty page ends paging, including a page where every user was deleted.
			if (messages.size() == 0){
				moreFlag = 0;
			}

			loadedPages = loadedPages + 1;

			messageLoadListener.onMessagesLoaded(messages);
		}catch (Exception e){
			Log.e(TAG, "", e);
			messageLoadListener.onError(new ApiResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), null));
			moreFlag = 0;
		}

	}


	public boolean hasMore(){
		return moreFlag == 1 && loadedPages<200;
	}
}

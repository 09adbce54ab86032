/*
 * Pages through the gift catalog for one user id in batches of 50. Each entry becomes a UserPhoto
 * that pairs the gift from LPApplication.giftsById with its sender. loadGifts advances loadedCount
 * by the number of entries received and reports to a listener that must not be null. hasMore
 * combines the server's "more" flag with a 5000-item cap, and every error path clears moreFlag so
 * paging stops.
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
import ru.zendavex.data.photo.UserPhoto;
import ru.zendavex.data.user.OtherUser;

public class GiftManager
{
	private static final String TAG = "a";

	private int moreFlag = 1;
	public int loadedCount = 0;
	private String userId;	

	public GiftManager(String userId){
		this.userId = userId;
		loadedCount = 0;
	}

	public void loadGifts(CountingLoadListener messageLoadListener){
		try{
			// loadedCount is the item offset and 50 is the batch size.
			ApiResponse response = LPApplication.getInstance().getApiClient().requestGiftCatalog(userId, loadedCount, 50);

			JSONObject json = new JSONObject(response.url);

			int errorNo = json.optInt("errno");

			if (errorNo != 0){
				moreFlag = 0;
				messageLoadListener.onError(new ApiResponse(errorNo, response.message, response.url));
				return;
			}

			JSONArray giftsJson = json.optJSONArray("gifts");

			if (giftsJson == null){
				moreFlag = 0;
				messageLoadListener.onError(new ApiResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), response.url));
				return;
			}

			moreFlag = json.optInt("more");

			List<UserPhoto> messages = new ArrayList<UserPhoto>();
			int n = giftsJson.length();
			for (int i = 0; i < n; i++){
				JSONObject gift = giftsJson.getJSONObject(i);

				OtherUser u = null;

				// a gift without a sender keeps the last parse result
				if (gift.has("user")){
					JSONObject userJson = gift.getJSONObject("user");
					u = new OtherUser();
					response = u.updateFromJson(userJson);
				}

				// Until some gift carries a user, this checks the catalog request's own response,
				// and u stays null, so such gifts get a null sender.
				if (response.success){

					// An entry without id_gift gets -1 and is dropped; a missing date becomes the
					// current time in seconds.
					int giftId = gift.optInt("id_gift", -1);
					long timestamp = gift.optLong("date", System.currentTimeMillis() / 1000);
					String messageText = gift.optString("text", "");
					boolean privateMessage = (gift.optInt("private", 0) == 0 ? false : true);

					if(giftId>=0){
						messages.add(new UserPhoto(LPApplication.giftsById.get(Integer.valueOf(giftId)), u, timestamp, messageText, privateMessage));
					}
				}else{
					Log.e(TAG, "GiftManager parse user error: " + response.message);
				}
			}

			if (messages.size() == 0){
				moreFlag = 0;
			}

			// The offset grows by the array length, including gifts that were dropped.
			loadedCount = loadedCount + n;

			messageLoadListener.onMessagesLoaded(messages);
		}catch (Exception e){
			Log.e(TAG, "", e);
			messageLoadListener.onError(new ApiResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), null));
			moreFlag = 0;
		}

	}


	public boolean hasMore(){
		// Ends paging at 5000 loaded entries; for example, 100 full batches of 50 reach exactly
		// 5000.
		return moreFlag == 1 && loadedCount<5000;
	}
}

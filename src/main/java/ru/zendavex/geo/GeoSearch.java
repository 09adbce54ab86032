/*
 * Looks up locations within one country that match a text query. The constructor fixes the
 * country, setQuery stores the text, and loadGeo sends the request within the call, turns each
 * entry of the "geo" array into a Location2, and both returns the list and passes it to an
 * optional listener. A server error code, a missing array or any exception goes to the listener's
 * onError instead.
 */
package ru.zendavex.geo;

import android.util.Log;

import com.gamemeet.datingapp.best.date.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.callbacks.LoadListener;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.location.Location2;

public class GeoSearch{
	private static final String TAG = "a";

	/**
	 * Always replaced by the constructor argument, so this initial value never reaches loadGeo.
	 */
	private int countryId=9;

	/**
	 * Starts empty, so loadGeo returns an empty list until setQuery supplies at least three
	 * characters; a null query throws inside loadGeo and is reported through onError.
	 */
	private String query="";

	public GeoSearch(int countryId){
		this.countryId=countryId;

	}

	public void setQuery(String query){
		this.query=query;

	}

	public ArrayList<Location2> loadGeo(LoadListener loadListener){
		ArrayList<Location2> items = new ArrayList<Location2>();
		try{
			
			// queries shorter than three characters are not sent
			if(query.length()<3){
				return items;
			}
			
			ApiResponse response=LPApplication.getInstance().getApiClient().requestGeo(countryId, query);
			
			JSONObject json = new JSONObject(response.url);

			// A missing errno reads as 0, so only an explicit non-zero code counts as an error.
			int errorNo = json.optInt("errno");

			if (errorNo != 0){
				if (loadListener != null){
					loadListener.onError(new ApiResponse(errorNo, response.message, response.url));
				}
				return items;
			}
			
			JSONArray city = json.optJSONArray("geo");

			if (city == null){
				if (loadListener != null){
					loadListener.onError(new ApiResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), response.url));
				}
				return items;
			}

			int messagesNumber = city.length();

			for (int i = 0; i < messagesNumber; i++){
				// getJSONObject throws on a non-object entry, which jumps to the catch: the
				// listener gets onError rather than onLoaded, and the entries parsed before it are
				// still returned.
				JSONObject o = city.getJSONObject(i);
				Location2 loc=new Location2(o);
				items.add(loc);
			}

			if (loadListener != null){
				loadListener.onLoaded(items);
			}

		}catch (Exception e){
			Log.e(TAG, "", e);
			if (loadListener != null){
				loadListener.onError(new ApiResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), null));
			}
		}
		

		return items;
	}

}

/*
 * Builds and runs paged user searches from filter settings that are stored per login in the
 * "searchData" preferences. The constructor calls loadSettings, which reads the filters and falls
 * back to the user's profile. Each loadUsers call sends those filters with the current page
 * number, advances the page, parses the returned users, preloads their avatars and hands the list
 * to the listener. Search type 0 instead loads the gallery, with no filters or paging. hasMore
 * combines the server's "more" flag with a page cap, and the static filtersChanged flag records
 * whether a notifying loadSettings call saw any filter change.
 */
package ru.zendavex.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.callbacks.CountingLoadListener;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;

public class SearchManager
{
	private static final String TAG = "a";

	private final User user;

	/**
	 * Starts at 1, so hasMore is true before the first load; loadUsers overwrites it with the
	 * server's "more" value, with 0 for the gallery, or with 0 when a page yields no users.
	 */
	private int moreFlag = 1;

	/**
	 * 0 loads the gallery and 1 also sends the gmap flag. It is still 0 during the constructor's
	 * loadSettings call, which therefore forces geoMap on.
	 */
	private int searchType;

	/**
	 * Left unset, it stays 0, and that 0 goes into the avatar size tag.
	 */
	private int photoSize;

	/**
	 * Layout 2 requests avatars with zero height; any other value requests a square cropped size.
	 */
	private int layout = 3;

	/**
	 * Static, so every SearchManager instance shares it; loadSettings(true) clears it and sets it
	 * again only when a compared filter differs.
	 */
	public static boolean filtersChanged = false;


	/**
	 * Page number sent as "p". loadUsers adds it and then increments it, so the first request asks
	 * for page 0; setOffset restarts the paging.
	 */
	public Integer offset = 0;

	/**
	 * Whenever the user is set, loadSettings replaces these initial values from searchWho through
	 * cityId, except that geoMap is replaced only for types other than 1.
	 */
	public int searchWho = 3;

	public int minAge = 18;

	public int maxAge = 70;

	public boolean onlineOnly = false;

	public boolean geoMap = false;

	public int purpose = 0;

	public int countryId = 0;

	public int regionId = 0;

	public int cityId = 0;

	/**
	 * Sent only when positive.
	 */
	private int campaignId = 0;

	public int gender = 1;

	public SearchManager(User user){
		this.user = user;
		offset = 0;
		loadSettings(false);
	}

	/**
	 * Runs one request within the call. A null user is reported as onMessagesLoaded(null) with no
	 * listener null check, so the listener must not be null in that case.
	 */
	public void loadUsers(CountingLoadListener messageLoadListener, String... extraParams){
		if (user == null){
			messageLoadListener.onMessagesLoaded(null);
			return;
		}

		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();

		// search type 0 loads the gallery, which takes no filter parameters
		if (searchType != 0){

			parameters.add(new BasicNameValuePair("p", String.valueOf(offset)));
			parameters.add(new BasicNameValuePair("pol", String.valueOf(user.sexId)));

			parameters.add(new BasicNameValuePair("spol", String.valueOf(searchWho)));

			// The increment happens before the request, so a request that fails still counts as a
			// page toward the hasMore cap.
			offset = Integer.valueOf(offset.intValue() + 1);

			parameters.add(new BasicNameValuePair("bage", String.valueOf(minAge)));

			parameters.add(new BasicNameValuePair("tage", String.valueOf(maxAge)));

			// Both 0 and -1 are sent as 0; region and city below follow the same rule.
			if (countryId != 0 && countryId != -1){
				parameters.add(new BasicNameValuePair("country", String.valueOf(countryId)));

			}else{
				parameters.add(new BasicNameValuePair("country", String.valueOf(0)));
			}

			if (regionId != 0 && regionId != -1){
				parameters.add(new BasicNameValuePair("region", String.valueOf(regionId)));

			}else{
				parameters.add(new BasicNameValuePair("region", String.valueOf(0)));
			}

			if (cityId != 0 && cityId != -1){
				parameters.add(new BasicNameValuePair("city", String.valueOf(cityId)));

			}else{
				parameters.add(new BasicNameValuePair("city", String.valueOf(0)));
			}

			if (purpose > 0){
				parameters.add(new BasicNameValuePair("purp", String.valueOf(purpose)));
			}

			if (searchType == 1){
				parameters.add(new BasicNameValuePair("gmap", (geoMap ? "1" : "0")));
			}

			if (campaignId > 0){
				parameters.add(new BasicNameValuePair("campaign", String.valueOf(campaignId)));
			}

			// "online" is 1 only when the filter is on and the app locale language is "ru";
			// otherwise the server gets 0, but the local check further down still drops offline
			// users.
			parameters.add(new BasicNameValuePair("online", ((onlineOnly == true && "ru".equals(LPApplication.locale.getLanguage())) ? "1" : "0")));

			parameters.add(new BasicNameValuePair("foto", String.valueOf("1")));

			// extra parameters come as "name=value" pairs
			if (extraParams != null && extraParams.length > 0){
				for (String param : extraParams){
					// An entry with no '=' or with more than one is ignored: "age=20" adds age=20,
					// "a=b=c" splits into three parts and is dropped, and "x=" splits into one
					// part and is dropped.
					String[] params = param.split("=");
					if (params.length == 2){
						parameters.add(new BasicNameValuePair(params[0], params[1]));
					}
				}
			}
		}

		ApiResponse response;

		if (searchType != 0){
			response = LPApplication.getInstance().getApiClient().searchUsersWithParams(parameters);
		}else{
			response = LPApplication.getInstance().getApiClient().requestSwGallery();
		}

		// On failure the listener gets the response as is, while moreFlag and the already advanced
		// offset keep their values.
		if (!response.success){
			if (messageLoadListener != null){
				messageLoadListener.onError(response);
			}
			return;
		}

		JSONObject json = response.json;


		// A missing "more" reads as 0, which ends paging.
		moreFlag = (searchType != 0 ? json.optInt("more") : 0);

		JSONArray usersJson = json.optJSONArray(searchType != 0 ? "data" : "gallery");

		if (usersJson == null){
			if(messageLoadListener!=null){
				messageLoadListener.onError(response);
			}

			return;
		}

		int len = usersJson.length();

		ArrayList<OtherUser> users = new ArrayList<OtherUser>();

		for (int i = 0; i < len; i++){
			JSONObject userJson = usersJson.optJSONObject(i);
			if (userJson != null){
				OtherUser u = new OtherUser();

				// A user that fails to parse is logged and skipped without stopping the rest of
				// the page.
				ApiResponse updateResponse = u.updateFromJson(userJson);
				if (updateResponse.success){

					// Deleted users are left out of the result.
					if (u.isDeleted()){
						continue;
					}

					// with the online filter on, only online users are kept
					if (onlineOnly && !u.online && onlineOnly){
						continue;
					}

					users.add(u);

					// preload the avatar in the size used by the current layout
					String urlToLoad=LPApplication.replaceLast(u.avatarUrl, "@",
							ImageLoaderHelper.xorEncode(u.userId, photoSize+""+ "x"+( layout == 2 ? "0": (photoSize + "|c"))));
					// Replaces the last '@' in avatarUrl with an encoded size tag. With photoSize
					// 100 the tag is built from "100x100|c", or from "100x0" when layout is 2.
					ImageLoaderHelper.getInstance().loadImageWithSize(urlToLoad, null, 0,
								true, 0, null,null,5,0,0);
				}else{
					Log.e(TAG, "SearchManager parse user error: " + updateResponse.message);
				}
			}
		}

		// An empty page stops paging even if the server reported more, including a page where
		// every user was filtered out locally.
		if (users.size() == 0){
			moreFlag = 0;
		}

		if (messageLoadListener != null){
			messageLoadListener.onMessagesLoaded(users);
		}
	}

	/**
	 * The constructor passes false, so initial loading never touches the shared filtersChanged
	 * flag.
	 */
	public void loadSettings(boolean notify){

		if (user == null){
			return;
		}

		if(notify){
			filtersChanged=false;
		}

		int oldSearchWho = searchWho;
		int oldMinAge = minAge;
		int oldMaxAge = maxAge;
		boolean oldOnline = onlineOnly;
		int oldCountry = countryId;
		int oldRegion = regionId;
		int oldCity = cityId;
		int oldPurp = purpose;

		// Keys are prefixed with the login, so each account keeps its own filters; a missing key
		// falls back to the user's profile.
		SharedPreferences sp = LPApplication.getInstance().getSharedPreferences("searchData", Context.MODE_PRIVATE);

		countryId = sp.getInt(user.login + "_countryID", user.countryId);

		regionId = sp.getInt(user.login + "_regionID", user.regionId);
		cityId = sp.getInt(user.login + "_citiID", user.cityId);

		// defaults come from the user's "meet" block, else from the user's own age
		String bage =(user.getBlocks().get("meet")!=null && 
				((UserBlock) user.getBlocks().get("meet")).getAttr("m_bage")!=null &&
				((UserBlock) user.getBlocks().get("meet")).getAttr("m_bage").getValue().length()!=0) ? ((UserBlock) user.getBlocks().get("meet")).getAttr("m_bage").getValue() : String.valueOf(user.age);
		// For a user aged 25 with no meet attributes, the defaults become 25 and 28.
		String tage =(user.getBlocks().get("meet")!=null && 
				((UserBlock) user.getBlocks().get("meet")).getAttr("m_tage")!=null && 
				((UserBlock) user.getBlocks().get("meet")).getAttr("m_tage").getValue().length()!=0) ? ((UserBlock) user.getBlocks().get("meet")).getAttr("m_tage").getValue() :String.valueOf(user.age + 3);

		String spol	=(user.getBlocks().get("meet")!=null && 
				((UserBlock) user.getBlocks().get("meet")).getAttr("m_pol")!=null && 
				((UserBlock) user.getBlocks().get("meet")).getAttr("m_pol").getValue().length()!=0) ? ((UserBlock) user.getBlocks().get("meet")).getAttr("m_pol").getValue() : String.valueOf(0);

		// The fallback string is parsed before the lookup, so a non-numeric meet attribute throws
		// NumberFormatException even when the preference is stored.
		minAge = sp.getInt(user.login + "_bage", Integer.parseInt(bage));

		maxAge = sp.getInt(user.login + "_tage", Integer.parseInt(tage));
		searchWho = sp.getInt(user.login + "_searchWho", Integer.parseInt(spol));
		// A stored or profile value of 3 becomes 0.
		searchWho = ((searchWho==3)?0:searchWho);

		// Online-only defaults to true when nothing is stored.
		onlineOnly = sp.getBoolean(user.login + "_searchOnline", true);

		// geoMap is forced on for every type except 1 and is never cleared here. For type 1 it
		// keeps its earlier value, which is true once any earlier call ran with another type.
		if (searchType != 1){
			geoMap = true;
		}

		purpose = sp.getInt(user.login + "_searchPurp", 0);
		
		// Eight filters are compared; geoMap and gender are not part of the check.
		if(notify && (oldMinAge!=minAge || oldMaxAge!=maxAge || oldOnline!=onlineOnly || oldCity!=cityId || oldRegion!=regionId || oldCountry!=countryId || oldSearchWho!=searchWho || oldPurp!=purpose)){
			filtersChanged=true;
		}
	}

	/**
	 * Prefers the stored city name, then region, then country. Only when all three are empty does
	 * it use the user's own names, taking the first level whose filter id equals the user's id. It
	 * returns "" when nothing matches.
	 */
	public String getLocationName(){
		String name="";

		SharedPreferences settings = LPApplication.getInstance().getSharedPreferences("searchData", Context.MODE_PRIVATE);

		name = settings.getString(
				user.login + "_citiName", "");
		String nameRegion = settings.getString(user.login + "_regionName", "");
		String nameCountry = settings.getString(user.login + "_countryName", "");
		if (!name.isEmpty()){
			name = name;
		}else if (!nameRegion.isEmpty()){
			name = nameRegion;
		}else if (!nameCountry.isEmpty()){
			name = nameCountry;
		}

		// fall back to the user's own location when it matches the filter
		if (name.isEmpty()){
			String cityName = user.cityName;
			String regionName = user.regionName;
			String countryName = user.countryName;
			// For example, with no stored names, a different cityId and a regionId equal to the
			// user's, the result is the user's region name.
			if (cityId == user.cityId && !cityName.isEmpty()){
				name = cityName;
			}else if (regionId == user.regionId && !regionName.isEmpty()){
				name = regionName;

			}else if (countryId == user.countryId && !countryName.isEmpty()){
				name = countryName; 
			}
		}

		return name;
	}

	public boolean hasMore(){
		// Stops once offset reaches 200 even if the server keeps reporting more; offset counts
		// requests sent, including failed ones.
		return moreFlag == 1 && offset<200;
	}

	/**
	 * loadUsers never resets the page number itself, so a fresh search needs this call with 0.
	 */
	public void setOffset(Integer offset){
		this.offset = offset;
	}


	public void setCampaignId(int campaignId){
		this.campaignId = campaignId;
	}

	public void setSearchType(int searchType){
		this.searchType = searchType;
	}

	public void setPhotoSize(int photoSize){
		this.photoSize = photoSize;
	}

	public void setLayout(int layout){
		this.layout = layout;
	}


}

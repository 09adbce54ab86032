/*
 * Sends API calls over OkHttp, turns JSON replies into ApiResponse objects, and reports offline,
 * maintenance, warning, token, reauthentication and exhaustion events to a Callback. request and
 * requestWithErrorRes are thin layers over doRequest. doRequest loops up to three counted attempts
 * with sleeps doubling from one second, while static flags shared by every instance hold back
 * other requests during reauthentication. uploadFile builds a multipart photo or file upload and
 * makes one attempt. failCount belongs to each instance and carries across requests, and
 * resetAuthState clears the shared flags.
 */
package ru.zendavex.utill;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.flurry.android.FlurryAgent;
import com.gamemeet.datingapp.best.date.R;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;

public class RequestManager {

	private final Callback callback; 
	/**
	 * Checked before each attempt; when offline, the call returns errno 100 at once without
	 * retrying.
	 */
	private InternetStatus connectivity;
	/**
	 * Reset only when response.isSuccessful() is true, never at the start of a request, so failed attempts
	 * add up across requests.
	 */
	private int failCount = 0;// consecutive failed attempts
	int retryLimit= 20; 

	public RequestManager(Callback cb) {
		callback = cb;
		connectivity = new InternetStatus(LPApplication.getInstance());
	}

	/**
	 * These are static, so auth state is shared by every RequestManager instance. One request waiting
	 * for reauthentication holds back the requests of all of them.
	 */
	private static volatile int authAttempts = 0;
	/**
	 * While true, doRequest sends only "ra" and "lo" requests. Other requests skip sending, do not
	 * count the pass as an attempt, and sleep before checking again.
	 */
	private static volatile boolean waitingForAuth = false;
	/**
	 * Holds the last reauthenticate result. Once it is true, every doRequest pass that ends
	 * without returning a reply returns errno -1 until resetAuthState clears it.
	 */
	private static volatile boolean logoutRequested = false;

	/**
	 * Any non-empty "warn" value in the reply JSON goes to onWarning; the response is returned
	 * unchanged either way.
	 */
	public ApiResponse request(String requestEntry, ArrayList<NameValuePair> params,
		int errno, String error, String shortName, boolean isPost) {// isPost == true - POST

		long st = System.currentTimeMillis();

		ApiResponse lpResp = doRequest(requestEntry, params, errno, error, shortName, isPost);

		String warn = lpResp.json.optString("warn", null);
		if(warn != null && !warn.isEmpty())
			callback.onWarning(warn);

		return lpResp;
	}

	public ApiResponse requestWithErrorRes(String requestEntry, ArrayList<NameValuePair> params,
		int errno, int error, boolean isPost, String long_name){

		// An error resource id of 0 or less gives an empty default message, and a null or empty
		// name becomes "HTTP".
		String str = error > 0 ? LPApplication.getInstance().getResources().getString(error) : "";
		String shortName = long_name == null || long_name.isEmpty() ? "HTTP" : long_name;

		return request(requestEntry, params, errno, str, shortName, isPost);
	}
	

	/**
	 * errno and error are defaults for replies whose JSON lacks them. A shortName of "get" returns
	 * the raw body, and "ra" or "lo" may go out while reauthentication is pending.
	 */
	public ApiResponse doRequest(String requestEntry, ArrayList<NameValuePair> params, int errno, String error, String shortName,
		boolean isPost){

		Uri.Builder uriBuilder = Uri.parse(requestEntry).buildUpon();

		MultipartBody.Builder okHttpPostPart = null;
		String postData = "";

		// POST params go into a multipart form and GET params into the query string; for example,
		// pairs a=1 and b=2 on a GET end the URL with ?a=1&b=2.
		if(params!=null)
			for (int i = 0; i < params.size(); i++) {
				if(isPost) {

					if (okHttpPostPart == null) {
						okHttpPostPart = new MultipartBody.Builder().setType(MultipartBody.FORM);
					}
					okHttpPostPart.addFormDataPart(params.get(i).getName(), params.get(i).getValue());

					// Used only for logging, names only. Pairs a=1 and b=2 give "a&b&".
					postData += params.get(i).getName() + "&";
				} else {
					uriBuilder.appendQueryParameter(params.get(i).getName(), params.get(i).getValue());
				}
			}

		Log.w("TEST", "builderOk.toString():" + requestEntry);
		String url = uriBuilder.build().toString();

		Request.Builder httpPostBuilder = new Request.Builder()
			.url(url)
			.addHeader("Referer", LPApplication.getInstance().getResources().getString(R.string.REFERRER))
			.addHeader("User-Agent", LPApplication.getInstance().getResources().getString(R.string.USER_AGENT) + LPApplication.appVersion)
			.addHeader("Content-Language", LPApplication.locale.getLanguage());

		if(isPost && okHttpPostPart!=null) {
			httpPostBuilder.post(okHttpPostPart.build());
			Log.v("TEST", "postData.toString():" + postData);
		}

		Request httpPost = httpPostBuilder.build();

		// maxRetry counts attempts and currentDelay is the sleep in seconds. Three failed attempts
		// sleep 1, 2 and 4 s, 7 s in all, before err_internet_failed is returned with errno -1,
		// unless failCount reaches 9 first.
		int maxRetry = 3;
		int currentDelay = 1;

		String fail_text = "";
		Response response = null;
		HttpCookie externalSession = SessionCookieManager.getInstance().findCookie("ext_session");

		while(maxRetry > 0) {
			response = null;
			System.currentTimeMillis();
			// A new Call is made on each pass, since an OkHttp Call can be executed only once.
			okhttp3.Call call = LPApplication.getHttpClient().newCall(httpPost);
			if(call.isCanceled()){
				ApiResponse okResponse = new ApiResponse();
				return okResponse;}
			if(!connectivity.isOnline()){
				Log.w("TEST", "device is not online");
				// onOffline fires only when the app status is 2 or more.
				if(LPApplication.getInstance().getStatus() >= 2 && callback != null) {
					callback.onOffline();
				}
				fail_text = LPApplication.getInstance().getResources().getString(R.string.err_no_internet);
				ApiResponse lpNoNet = new ApiResponse(100, fail_text, null);
				return lpNoNet;
			}
			// while waiting for reauthentication only login/registration requests go out
			if(!this.waitingForAuth || "ra".equals(shortName) || "lo".equals(shortName)) {
				try {

					long httpResponseStartMillis = System.currentTimeMillis();

					response = call.execute();

					String answerDecoded;
					String statusLine ;

					// Only a 2xx reply clears failCount; a non-2xx reply is closed and the pass
					// counts as failed.
					if(response.isSuccessful()) {
						failCount = 0;

						answerDecoded = response.body().string();

						StringBuilder logString = new StringBuilder();
						if (response.isSuccessful()) {
							statusLine = "HTTP status: " + response.code() + ", in " + (System.currentTimeMillis() - httpResponseStartMillis) + " ms, attempts " + maxRetry + ",)";
						}else{
							statusLine = "RESPONSE is NULL";
						}
						Log.w("TEST", logString.append(statusLine).append(" URI ")
										.append(requestEntry).append(" ANSWER:").append(answerDecoded).toString());

						// The raw body is returned as errno 0 with no JSON parsing.
						if("get".equals(shortName)){
							ApiResponse lpResp = new ApiResponse(0, "", answerDecoded);
							return lpResp;
						}

						JSONObject jsonResponse = new JSONObject(answerDecoded);

						// A missing errno takes the caller's value. The message is empty for errno
						// 0, otherwise it is the reply's error or else the caller's; for example,
						// {"errno":5} with default "Oops" gives (5, "Oops").
						int errorCode = jsonResponse.optInt("errno", errno);
						String str;
						if (errorCode == 0) {
							str = "";
						} else {
							str = jsonResponse.optString("error", error);
						}

						if(errorCode == 1000){// server maintenance
							// Maintenance is returned at once with the stub text; onServerWorking
							// is skipped when the app status is -1.
							if(callback != null && LPApplication.getInstance().getStatus() != -1) {
								callback.onServerWorking();
							}
							String str2 = LPApplication.getInstance().getResources().getString(R.string.err_works_on_server_stub);
							ApiResponse lpWork = new ApiResponse(1000, str2, null);
							return lpWork;
						}else {
							if(errorCode == 24) {// token required
								Log.v("TEST", "LPResponse.MAPI_TOKEN_REQUIRED:"+LPApplication.getInstance().getStatus());
								// The flag is raised around the refresh so other requests pause.
								// On success the loop restarts at once without counting or
								// sleeping; on failure errno 24 falls through to the else-if below
								// and is returned.
								waitingForAuth = true;
								boolean tokenRefreshed = callback.refreshToken();
								waitingForAuth = false;
								if(tokenRefreshed)
									continue;
							}

							if(errorCode == 1 && LPApplication.getInstance().getStatus() >= 2 ) {// auth required

								// authAttempts drops on every check. If another request is already
								// reauthenticating and the counter was positive, this reply is
								// returned as it is instead of starting a second reauthentication.
								if(authAttempts-- > 0 && waitingForAuth){
									ApiResponse lpResp = new ApiResponse(errorCode, str, answerDecoded, jsonResponse);
									return lpResp;
								}

								waitingForAuth = true;
								authAttempts = 1;

								Log.v("TEST", "LPResponse.AUTH_REQUIRED:"+LPApplication.getInstance().getStatus());

								// A false result clears the pause and retries at once. A true
								// result leaves both flags set, so this pass skips counting and
								// ends at the logout check with errno -1.
								logoutRequested = callback.reauthenticate();
								if(!logoutRequested) {
									waitingForAuth = false;
									continue;
								}
							} else if(errorCode != 23) {
								ApiResponse lpResp = new ApiResponse(errorCode, str, answerDecoded, jsonResponse);
								return lpResp;
							}
						}

					}else{
						statusLine = "RESPONSE is NULL";
						response.close();
					}

				} catch(IOException e1) {
					e1.printStackTrace();
					Log.v("TEST", "e.getMessage:" + e1.getMessage());
				} catch(Exception e2) {
					e2.printStackTrace();
				}

				Log.w("TEST", "HTTP FAILED:"+maxRetry+" waitForAuth:"+waitingForAuth +" REQUEST URI "+requestEntry + waitingForAuth );
			}

			// Passes made while waiting for authentication are not counted. Such a request keeps
			// looping, with the delay still doubling, until the flag clears or a logout is
			// requested.
			if(!waitingForAuth)
				--maxRetry;
			else
				Log.v("TEST", "awaiting reauth");

			if(call.isCanceled())
				break;

			if (response != null && (response.code() == HttpStatus.SC_BAD_GATEWAY  || response.code() == HttpStatus.SC_BAD_REQUEST)) {
				AppPreferences.getLastBaseUrl();
				LPApplication.getInstance().getResources().getString(R.string.BASE_SERVER_API_URL);
			}

			// failCount grows once per counted failure and survives across requests. For example,
			// three requests that each fail three times on one instance reach 9 on the ninth
			// failure, which calls onRetriesExhausted and returns errno -1 with an empty JSON
			// object.
			if(!waitingForAuth && ++failCount >= 9){
				callback.onRetriesExhausted();

				JSONObject json = new JSONObject();
				ApiResponse lpResp = new ApiResponse(-1, "", "", json);
				return lpResp;
			}

			if(logoutRequested){
				Log.v("TEST", "need logout - request cancelled");
				JSONObject json = new JSONObject();
				return new ApiResponse(-1, "", "", json);
			}

			long delayMillis = (long) (currentDelay * 1000);
			// An interrupt restores the thread's interrupt flag and leaves the loop, so
			// err_internet_failed is returned.
			try{
				Thread.sleep(delayMillis);
			} catch (InterruptedException e){
				e.printStackTrace();
				Thread.currentThread().interrupt();
				break;
			}

			currentDelay *= 2;
		}

		// Reached after all counted attempts have failed, or when the thread is interrupted.
		fail_text = LPApplication.getInstance().getResources().getString(R.string.err_internet_failed);
		ApiResponse lpFailIn = new ApiResponse(-1, fail_text, null);
		return lpFailIn;
	}

	/**
	 * params alternate names and values, so their length must be even. A File value becomes the
	 * uploaded file, and any other value is turned into a string pair.
	 */
	public ApiResponse uploadFile(String requestEntry, Object[] params, int type){
		Uri.Builder uriBuilder = Uri.parse(requestEntry).buildUpon();

		ArrayList<NameValuePair> vs = new ArrayList<NameValuePair>();
		File fileToSend = null;

		for(int ii=0;ii<params.length;ii+=2){
			if(params[ii+1] instanceof File){
				fileToSend =  (File)params[ii+1];
			}else{
				NameValuePair nameValuePair = new BasicNameValuePair(params[ii].toString(), params[ii+1].toString());
				vs.add(nameValuePair);
			}
		}

		Log.w("TEST", "builderOk.toString():" + uriBuilder.build().toString());
		String url = uriBuilder.build().toString();

		String pid1 = "";
		String pid2 = "";
		String pid3 = new String("");

		// Only the "name" pair and the last "num" or "sys" pair reach the body, the latter under
		// its own name. For example, name=Cat, num=4 and a file with type 2 give parts name=Cat,
		// num=4 and addfoto carrying the file as image/jpeg.
		for(NameValuePair p : vs ){
			if(p.getName().equals("num") || p.getName().equals("sys")){
				pid2 = p.getValue() ;
				pid1 = p.getName();
			}else if(p.getName().equals("name"))
				pid3 = p.getValue() ;
		}

		MultipartBody multipart = new MultipartBody.Builder()
						.setType(MultipartBody.FORM)
						.addPart(Headers.of("Content-Disposition", "form-data; name=\"name\""), RequestBody.create(null, pid3))
						.addPart(Headers.of("Content-Disposition", "form-data; name=\""+pid1+"\""), RequestBody.create(null, pid2))
						.addPart(Headers.of("Content-Disposition", "form-data; name=\""+ ((type == 2)?"addfoto":"addfile") +"\"; filename=\"" + fileToSend.getName() + "\""),
                                        RequestBody.create(MediaType.parse("image/jpeg"), fileToSend))
						.build();

		Request httpPost = new Request.Builder()
			.url(url)
			.addHeader("Referer", LPApplication.getInstance().getResources().getString(R.string.REFERRER))
			.addHeader("User-Agent", LPApplication.getInstance().getResources().getString(R.string.USER_AGENT)+LPApplication.appVersion)
			.addHeader("Content-Language", LPApplication.locale.getLanguage())
			.post( multipart )
			.build();
		Log.v("TEST", "fileToSend:"+fileToSend.getName()
                        + " photoName:"+pid3
			+ " albumNum:"+pid2
			+ " request:"+httpPost);

		// One attempt only: a failure sleeps 1 s, then returns errno -1 with err_internet_failed.
		int maxRetry = 1;
		int currentDelay = 1;

		String fail_text = "";
		Response response = null;

		HttpCookie currentSessionId = SessionCookieManager.getInstance().findCookie("ext_session");

		while(maxRetry > 0) {
			System.currentTimeMillis();

			okhttp3.Call call = LPApplication.createHttpClient().newCall(httpPost);
			if(call.isCanceled()){
				return new ApiResponse();
			}
			if(!connectivity.isOnline()){
				Log.w("TEST", "device is not online");
				if(LPApplication.getInstance().getStatus() >= 2 && callback != null) {
					callback.onOffline();
				}
				fail_text = LPApplication.getInstance().getResources().getString(R.string.err_no_internet);
				ApiResponse lpNoNet = new ApiResponse(100, fail_text, null);
				return lpNoNet;
			}

			try {

				long l6 = System.currentTimeMillis();
				response = call.execute();

				String statusLine ;
				String answerDecoded = null;
				JSONObject jsonResponse = null;

				if(response.isSuccessful()) {

					answerDecoded = response.body().string();

					StringBuilder logString = new StringBuilder();
					if (response.isSuccessful()){
						statusLine = "fileToSend HTTP status: "+response.code()+", in "+(System.currentTimeMillis() - l6) + " ms, attempts "+maxRetry+",)";
					}else{
						statusLine = "RESPONSE is NULL";
					}

					Log.w("TEST",logString.append(statusLine).append(" URI ")
					.append(httpPost.toString()).append(" ANSWER:").append(answerDecoded).toString() );

					jsonResponse = new JSONObject(answerDecoded);
					// The defaults here are errno -1 and "upload error", not values given by the
					// caller.
					int errorCode = jsonResponse.optInt("errno", -1);
					String str;
					if (errorCode == 0) {
						str = "";
					} else {
						str = jsonResponse.optString("error", "upload error");
					}

					if (errorCode == 1000) {// server maintenance
						Log.w("TEST", "work on server");
						// Unlike doRequest, onServerWorking fires whatever the app status.
						if (callback != null) {
							callback.onServerWorking();
						}
						String str2 = LPApplication.getInstance().getResources().getString(R.string.err_works_on_server_stub);
						return new ApiResponse(1000, str2, null);

					}else if(errorCode == 1	&& LPApplication.getInstance().getStatus() >= 2 ) {// auth required

						// Logs an analytics event with session facts as booleans plus the reply.
						// Any exception while collecting them, such as a missing current user, is
						// swallowed so the steps after it still run.
						try {
							HashMap<String, String> pms = new HashMap<String, String>();
							SharedPreferences pref = LPApplication.getInstance().getSharedPreferences("Cookie", Context.MODE_PRIVATE);
							String cks = pref.getString("Cookie", null);

							pms.put("app status", String.valueOf(LPApplication.getInstance().getStatus()));
							pms.put("request", String.valueOf(url));
							pms.put("prev session", String.valueOf(SessionCookieManager.getInstance().previousSession != null));
							pms.put("curr session", String.valueOf(SessionCookieManager.getInstance().currentSession != null));
							pms.put("COOKIES", String.valueOf(cks != null));
							pms.put("Referer", LPApplication.getInstance().getResources().getString(R.string.REFERRER));
							pms.put("User-Agent", LPApplication.getInstance().getResources().getString(R.string.USER_AGENT) + LPApplication.appVersion);
							pms.put("user", String.valueOf(LPApplication.getInstance().getApiClient().getCurrentUser().login));
							if (SessionCookieManager.getInstance().findCookie("ext_session") != null) {
								pms.put("ext_session_curr", "true");
							}
							if (SessionCookieManager.getInstance().getSavedCookie("ext_session") != null) {
								pms.put("ext_session_curr_persist", "true");
							}
							pms.put("during_upload", "true");
							if (currentSessionId != null) {
								pms.put("ext_session_onstart", "true");
							}
							pms.put("serverAnswer", String.valueOf(answerDecoded));
							FlurryAgent.logEvent("AUTH_REQUIRED", pms);

						} catch (Exception e1) {
							e1.printStackTrace();
						}

						Log.v("TEST", "fileToSend LPResponse.AUTH_REQUIRED:" + LPApplication.getInstance().getStatus());
						// Cancels every call on the shared client's dispatcher, then
						// reauthenticates and returns the errno 1 reply without retrying; the
						// static auth flags are left alone.
						LPApplication.getHttpClient().dispatcher().cancelAll();

						callback.reauthenticate();
						return new ApiResponse(errorCode, str, answerDecoded, jsonResponse);

					} else {
						ApiResponse lpResp = new ApiResponse(errorCode, str, answerDecoded, jsonResponse);
						return lpResp;
					}
				}else{
					statusLine = "RESPONSE is NULL";
					response.close();
				}

			} catch(Exception e2) {
				e2.printStackTrace();
			}

			Log.w("TEST", "fileToSend HTTP FAILED:"+maxRetry+" REQUEST URI "+httpPost.toString() );
			--maxRetry;

			long delayMillis = (long) (currentDelay * 1000);
			try{
				Thread.sleep(delayMillis);
			} catch (Exception e){
				e.printStackTrace();
			}

			currentDelay *= 2;

		}

		fail_text = LPApplication.getInstance().getResources().getString(R.string.err_internet_failed);
		return new ApiResponse(-1, fail_text, null);
	}

	/**
	 * Clears the shared flags for every instance. After reauthenticate has asked for logout,
	 * doRequest returns errno -1 for failed or held-back requests until this runs.
	 */
	public void resetAuthState(){
		waitingForAuth = false;
		logoutRequested = false;
	}



	/**
	 * refreshToken returns true when the request may be retried, and reauthenticate returns true
	 * when a logout is requested instead.
	 */
	public interface Callback {

		void onOffline();

		void onServerWorking();

		void onRetriesExhausted();

		boolean refreshToken();

		boolean reauthenticate();

		/**
		 * Receives the reply's "warn" text from request.
		 */
		void onWarning(String url);
	}
	
}

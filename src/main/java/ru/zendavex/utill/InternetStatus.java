package ru.zendavex.utill;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/***
 * Does not provide real data connectivity status neither server reachability
 *
 */

public class InternetStatus {

	private final Context context;
	private final ConnectivityManager connectivityManager;
	private NetworkInfo wifiInfo;

	public InternetStatus(Context context){
		this.context = context;
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if(connectivityManager != null){
			wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		} else {
			Log.d("InternetStatus", "no connectivity");
		}
	}

	/**
	 * Queries the active network on every call. Returns false when the connectivity service was
	 * missing at construction or no network is active. Only the offline result is logged.
	 */
	public boolean isOnline() {
		if(connectivityManager == null)
			return false;
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// available and connected only means a link to a network,
		// not that the network reaches the internet
		boolean isOnline = activeNetwork != null && activeNetwork.isAvailable()
						&& activeNetwork.isConnected();
		if (!isOnline) {
			Log.d("InternetStatus", "online " + isOnline);
		}
		return isOnline;
	}
}

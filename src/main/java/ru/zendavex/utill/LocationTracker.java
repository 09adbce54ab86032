/*
 * Tracks device location through a Google Play services location client and passes each fix to
 * registered callbacks and, when allowed, to a server upload. The constructor builds the request
 * and connects the client. onConnected delivers the last known fix, and startUpdates registers for
 * periodic fixes that arrive in onLocationChanged. Both paths store the fix in lastLocation and in
 * preferences, notify the static listener set and call loadData, which turns the fix into tile
 * coordinates and sends them with one background task at a time. checkLocationSettings reports
 * later whether device settings meet the request.
 */
package ru.zendavex.utill;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;

import java.util.concurrent.ConcurrentHashMap;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.location.LocationCallback;
import ru.zendavex.data.ApiResponse;

public class LocationTracker implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.location.LocationListener {
    private boolean started = false;
    /**
     * Only the key set is ever read, so the map serves as a concurrent set; ConcurrentHashMap lets
     * listeners be added or removed while a notification loop runs. Being static, it is shared by
     * every LocationTracker instance.
     */
    private static ConcurrentHashMap<LocationCallback, LocationCallback> listeners = new ConcurrentHashMap<LocationCallback, LocationCallback>();
    /**
     * Written only by the settings check callback, and stays false until a check returns status 0.
     */
    private boolean settingsSatisfied = false;
    private com.google.android.gms.common.api.GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private Location lastLocation;
    /**
     * Non-null while an upload is in flight; loadData uses it as a guard, and the task sets it
     * back to null when it finishes or is cancelled.
     */
    private ProgressTask<Long,Void,ApiResponse> task;
    private static final String TAG = "i";

    public LocationTracker(){
        locationRequest = new LocationRequest();
        // Values are in milliseconds and metres: an update every 300000 ms (5 minutes), none
        // sooner than 150000 ms (2.5 minutes), and only after a move of at least 50 m.
        locationRequest.setInterval((long) 300000);
        locationRequest.setFastestInterval((long) 150000);
        locationRequest.setSmallestDisplacement((float) 50);
        locationRequest.setPriority(102);// balanced power accuracy
        apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(LPApplication.getInstance()).addConnectionCallbacks(this)
                .addApi(com.google.android.gms.location.LocationServices.API).build();
        // connect is asynchronous and onConnected runs only once it succeeds, so startUpdates and
        // stopUpdates must handle a client that is not connected yet.
        apiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location){
        lastLocation = location;
        AppPreferences.saveLastLocation(location);
        Log.v("TEST", "onLocationChanged "+location.toString()+ " location getLatitude:"+location.getLatitude()+" location getLongitude:"+location.getLongitude());
        // The fix is stored first because loadData reads lastLocation, not this argument.
        if (AppPreferences.isSendLocationPermitted()) {
            loadData();
        }
        // Listeners get the fix right after the upload is scheduled, not after it completes, since
        // loadData only starts a task.
        for (LocationCallback t: listeners.keySet()){
            t.onLocation(location);
        }
    }
    /**
     * Each call starts a new thread. When the client is connected its Looper.loop() does not return,
     * so the thread stays alive after posting.
     */
    public void startUpdates(){
        Thread t = new Thread(){
            @Override
            public void run(){
                Looper.prepare();// the handlers below need a looper on this thread
                if (apiClient.isConnected()) {// connected, register for location updates
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (hasLocationPermissions()) {
                                Log.v("TEST", "onLocationChanged START");
                                com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, LocationTracker.this);
                            }
                        }
                    });
                }else{
                    // Retries once per second. Every retry goes through startUpdates and so starts
                    // another thread, after this one's looper is quit.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Quitting lets Looper.loop() below return, so this thread ends before
                            // startUpdates spawns its replacement.
                            Looper.myLooper().quit();
                            startUpdates();
                        }
                    },1000);
                }
                Looper.loop();
            }
        };
        t.start();
    }
    /**
     * Retries on the main looper every 1000 ms, with no upper bound, until apiClient.isConnected() is true.
     */
    public void stopUpdates(){
        if (apiClient.isConnected()){
            Log.v("TEST", "onLocationChanged STOP");
            // The same listener instance that startUpdates registered is passed here, which is
            // what ties the removal to those updates.
            com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }else{
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopUpdates();// retry until the client is connected
                }
            },1000);
        }
    }

    public void loadData(){
        // Fixes that arrive while an upload is pending are dropped, not queued, so overlapping
        // uploads never start.
        if(task!=null) return;// previous task still waiting for server response
        TileCoordinates tl = new TileCoordinates();
        tl.updateFromLocation(lastLocation);
        // Sends only when the application status is 2 or higher; otherwise task stays null and
        // nothing is sent.
        if(LPApplication.getInstance().getStatus() >= 2){
            task = new ProgressTask<Long,Void,ApiResponse>(null){
                @Override
                protected ApiResponse doInBackground(Long... range) {
                    return loadRange(range);
                }

                @Override
                protected void onCancelled(ApiResponse out) {
                    handleCancel(out);
                }

                @Override
                protected void onPostExecute(ApiResponse out) {
                    handleResult(out);
                }

                protected ApiResponse loadRange( Long... range){
                    // range[0] is the tile X and range[1] the tile Y, in the order given to
                    // executeThreadPool below.
                    return LPApplication.getInstance().getApiClient().updateLocation(range[0], range[1]);
                }

                protected void handleResult(ApiResponse lpResponse){
                    super.onPostExecute(lpResponse);
                    if (lpResponse.success) {

                    } else {
                        CharSequence error = lpResponse.message;
                        if (error != null && error.length() > 0) {
                        }
                    }
                    // Clearing task here is what lets the next loadData call start a new upload.
                    task = null;
                }

                protected void handleCancel(ApiResponse out){
                    super.onCancelled(out);
                    task = null;
                }
            };

            task.executeThreadPool(new Long[]{tl.getTileX(),tl.getTileY()});
        }
    }

    /**
     * Recomputes tile coordinates from lastLocation on each call and returns the tile X;
     * getRangeEnd does the same and returns the tile Y.
     */
    public long getRangeStart(){
        TileCoordinates tl = new TileCoordinates();
        tl.updateFromLocation(lastLocation);
        return tl.getTileX();
    }
    public long getRangeEnd(){
        TileCoordinates tl = new TileCoordinates();
        tl.updateFromLocation(lastLocation);
        return tl.getTileY();
    }
    /**
     * The check result arrives later in the callback, so the returned value does not carry it; the
     * outcome is exposed through isSettingsSatisfied and the listener notifications.
     */
    public boolean checkLocationSettings(Activity activity, final boolean askForFrc){
        com.google.android.gms.location.LocationSettingsRequest.Builder builder = new com.google.android.gms.location.LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        com.google.android.gms.common.api.ResultCallback<com.google.android.gms.location.LocationSettingsResult> callback = new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.location.LocationSettingsResult>() {
            @Override
            public void onResult(com.google.android.gms.location.LocationSettingsResult lsr) {
                Status status = lsr.getStatus();
                com.google.android.gms.location.LocationSettingsStates states = lsr.getLocationSettingsStates();
                // Any other status code leaves settingsSatisfied and lastLocation unchanged, yet
                // listeners are still notified with the current value.
                switch (status.getStatusCode()) {
                    case 0:// success
                        settingsSatisfied = true;
                        break;
                    case 6:// resolution required
                        settingsSatisfied = false;
                        // Clearing the fix makes hasLocation return false until a new fix arrives.
                        lastLocation = null;
                        break;
                    case 8502:// settings change unavailable
                        settingsSatisfied = false;
                        lastLocation = null;
                        break;
                }
                Log.v("TEST", "listener:"+listeners.size());
                for (LocationCallback t: listeners.keySet()){
                    t.onLocationAvailability(settingsSatisfied);
                }
                // Listeners have already been notified, so a missing states object only skips the
                // logging below.
                if (states == null) {
                    return;
                }
                Log.v("TEST", "connected:LocationSettingsStates:isGpsPresent:"
                                + states.isGpsPresent()
                                + " isGpsUsable:" + states.isGpsUsable()
                                + " isNetworkLocationPresent:" + states.isNetworkLocationPresent()
                                + " isNetworkLocationUsable:" + states.isNetworkLocationUsable()
                                + " isLocationPresent:" + states.isLocationPresent()
                                + " isLocationUsable:" + states.isLocationUsable()
                );
                // True when GPS and network location are each either absent or unusable, for
                // example GPS present but unusable and no network provider at all.
                if ((!states.isGpsPresent() || !states.isGpsUsable()) && (!states.isNetworkLocationPresent() || !states.isNetworkLocationUsable())) {
                    // neither GPS nor network location is usable
                    boolean askForResolution = askForFrc;
                }
            }
        };
        com.google.android.gms.location.LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build()).setResultCallback(callback);
        return false;
    }

    public boolean hasLocation(){
        return lastLocation != null;
    }
    /**
     * As on the update path, lastLocation is set before the listeners and loadData run, so
     * the upload uses this fix. Without permissions, or with a null fix, nothing changes.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (!hasLocationPermissions()) {
            return;
        }
        Location l = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(apiClient);
        // hasLocation() here reports the fix held before this connection, because lastLocation is
        // assigned only below.
        Log.v("TEST", "connected! mLastLocation:"+l+ " hasLastLocation():"+hasLocation());
        if (l != null){
            lastLocation = l;
            AppPreferences.saveLastLocation(lastLocation);
            Log.v("TEST", "has last location on connect lat:" + lastLocation.getLatitude() + " lng:" + lastLocation.getLongitude());
            for (LocationCallback t: listeners.keySet()){
                t.onLocation(lastLocation);
            }
            if (AppPreferences.isSendLocationPermitted()) {
                loadData();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    public Location getLastLocation(){
        return lastLocation;
    }

    public boolean isSettingsSatisfied(){
        return settingsSatisfied;
    }

    public boolean hasLocationPermissions(){
        // Both fine and coarse location must be granted. Each check only reads the current grant
        // state against the application context and never asks the user.
        return checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, 8001)
                && checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 8002);
    }

    public boolean checkPermission(String permission, int code){
        boolean permGranted = android.support.v4.content.ContextCompat.checkSelfPermission(LPApplication.getInstance(), permission) == PackageManager.PERMISSION_GRANTED;
        return permGranted;
    }
}

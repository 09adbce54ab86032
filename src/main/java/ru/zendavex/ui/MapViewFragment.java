/*
 * Shows one user's position on a Google map, with a marker whose icon is the user's avatar clipped
 * into a pin shape. onCreateView restores the user from a saved id when needed, initializes Maps
 * and checks Play services. Only on success does it create the MapView and request the map
 * asynchronously; otherwise it shows a toast. onMapReady moves the camera to the user's converted
 * coordinates or to a saved camera, adds the marker with a placeholder icon, and swaps in the
 * avatar once Glide delivers it. Lifecycle callbacks are forwarded to the MapView, and
 * onSaveInstanceState stores the user id and the camera.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.sebbia.Model;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.gamemeet.datingapp.best.date.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.utill.Mercator;

public class MapViewFragment extends BaseFragment implements OnMapReadyCallback
{

    private GoogleMap googleMap;

    private MapView mapView;

    /**
     * Must be set through setUser before the map becomes ready; otherwise onMapReady adds no
     * marker and leaves the camera alone.
     */
    private AbstractUser user;

    /**
     * Holds the camera move applied when the map was ready; the menu action replays it to return
     * to that view.
     */
    private CameraUpdate cameraUpdate;

    private Marker marker;

    private Context context;

    /**
     * Kept because onMapReady runs later and reads the saved camera from it.
     */
    private Bundle savedState;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        this.savedState = savedInstanceState;

        LPApplication.trackScreen("GoogleMapsView");

        rootView = inflater.inflate(
                R.layout.fragment_map_view, container, false);

        context = getActivity();

        // Restores a user only when setUser has not already supplied one, using the id written by
        // onSaveInstanceState.
        if (savedInstanceState != null&& savedInstanceState.containsKey("other_user_id") && user == null)
        {
            Long otherUserId = savedInstanceState.getLong("other_user_id", 0);
            // This local shadows the field; setUser is what stores it.
            OtherUser user = Model.load(OtherUser.class, otherUserId);
            if (user != null)
            {
                user.loadAlbumsAndBlocks();
                setUser(user);
            }
        }

        try
        {
            // Initializing google play services
            MapsInitializer.initialize(getActivity());
        }
        catch (Exception e)
        {
            // An initialization failure only shows a toast and logs; the availability check below
            // still runs.
            LPApplication.getInstance().showToast(context.getResources().getString(R.string.err_maps_init_error),0);
            Log.e("Address Map", "Could not initialize google play", e);
        }
        int checkCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(getActivity());

        switch (checkCode)
        {
            case ConnectionResult.SUCCESS:
                mapView = (MapView) rootView.findViewById(R.id.map_container);

                // The MapView needs onCreate with the bundle before use. mapView is assigned only
                // in this branch, which is why the forwarded lifecycle methods check it for null.
                mapView.onCreate(savedInstanceState);

                if (mapView != null)
                {
                    mapView.getMapAsync(MapViewFragment.this);
                }
                break;
            case ConnectionResult.SERVICE_MISSING:
                LPApplication.getInstance().showToast(context.getResources().getString(R.string.err_play_google_is_absent),0);
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                LPApplication.getInstance().showToast(context.getResources().getString(R.string.err_play_google_need_update),0);
                break;
            default:
                // Any other code shows the error text that Play services itself provides.
                LPApplication.getInstance().showToast(GooglePlayServicesUtil
                        .getErrorString(GooglePlayServicesUtil
                                .isGooglePlayServicesAvailable(getActivity())),0);
                break;
        }

        return rootView;

    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        this.googleMap = googleMap;

        if (user == null)
        {
            return;
        }

        // Converts the user's map coordinates at zoom level 20 to geographic ones; x is used as
        // latitude and y as longitude.
        PointF location = Mercator.toGeoAtZoom(user.mapX,user.mapY,20);
        CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(new LatLng(location.x, location.y), 17);

        // A saved camera, when present, replaces the zoom-17 view centered on the user. The
        // "bearing" key shows that all five camera values were written together in
        // onSaveInstanceState.
        if (savedState != null && savedState.containsKey("bearing"))
        {
            CameraPosition cameraPosition = new CameraPosition(
                    new LatLng(savedState.getDouble("latitude"),savedState.getDouble("longitude")),
                    savedState.getFloat("zoom"),
                    savedState.getFloat("tilt"),
                    savedState.getFloat("bearing"));

            zoom = CameraUpdateFactory.newCameraPosition(cameraPosition);
        }

        this.googleMap.moveCamera(zoom);

        // Stored even when it came from saved state, so the menu action returns to that camera
        // rather than to the user.
        cameraUpdate = zoom;

        marker = this.googleMap.addMarker(new MarkerOptions()
                .title(user.name).snippet(user.getStatusHtml().toString())
                .position(new LatLng(location.x, location.y)));

        // Gives the marker a placeholder icon at once, so it has a pin shape before the avatar
        // download finishes.
        setMarkerBitmap(ImageLoaderHelper.getInstance().getPlaceholderBitmap(ImageLoaderHelper.getInstance().getDefaultPhotoRes(user)));

        Glide.with(getActivity())
                .load(user.getMiniAvatarUrl())
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>()
                {


                    // Returning false lets Glide continue normally; on failure the target is not
                    // called and the placeholder icon stays.
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource)
                    {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean fromMemoryCache, boolean isFirstResource)
                    {
                        return false;
                    }
                })
                .into(new SimpleTarget<Bitmap>(SimpleTarget.SIZE_ORIGINAL, SimpleTarget.SIZE_ORIGINAL)
                {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation)
                    {

                        // Replaces the placeholder with the real avatar; the marker already exists
                        // because it was created before this load started.
                        setMarkerBitmap(resource);
                    }
                });
    }

    /**
     * Builds the pin icon. It copies the mask into a new ARGB bitmap and finds the opaque band in
     * its middle column. It draws the avatar into a centered square over that band, keeping only
     * pixels where the mask is opaque, then overlays the pin frame and scales the result to 80 dp
     * wide. A null avatar falls back to the default male stub, and marker must already exist.
     */
    private void setMarkerBitmap(Bitmap avatarBitmap)
    {
        Bitmap maskBitmap = LPApplication.getInstance().decodeRawBitmap(R.drawable.img_map_marker_mask);
        Bitmap maskedBitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(maskedBitmap);
        canvas.drawBitmap(maskBitmap, 0, 0, new Paint());

        int startingPoint = maskedBitmap.getWidth() / 2;
        // Go down the middle column to find the first and the last opaque rows of the mask
        int bottom = 0;
        int top = 0;
        // top stays 0 until the first opaque pixel, and the loop stops at the first transparent
        // row after it, so bottom ends one past the last opaque row. For example, opaque rows 10
        // to 69 give top 10 and bottom 70. Reaching the bottom edge resets bottom to 0.
        while (true)
        {
            if (bottom >= maskedBitmap.getHeight())
            {
                bottom = 0;
                break;
            }

            int c = maskedBitmap.getPixel(startingPoint, bottom);
            if (c != Color.TRANSPARENT)
            {
                if (top == 0)
                {
                    top = bottom;
                }
            }
            else if (top != 0 && c == Color.TRANSPARENT)
            {
                break;
            }
            bottom++;
        }

        // Makes a square as tall as the opaque band and centers it horizontally. With a mask 100
        // px wide, top 10 and bottom 70, height is 60 and the left edge is 20, giving the rect
        // (20, 10, 80, 70).
        int height = bottom - top;
        int width = (maskedBitmap.getWidth() - height) / 2;

        Rect rect = new Rect(width, top, height + width, bottom);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // SRC_IN keeps the avatar only where the mask already on the canvas is opaque, clipping it
        // to the mask's shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        if (avatarBitmap == null)
        {
            avatarBitmap = BitmapFactory.decodeResource(LPApplication.getInstance().getResources(), R.drawable.stub_default_user_male);
        }

        // Stretches the whole avatar into the square, whatever its aspect ratio.
        canvas.drawBitmap(avatarBitmap, new Rect(0, 0, avatarBitmap.getWidth(), avatarBitmap.getHeight()), rect, paint);
        Paint p = new Paint();
        // Draws the pin frame on top with a default paint, so it covers the edges of the clipped
        // avatar.
        canvas.drawBitmap(LPApplication.getInstance().decodeRawBitmap(R.drawable.img_map_marker), 0, 0, p);

        // The factors of 100 cancel, so scale is dpToPx(80) divided by the mask width. If
        // dpToPx(80) gives 240 and the mask is 120 px wide, scale is 2 and a 120×150 mask becomes
        // 240×300, keeping its proportions.
        float scale = LPApplication.getInstance().dpToPx(80) * 100.0F / maskedBitmap.getWidth() / 100.0F;

        Bitmap resizedbitmap = Bitmap.createScaledBitmap(maskedBitmap, (int) (maskedBitmap.getWidth() * scale), (int) (maskedBitmap.getHeight() * scale), true);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(resizedbitmap));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the id only for a stored user with a non-null id; onCreateView reads it back to
        // reload the user.
        if(user != null && user.getId() != null) {
            outState.putLong("other_user_id", user.getId());
        }

        // Writes the five camera values that onMapReady reads back when it finds "bearing".
        if(googleMap != null && googleMap.getCameraPosition() != null) {

            outState.putFloat("bearing", googleMap.getCameraPosition().bearing);
            outState.putFloat("tilt", googleMap.getCameraPosition().tilt);
            outState.putFloat("zoom", googleMap.getCameraPosition().zoom);
            outState.putDouble("latitude", googleMap.getCameraPosition().target.latitude);
            outState.putDouble("longitude", googleMap.getCameraPosition().target.longitude);

        }

    }

    @Override
    public boolean prepareMenu(Menu menu)
    {
        if (getActivity() != null)
        {
            // Adds the return-to-user action with item id 1, only while the home activity reports
            // it is not ready.
            if (!UserHomeActivity.getInstance().isReady())
            {
                menu.add(0, 1, 0, getString(com.gamemeet.datingapp.best.date.R.string.str_action_bar_menu_map))
                        .setIcon(com.gamemeet.datingapp.best.date.R.drawable.img_back_to_user_location)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == 1)
        {

            if (googleMap != null)
            {
                // Animates back to the stored camera and then clears the ready flag. It returns
                // true whenever the map exists, even when nothing is animated, so the item counts
                // as handled.
                if (isReady())
                {
                    googleMap.animateCamera(cameraUpdate);
                    setReady(false);
                }
                return true;
            }
        }

        return false;

    }

    @Override
    public String getTitle()
    {
        if (getActivity() != null)
            return getString(com.gamemeet.datingapp.best.date.R.string.str_map);

        return null;
    }

    /**
     * Must be called before onMapReady for the marker and camera to be set.
     */
    public void setUser(AbstractUser user)
    {
        this.user = user;
    }

    /**
     * Each lifecycle callback is forwarded to the MapView only when it was created, since a failed
     * Play services check leaves it null.
     */
    @Override
    public void onDestroy()
    {

        if (mapView != null)
        {
            mapView.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mapView != null)
        {
            mapView.onResume();
        }

    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        if (mapView != null)
        {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mapView != null)
        {
            mapView.onPause();
        }
    }

    @Override
    public void onVisible() {}

}

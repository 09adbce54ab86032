/*
 * Shows the current user's albums as a vertical list of grid sections: one for mainAlbum, then one
 * for each entry in albums, each backed by an AlbumPhotoAdapter. onCreateView draws any albums
 * already held, then posts decodeBitmap, which loads the albums in the background, saves them with
 * saveAlbumsAndBlocks and redraws on success. refreshAlbums, reached from applyTopPadding and
 * onPhotoAdded, reloads the profile and then the albums while no album is selected, and shows
 * loadingView meanwhile. In each grid, position 0 opens an add-photo popup or cancels a running
 * upload, and later positions open UserPhotoFullscreenFragment. renderAlbums is synchronized and
 * rebuilds albumAdapters on every call.
 */
package ru.zendavex.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.gamemeet.datingapp.best.date.R;

import java.util.ArrayList;

import ru.zendavex.adapter.AlbumPhotoAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.ProgressTask;

public class UserAlbumsFragment extends BaseFragment2 {
    /**
     * Log tag taken in the static block from OtherAlbumsFragment's simple name.
     */
    public static final String TAG;
    /**
     * Re-read from the API client's current user in onCreateView and at the start of every
     * renderAlbums.
     */
    private User user2;
    private Album defaultAlbum;
    /**
     * Holds one adapter per drawn section in display order; renderAlbums clears and refills it,
     * and initState walks it.
     */
    private ArrayList<AlbumPhotoAdapter> albumAdapters;
    /**
     * A single view reused for every load; the removeAllViews in renderAlbums takes it out again.
     */
    private View loadingView;

    public UserAlbumsFragment() {
        this.defaultAlbum = new Album(false);
        this.albumAdapters = new ArrayList();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.e(TAG, "onCreateView");
        this.context = this.getActivity();
        this.user2 = LPApplication.getInstance().getApiClient().getCurrentUser();
        this.rootView = inflater.inflate(R.layout.fragment_other_user_albums, null);
        if (LPApplication.isTablet) {
            // AlbumPhotoAdapter.columns is static, so this changes the column count for every user
            // of that adapter.
            AlbumPhotoAdapter.columns = 5;
        }
        UserHomeActivity.contentView = rootView;

        loadingView = inflater.inflate(R.layout.simple_loading, null);

        // Draws at once only when something is already held; otherwise the list stays empty until
        // the load below finishes.
        if (this.user2.mainAlbum.photos.size() > 0 || this.user2.albums.size() > 0) {
            renderAlbums();
        }

        // Posting lets onCreateView return first, so the background load starts on a later
        // main-thread pass.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                decodeBitmap();
            }
        });
        return rootView;
    }

    public void decodeBitmap() {
        ProgressTask task = new ProgressTask(null) {

            @Override
            protected Object doInBackground(Object[] params) {
                return loadInBackground((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((ApiResponse) result);
            }

            protected ApiResponse loadInBackground(Void... voids) {
                ApiResponse result = LPApplication.getInstance().getApiClient().loadAlbums();
                // Albums are saved only on success, so a failed load leaves the stored albums as
                // they were.
                if (result.success) UserAlbumsFragment.this.user2.saveAlbumsAndBlocks();
                return result;
            }

            protected void handleResult(ApiResponse response) {
                super.onPostExecute(response);
                if (response.success) renderAlbums();
            }

            @Override
            protected void onPreExecute() {
                this.showDialog = false;
                super.onPreExecute();
                LinearLayout photoList = (LinearLayout) rootView.findViewById(R.id.user_photoalbum_gallery_lin_lay_list);
                // loadingView is appended after any sections already drawn; the next renderAlbums
                // removes it.
                photoList.addView(loadingView);
            }

        };
        task.executeThreadPool(new Void[0]);

    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (getActivity() != null && newConfig != null) {
            // buildAlbumView reads LPApplication.screenOrientation, so redrawing applies the
            // landscape column count.
            renderAlbums();
        }
    }


    // Обновление списка альбомов
    private void refreshAlbums() {
        // Returns before any redraw or request once the fragment has no activity.
        if (getActivity() == null) {
            return;
        }

        if ((this.user2 != null) && ((this.user2.mainAlbum.photos.size() > 0) || (this.user2.albums.size() > 0)))
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    UserAlbumsFragment.this.renderAlbums();
                }
            });
        ProgressTask task = new ProgressTask(this.context) {

            @Override
            protected Object doInBackground(Object[] params) {
                return loadInBackground((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((ApiResponse) result);
            }

            protected ApiResponse loadInBackground(Void[] paramArrayOfVoid) {
                // When selectedAlbum is set, no request is made and a plain ApiResponse comes
                // back, and its success value picks the branch in handleResult.
                if (UserAlbumsFragment.this.selectedAlbum == null) {
                    ApiResponse response = LPApplication.getInstance().getApiClient().loadMyProfile();
                    if (response.success) {
                        // Albums are requested only after the profile load succeeds, so the
                        // returned response is that of the last call made.
                        response = LPApplication.getInstance().getApiClient().loadAlbums();
                    }
                    // The save runs whether or not the loads succeeded.
                    LPApplication.getInstance().getApiClient().getCurrentUser().saveAlbumsAndBlocks();
                    return response;
                }
                return new ApiResponse();
            }

            protected void handleResult(ApiResponse response) {
                super.onPostExecute(response);
                // Redraws on success when isAdded() holds; on failure with no album selected the
                // held albums are drawn again in place of the loading view.
                if ((!response.success) && (UserAlbumsFragment.this.isAdded()) && (UserAlbumsFragment.this.selectedAlbum == null)) {
                    UserAlbumsFragment.this.renderAlbums();
                }
                if ((response.success) && (UserAlbumsFragment.this.isAdded())) {
                    if (UserAlbumsFragment.this.selectedAlbum == null) {
                        LinearLayout localLinearLayout = (LinearLayout) UserAlbumsFragment.this.rootView.findViewById(R.id.user_photoalbum_gallery_lin_lay_list);
                        localLinearLayout.removeAllViews();
                        localLinearLayout.addView(UserAlbumsFragment.this.loadingView, 0);
                    }
                    UserAlbumsFragment.this.renderAlbums();
                    // UserHomeActivity.adapter is static and is notified after the redraw so that
                    // it reflects the new album data.
                    if (UserHomeActivity.getInstance() != null) {
                        UserHomeActivity.getInstance();
                        UserHomeActivity.adapter.notifyDataSetChanged();
                    }
                }
            }

            protected void onPreExecute() {
                this.showDialog = false;
                this.setShowProgress(false);
                // With no album selected, the list is emptied and loadingView sits alone at index
                // 0 while the request runs.
                if (UserAlbumsFragment.this.selectedAlbum == null) {
                    LinearLayout localLinearLayout = (LinearLayout) UserAlbumsFragment.this.rootView.findViewById(R.id.user_photoalbum_gallery_lin_lay_list);
                    if (localLinearLayout.getChildCount() > 0)
                        localLinearLayout.removeAllViews();
                    localLinearLayout.addView(UserAlbumsFragment.this.loadingView, 0);
                }
                super.onPreExecute();
            }
        };

        task.executeThreadPool(new Void[0]);
    }

    private synchronized void renderAlbums() {
        // A detached fragment keeps its view untouched.
        if (isDetached()) return;
        this.user2 = LPApplication.getInstance().getApiClient().getCurrentUser();
        LinearLayout userPhotoalbumGalleryLinLayList = (LinearLayout) this.rootView.findViewById(R.id.user_photoalbum_gallery_lin_lay_list);
        userPhotoalbumGalleryLinLayList.removeAllViews();
        this.albumAdapters.clear();
        // The main album is always the first section, even when it has no photos.
        View albumView = buildAlbumView(user2.mainAlbum);
        userPhotoalbumGalleryLinLayList.addView(albumView);
        for (Album album : this.user2.albums) {
            albumView = buildAlbumView(album);
            userPhotoalbumGalleryLinLayList.addView(albumView);
        }
        skipDraws = 2;
    }


    private View buildAlbumView(final Album album) {
        final View view = this.context.getLayoutInflater().inflate(R.layout.view_albums_listview, null);
        GridView gridview = (GridView) view.findViewById(R.id.gridview);
        int columns = AlbumPhotoAdapter.columns;
        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE; landscape adds 1 column on tablets
        // (5 becomes 6) and 3 columns otherwise.
        if (LPApplication.screenOrientation == 2) {
            columns += LPApplication.isTablet ? 1 : 3;
        }
        gridview.setNumColumns(columns);
        gridview.setClickable(true);
        gridview.setFocusable(true);
        TextView localTextView = (TextView) view.findViewById(R.id.view_albums_header);
        localTextView.setClickable(false);
        localTextView.setFocusable(false);
        AlbumPhotoAdapter albumAdapter = new AlbumPhotoAdapter(this.user2);
        // Each new adapter's uploading flag follows whether an album is selected at render time.
        albumAdapter.uploading = (this.selectedAlbum != null);
        this.albumAdapters.add(albumAdapter);
        albumAdapter.setAlbum(album);
        gridview.setAdapter(albumAdapter);
        // A null or empty name shows the str_name_album_null text.
        if ((album.name != null) && (album.name.length() > 0))
            localTextView.setText("" + album.name);
        else {
            localTextView.setText("" + this.context.getResources().getString(R.string.str_name_album_null));
        }
        // With the height set by hand, the grid shows all rows at once: 7 cells and 3 columns give
        // ceil(7/3) = 3 rows, and itemSize 301 gives 301/3*2 = 200 px per row, so 600 px in total.
        int itemSize = LPApplication.getInstance().computeColumnWidth(3, 0, columns);

        if (gridview != null) {
            gridview.getLayoutParams().height = (int) Math.ceil((double) albumAdapter.getCount() / columns) * (itemSize / 3 * 2);
        }
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> gridView, View photoView, int position, long id) {
                // isReady gates taps; after opening a photo, setReady(false) makes further taps do
                // nothing until something sets it back.
                if (isReady()) {

                    // Cell 0 is not a photo, so a tap at position 3 opens the album at photo index
                    // 2.
                    if (position > 0) {

                        final UserPhotoFullscreenFragment fragment = new UserPhotoFullscreenFragment();
                        fragment.setAlbum(album);

                        fragment.setStartPosition(position - 1);
                        UserHomeActivity.showFragment(fragment, "ru.zendavex.ui.UserCurrentAlbumViewFragment", false);
                        setReady(false);


                    } else {
                        if (selectedAlbum != null) {
                            // A tap on the first cell while uploading cancels the upload
                            if ((uploadTask != null) && (uploadTask.isShowProgress())) {
                                // The cancellation and redraw are posted to run on a later pass of
                                // this thread's Looper.
                                new Handler().post(new Runnable() {
                                    public void run() {
                                        uploadTask.cancelTask();
                                        selectedAlbum = null;
                                        setReady(false);
                                        LPApplication.getInstance().showToast(R.string.err_photo_canceled, Toast.LENGTH_LONG);
                                        selectedAlbum = null;
                                        setReady(false);
                                        renderAlbums();
                                    }
                                });
                            }

                        } else {
                            // The popup is anchored to the header of the tapped section, which
                            // sits in the same parent as the grid.
                            View anchorView = ((View) gridView.getParent()).findViewById(R.id.view_albums_header);
                            PopupMenu popup = new PopupMenu(context, anchorView);
                            MenuInflater inflater = popup.getMenuInflater();
                            inflater.inflate(R.menu.add_photo_popup_menu, popup.getMenu());

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    // The tapped section's album goes into preSelectedAlbum before
                                    // either action starts; item ids not matched below do nothing,
                                    // yet the click still counts as handled.
                                    preSelectedAlbum = album;
                                    switch (item.getItemId()) {
                                        case R.id.take_camera_shot:
                                            takePhoto();
                                            break;
                                        case R.id.select_from_gallery:
                                            pickFromGallery();
                                            break;

                                    }
                                    return true;
                                }
                            });

                            popup.show();
                        }
                    }
                }
            }
        });

        albumAdapter.notifyDataSetChanged();

        return view;
    }


    public String getTitle() {
        if (getActivity() != null) {
            return getString(R.string.str_name_albums);
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle paramBundle) {
        super.onSaveInstanceState(paramBundle);
    }

    public void onPhotoAdded(Photo photo) {
        // The reload runs asynchronously, so the save below runs before the reload finishes, with
        // whatever data is held now.
        refreshAlbums();
        LPApplication.getInstance().getApiClient().getCurrentUser().saveAlbumsAndBlocks();
    }

    public void releaseState() {
        // Redraws from held data without any request.
        renderAlbums();
    }

    public void applyTopPadding() {
        // Reaching this starts a network reload through refreshAlbums.
        refreshAlbums();
    }

    public void onVisible() {
    }

    /**
     * Marks every current section adapter as uploading; the next renderAlbums replaces these
     * adapters with new ones whose flag follows selectedAlbum.
     */
    public void initState() {
        for (AlbumPhotoAdapter albumAdapter : this.albumAdapters) {
            albumAdapter.uploading = true;
            albumAdapter.notifyDataSetChanged();
        }
    }


    static {
        TAG = OtherAlbumsFragment.class.getSimpleName();
    }
}

/*
 * Shows another user's photo albums as a vertical stack of photo grids, with the main album first.
 * The user comes from setUser, or is reloaded by database id from saved state. onCreateView draws
 * whatever albums are already cached, then initState fetches fresh albums from the server, retries
 * stored password hashes for locked albums and redraws. Tapping a locked, empty album opens a
 * password dialog that feeds unlockAlbum. showAlbums rebuilds every grid together with the
 * combined allPhotos list and the photoCount offsets that the grid click handler needs to open the
 * photo viewer at the right overall position.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Delete;
import com.activeandroid.sebbia.query.Select;
import com.gamemeet.datingapp.best.date.R;

import ru.zendavex.adapter.AlbumPhotoAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.utill.ProgressTask;

public class OtherAlbumsFragment extends BaseFragment {

    public static final String TAG = "y";

    /**
     * Spinner layout appended to the album list when loading starts; it disappears only when
     * showAlbums clears the list with removeAllViews.
     */
    private View loadingView;
    private Activity activity;
    private OtherUser user;
    /**
     * Running total of photos in albums already laid out during the current showAlbums pass, so it
     * is this album's starting offset inside allPhotos.
     */
    private int photoCount;

    /**
     * Rebuilt on every showAlbums pass in display order (main album, then each album with photos)
     * and handed to the viewer as one flat album.
     */
    private Album allPhotos = new Album(false); // ПОЛНЫЙ список фоток владельца

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        Log.e(TAG, "onCreateView");

        // Only restores when no user was set through setUser; the id is the database row id
        // written by onSaveInstanceState, not the uid.
        if (savedInstanceState != null && savedInstanceState.containsKey("other_user_id") && user == null) {

            OtherUser userFromDb = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0));
            if (userFromDb != null) {
                userFromDb.loadAlbumsAndBlocks();
                user = userFromDb;
            }
        }

        rootView = inflater.inflate(R.layout.fragment_other_user_albums, null);

        // columns is a static field, so this value applies to every AlbumPhotoAdapter and is the
        // base that createAlbumView widens in landscape.
        if (LPApplication.isTablet) AlbumPhotoAdapter.columns=5;

        activity = getActivity();
        UserHomeActivity.contentView = rootView;
        UserHomeActivity.getInstance().onDataReady();

        loadingView = inflater.inflate(R.layout.simple_loading, null);
        // Draws the albums cached in the database right away; user must already be set here,
        // either by setUser before the fragment is shown or by the restore above.
        if (user.mainAlbum.photos.size()>0 || user.albums.size()>0) {
            showAlbums(user);
        }

        // Posting to the main-thread handler runs the server refresh after view creation has
        // finished, so the loading view is added to a fully built layout.
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                initState();
            }
        });

        LPApplication.logEvent("profile_show_album", null);

        return rootView;
    }

    /*
     * Загрузка альбомов пользователя
     */
    public void initState() {

        new ProgressTask<Void, Void, ApiResponse>(null) {

            @Override
            protected void onPreExecute() {

                // The inline loadingView is the progress indicator here, so the task's own dialog
                // flag is cleared before the base onPreExecute runs.
                super.showDialog = false;
                super.onPreExecute();

                LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.user_photoalbum_gallery_lin_lay_list);
                mainLayout.addView(loadingView);
            }

            @Override
            protected ApiResponse doInBackground(Void... params) {

                ApiResponse response = LPApplication.getInstance().getApiClient().loadUserPhotos(user);

                if (response.success) {

                        for (Album al: user.albums) {
                            /*
                             * если закрыт и крипка есть, то пытаемся сразу разлочить на сервере
                             */
                            if (al.isLocked() && al.passCrc != null && ((al.passCrc).length() > 0)) {
                                // Runs on the background thread and queues a separate serial task;
                                // because password and name are null, a rejected stored hash
                                // clears the hash silently and never opens a dialog.
                                unlockAlbum(al, null, null);
                            }
                        }

                    // Persists the refreshed albums without waiting for the queued unlock tasks,
                    // which save their own photos.
                    user.saveAlbumsAndBlocks();
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse response) {

                super.onPostExecute(response);

                // Only a successful response redraws, and that redraw is what removes the loading
                // view from the list.
                if (response.success && user != null) {
                    showAlbums(user);
                }
            }

        }.executeThreadPool();
    }

    /* Разблокировка фотоальбома
     */
    private void unlockAlbum(final Album album, final String password, final String name){

        // если альбом уже есть в БД, подгружаем его фотки
        if ((Album) new Select().from(Album.class).where("otherUser = ? and id = ?", user.userId, album.albumId).executeSingle() != null)
            album.loadPhotos();

        // These fields hide the method parameters and are filled from the executeSerial arguments,
        // so the background code uses the passed values rather than the captured finals.
        new ProgressTask<Object, Void, ApiResponse>(null) {

            private Album album;
            private String name;
            private String password;
            private String passCrc;

            @Override
            protected ApiResponse doInBackground(Object... params) {

                album = (Album) params[0];
                password = (String) params[1];
                name = (String) params[2];

                // Если передан хеш пароля, используем его
                if (album.passCrc != null && album.passCrc.length() > 0)
                    passCrc = album.passCrc;
                else
                    passCrc = LPApplication.getInstance().getApiClient().hashWithSecret(password);

                // A non-empty stored hash takes priority over a typed password; otherwise the
                // typed password is hashed with the client's secret.
                ApiResponse response = LPApplication.getInstance().getApiClient().loadAlbumPhotos(user, album, passCrc);

                /*
                 * ответ -10 (пароль не подошёл) тоже сохраняем, но без хеша пароля
                 */

                if (response.success || response.code == -10){
                    album.otherUser = user;
                    // Code -10 clears the hash, so the next initState no longer retries it, since
                    // that loop only retries albums with a non-empty passCrc.
                    album.passCrc = (response.code==-10)? null : passCrc;

                    album.savePhotos();
                }
                return response;
            }

            @Override
            protected void onPostExecute(final ApiResponse response) {

                super.onPostExecute(response);

                if (response.success) {

                    // A full redraw lets the unlocked album replace its password overlay with its
                    // photo grid.
                    showAlbums(user);
                }
                else if (name != null && password != null) {

                    // разлочка не удалась
                    if (response.code == -10) {

                        // Passing the "again" prompt makes showPasswordDialog show a toast instead
                        // of reopening the dialog.
                        showPasswordDialog(album, name, R.string.str_other_user_profile_password_prompt_again);

                        // удаляем фотки альбома из БД
                        if (album.getId() != null) {
                            // Rows are matched by the album's local database id, so an album that
                            // was never saved has nothing to delete.
                            new Delete().from(Photo.class).where("album = ?", album.getId()).execute();
                        }
                    }

                }
            }

        }.executeSerial(album, password, name);
    }

    /**
     * promptRes controls the outcome: the first prompt opens the dialog, and the "again" prompt
     * only produces a toast naming the album.
     */
    private void showPasswordDialog(final Album album, final String name, final int promptRes) {

        // Reached from click handlers, delayed runnables and task callbacks, so the work is routed
        // onto the UI thread before any dialog is built.
        UserHomeActivity.getInstance().asyncHelper.runOnUi(new Runnable() {

            @Override
            public void run () {

                // диалог показываем, только если это не повторный запрос и открыт этот экран
                if (!(promptRes == R.string.str_other_user_profile_password_prompt_again) &&
                        UserHomeActivity.getInstance() != null &&
                        UserHomeActivity.getInstance().currentFragment instanceof OtherAlbumsFragment) {

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.AlertDialogStyle);
                    final View dialogView = UserHomeActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_album_password, null);

                    ((TextView)dialogView.findViewById(R.id.album_prompt)).setText(Html.fromHtml(getString(promptRes, name)));

                    dialogBuilder.setView(dialogView)
                            .setPositiveButton(R.string.str_other_user_profile_password_enter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    LPApplication.toggleKeyboard(UserHomeActivity.getInstance(), 2, 0);

                                    String password = ((EditText)dialogView.findViewById(R.id.album_password)).getText().toString().trim();
                                    // Whitespace-only input counts as empty; after 350 ms it calls
                                    // back with the "again" prompt, which results in a toast
                                    // rather than a new dialog.
                                    if (password.length() > 0) {
                                        unlockAlbum(album, password, name);
                                        dialog.dismiss();
                                    }
                                    else {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run () {
                                                showPasswordDialog(album, name, R.string.str_other_user_profile_password_prompt_again);
                                            }
                                        }, 350);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.str_other_user_profile_password_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    final AlertDialog dialog = dialogBuilder.create();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            // The 250 ms delay lets the dialog finish closing before the keyboard
                            // is hidden.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run () {
                                    LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 0);
                                }
                            }, 250);
                        }
                    });
                    dialog.show();
                    // The dialog mode set here is undone by hideKeyboard in the dismiss
                    // listener, 250 ms after any dismissal.
                    LPApplication.toggleKeyboard(UserHomeActivity.getInstance(), 2, 0);
                }
                else if (promptRes == R.string.str_other_user_profile_password_prompt_again) {

                    LPApplication.getInstance().showToast(getString(R.string.str_other_user_profile_password_prompt_again_toast, name));
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Columns come from LPApplication.screenOrientation, not from newConfig, so the rebuild
        // depends on that value already being updated.
        if (getActivity() == null || newConfig == null) return;

        showAlbums(user);
    }

    private View createAlbumView(final Album album) {

        // Stays null for an unlocked album with no photos; callers skip null views.
        View listView=null;
        int count = album.photos.size();

        if (count > 0 || album.isLocked()) {

            // Получаем ссылку для чтения из xml layout-файла.
            LayoutInflater inflater = (LayoutInflater) LPApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Получаем View из файла XML
            listView = inflater.inflate(R.layout.view_albums_listview, null);

            GridView gridview = (GridView) listView.findViewById(R.id.gridview);

            // In landscape the grid gains 1 column on a tablet and 3 on a phone, so the tablet
            // base of 5 becomes 6 columns.
            int columns = AlbumPhotoAdapter.columns + ((LPApplication.screenOrientation==Configuration.ORIENTATION_LANDSCAPE)? (LPApplication.isTablet ? 1 : 3) : 0);

            gridview.setNumColumns(columns);
            gridview.setClickable(true);
            gridview.setFocusable(true);

            final TextView headerView = (TextView) listView.findViewById(R.id.view_albums_header);
            headerView.setClickable(false);
            headerView.setFocusable(false);

            AlbumPhotoAdapter photoAdapter = new AlbumPhotoAdapter(user);
            photoAdapter.setAlbum(album);
            gridview.setAdapter(photoAdapter);

            //Если не 0 фоток то пишем сколько тут фоток. Если 0 фоток то хоть название напишем
            String backet_text = album.photos.size() != 0 ? " (" + album.photos.size() + ") " : " ";
            String album_name;
            if(album.name != null && album.name.length() > 0){
                album_name = album.name;
            }
            else {
                album_name = getString(R.string.str_name_album_null);
            }

            headerView.setText(album_name + backet_text);

            // Column width
            int columnWidth = LPApplication.getInstance().computeColumnWidth(10, 0, columns);
                // Set device independent pixels to the gridview
            if (gridview != null) {
                // The height fits every row so the grid does not scroll inside the list; for
                // example, 7 photos in 6 columns give ceil(7/6)=2 rows, which is 2 × columnWidth.
                gridview.getLayoutParams().height =
                (int) Math.ceil((double) photoAdapter.getCount() / columns) * columnWidth;
            }

            // Обрабатываем закрытые паролем фотоальбомы
            if (album.isLocked() && (album.photos == null || album.photos.size() == 0)) {

                listView.findViewById(R.id.view_albums_password).setVisibility(View.VISIBLE);
                final View albumRoot = listView.findViewById(R.id.album_root);

                albumRoot.setClickable(true);
                albumRoot.setFocusable(true);

                albumRoot.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch (View view, MotionEvent event){

                        // Returning false on ACTION_DOWN lets the clickable view keep the gesture,
                        // so MOVE and UP still arrive here.
                        switch(event.getAction()) {
                            case MotionEvent.ACTION_DOWN: // полупрозрачный, пока палец нажат
                            case MotionEvent.ACTION_MOVE: // полупрозрачный, пока палец двигается
                                albumRoot.setAlpha(0.5f);
                                break;
                            case MotionEvent.ACTION_UP:
                            { // палец оторвали - кликаем и возвращаем прозрачность
                                // Returning true after the manual performClick stops the view's
                                // own UP handling, so the click fires once.
                                albumRoot.performClick();
                                albumRoot.setAlpha(1.0f);
                                return true;
                            }
                            default:
                                // Covers ACTION_CANCEL and any other action, so the dimmed state
                                // never sticks when the gesture is lost.
                                albumRoot.setAlpha(1.0f);
                                break;
                        }
                        return false;
                    }
                });

                final String albumName = album_name;
                albumRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View v) {
                        // открываем диалог по запросу пасса
                        showPasswordDialog(album, albumName, R.string.str_other_user_profile_password_prompt);
                    }
                });
            }

            // This album's offset in allPhotos: after a main album of 4 photos, the next album's
            // adapter receives 4.
            photoAdapter.selectedIndex = photoCount;

            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The ready flag guards against a second tap opening the viewer twice;
                    // setReady(false) below keeps it closed until the flag is set ready again.
                    if (!isReady()) return;

                    AlbumsTabFragment f = new AlbumsTabFragment();
                    f.setUser(user);
                    f.setAlbum(allPhotos);

                    // сместить индекс нужно пацаны
                    f.setPosition(position+((AlbumPhotoAdapter.AlbumPhotoHolder)view.getTag()).index);

                    UserHomeActivity.showFragment(f, "ru.zendavex.ui.ViewUserAlbumsPhotoFragment", false);
                    setReady(false);
                }
            });

            photoAdapter.notifyDataSetChanged();
        }

        return listView;
    }

    /**
     * Synchronized because both the UI and finished background tasks call it; each pass resets
     * photoCount and allPhotos before rebuilding, so repeated calls never accumulate duplicates.
     */
    private synchronized void showAlbums(OtherUser user) {

        if (isDetached()) return;

        photoCount = 0;
        allPhotos.photos.clear();

        LinearLayout listsLayout = (LinearLayout) rootView.findViewById(R.id.user_photoalbum_gallery_lin_lay_list);
        if (listsLayout == null) return;

        // Clearing the list also removes the loading view that initState added.
        listsLayout.removeAllViews();
        View mainAlbum = createAlbumView(user.mainAlbum);
        if (mainAlbum != null) {

            listsLayout.addView(mainAlbum);
            // The count is added only after its view is created, so createAlbumView sees the
            // offset of the albums before it.
            photoCount += user.mainAlbum.photos.size();
            allPhotos.photos.addAll(user.mainAlbum.photos);
        }

        for (Album album: user.albums) {

            // The first call only tests whether a view exists; the view that is added comes from
            // the second call, and both see the same photoCount.
            if (createAlbumView(album) != null) {
                listsLayout.addView(createAlbumView(album));
                if (album.photos.size() > 0) {
                    photoCount += album.photos.size();
                    allPhotos.photos.addAll(album.photos);
                }
            }
        }
    }

    @Override
    public void onVisible() {}

    @Override
    public String getTitle() {

        // getString needs an attached activity, so a detached fragment returns null.
        if (getActivity() != null) {
            return getString(R.string.str_name_albums);
        }
        return null;
    }

    /* Ищем пользователя в БД по uid: если найден, берём его с альбомами,
     * иначе сохраняем переданного
     */
    public void setUser(OtherUser otherUser) {

        // Looks the user up by uid; a stored record replaces the passed object together with its
        // cached albums, while a new user is persisted so onSaveInstanceState has a row id to
        // save.
        OtherUser userFromDb = (OtherUser) new Select().from(OtherUser.class).where("uid = ?", otherUser.userId).executeSingle();
        if (userFromDb != null) {
            userFromDb.loadAlbumsAndBlocks();
            user = userFromDb;
        }
        else {
            user = otherUser;
            user.saveAlbumsAndBlocks();
        }
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {

        super.onSaveInstanceState(outState);

        // Only a user that has been saved to the database has a row id; otherwise nothing is
        // written and restoring falls back to the user already held by the fragment.
        if (user != null && user.getId() != null)
            outState.putLong("other_user_id", user.getId());
    }
}

/*
 * Shows another user's profile: a header with name, age, zodiac, status, location, avatar and
 * cover, an "about" tab of attribute rows built in the background from the user's blocks, a
 * horizontal gift strip with paged loading, and a photo strip plus per-album grids where locked
 * albums can be opened with a password. onCreateView restores or reads the user, starts initState
 * to refresh profile and photos from the server, inflates the layout and adapters, then draws the
 * cached data through reload, releaseState and refreshAlbums. When the server refresh succeeds it
 * runs those three again with fresh data. The user field must be set before onCreateView, since
 * the gift loader and most bindings read it. The busy flag blocks new like and favourite/block
 * requests while one is in flight, and the header, photo and album builders synchronize on the
 * fragment.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Delete;
import com.activeandroid.sebbia.query.Select;
import com.gamemeet.datingapp.best.date.R;
import com.melvonex.adapter.EndlessAdapter;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.zendavex.adapter.AlbumPhotoAdapter;
import ru.zendavex.adapter.Appender;
import ru.zendavex.adapter.HorizontalGiftAdapter;
import ru.zendavex.adapter.PhotoGalleryAdapter;
import ru.zendavex.adapter.ProfileBlockAdapter;
import ru.zendavex.adapter.ProfileBlockAdapter.AttrRow;
import ru.zendavex.adapter.ProfileBlockAdapter.HeaderRow;
import ru.zendavex.adapter.ProfileBlockAdapter.ProfileRow;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.IndexingService;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Album;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.blocks.BlockRepository;
import ru.zendavex.data.blocks.FieldGroup;
import ru.zendavex.data.blocks.ProfileField;
import ru.zendavex.data.photo.UserPhoto;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;
import ru.zendavex.callbacks.CountingLoadListener;
import ru.zendavex.social.GiftManager;
import ru.zendavex.vote.VoteListener;
import ru.zendavex.vote.VoteSympathy;
import ru.zendavex.utill.ProgressTask;

/**
 * Every navigation click checks isReady() and calls setReady(false) after opening the next
 * fragment, so a repeated tap does not open it a second time while the flag stays cleared.
 */
public class UserProfileFragment extends BaseFragment {
    /**
     * Single log tag used by every Log call in this class, including those made from the inner
     * adapter and background tasks.
     */
    public static final String TAG = "z";
    /**
     * Paged wrapper around the horizontal gift adapter; created in onCreateView before reload()
     * runs, because reload() resets its loader and restarts paging.
     */
    private GiftsLoadingAdapter giftsAdapter;
    /**
     * Replaced with a new adapter on every releaseState() call, built from the main album followed
     * by every other album's photos.
     */
    public PhotoGalleryAdapter photosAdapter;

    /**
     * Aggregate of the photos of every album that refreshAlbums() shows; it is what
     * AlbumsTabFragment receives when the photo strip container is tapped.
     */
    private Album allPhotosAlbum = new Album(false);

    private FloatingActionButton likeButton;
    /**
     * Set while a like or a favourite/block request is running; the like button and menu item 1
     * are ignored until the request's callback clears it.
     */
    private boolean busy;
    private FloatingActionButton chatButton;

    /**
     * Set through setUser() or loaded by saved row id in onCreateView; almost every method
     * dereferences it without a check.
     */
    private OtherUser user;
    /**
     * Defaults to 2, is saved and restored with the user id, hides the chat button when 1, and
     * when 3 changes the logged event name and suppresses the profile menu item.
     */
    private int mode = 2;

    private Activity activity;
    /**
     * Running photo total while refreshAlbums() builds album views; buildAlbumView() reads it as
     * the starting photo index of the album it is building.
     */
    private int photoCount;

    /**
     * Pixel height that bounds the header scroll offset and sets how fast the action bar becomes
     * opaque.
     */
    private int headerHeight;
    private ProfileBlockAdapter profileAdapter;
    /**
     * Holds two tabs, "about" at index 0 and "photos" at index 1; releaseState() writes the photo
     * count into the title of index 1.
     */
    private TabHost tabHost;
    public HListView photoList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Read before anything else because the scroll callback set up in bindHeader() divides by
        // it.
        headerHeight = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_profile_header_height);

        Log.e(TAG, "onCreateView");
        // Restores the user only when setUser() has not already supplied one, loading the stored
        // model by the row id written in onSaveInstanceState; the mode is restored in the same
        // branch, so it keeps its default when no user id was saved.
        if(savedInstanceState != null && savedInstanceState.containsKey("other_user_id") && user == null) {
            OtherUser u = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0L));
            if(u != null) {
                // Albums and blocks are loaded into the model before use, because the header, rows
                // and album grids all read them.
                u.loadAlbumsAndBlocks();
                user = u;
            }
            mode = savedInstanceState.getInt("mode");
        }
        // Starts the server refresh first; its completion handler uses rootView, the tab host and
        // the adapters, which are created later in this method.
        initState();

        // Создаем(инфлейтим) и возвращаем разметку фрагмента
        rootView = inflater.inflate(R.layout.fragment_other_user_profile, null);
        activity = getActivity();
        // Publishes the inflated root to the activity's static field and tells the activity the
        // content is ready.
        UserHomeActivity.contentView = rootView;
        UserHomeActivity.getInstance().onDataReady();

        tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        // setup() must run before addTab() on a TabHost that was found by id rather than hosted by
        // a TabActivity.
        tabHost.setup();

        //создаем вкладки

        TabHost.TabSpec tabSpec = tabHost.newTabSpec("about");
        tabSpec.setContent(R.id.user_profile_list);
        tabSpec.setIndicator(getActivity().getString(R.string.str_bottom_menu_my_profile));
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("photos");
        tabSpec.setContent(R.id.user_profile_photos);
        tabSpec.setIndicator(getActivity().getString(R.string.str_other_user_profile_photo_count));
        tabHost.addTab(tabSpec);

        // Reselects the saved tab when the bundle carries an index, otherwise shows the "about"
        // tab.
        if(savedInstanceState != null && savedInstanceState.containsKey("selected_tab_index")) {
            tabHost.setCurrentTab(savedInstanceState.getInt("selected_tab_index", 0));
        } else {
            tabHost.setCurrentTab(0);
        }

        LPApplication.getInstance().styleTabs(tabHost);

        int indicatorMargin = getResources().getDimensionPixelSize(R.dimen.tiny_margin);
        // Each tab indicator gets horizontal padding and a 10sp title; the title lookup is
        // null-checked because a styled indicator may lack the standard title view.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            //увеличиваем расстояние между вкладками
            tabHost.getTabWidget().getChildAt(i).setPadding(indicatorMargin, 0, indicatorMargin, 0);

            TextView textView = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            if (textView != null) {
                textView.setTextSize(10);
            }
        }

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Styling is reapplied on every tab switch so the selected and unselected tab look
                // follows the change.
                LPApplication.getInstance().styleTabs(tabHost);
                if ("about".equals(tabId)) {
                } else if ("photos".equals(tabId)) {
                }
            }
        });


        //показываем карту при нажатии на местоположение
        rootView.findViewById(R.id.profile_header_location).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isReady()) {
                    // A tap does nothing unless both map coordinates are positive; bindHeader()
                    // hides the distance view under the same rule.
                    if (user.mapX <= 0 || user.mapY <= 0) {
                        return;
                    }
                    MapViewFragment mapViewFragment = new MapViewFragment();

                    mapViewFragment.setUser(user);
                    UserHomeActivity.showFragment(mapViewFragment, "ru.zendavex.ui.MapViewFragment", false);
                    setReady(false);
                }
            }
        });

        // Header and attribute row layouts are passed in; rows are filled later by showRows() and
        // inflated straight into a LinearLayout.
        profileAdapter = new ProfileBlockAdapter(activity, R.layout.view_otheruser_profile_chapter_header, R.layout.view_otheruser_profile_block_attribut);

        /*********************** Код для подарков **************************/

        GiftManager gifts = new GiftManager(user.login);
        HListView giftList = (HListView) rootView.findViewById(R.id.gifts);
        // The gift list starts empty; GiftsLoadingAdapter.onAppendSuccess() fills it through the
        // Appender interface.
        ArrayList initList = new ArrayList();

        HorizontalGiftAdapter giftListAdapter = new HorizontalGiftAdapter(getActivity(), initList, this, giftList);

        giftsAdapter = new GiftsLoadingAdapter(getActivity(), giftListAdapter, gifts, giftList);
        giftList.setAdapter(giftsAdapter);

        // Отправляем подарок
        rootView.findViewById(R.id.button_send_gift).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserHomeActivity.getInstance().showSendGiftPopup(user);
                // Records a notify parameter with the API client right after the send-gift popup
                // opens.
                LPApplication.getInstance().getApiClient().setNotify("paysource", String.valueOf(1));
            }
        });

        // Показываем все полученные подарки
        rootView.findViewById(R.id.all_gifts_container).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isReady()) {
                    MyGiftsFragment myGifts = new MyGiftsFragment();

                    myGifts.setGiftsMode(0);
                    myGifts.setUserId(user.login);
                    UserHomeActivity.showFragment(myGifts, "ru.zendavex.ui.MyGiftsFragment", false);
                    setReady(false);
                }
            }
        });

        if(LPApplication.isTablet) {
            // The column count is a static field shared by every AlbumPhotoAdapter;
            // buildAlbumView() adds extra columns on top of it when screenOrientation is 2.
            AlbumPhotoAdapter.columns = 3;
        }

        // инициализация кнопок
        setupButtons();

        // First pass with cached data: reload() binds the header and starts building attribute
        // rows, releaseState() fills the photo strip, and refreshAlbums() rebuilds the album
        // grids. initState() repeats the same three calls after a successful refresh.
        reload();
        releaseState();
        refreshAlbums();

        // The logged event name depends only on whether mode is 3.
        LPApplication.logEvent(mode == 3 ? "game_show_extend_profile" : "profile_show_main", null);

        return rootView;
    }


    /**
     * Runs the profile and photo refresh on a worker thread and redraws on success;
     * applyTopPadding() calls it again for the same user.
     */
    public void initState() {
        new ProgressTask(null) {

            @Override
            protected Object doInBackground(Object[] params) {
                // The raw Object[] array from the task is cast to Void[]; refreshUser ignores it.
                return refreshUser((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((ApiResponse) result);
            }

            @Override
            protected void onPreExecute() {
                // Set before super.onPreExecute() so the base class sees it and shows no progress
                // dialog for this background refresh.
                showDialog = false;
                super.onPreExecute();
            }

            protected ApiResponse refreshUser(Void... arg) {
                // The profile is saved only when its load succeeds, but the photo load below runs
                // either way, and only the photo response decides whether the screen is redrawn.
                if (LPApplication.getInstance().getApiClient().loadOtherUserProfile(user).success) {
                    user.saveAlbumsAndBlocks();
                }
                ApiResponse r = LPApplication.getInstance().getApiClient().loadUserPhotos(user);
                if (r.success) {
                    for(Album a : user.albums) {
                        // Locked albums that already carry a stored password hash are reopened
                        // silently; the null password and name mean a failed attempt never prompts
                        // the user.
                        if(a.isLocked() && a.passCrc != null && a.passCrc.length() > 0) {
                            // This runs on the worker thread, so unlockAlbum's database lookup and
                            // the start of its serial task happen off the UI thread.
                            unlockAlbum(a, null, null);
                        }
                    }

                    user.saveAlbumsAndBlocks();
                }
                return r;
            }

            protected void handleResult(ApiResponse r) {
                // onPostExecute is routed here, so the base post-execute step is called by hand
                // first.
                super.onPostExecute(r);
                // Redraws only when the photo load succeeded and a user is still set.
                if (r.success && user != null) {
                    reload();
                    releaseState();
                    refreshAlbums();
                }
            }
        }.executeThreadPool(new Void[0]);


    }

    /**
     * Fills the header views from the user model and installs the scroll effect; returns with
     * nothing bound when no user is set.
     */
    private void bindHeader(View root) {
        if (user == null) return;
        String line;
        if (user.name == null) {
            // A missing name shows a fixed placeholder; otherwise the trimmed name and the age are
            // joined, so a name with trailing spaces and age 25 reads "name, 25".
            line = "имя неизвестно";
        } else {
            line = user.name.trim() + ", " + user.age;
        }

        {
            TextView t = (TextView) root.findViewById(R.id.profile_header_name);
            t.setText(line);
        }

        // присваиваем значки знака зодиака
        {
            ImageView img = (ImageView) root.findViewById(R.id.profile_header_zodiac);
            TextView t = (TextView) root.findViewById(R.id.profile_header_zodiac_text);

            // A zero or negative zodiac value hides both icon and label with INVISIBLE, which
            // keeps their space in the layout.
            if(user.zodiac > 0) {
                t.setText(user.getZodiacName());
                img.setImageResource(user.getZodiacSignId());
                t.setVisibility(View.VISIBLE);
                img.setVisibility(View.VISIBLE);
            } else {
                t.setVisibility(View.INVISIBLE);
                img.setVisibility(View.INVISIBLE);
            }
        }

        {
            ImageView img = (ImageView) root.findViewById(R.id.profile_header_device);
            img.setImageResource(user.getOnlineIconRes(false));
        }

        // The crown follows the isStar flag and also stays in the layout when hidden.
        root.findViewById(R.id.premium_crown).setVisibility(user.isStar ? View.VISIBLE : View.INVISIBLE);

        // Статус пользователя
        {

            View statusContainer = root.findViewById(R.id.profile_header_status);
            TextView statusText = (TextView) root.findViewById(R.id.profile_header_status_text);

            // The HTML status is reduced to plain text; an empty result hides the whole status row
            // and the divider before the location.
            String status = user.getStatusHtml().toString();
            if(status.length() > 0) {
                statusText.setText(status);
                statusContainer.setVisibility(View.VISIBLE);
            } else {
                statusContainer.setVisibility(View.GONE);
                root.findViewById(R.id.profile_location_divider).setVisibility(View.GONE);
            }

            ((TextView) root.findViewById(R.id.profile_header_city)).setText(user.buildLocation(activity));
            // The distance view is hidden when either map coordinate is not positive, matching the
            // map click guard in onCreateView.
            if (user.mapX <= 0 || user.mapY <= 0) {
                root.findViewById(R.id.profile_header_distance_1).setVisibility(View.GONE);
            }
        }

        // Аватар
        {
            ImageView avatar = (ImageView) root.findViewById(R.id.profile_header_photo);

            // The avatar size comes from computeColumnWidth with baseImageSize as the column
            // value, raised by 2 when screenOrientation is 2, and is written into the view's
            // layout params as a square.
            int avatarSize = LPApplication.getInstance().computeColumnWidth(0, 0,
                    LPApplication.baseImageSize + (LPApplication.screenOrientation == 2 ? 2 : 0));
            ViewGroup.LayoutParams lp = avatar.getLayoutParams();
            lp.height = avatarSize;
            lp.width = avatarSize;


            ImageLoaderHelper.getInstance().loadUserAvatar(user, avatar, true, avatarSize, avatarSize, null, true, 300, null, null);

            ImageView userCover = (ImageView) root.findViewById(R.id.user_cover);
            // The cover defaults to the avatar URL and is replaced by the cover of the first
            // unlocked album whose cover string is non-empty; later albums are not checked after a
            // match.
            String imageUrl = user.avatarUrl;

            for(Album a : user.albums) {
                if(!a.isLocked() && a.cover != null && !a.cover.isEmpty()) {
                    imageUrl = a.cover;
                    break;
                }
            }
            // The cover URL is passed through replaceLast with "@" and "b_" before it is loaded
            // into the cover view.
            ImageLoaderHelper.getInstance().loadImageWithSize(LPApplication.replaceLast(imageUrl, "@", "b_"), userCover,
                    0, true, 300, null, null, 5,
                    0, 0);
        }

        // Only ownLike equal to 1 counts as liked; any other value shows the unliked button.
        boolean isLiked = user.ownLike == 1;

        updateLikeButton(isLiked);

        final View header = root.findViewById(R.id.profile_header);
        final View stub = root.findViewById(R.id.profile_header_color_stub);

        ObservableScrollView scrollView = (ObservableScrollView) root.findViewById(R.id.user_profile_list_content_scroll);
        // Moves the header up at half the scroll speed and fades in the action bar. With
        // headerHeight 300 and scrollY 150, scrollValue is 75, the header margin is -75, progress
        // is 0.5 and alpha 127; from scrollY 300 on, progress is capped at 1 and alpha is 255
        // while the header has moved 150.
        scrollView.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
                // Меняем цвет ActionBar'а в зависимости от прокрутки
                int scrollValue = scrollY / 2;
                if (scrollValue < 0) scrollValue = 0;
                // The clamp keeps the header offset between 0 and headerHeight, so overscroll with
                // a negative scrollY cannot push the header down.
                if (scrollValue > headerHeight) scrollValue = headerHeight;

                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
                mlp.setMargins(0, -scrollValue, 0, 0);
                header.requestLayout();

                // A new drawable is made on each scroll event and shared by the action bar and the
                // stub behind it, so both show the same alpha.
                ColorDrawable colorDrawable = new ColorDrawable(UserHomeActivity.getInstance().getResources().getColor(R.color.action_bar_color));

                float progress = (float) (scrollValue * 2) / (float) headerHeight;
                progress = progress > 1 ? 1 : progress;
                colorDrawable.setAlpha((int) (255f * progress));
                UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(colorDrawable);
                stub.setBackgroundDrawable(colorDrawable);

                // The stub is given the status bar height on KitKat and later, and zero height
                // below that.
                int topPadding = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    topPadding = LPApplication.getStatusBarHeight(UserHomeActivity.getInstance());
                }
                stub.getLayoutParams().height = topPadding;
            }

            @Override
            public void onDownMotionEvent() {

            }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {

            }
        });
    }


    /**
     * Rebuilds the horizontal photo strip from the main album followed by every other album,
     * locked ones included with whatever photos they hold, and writes the total into the photos
     * tab title. It runs under the fragment monitor shared with reload() and refreshAlbums().
     */
    public synchronized void releaseState() {
        ArrayList<Photo> list = new ArrayList<Photo>();
        list.addAll(user.mainAlbum.photos);

        for (Album a : user.albums) {
            list.addAll(a.photos);
        }


        photoList = (HListView) rootView.findViewById(R.id.photoHorizontalList);
        // Animation and scrolling caches are turned off on the strip before its adapter is set.
        photoList.setAnimationCacheEnabled(false);
        photoList.setScrollingCacheEnabled(false);
        photosAdapter = new PhotoGalleryAdapter(activity, list, user, photoList);

        View listRoot = rootView.findViewById(R.id.photos_container);
        // With no photos the whole container is hidden and gets no click listener.
        if (list.size() == 0) {
            listRoot.setVisibility(View.GONE);
        } else {
            listRoot.setVisibility(View.VISIBLE);

            // The click opens the aggregated album filled by refreshAlbums(), not the list built
            // here.
            listRoot.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (isReady()) {
                        AlbumsTabFragment albumFragment = new AlbumsTabFragment();

                        albumFragment.setUser(user);
                        albumFragment.setAlbum(allPhotosAlbum);
                        UserHomeActivity.showFragment(albumFragment, "ru.zendavex.ui.ViewUserAlbumsPhotoFragment", false);
                        setReady(false);
                    }
                }


            });
        }
        photoList.setAdapter(photosAdapter);

        // The title is the adapter count, a space and the photo count string, upper-cased, written
        // into tab index 1 ("photos").
        String text = String.valueOf(photosAdapter.getCount()) + " " + LPApplication.getInstance().getString(R.string.str_other_user_profile_photo_count);
        ((TextView)tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).setText(text.toUpperCase());
    }


    /**
     * Rebuilds one view per album, main album first, and recomputes photoCount and allPhotosAlbum
     * from the albums that produced a view; an empty, unlocked album adds nothing. Because
     * photoCount is raised after each view is built, every album's start index equals the photos
     * of the albums before it: with 4 main photos and an album of 3, the main album starts at 0
     * and the other at 4.
     */
    private synchronized void refreshAlbums() {
        photoCount = 0;
        allPhotosAlbum.photos.clear();

        LinearLayout linlayList = (LinearLayout) rootView.findViewById(R.id.user_photoalbum_gallery_lin_lay_list);
        // Skips all work, leaving both totals at zero, when the layout has no album list
        // container.
        if (linlayList != null) {
            linlayList.removeAllViews();

            View view = buildAlbumView(user.mainAlbum);
            if(view != null) {
                linlayList.addView(view);
                photoCount += user.mainAlbum.photos.size();
                allPhotosAlbum.photos.addAll(user.mainAlbum.photos);
            }

            for (final Album a : user.albums) {
                view = buildAlbumView(a);
                if (view != null) {
                    linlayList.addView(view);
                    if (a.photos.size() > 0) {
                        photoCount += a.photos.size();
                        allPhotosAlbum.photos.addAll(a.photos);
                    }
                }
            }
        }

    }


    /**
     * Returns null for an album with no photos that is not locked; otherwise inflates a grid with
     * a header label and, for a locked album with no photos, a password entry point.
     */
    private View buildAlbumView(final Album a) {
        int aSize = a.photos.size();
        if (aSize > 0 || a.isLocked()) {

            String albumNameString = null;
            // The layout inflater is fetched by its system service name from the application
            // context.
            final View albumView = ((LayoutInflater) LPApplication.getInstance().getSystemService("layout_inflater")).inflate(R.layout.view_albums_listview, null);
            GridView gridview = (GridView) albumView.findViewById(R.id.gridview);
            int columnsCount = AlbumPhotoAdapter.columns;

            // With screenOrientation 2 the grid gains one column on tablets and two elsewhere, so
            // a tablet base of 3 becomes 4.
            if (LPApplication.screenOrientation == 2) {
                columnsCount += LPApplication.isTablet ? 1 : 2;
            }

            gridview.setNumColumns(columnsCount);

            TextView albumName = (TextView) albumView.findViewById(R.id.view_albums_header);
            AlbumPhotoAdapter customAlbumPhotoAdapter = new AlbumPhotoAdapter(user);
            customAlbumPhotoAdapter.setAlbum(a);
            gridview.setAdapter(customAlbumPhotoAdapter);

            // The label is the album name, or a fallback string when the name is null or empty,
            // followed by " (n) " for n photos or a single space when there are none: an album
            // "Summer" with 5 photos reads "Summer (5) ".
            albumNameString = a.photos.size() == 0 ? " " : " (" + a.photos.size() + ") ";
            String albName = a.name == null || a.name.length() == 0 ? getString(R.string.str_name_album_null) : a.name;
            albumName.setText(albName + albumNameString);

            // Column width comes from computeColumnWidth(3, 0, columnsCount) and sets the row
            // height used below.
            int imgWidth = LPApplication.getInstance().computeColumnWidth(3, 0, columnsCount);

            if (gridview != null) {
                // The grid's height is fixed from its row count, each row being two thirds of the
                // column width after integer division: 7 items in 3 columns give 3 rows, and a
                // width of 300 gives 200 per row and 600 in total.
                int rowsCount = (int) Math.ceil((double) customAlbumPhotoAdapter.getCount() / columnsCount);
                gridview.getLayoutParams().height = (imgWidth / 3 * 2) * rowsCount;
            }

            // Only a locked album with no loaded photos shows the password marker and becomes
            // tappable; a locked album whose photos were already loaded behaves like an open one.
            if (a.isLocked() && (a.photos == null || a.photos.size() == 0)) {
                albumView.findViewById(R.id.view_albums_password).setVisibility(View.VISIBLE);
                final View albumRoot = albumView.findViewById(R.id.album_root);
                albumRoot.setClickable(true);
                albumRoot.setFocusable(true);
                // Dims the album to half opacity on down or move and restores it on up or any
                // other action. On up the listener calls performClick() itself and returns true,
                // so the view's own touch handling does not fire a second click.
                albumRoot.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_MOVE:
                                albumRoot.setAlpha(0.5f);
                                break;
                            case MotionEvent.ACTION_UP:
                                albumRoot.performClick();
                                albumRoot.setAlpha(1f);
                                return true;
                            default:
                                albumRoot.setAlpha(1f);
                        }
                        return false;
                    }
                });

                // The dialog gets the album name without the photo count suffix.
                final String finalAlbumNameString = albName;
                albumRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showPasswordDialog(a, finalAlbumNameString, R.string.str_other_user_profile_password_prompt);
                    }
                });
            }

            // The adapter starts its index at the number of photos in the albums built before this
            // one.
            customAlbumPhotoAdapter.selectedIndex = photoCount;

            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    if (isReady()) {
                        AlbumsTabFragment albumFragment = new AlbumsTabFragment();
                        albumFragment.setUser(user);
                        albumFragment.setAlbum(a);
                        // The position passed on is the grid position plus the index stored in the
                        // clicked cell's holder.
                        albumFragment.setPosition(position + ((AlbumPhotoAdapter.AlbumPhotoHolder) v.getTag()).index);
                        UserHomeActivity.showFragment(albumFragment, "ru.zendavex.ui.ViewUserAlbumsPhotoFragment", false);
                        setReady(false);
                    }
                }
            });
            customAlbumPhotoAdapter.notifyDataSetChanged();
            return albumView;
        } else {
            return null;
        }
    }


    @Override
    public synchronized void reload() {
        if (user == null) return;

        bindHeader(rootView);

        // The gift loader's count is reset so paging starts again. loadMore() treats a zero count as the
        // first page.
        giftsAdapter.getLoader().loadedCount = 0;
        giftsAdapter.reload();
        giftsAdapter.onDataReady2();

        // Attribute rows are assembled off the UI thread from the user's blocks and the shared
        // block definitions, then handed to showRows().
        new ProgressTask(null) {
            @Override
            protected Object doInBackground(Object[] params) {
                return buildRows((OtherUser[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                showRows((List<ProfileRow>) result);
            }

            @Override
            protected void onPreExecute() {
                showDialog = false;
                super.onPreExecute();
            }

            // Builds the "about" rows. Any exception is logged and the rows collected so far are
            // returned, so a failure shows a partial list rather than nothing.
            protected List<ProfileRow> buildRows(OtherUser... params) {
                List<ProfileRow> rows = new ArrayList<ProfileRow>();
                try {
                    OtherUser want = params[0];
                    List<UserBlock> sortedBlocks = want.getBlockList();
                    StringBuilder types = new StringBuilder();
                    // Holds the list position of the first "me" row; the combined type row is
                    // inserted there, or at index 1 if no such row appeared.
                    int lfmIndex = -1;

                    // These collect values that are not shown as their own rows but combined into
                    // the "looking for" row and the rows after it.
                    String lfmAgeTo = "";
                    String lfmAgeFrom = "";
                    String lfmText = "";
                    String lfmLookingFor = "";
                    String lfmFind = "";
                    String lfmSelfwr = "";

                    // заголовок блока "meet" ставим на первое место
                    UserBlock meBlock = (UserBlock) want.getBlocks().get("meet");
                    rows.add(new HeaderRow(meBlock, ((FieldGroup) BlockRepository.getBlocksCache().get("meet")).getTitle(), null));

                    for (UserBlock block : sortedBlocks) {
                        // Balance, photo and inactive blocks produce neither a header nor rows.
                        if (block.name.equals("balance")) continue;
                        if (block.name.equals("photo")) continue;
                        if (!block.getActive()) continue;

                        // A header is added only for a block other than "meet" whose definition
                        // has a title and which has at least one non-empty value; "meet" already
                        // has its header and untitled groups never get one.
                        boolean allEmpty = true;
                        if (!"meet".equals(block.name) && ((FieldGroup) BlockRepository.getBlocksCache().get(block.name)).hasTitle()) {
                            for (UserBlockAttr attr : block.getAttrs()) {
                                if (attr.getValue().length() == 0) continue;
                                allEmpty = false;
                                break;
                            }
                        }
                        if (!allEmpty) {
                            meBlock = (UserBlock) want.getBlocks().get(block.name);
                            rows.add(new HeaderRow(meBlock, ((FieldGroup) BlockRepository.getBlocksCache().get(block.name)).getTitle(), null));
                        }


                        FieldGroup group = (FieldGroup) BlockRepository.getBlocksCache().get(block.name);
                        for (UserBlockAttr attr : block.getAttrs()) {
                            // Empty values are skipped; otherwise the value is formatted by its
                            // field and, when the field has a placeholder, inserted into it, so
                            // placeholder "%s cm" with value 180 yields "180 cm".
                            if (attr.getValue().length() == 0) continue;
                            ProfileField field = (ProfileField) group.getFields().get(attr.key);

                            String attrTitle = ((ProfileField) ((FieldGroup) BlockRepository.getBlocksCache().get(block.name))
                                    .getFields().get(attr.key)).title;

                            String attrValue;
                            if (field.placeholder != null && field.placeholder.length() > 0) {
                                attrValue = String.format(field.placeholder, field.formatValue(want, attr));
                            } else {
                                attrValue = field.formatValue(want, attr);
                            }
                            AttrRow row = new AttrRow(block, attr, attrTitle, attrValue, null);
                            // The gender value is not shown as its own row; its wording for other
                            // users is swapped for the wording for the viewer, and the result
                            // feeds the "looking for" row.
                            if (attr.key.equals("m_pol")) {
                                String manForOther = LPApplication.getInstance().getResources().getString(R.string.str_man_for_replace);
                                String womenForOther = LPApplication.getInstance().getResources().getString(R.string.str_women_for_replace);
                                String manForMe = LPApplication.getInstance().getResources().getString(R.string.str_man_replacement);
                                String womenForMe = LPApplication.getInstance().getResources().getString(R.string.str_women_replacement);
                                String replacedLfmLookingFor = row.value.replace(manForOther, manForMe);
                                lfmLookingFor = replacedLfmLookingFor.replace(womenForOther, womenForMe);

                            } else if (attr.key.equals("m_bage")) {
                                lfmAgeFrom = row.value;
                            } else if (attr.key.equals("m_tage")) {
                                lfmAgeTo = row.value;
                            } else if (attr.key.equals("m_purp")) {
                                // m_purp игнорируется - выводится только m_purp_new
                            } else if (attr.key.equals("m_purp_new")) {
                                String isLFM = attr.getValue();
                                // The raw value is parsed as an integer; a nonzero value keeps the
                                // formatted text for the end of the "looking for" row, and a
                                // non-numeric value throws into the catch below.
                                if (Integer.parseInt(isLFM) != 0) {
                                    lfmText = row.value;
                                }
                            } else if (attr.key.equals("m_who")) {
                                lfmFind = row.value;
                            } else if (attr.key.equals("selfwr")) {
                                lfmSelfwr = row.value;
                            } else {
                                // Values from the "type" block are joined with ", " into one
                                // summary row added after the loop rather than shown one by one.
                                boolean abv = "type".equals(block.name);
                                if(abv) {
                                    if (row.value.length() > 0) {
                                        types.append(row.value).append(", ");
                                    }
                                    continue;
                                }
                                // Rows from the "me" block are attached to the "personal" block
                                // with an empty attribute carrying the same key, and the first one
                                // fixes where the type summary goes.
                                if("me".equals(block.name)) {

                                    meBlock = (UserBlock) want.getBlocks().get("personal");
                                    row = new AttrRow(meBlock, new UserBlockAttr(attr.key, ""), row.title, row.value, null);
                                    if (lfmIndex < 0) {
                                        lfmIndex = rows.size();
                                    }
                                }
                                // Rows whose value is null or only whitespace are dropped.
                                if (row.value != null) {
                                    if (row.value.trim().length() > 0) {
                                        rows.add(row);
                                    }
                                }
                            }
                        }
                    }

                    // The trailing ", " is cut from the joined types, so "A, B, " becomes "A, B".
                    if (types.length() > 0) {
                        meBlock = (UserBlock) want.getBlocks().get("personal");
                        String attrTitle = ((FieldGroup) BlockRepository.getBlocksCache().get("type")).getTitle();
                        String attrValue = types.toString().substring(0, types.length() - 2);
                        AttrRow row = new AttrRow(meBlock, new UserBlockAttr("type", ""), attrTitle, attrValue, null);
                        rows.add(lfmIndex < 0 ? 1 : lfmIndex, row);
                    }

                    // The "looking for" row, and the search-target and self-description rows after
                    // it, are built only when the gender value is non-blank.
                    String po = lfmLookingFor;

                    if (po != null) {
                        if (po.trim().length() > 0) {
                            String str_lfmLookingFor;
                            // от 18 до 25, полные данные
                            if (lfmAgeFrom != null && lfmAgeFrom.trim().length() > 0) {
                                if (lfmAgeTo != null && lfmAgeTo.trim().length() > 0) {
                                    str_lfmLookingFor = UserProfileFragment.this.getString(R.string.str_other_user_profile_look_for_value_full,
                                                po, lfmAgeFrom.trim(), lfmAgeTo.trim());
                                } else {
                                    // только от 18
                                    str_lfmLookingFor = UserProfileFragment.this.getString(R.string.str_other_user_profile_look_for_value_from,
                                            po, lfmAgeFrom.trim());
                                }
                            } else {
                                // только до 18
                                if (lfmAgeTo != null && lfmAgeTo.trim().length() > 0) {
                                    str_lfmLookingFor = UserProfileFragment.this.getString(R.string.str_other_user_profile_look_for_value_to,
                                            po, lfmAgeTo.trim());
                                } else {
                                    str_lfmLookingFor = UserProfileFragment.this.getString(R.string.str_other_user_profile_look_for_value_low, po);
                                }
                            }

                            str_lfmLookingFor += lfmText.length() > 0 ? lfmText : "";

                            // The text goes into the row's spanned slot, and the plain value is
                            // left null.
                            SpannableString spanRichText = new SpannableString(str_lfmLookingFor);

                            AttrRow row = new AttrRow(
                                    (UserBlock) want.getBlocks().get("meet"),
                                    new UserBlockAttr("m_search_params", ""),
                                    UserProfileFragment.this.getString(R.string.str_other_user_profile_look_for_name),
                                    null,
                                    spanRichText,
                                    null
                            );

                            // вставляем строку поиска после первого пункта
                            rows.add(1, row);

                            if (lfmFind != null) {
                                if (lfmFind.trim().length() > 0) {
                                    row = new AttrRow(
                                            (UserBlock) want.getBlocks().get("find"),
                                            new UserBlockAttr("find", ""),
                                            "",
                                            lfmFind,
                                            null
                                    );

                                    rows.add(2, row);
                                }
                            }
                            if(lfmSelfwr != null) {
                                if(lfmSelfwr.trim().length() > 0) {
                                    row = new AttrRow(
                                            (UserBlock) want.getBlocks().get("about"),
                                            new UserBlockAttr("about", ""),
                                            "",
                                            lfmSelfwr,
                                            null
                                    );
                                    // The self-description row follows the search-target row when
                                    // that exists, otherwise it takes index 2 right after the
                                    // "looking for" row.
                                    rows.add(lfmFind == null || lfmFind.trim().length() <= 0 ? 2 : 3, row);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
                return rows;
            }

            // Runs on completion of the row task; the base post-execute step is called by hand
            // because onPostExecute is routed here.
            protected void showRows(List<ProfileRow> rows) {
                super.onPostExecute(rows);

                // Rows are dropped when the fragment is no longer attached, since the layout may
                // be gone.
                if (!UserProfileFragment.this.isAdded()) return;

                // Holds the same monitor as the synchronized header and album methods, so row
                // rebuilding does not overlap them.
                synchronized (UserProfileFragment.this) {
                    profileAdapter.clearRows();

                    for (ProfileRow row : rows) {
                        // Rows without a block and rows from the "settings" block are not shown.
                        if (row.block == null) {
                            continue;
                        }
                        if ("settings".equals(row.block.name)) {
                            continue;
                        }
                        profileAdapter.addRow(row);
                    }
                    profileAdapter.notifyDataSetChanged();

                    LinearLayout linLay = (LinearLayout) rootView.findViewById(R.id.user_profile_list);
                    // Views added by an earlier run carry the "info" tag and are removed first, so
                    // repeated reloads do not stack duplicate rows.
                    for(int i=0; i<linLay.getChildCount(); i++) {
                        Object tag = linLay.getChildAt(i).getTag();
                        if("info".equals(tag)) {
                            linLay.removeViewAt(i);
                            i=0;
                        }
                    }

                    // Each adapter row is inflated with no recycled view and added directly to the
                    // LinearLayout, tagged for removal on the next run.
                    for (int i = 0; i < profileAdapter.getCount(); i++) {
                        View v = profileAdapter.getView(i, null, linLay);
                        v.setTag("info");
                        linLay.addView(v);
                    }
                }
            }
        }.executeThreadPool(new OtherUser[]{user});
    }

    /**
     * Pages gifts into the horizontal gift strip. The loader's callback stores a page in
     * pendingGifts and onAppendSuccess() moves it into the wrapped adapter, clearing that adapter
     * first when the page is the first one.
     */
    public class GiftsLoadingAdapter extends EndlessAdapter {
        private GiftManager loader;
        /**
         * Hand-off buffer between the loader callback and onAppendSuccess(); the callback replaces
         * it with the loaded list instead of merging.
         */
        private List<UserPhoto> pendingGifts = new ArrayList<UserPhoto>();
        private AtomicBoolean firstPage = new AtomicBoolean(true);
        private HListView giftList;


        public GiftsLoadingAdapter(Context context, ListAdapter adapter, GiftManager loader, HListView giftList) {
            super(context, adapter, R.layout.list_loading);
            this.loader = loader;
            this.giftList = giftList;
        }

        public GiftManager getLoader() {
            return loader;
        }

        @Override
        protected View createPendingView(ViewGroup parent) {
            View v = super.createPendingView(parent);
            if(v != null) {
                v.setVisibility(View.GONE);
            }
            return v;
        }

        /**
         * Marks the next page as the first and re-enables appending; reload() on the fragment
         * resets the loader count just before calling this.
         */
        public void reload() {
            firstPage.set(true);
            setKeepOnAppending(true);
        }

        @Override
        protected void onAppendFinished() {
            setKeepOnAppending(false);
        }

        @Override
        public boolean loadMore() {

            // firstPage is set here and read in onAppendSuccess(). When it is true, onAppendSuccess() empties the gift list
            // before appending, so a reload replaces the gifts instead of adding to them.
            firstPage.set(loader.loadedCount == 0);
            loader.loadGifts(new CountingLoadListener() {
                @Override
                public int onMessagesLoaded(List loaded) {
                    // A null result keeps the previous buffer, and the returned count is the size
                    // of whatever the buffer holds.
                    if (loaded != null) {
                        pendingGifts = loaded;
                    }
                    Log.e(TAG, "loadGifts: " + (loaded != null ? loaded.size() : 0) + " items");
                    return pendingGifts.size();
                }

                @Override
                public void onError(ApiResponse error) {
                    Log.e(TAG, "loadGifts error: " + error.message);
                }
            });

            // The return value tells the paging adapter whether more pages exist, as reported by
            // the loader after the load call.
            return loader.hasMore();
        }

        @Override
        public void onAppendSuccess() {
            if (firstPage.get()) {
                ((HorizontalGiftAdapter)getWrappedAdapter()).getGifts().clear();
            }
            // Pending gifts are appended once and then cleared, so a later onAppendSuccess() without a new load
            // adds nothing.
            if(pendingGifts.size()>0) {
                ((Appender) getWrappedAdapter()).addAll(pendingGifts);
                pendingGifts.clear();
            }
        }
    }

    /**
     * Picks one of two ARGB color pairs and the matching icon for the liked and unliked states.
     */
    private void updateLikeButton(boolean isLiked) {
        if (isLiked) {
            likeButton.setColorNormal(0xFF00E676);
            likeButton.setColorPressed(0xFF00D666);
            likeButton.setIcon(R.drawable.img_profile_liked_icon);

        } else {
            likeButton.setColorNormal(0xFFF34436);
            likeButton.setColorPressed(0xFFE33426);
            likeButton.setIcon(R.drawable.img_profile_like_icon);
        }
    }

    /**
     * Looks up the like and chat buttons and attaches their click handlers; it needs rootView and
     * mode to be set already.
     */
    private void setupButtons() {
        likeButton = (FloatingActionButton) rootView.findViewById(R.id.button_like);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(busy || user == null) return;
                if(isReady()) {
                    // Sends "2" when the viewer has already liked this user and "1" otherwise, so
                    // each tap sends the opposite of the current state.
                    sendLike(user.isOwnLiked() ? "2" : "1");
                    setReady(false);
                }
            }
        });
        chatButton = (FloatingActionButton) rootView.findViewById(R.id.button_chat);
        // In mode 1 the chat button is hidden with INVISIBLE; in every other mode its visibility
        // is left as inflated.
        if(mode == 1) {
            chatButton.setVisibility(mode == 1 ? View.INVISIBLE : View.VISIBLE);
        }
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isReady()) {
                    // A viewer who is not a live user is sent to phone entry first; after that,
                    // chat opens for a star viewer or when the other user allows messaging, and
                    // otherwise the restriction popup is shown.
                    if (!LPApplication.getInstance().getApiClient().getCurrentUser().isLiveUser) {
                        UserHomeActivity.getInstance().showPhoneEntry();
                    } else {
                        if (LPApplication.getInstance().getApiClient().getCurrentUser().isStar || user.isMessagingAllowed()) {
                            ChatFragment chatFragment = new ChatFragment();

                            chatFragment.setOtherUser(user);
                            UserHomeActivity.showFragment(chatFragment, "ru.zendavex.ui.CurrentChatFragment", false);
                            setReady(false);

                            LPApplication.logEvent("profile_message", null);
                        } else {
                            UserHomeActivity.getInstance().showChatRestrictionPopup(user);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends a like vote and updates the button from the server reply; it returns before touching
     * any view if the user, login or status is null.
     */
    private void sendLike(final String status) {
        Log.e(TAG, "start like:" + status);

        if (user == null || user.login == null || status == null) return;

        final View indicatorView = rootView.findViewById(R.id.loading_round_like);
        // The busy flag is raised before the request and cleared in both callbacks, so taps made
        // meanwhile are ignored.
        busy = true;
        indicatorView.setVisibility(View.VISIBLE);

        //отправляем лайк
        Log.e(TAG, "start like, likeNum " + status + " user.ownLike:" + user.ownLike);

        VoteSympathy vs = new VoteSympathy();
        vs.voteSympathy(activity, new VoteListener() {
            @Override
            public void onSuccess(String response) {
                // The reply is parsed as the new ownLike value; when both ownLike and userLike are
                // 1, the mutual sympathy popup is shown before the button is updated.
                user.ownLike = Integer.valueOf(response);

                Log.e(TAG, "end like, user.ownLike " + user.ownLike);
                hideLoadingView(indicatorView);
                if(user.ownLike == 1) {
                    if(user.userLike == 1) {
                        // мэтч
                        UserHomeActivity.getInstance().showMutualSympathyPopup(user);
                    }
                }
                updateLikeButton(user.ownLike == 1);
                LPApplication.logEvent("profile_like", null);
                busy = false;
            }

            @Override
            public void onError(ApiResponse apiResponse) {
                hideLoadingView(indicatorView);
                busy = false;
            }
        }, user.login, status, String.valueOf(0));
    }

    /**
     * Moves the hide onto the UI thread and delays it by 250 ms; nothing happens once the fragment
     * has no activity.
     */
    private void hideLoadingView(final View v) {
        if(getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.INVISIBLE);
                    }
                }, 250L);
            }
        });
    }

    @Override
    public boolean prepareMenu(Menu menu) {
        // Adds menu item 1 as an always-visible icon only when the fragment is attached, has a
        // user and mode is not 3; it returns true in every case.
        if(getActivity() != null && user != null && mode != 3) {
            menu.add(0, 1, 0, LPApplication.getInstance().getString(R.string.str_action_bar_menu_user_profile)).
                    setIcon(R.drawable.profile_popup_menu_icon).
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Nothing happens without a user or while isReady() is false, and menu item 1 is also
        // refused while a request is busy.
        if(user == null || !isReady()) return false;
        switch (menuItem.getItemId()) {
            case 1:
                if(busy) return false;
                // The popup is anchored on the activity view whose id equals the menu item id.
                final PopupMenu popupMenu = new PopupMenu(activity, getActivity().findViewById(menuItem.getItemId()));
                popupMenu.getMenuInflater().inflate(R.menu.manage_user_menu, popupMenu.getMenu());
                // One entry of each pair is removed, so the popup offers either add or remove for
                // favourites and either block or unblock, following the user's current flags.
                if(user.isFavourite()) {
                    popupMenu.getMenu().removeItem(R.id.user_to_favorite);
                } else {
                    popupMenu.getMenu().removeItem(R.id.user_from_favorite);
                }
                if(user.isBlocked()) {
                    popupMenu.getMenu().removeItem(R.id.user_block);
                } else {
                    popupMenu.getMenu().removeItem(R.id.user_unblock);
                }


                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.user_show_complain:
                                ComplainsFragment complainsFragment = new ComplainsFragment();
                                complainsFragment.setOtherUserLogin(user.login);
                                UserHomeActivity.showFragment(complainsFragment, "ru.zendavex.ui.ComplainsFragment", false);
                                break;
                            case R.id.user_from_favorite:
                            case R.id.user_to_favorite:
                                // Sends "fav" to add or "res" to remove. On success the favourite
                                // flag flips and the blocked and hidden flags are cleared locally;
                                // on failure only the error is logged.
                                new ProgressTask(null) {
                                    private ApiResponse response = null;

                                    @Override
                                    protected Object doInBackground(Object[] params) {
                                        return toggleFavourite((String[]) params);
                                    }

                                    @Override
                                    protected void onPostExecute(Object result) {
                                        onToggleDone((String) result);
                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        showDialog = false;
                                        setShowProgress(false);
                                        super.onPreExecute();
                                        // Busy is raised in pre-execute, on the UI thread, and
                                        // cleared in onToggleDone, which also rebuilds the options
                                        // menu.
                                        busy = true;
                                    }

                                    protected String toggleFavourite(String... userLpnAndCode) {
                                        response = LPApplication.getInstance().getApiClient().sendMapiParam(userLpnAndCode[0], userLpnAndCode[1]);
                                        if (!response.success) {
                                            Log.e(UserProfileFragment.TAG, "errno " + response.code + ", " + response.message);
                                        } else {
                                            user.favourite = !user.favourite;
                                            user.blocked = false;
                                            user.hidden = false;
                                        }
                                        return null;
                                    }

                                    protected void onToggleDone(String result) {
                                        super.onPostExecute(result);
                                        if(UserProfileFragment.this.getActivity() != null) UserProfileFragment.this.getActivity().invalidateOptionsMenu();
                                        busy = false;
                                    }
                                }.execute(new String[]{user.login, item.getItemId() == R.id.user_to_favorite ? "fav" : "res"});
                                break;
                            case R.id.user_block:
                            case R.id.user_unblock:
                                // Sends "blk" to block or the same "res" code to unblock. On
                                // success the blocked flag flips and the favourite and hidden
                                // flags are cleared, which keeps favourite and blocked from both
                                // being set locally.
                                new ProgressTask(null) {
                                    private ApiResponse response = null;

                                    @Override
                                    protected Object doInBackground(Object[] params) {
                                        return toggleBlock((String[]) params);
                                    }

                                    @Override
                                    protected void onPostExecute(Object result) {
                                        onToggleDone((String) result);
                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        showDialog = false;
                                        setShowProgress(false);
                                        super.onPreExecute();
                                        busy = true;
                                    }

                                    protected String toggleBlock(String... lpnAndCode) {
                                        response = LPApplication.getInstance().getApiClient().sendMapiParam(lpnAndCode[0], lpnAndCode[1]);
                                        if (!response.success) {
                                            Log.e(UserProfileFragment.TAG, "errno " + response.code + ", " + response.message);
                                        } else {
                                            user.blocked = !user.blocked;
                                            user.favourite = false;
                                            user.hidden = false;
                                        }
                                        return null;
                                    }

                                    protected void onToggleDone(String result) {
                                        super.onPostExecute(result);
                                        if(UserProfileFragment.this.getActivity() != null) UserProfileFragment.this.getActivity().invalidateOptionsMenu();
                                        busy = false;
                                    }
                                }.execute(new String[]{user.login, item.getItemId() == R.id.user_block ? "blk" : "res"});
                                break;
                            default:
                                break;
                        }
                        // Every popup choice is reported as handled, including ones that fall to
                        // the default case.
                        return true;
                    }
                });


                popupMenu.show();
                break;
            default:
                break;
        }
        // Returns false even after the popup is shown.
        return false;
    }

    public void setMode(int mode) {
        // Must be called before onCreateView to affect the chat button, the menu item and the
        // logged event.
        this.mode = mode;
    }

    public void setUser(OtherUser user) {
        // The passed user is used only for its uid: a stored row with that uid replaces it, with
        // its albums and blocks loaded; otherwise the passed object is kept and saved.
        OtherUser loaded = new Select().from(OtherUser.class).where("uid = ?", user.userId).executeSingle();
        if(loaded != null) {
            loaded.loadAlbumsAndBlocks();
            this.user = loaded;
        } else {
            this.user = user;
            this.user.saveAlbumsAndBlocks();
        }
        // The chosen user is indexed, and a view action built from the name and the indexing base
        // URL plus login is stored on the activity and started with Firebase user actions.
        IndexingService.indexUser(this.user);
        UserHomeActivity.appIndexing = com.google.firebase.appindexing.builders.Actions.newView(this.user.name,
                LPApplication.getInstance().getResources().getString(R.string.BASE_APP_INDEXING_URL) + this.user.login);
        com.google.firebase.appindexing.FirebaseUserActions.getInstance().start(UserHomeActivity.appIndexing);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The id and mode are saved only when the model has a database id; onCreateView reads both
        // back.
        if(user != null && user.getId() != null) {
            outState.putLong("other_user_id", user.getId());
            outState.putInt("mode", mode);
        }
    }

    @Override
    public void applyTopPadding() {
        // Clears padding and, when a user is set, starts the server refresh again.
        rootView.setPadding(0,0,0,0);
        if(user != null) {
            initState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Padding is cleared on every resume as well.
        rootView.setPadding(0,0,0,0);
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public void onVisible() {

    }

    /**
     * Opens a locked album with a password or its stored hash. A stored album row for this user
     * and album id first gets its photos loaded; then a serial task requests the photos and
     * handles the result.
     */
    private void unlockAlbum(final Album a, final String password, final String albumNameString) {
        Album existingAlbum = new Select().from(Album.class)
                .where("otherUser = ? and id = ?", user.userId, a.albumId)
                .executeSingle();
        if(existingAlbum != null) {
            a.loadPhotos();
        }
        new ProgressTask(null) {
            private Album album;
            private String passCrc;
            private String albumName;
            private String password;


            @Override
            protected Object doInBackground(Object[] objects) {
                return unlock(objects);
            }

            @Override
            protected void onPostExecute(Object result) {
                onUnlockResult((ApiResponse) result);
            }

            // Arguments arrive in the order passed to executeSerial: album, password, album name.
            protected ApiResponse unlock(Object... args) {
                album = (Album)args[0];
                albumName = (String)args[2];
                password = (String)args[1];

                // A stored hash is reused as is; otherwise the typed password is hashed with the
                // API client's secret.
                if(album.passCrc != null && album.passCrc.length() > 0) {
                    passCrc = album.passCrc;
                } else {
                    passCrc = LPApplication.getInstance().getApiClient().hashWithSecret(password);
                }

                ApiResponse response = LPApplication.getInstance().getApiClient().loadAlbumPhotos(user, album, passCrc);
                // -10: неверный пароль альбома
                if(response.success || response.code == -10) {
                    album.otherUser = user;
                    album.passCrc = response.code == -10 ? null : passCrc;
                    album.savePhotos();
                }
                return response;
            }

            protected void onUnlockResult(ApiResponse r) {
                super.onPostExecute(r);
                // Success rebuilds the album grids.
                if(r.success) {
                    refreshAlbums();
                } else {
                    // A re-prompt happens only for a password the user typed (silent unlocks pass
                    // null name and password), and the album's stored photos are then deleted.
                    if(albumName != null && password != null && r.code == -10) {
                        showPasswordDialog(album, albumName, R.string.str_other_user_profile_password_prompt_again);
                        if (album.getId() != null) {
                            new Delete().from(Photo.class).where("album = ?", album.getId()).execute();
                        }
                    }
                }
            }
        }.executeSerial(a, password, albumNameString);
    }

    /**
     * Runs on the UI thread through the activity's helper. The first prompt shows an input dialog;
     * the "again" prompt shows a toast with the album name instead.
     */
    private void showPasswordDialog(final Album album, final String albumNameString, final int promptRes) {
        UserHomeActivity.getInstance().asyncHelper.runOnUi(new Runnable() {
            @Override
            public void run() {
                if(promptRes != R.string.str_other_user_profile_password_prompt_again) {
                    AlertDialog.Builder dialog;
                    final View dialogLayout;
                    dialog = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.AlertDialogStyle);
                    dialogLayout = UserHomeActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_album_password, null);
                    ((TextView)dialogLayout.findViewById(R.id.album_prompt)).setText(Html.fromHtml(UserProfileFragment.this.getString(promptRes, albumNameString)));


                    dialog.setView(dialogLayout)
                            .setPositiveButton(R.string.str_other_user_profile_password_enter,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The keyboard is toggled before reading the field,
                                            // and the typed text is trimmed.
                                            LPApplication.toggleKeyboard(UserHomeActivity.getInstance(), 2, 0);

                                            final View cdv = dialogLayout;
                                            final Album ca = album;
                                            final String can= albumNameString;

                                            String albCrc = ((EditText)cdv.findViewById(R.id.album_password)).getText().toString().trim();

                                            // A non-empty password starts an unlock and closes the
                                            // dialog; an empty one, after 350 ms, calls this
                                            // method with the "again" prompt, which shows the
                                            // toast.
                                            if(albCrc.length() > 0) {
                                                unlockAlbum(ca, albCrc, can);
                                                dialog.dismiss();
                                            } else {
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showPasswordDialog(ca, can, R.string.str_other_user_profile_password_prompt_again);
                                                    }
                                                }, 350L);
                                            }
                                        }
                                    })
                            .setNegativeButton(R.string.str_other_user_profile_password_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    });

                    AlertDialog dia = dialog.create();
                    // Each dismissal hides the keyboard after 250 ms.
                    dia.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 0);
                                }
                            }, 250L);
                        }
                    });
                    dia.show();

                    // The keyboard is toggled right after show() so the password field can be
                    // typed into.
                    LPApplication.toggleKeyboard(UserHomeActivity.getInstance(), 2, 0);
                } else {
                    if(promptRes == R.string.str_other_user_profile_password_prompt_again) {
                        LPApplication.getInstance().showToast(UserProfileFragment.this.getString(R.string.str_other_user_profile_password_prompt_again_toast, albumNameString));
                    }
                }
            }
        });


    }
}

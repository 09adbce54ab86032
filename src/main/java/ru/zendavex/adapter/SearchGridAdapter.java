/*
 * Lays out two user lists in one list adapter as rows of a fixed column count. The first rows come
 * from nearby users, capped at maxSections rows, and the rest come from search results. getView
 * builds or reuses a cached row view, puts a section title on the first row of each part, inserts
 * a cached ad view on chosen rows, and binds each cell to one user or blanks it. The column count
 * and cell size are fixed in the constructor from application grid settings and orientation. The
 * lists change only through addAll, setNearbyUsers and the clear methods, none of which notify
 * observers, so callers must.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.Target;
import com.gamemeet.datingapp.best.date.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.SearchFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.MyTargetAdManager;

public class SearchGridAdapter extends BaseAdapter implements Appender<OtherUser> {

    private static final String TAG = "m";

    /**
     * Caps nearby users at this many rows, so at most maxSections times columns of them are shown.
     */
    private final int maxSections = 5;

    /**
     * Row views and cells are cached under position modulo this value, so the caches hold at most
     * 12 entries and rows 12 apart share one view.
     */
    private final int cellsPerSection = 12;

    public int columns;

    public int itemSize;

    /**
     * Number of rows used by nearby users; setNearbyUsers sets it and clearNearbyUsers resets it.
     */
    private int sectionCount;

    private LayoutInflater inflater;

    private ArrayList<OtherUser> nearbyUsers, searchUsers;

    private String nearMeTitle, title;

    /**
     * When true, no row shows a section title.
     */
    public boolean titlesHidden;

    private SearchFragment host;

    /**
     * Shared by every cell's touch listener, so a second press anywhere in the grid is ignored
     * until an up event, a cancel or the 100 ms reset clears it.
     */
    private boolean pressed = false;

    /**
     * For each cache key, the cells of the row view stored under the same key in sectionViews.
     */
    public HashMap<Integer, ArrayList<SearchCell>> sectionCells = new HashMap<Integer, ArrayList<SearchCell>>();

    public HashMap<Integer, View> sectionViews = new HashMap<Integer, View>();

    /**
     * Positions whose ad view may be reused; removeAdPosition drops an entry so the next bind of
     * that row creates a new ad view.
     */
    public HashMap<Integer, Integer> adPositions = new HashMap<Integer, Integer>();

    private HashMap<Integer, View> adViews = new HashMap<Integer, View>();

    private WeakReference<Fragment> hostRef;

    public SearchGridAdapter(SearchFragment host) {
        super();

        hostRef = new WeakReference<Fragment>(host);

        this.host = host;

        Context context = host.getActivity();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Landscape adds one column on tablets and three on phones to the configured grid column
        // count.
        columns = LPApplication.gridColumns + ((LPApplication.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) ? (LPApplication.isTablet ? 1 : 3) : 0);

        itemSize = LPApplication.getInstance().computeColumnWidth(6, 1, columns);

        nearMeTitle = context.getString(R.string.str_near_me);

        nearbyUsers = new ArrayList<OtherUser>();

        searchUsers = new ArrayList<OtherUser>();
    }

    @Override
    public int getCount() {
        // Example: sectionCount 2, columns 3 and 7 search users give 2 + 2 + 1 = 5 rows, with the
        // last search row holding one user.
        return sectionCount + ((searchUsers.size() / columns) + ((searchUsers.size() % columns) > 0 ? 1 : 0));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return getPageUsers(position);
    }

    /**
     * Maps a row to its slice of users: rows below sectionCount read nearbyUsers, and later rows
     * read searchUsers shifted down by sectionCount. The result is null when there are no rows at
     * all or the slice is empty.
     */
    public List<OtherUser> getPageUsers(int position) {
        if (getCount() == 0) return null;

        List result;
        // header or section
        if (position < sectionCount) {
            result = nearbyUsers;
        }
        // page
        else {
            position -= sectionCount;
            result = searchUsers;
        }

        return sublistPage(position, result);
    }

    /**
     * Returns a subList view backed by the list with up to columns users, or null when the row
     * starts at or past the end. Example: with columns 3 and size 7, row 2 starts at 6 and holds
     * only index 6.
     */
    private List<OtherUser> sublistPage(int position, List result) {
        int startPosition = position * columns;
        int count = columns;

        if (startPosition >= result.size()) {
            return null;
        }

        if (startPosition + count > result.size()) {
            count = result.size() - startPosition;
        }

        return result.subList(startPosition, startPosition + count);
    }

    /**
     * Titles go on row 0 and on the first search row; when sectionCount is 0 these are the same
     * row.
     */
    private boolean isSectionHeader(int position) {
        if (getPageUsers(position) == null || titlesHidden) return false;

        return position == 0 || position == sectionCount;
    }

    /**
     * Ads need a live UserHomeActivity with ads enabled and an ad helper. With MAX_ADS equal to N,
     * ads go on row 2 and on rows 2N, 3N and so on, because rows up to N fail the second test.
     */
    private boolean hasAd(int position) {
        if (getPageUsers(position) == null || UserHomeActivity.getInstance() == null || UserHomeActivity.getInstance().adsEnabled == false || UserHomeActivity.getInstance().adHelper == null)
            return false;

        return position == 2 || (position > MyTargetAdManager.MAX_ADS && (position % MyTargetAdManager.MAX_ADS == 0));
    }

    /**
     * Row 0 gets the near-me title only when nearby users exist; otherwise the search list starts
     * at row 0 and gets the search title.
     */
    private String sectionTitle(int position) {
        List<OtherUser> pageUsers = getPageUsers(position);

        if (pageUsers == null)
            return null;

        if (position == 0) {
            return (nearbyUsers.size() > 0) ? getNearMeTitle() : getSearchTitle();
        }

        if (isSectionHeader(position))
            return getSearchTitle();

        return null;
    }

    private String getNearMeTitle() {
        return nearMeTitle;
    }

    private String getSearchTitle() {
        return title;
    }

    /**
     * Search title shown on the first search row; it stays null until set.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Holds one cell's views and binding state: userId is the login bound now, bound says whether
     * the text views are visible, and loadRequest is the pending image load that a blank bind
     * clears.
     */
    public class SearchCell {
        String userId;
        ImageView photo;
        TextView name;
        TextView age;
        ViewGroup distanceContainer;
        ImageView online;
        TextView distance;
        boolean bound;
        Target<GlideDrawable> loadRequest;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is not used; rows come from the adapter's own cache instead.
        final List<OtherUser> pageUsers = getPageUsers(position);

        View view;
        final ArrayList<SearchCell> cells;

        // row views are cached per position modulo cellsPerSection and reused only when built for the current column count
        if (sectionCells.get(position % cellsPerSection) == null || sectionCells.get(position % cellsPerSection).size() != columns) {
            view = inflater.inflate(R.layout.view_row_search_grid_section, parent, false);

            ViewGroup itemRoot = (ViewGroup) view.findViewById(R.id.search_grid_section_row_root);

            cells = new ArrayList<SearchCell>();

            for (int i = 0; i < columns; i++) {
                // Each cell's child views get tags ending in the column index and are then found
                // by those tags; the photo is the first child of the photo container.
                View parentPhoto = inflater.inflate(R.layout.view_row_search_item, null, false);

                parentPhoto.findViewById(R.id.search_grid_section_row_photo).setTag("idPhoto_" + i);
                parentPhoto.findViewById(R.id.search_grid_section_row_name).setTag("idName_" + i);
                parentPhoto.findViewById(R.id.search_grid_section_row_age).setTag("idAge_" + i);
                parentPhoto.findViewById(R.id.distance_container).setTag("idDistanceContainer_" + i);
                parentPhoto.findViewById(R.id.search_grid_section_online).setTag("idOnline_" + i);
                parentPhoto.findViewById(R.id.search_grid_section_row_distance).setTag("idDistance_" + i);

                SearchCell searchCell = new SearchCell();
                searchCell.photo = (ImageView) ((ViewGroup) parentPhoto.findViewWithTag("idPhoto_" + i)).getChildAt(0);
                searchCell.name = (TextView) parentPhoto.findViewWithTag("idName_" + i);
                searchCell.age = (TextView) parentPhoto.findViewWithTag("idAge_" + i);
                searchCell.distanceContainer = (ViewGroup) parentPhoto.findViewWithTag("idDistanceContainer_" + i);
                searchCell.online = (ImageView) parentPhoto.findViewWithTag("idOnline_" + i);
                searchCell.distance = (TextView) parentPhoto.findViewWithTag("idDistance_" + i);
                // Starts as bound so that a first bind with no user hides the text views.
                searchCell.bound = true;

                // Cells show the current user's default drawable until an image loads.
                searchCell.photo.setImageDrawable(ImageLoaderHelper.getInstance().getDefaultDrawable(LPApplication.getInstance().getApiClient().getCurrentUser()));

                applySize(searchCell.photo);

                itemRoot.addView(parentPhoto);

                cells.add(searchCell);

                // Does nothing while the host is not ready. It returns false for every event, so
                // the photo's own touch handling still runs after the press feedback given here.
                searchCell.photo.setOnTouchListener(
                        new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(final View v, MotionEvent event) {
                                if (!host.isReady()) {
                                    return false;
                                }

                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        // A first down dims the photo and marks a press; a repeat
                                        // down within 100 ms, or before an up or cancel, is
                                        // ignored.
                                        if (!pressed) {
                                            v.setAlpha(0.5f);
                                            pressed = true;

                                            //отслеживаем короткотькое нажатие
                                            new Handler().postDelayed(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            pressed = false;
                                                        }
                                                    }, 100
                                            );

                                        } else { //повторное нажатие - игнорируем
                                            return false;
                                        }

                                        break;

                                    case MotionEvent.ACTION_UP:
                                        // Up fires the click listener set in bindCell, which opens
                                        // the profile, and then restores full opacity.
                                        v.callOnClick();
                                        v.setAlpha(1.0f);
                                        pressed = false;
                                        break;
                                    case MotionEvent.ACTION_CANCEL:
                                        v.setAlpha(1.0f);
                                        pressed = false;
                                        break;

                                }

                                v.requestLayout();
                                return false;
                            }
                        }
                );

            }

            // The row consumes the down events that reach it, so they are not passed on to the
            // list's own item handling.
            view.findViewById(R.id.search_grid_section_row).setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return motionEvent.getAction() == MotionEvent.ACTION_DOWN;
                        }
                    }
            );

            // The new row and its cells replace any earlier entry under this key.
            sectionCells.put(position % cellsPerSection, cells);
            sectionViews.put(position % cellsPerSection, view);

        } else {
            cells = sectionCells.get(position % cellsPerSection);
            view = sectionViews.get(position % cellsPerSection);
            view.setAlpha(1);
        }

        TextView title = (TextView) view.findViewById(R.id.search_grid_section_row_title);
        // Every row has a title view; it is hidden on rows that are not section headers.
        if (isSectionHeader(position)) {
            title.setText(sectionTitle(position));
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }

        ViewGroup adPlaceholder = (ViewGroup) view.findViewById(R.id.search_grid_section_row_ad_placeholder);
        if (hasAd(position)) {
            // The ad view is created once per position. On later binds of that position it is
            // re-attached if the cached row shows something else; removeAdPosition allows it to be recreated.
            View adView = adViews.get(position);
            if (adPositions.get(position) == null || adView == null) {
                adView = UserHomeActivity.getInstance().adHelper.createAdView(position);
                adViews.put(position, adView);
                adPositions.put(position, position);
            }
            adPlaceholder.setVisibility(View.VISIBLE);
            // A view can have only one parent, so the ad view is detached from any other row
            // before it is added, and placeholder content from another position is cleared first.
            if (adView.getParent() != adPlaceholder) {
                adPlaceholder.removeAllViews();
                if (adView.getParent() != null) ((ViewGroup) adView.getParent()).removeView(adView);
                adPlaceholder.addView(adView);
            }
        } else {
            adPlaceholder.setVisibility(View.GONE);
        }

        adPlaceholder.invalidate();
        adPlaceholder.requestLayout();

        // Columns beyond the row's users, as on a short last row, are bound to null and blanked.
        for (int i = 0; i < columns; i++) {
            bindCell(i, (pageUsers != null && pageUsers.size() > i) ? pageUsers.get(i) : null, cells);
        }

        return view;
    }

    public void removeAdPosition(Integer position){
        adPositions.remove(position);
    }

    private void bindCell(int index, final OtherUser user, ArrayList<SearchCell> cells) {
        // Skips rebinding when the cell already shows this login, so scrolling does not restart
        // its image load; other fields of a user with the same login are not refreshed.
        if (user != null && cells.get(index).userId != null && cells.get(index).userId.equals(user.login)) {
            return;
        }

        ImageView photo = cells.get(index).photo;
        TextView name = cells.get(index).name;
        TextView age = cells.get(index).age;
        ViewGroup distanceContainer = cells.get(index).distanceContainer;
        ImageView online = cells.get(index).online;
        TextView distance = cells.get(index).distance;

        if (user == null) {
            // A blank cell clears its pending image request and drops the reference.
            if (cells.get(index).loadRequest != null) {
                cells.get(index).loadRequest.getRequest().clear();
                cells.get(index).loadRequest = null;
            }

            // The text views are hidden and the photo reset only once per run of blank binds,
            // tracked by bound; the default drawable and null userId are set every time.
            if (cells.get(index).bound) {
                setVisibilityAll(View.INVISIBLE, name, age, distanceContainer, online, distance);
                cells.get(index).bound = false;

                photo.setPadding(0, 0, 0, 0);

                photo.setBackgroundResource(R.color.white);

                photo.setOnClickListener(null);
            }

            cells.get(index).photo.setImageDrawable(ImageLoaderHelper.getInstance().getDefaultDrawable(LPApplication.getInstance().getApiClient().getCurrentUser()));

            cells.get(index).userId = null;

            return;
        }

        // Records the login so that the next bind of the same user can return early.
        cells.get(index).userId = new String(user.login);

        if (!cells.get(index).bound) {
            setVisibilityAll(View.VISIBLE, name, age, distanceContainer, online, distance);

            cells.get(index).bound = true;
        }

        // Example: a name with trailing spaces and age 25 shows the trimmed name followed by a
        // comma and space, with age text 25; age 0 shows the bare trimmed name and an empty age; a
        // null name shows a fixed placeholder.
        name.setText((user.name != null) ? user.name.trim() + ((user.age > 0) ? ", " : "") : "имя неизвестно");

        age.setText((user.age > 0) ? String.valueOf(user.age) : "");

        online.setImageResource(user.getOnlineIconRes(false));

        String distanceText = LPApplication.getInstance().formatDistance(user.distance);

        // A null from formatDistance hides the whole distance container.
        if (distanceText != null) {
            distanceContainer.setVisibility(View.VISIBLE);
            distance.setText(distanceText);
        } else {
            distanceContainer.setVisibility(View.GONE);
        }

        photo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opening a profile clears the host's ready flag, so later taps and
                        // touches are ignored until the flag is set again.
                        if (host.isReady()) {
                            host.openProfile(user);
                            host.setReady(false);
                        }
                    }
                }
        );

        // The returned target is kept so that a later blank bind of this cell can clear it.
        cells.get(index).loadRequest = ImageLoaderHelper.getInstance().loadUserImage(user, photo, 300, false, null);
    }

    /**
     * Changes the view's existing layout params in place to an itemSize square, so the view must
     * already have params.
     */
    private void applySize(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = itemSize;
        layoutParams.width = itemSize;
    }

    /**
     * Null entries are skipped.
     */
    public static void setVisibilityAll(int visibility, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    @Override
    public int addAll(Collection<? extends OtherUser> collection) {
        // Appends search results and returns the count passed in, not the new total; observers are
        // not notified.
        addAllTo(collection, searchUsers);

        return collection.size();
    }

    public void setNearbyUsers(Collection<? extends OtherUser> collection) {
        // Appends rather than replaces, then recounts rows. Example: columns 4 and 10 nearby users
        // give 2 + 1 = 3 rows, while 30 users would give 8, capped at 5.
        addAllTo(collection, nearbyUsers);

        sectionCount = (nearbyUsers.size() / columns) + ((nearbyUsers.size() % columns != 0) ? 1 : 0);

        if (sectionCount > maxSections)
            sectionCount = maxSections;
    }

    /**
     * A null collection leaves the list unchanged.
     */
    private void addAllTo(Collection<? extends OtherUser> collection, List list) {
        if (collection != null) list.addAll(collection);
    }

    public void clearSearchUsers() {
        // Leaves the cached row views and ad views as they are.
        searchUsers.clear();
    }

    public void clearNearbyUsers() {
        nearbyUsers.clear();
        // Resetting sectionCount makes every row read from searchUsers again.
        sectionCount = 0;
    }

    public ArrayList<OtherUser> getNearbyUsers() {
        return nearbyUsers;
    }

    public ArrayList<OtherUser> getSearchUsers() {
        return searchUsers;
    }

}

/*
 * Feeds a horizontal strip of user avatars from a list of OtherUser through the BaseAdapter API.
 * The constructor fixes a square item size from a column count that depends on tablet and
 * orientation. getView inflates and sizes a row per call, making position 0 wider with its content
 * pushed right, and bindUser fills in name, online icon, distance and avatar. notifyDataSetChanged
 * also drives the optional progress bar, spinning it while the list is empty.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import java.util.ArrayList;
import java.util.Collection;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.user.OtherUser;

public class SearchListAdapter extends BaseAdapter implements Appender<OtherUser> {

    /**
     * Static, so once any constructor sets the tablet value of 6 it stays for every later
     * instance.
     */
    public static int maxVisibleItems = 4;
    /**
     * Side length in pixels of each square item, computed once in the constructor.
     */
    public int itemWidth;
    private static final String TAG = "u";
    private final Context context;
    private ArrayList<OtherUser> users;
    private final LayoutInflater inflater;
    private ProgressBar loadingBar;

    public SearchListAdapter(Context context, ArrayList<OtherUser> users,
                             ProgressBar progressBar) {
        this.users = users;
        this.context = context;

        if (LPApplication.isTablet) {
            maxVisibleItems = 6;
        }

        // Landscape (screenOrientation 2) adds columns: 2 on tablets and 4 on phones. A phone
        // therefore passes 4 in portrait and 8 in landscape, and a tablet 6 and 8.
        itemWidth = LPApplication.getInstance().computeColumnWidth(0, 0,
                maxVisibleItems +
                        (LPApplication.screenOrientation == 2 ?
                                (LPApplication.isTablet ? 2 : 4) : 0));

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadingBar = progressBar;
    }

    public ArrayList<OtherUser> getUsers() {
        return users;
    }

    @Override
    public void notifyDataSetChanged() {
        // An empty list is treated as still loading, so the bar spins and shows. Once any user
        // exists, the bar stops and turns INVISIBLE, which keeps its space.
        if (loadingBar != null) {
            if (getCount() > 0) {
                loadingBar.clearAnimation();
                loadingBar.setVisibility(View.INVISIBLE);

            } else {
                loadingBar.startAnimation(LPApplication.getInstance().getRotateAnimation());
                loadingBar.setVisibility(View.VISIBLE);
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int i) {
        return getUser(i);
    }

    public OtherUser getUser(int i) {
        // Negative or too large indexes return null.
        return i < 0 || i >= users.size() ? null : this.users.get(i);
    }

    public View getView(final int pos, View convertView, ViewGroup parent) {
        final OtherUser user = getUser(pos);
        // A new row is inflated on every call, so the layout params and padding changed below
        // always start from the XML values and nothing set for one position carries over to
        // another.
        convertView = inflater.inflate(R.layout.view_row_search_result_horiz, parent, false);

        RowHolder rowHolder = new RowHolder();

        rowHolder.nameView = (TextView) convertView.findViewById(R.id.search_name);
        rowHolder.onlineView = (ImageView) convertView.findViewById(R.id.search_online);
        rowHolder.photosDistanceView = (TextView) convertView.findViewById(R.id.search_photos_distance);
        rowHolder.buttonImage = (ImageView) convertView.findViewById(R.id.search_result_horiz_item_btn_image);
        rowHolder.distanceContainer = (LinearLayout) convertView.findViewById(R.id.distance_container);

        convertView.setTag(rowHolder);

        // Items are square: the height equals itemWidth at every position.
        ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
        layoutParams.height = itemWidth;
        if (pos != 0) {
            layoutParams.width = itemWidth;
            RelativeLayout.LayoutParams imageButtonParams = (RelativeLayout.LayoutParams) rowHolder.buttonImage.getLayoutParams();
            imageButtonParams.leftMargin = 0;

            RelativeLayout.LayoutParams imageNameParams = (RelativeLayout.LayoutParams) rowHolder.nameView.getLayoutParams();
            imageNameParams.leftMargin = 0;
            // Integer division comes first, so itemWidth 100 gives 100/7*6 = 84.
            imageNameParams.width = itemWidth / 7 * 6;

            RelativeLayout.LayoutParams distContaineParams = (RelativeLayout.LayoutParams) rowHolder.distanceContainer.getLayoutParams();
            distContaineParams.leftMargin = 10;

        } else {
            // The first item is wider and its content is shifted right
            int width = itemWidth;
            // With itemWidth 100, the first item is 125 wide, the button and name start 75 in, and
            // the distance box starts 100-20+10 = 90 in.
            layoutParams.width = width + width / 4;

            RelativeLayout.LayoutParams imageButtonParams = (RelativeLayout.LayoutParams) rowHolder.buttonImage.getLayoutParams();
            imageButtonParams.leftMargin = width - width / 4;

            RelativeLayout.LayoutParams imageNameParams = (RelativeLayout.LayoutParams) rowHolder.nameView.getLayoutParams();
            imageNameParams.leftMargin = width - width / 4;
            imageNameParams.width = width / 7 * 6;

            RelativeLayout.LayoutParams distContaineParams = (RelativeLayout.LayoutParams) rowHolder.distanceContainer.getLayoutParams();
            distContaineParams.leftMargin = width - width / 5 + 10;

            // Position 0 also reveals the want_there_container found in the list's parent's
            // parent, if there is one.
            View want_there_container = ((View) parent.getParent()).findViewById(R.id.want_there_container);
            if (want_there_container != null) {
                want_there_container.setVisibility(View.VISIBLE);
            }
        }

        // Binding is skipped when the position has no user or the row lacks one of these views,
        // which leaves the row as inflated.
        if (user != null && rowHolder != null &&
                rowHolder.buttonImage != null && rowHolder.nameView != null && rowHolder.photosDistanceView != null &&
                rowHolder.onlineView != null) {
            bindUser(user, rowHolder.buttonImage, rowHolder.nameView, rowHolder.onlineView,
                    rowHolder.distanceContainer, rowHolder.photosDistanceView, pos);
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public int addAll(Collection<? extends OtherUser> collection) {
        // A null collection adds nothing and returns 0. Like clear(), this does not notify.
        if (collection == null) {
            return 0;
        }
        users.addAll(collection);
        return collection.size();
    }

    public void clear() {
        users.clear();
    }

    private class RowHolder {
        ImageView buttonImage;
        TextView nameView;
        ImageView onlineView;
        TextView photosDistanceView;
        LinearLayout distanceContainer;
    }

    private void bindUser(final OtherUser user, ImageView buttonImage,
                          TextView nameView,
                          ImageView onlineView, LinearLayout distanceContainer,
                          TextView photosDistanceView, int pos) {
        if (user != null) {
            SearchGridAdapter.setVisibilityAll(View.VISIBLE, buttonImage, nameView, onlineView, photosDistanceView, distanceContainer);

            nameView.setMaxWidth(itemWidth);
            // Name and age are always joined with a comma, so name " Alex " with age 25 gives
            // "Alex, 25".
            nameView.setText(user.name == null ? "имя неизвестно" : user.name.trim() + ", " + user.age);

            onlineView.setImageResource(user.getOnlineIconRes(false));

            String distanceText = LPApplication.getInstance().formatDistance(user.distance);

            if (distanceText != null) {
                distanceContainer.setVisibility(View.VISIBLE);
                photosDistanceView.setText(distanceText);
            } else {
                distanceContainer.setVisibility(View.GONE);
            }

            ViewGroup.LayoutParams buttonImageParams = buttonImage.getLayoutParams();
            // Star users get 2dp of padding over an orange background, which shows as a frame
            // around the photo. Other users keep the inflated defaults, since rows are never
            // reused.
            if (user.isStar) {
                int padding = LPApplication.getInstance().dpToPx(2);
                buttonImage.setPadding(padding, padding, padding, padding);
                buttonImage.setBackgroundColor(context.getResources().getColor(R.color.orange));
            }

            buttonImageParams.width = itemWidth;
            buttonImageParams.height = itemWidth;

            // Loads the mini avatar into the square button, with the stub chosen for this user by
            // getDefaultPhotoRes.
            ImageLoaderHelper.getInstance().loadImageWithSize(user.getMiniAvatarUrl(), buttonImage,
                    ImageLoaderHelper.getInstance().getDefaultPhotoRes(user), true, 300,
                    null, null, 5, 0, 0);

        } else {
            SearchGridAdapter.setVisibilityAll(View.GONE, buttonImage, nameView, onlineView, photosDistanceView, distanceContainer);
        }
    }

    public int getItemWidth() {
        return this.itemWidth;
    }
}

/*
 * Renders a list of OtherUser entries as RecyclerView cells whose layout, badges and photo shape
 * follow one adapter-wide display mode. The mode is also the view type, so onCreateViewHolder
 * picks the small, middle or large row layout. onBindViewHolder fills that row, routes profile and
 * chat taps through the host fragment's ready flag, and loads the avatar at imageWidth. Mode 2
 * keeps the photo's aspect ratio, and the other modes crop it square. Changing the width or mode
 * while items exist requests the first 50 avatars, and loadedUserIds records which users' photos
 * have already arrived.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.Target;
import com.gamemeet.datingapp.best.date.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.backend.image.ImageLoadingListener;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.ChatFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.UserProfileFragment;

public class SearchGridAdapter2 extends RecyclerView.Adapter<SearchGridAdapter2.GridViewHolder>
        implements Appender<OtherUser> {

    private final LayoutInflater inflater;
    private ArrayList<OtherUser> users;
    /**
     * Held weakly; every click handler checks get() for null before using the fragment.
     */
    private WeakReference<BaseFragment> host;
    private WeakReference<RecyclerView> recyclerView;
    private int columnCount = 1;
    /**
     * Logins whose avatar has finished loading at least once. A login in this set is bound with no
     * stub and a 0 instead of 300, so cells scrolled back into view skip the first-load treatment.
     * Only the load callbacks add to it, and clear() leaves it intact.
     */
    private HashSet<String> loadedUserIds = new HashSet<>();
    /**
     * Pixel width of each photo, used both in the size part of the image URL and for the photo
     * view's layout params.
     */
    private int imageWidth;
    /**
     * Value 3 selects the small layout, 2 the middle one, and any other value the large one. The
     * value also decides which badges and buttons show.
     */
    private int displayMode;

    public SearchGridAdapter2(ArrayList<OtherUser> users, int columnCount, BaseFragment fragment,
                              RecyclerView recyclerView) {
        this.users = users;
        this.host = new WeakReference<>(fragment);
        this.recyclerView = new WeakReference<>(recyclerView);
        this.columnCount = columnCount;

        inflater = (LayoutInflater) LPApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Stable ids come from userId, so each user should appear only once in the list for
        // RecyclerView to match rows to items.
        setHasStableIds(true);
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View row;
        // viewType is always the current displayMode (see getItemViewType), so after a mode change
        // and a notify, freshly inflated rows get the matching size.
        if (viewType == 3) {
            row = inflater.inflate(R.layout.view_row_search_page_item_small_size, parent, false);
        } else if (viewType == 2) {
            row = inflater.inflate(R.layout.view_row_search_page_item_middle_size, parent, false);
        } else {
            row = inflater.inflate(R.layout.view_row_search_page_item_large_size, parent, false);
        }
        return new GridViewHolder(row);
    }

    @Override
    public void onBindViewHolder(final GridViewHolder holder, final int position) {
        final OtherUser user = getUser(position);
        // The comma is added only when an age exists, because the age goes into its own view. Name
        // " Alex " with age 25 shows "Alex, " and "25"; with age 0 it shows "Alex" and an empty
        // age. A null name shows the fixed placeholder text with no comma.
        String personContainerText =
                user.name == null ? "имя неизвестно" : user.name.trim() + (user.age > 0 ? ", " : "");
        holder.nameView.setText(personContainerText);
        holder.ageView.setText(user.age > 0 ? String.valueOf(user.age) : "");

        // Mode 1 always shows the icon chosen by getOnlineIconRes; other modes show the round icon
        // only for online users and remove it for everyone else.
        if (displayMode == 1) {
            holder.onlineIcon.setImageResource(user.getOnlineIconRes(false));
            holder.onlineIcon.setVisibility(View.VISIBLE);
        } else {
            if (user.online) {
                holder.onlineIcon.setImageResource(R.drawable.round_online_icon);
                holder.onlineIcon.setVisibility(View.VISIBLE);
            } else {
                holder.onlineIcon.setVisibility(View.GONE);
            }
        }
        String distanceText = LPApplication.getInstance().formatDistance(user.distance);

        // Distance appears only when formatDistance returns text and the mode is not 3; status
        // likewise hides in mode 3 or when it is null or empty.
        if (distanceText != null && displayMode != 3) {
            holder.distanceContainer.setVisibility(View.VISIBLE);
            holder.distanceView.setText(distanceText);
        } else {
            holder.distanceContainer.setVisibility(View.GONE);
        }

        if (user.status == null || user.status.isEmpty() ||
                displayMode == 3) {
            holder.statusView.setVisibility(View.GONE);

        } else {
            holder.statusView.setVisibility(View.VISIBLE);
            holder.statusView.setText(user.status);
        }

        ((View)holder.photo.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host's ready flag blocks repeated taps: the first tap clears it before
                // opening the profile, and later taps return here until something sets it back.
                if (host.get() == null || !host.get().isReady()) {
                    return;
                }
                host.get().setReady(false);

                UserProfileFragment profile = new UserProfileFragment();
                profile.setUser(user);
                UserHomeActivity.showFragment(profile, "ru.zendavex.ui.OtherUserProfileFragment", false);
                host.get().setReady(false);
            }
        });

        // The container becomes INVISIBLE rather than GONE so it keeps its space in the layout,
        // while the crown is removed entirely.
        holder.premiumContainer.setVisibility(user.isStar ? View.VISIBLE : View.INVISIBLE);
        holder.premiumCrown.setVisibility(user.isStar ? View.VISIBLE : View.GONE);

        if (user.photoCount > 0 && displayMode != 3) {
            holder.photoCountContainer.setVisibility(View.VISIBLE);
            holder.photoCountView.setText(String.valueOf(user.photoCount));

        } else {
            holder.photoCountContainer.setVisibility(View.GONE);
        }

        // The chat button is shown and wired only in mode 1.
        if (displayMode == 1) {
            holder.openChatButton.setVisibility(View.VISIBLE);
            holder.openChatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (host.get() == null || !host.get().isReady()) {
                        return;
                    }
                    // Checks run in order. A current user who is not live is sent to phone entry.
                    // Next, a non-star current user may message only users who allow it. Only
                    // after both checks does the chat open, the host's ready flag get cleared and
                    // the event get logged.
                    if (!LPApplication.getInstance().getApiClient().getCurrentUser().isLiveUser) {
                        UserHomeActivity.getInstance().showPhoneEntry();
                        return;
                    }
                    if (!LPApplication.getInstance().getApiClient().getCurrentUser().isStar && !user.isMessagingAllowed()) {
                        UserHomeActivity.getInstance().showChatRestrictionPopup(user);
                        return;
                    }
                    ChatFragment chatFragment = new ChatFragment();
                    chatFragment.setOtherUser(user);
                    UserHomeActivity.showFragment(chatFragment, "ru.zendavex.ui.CurrentChatFragment", false);
                    host.get().setReady(false);

                    LPApplication.logEvent("profile_message", null);
                }
            });
        } else {
            holder.openChatButton.setVisibility(View.GONE);
        }

        // Mode 2 asks for a fixed width and an open height, so imageWidth 300 gives size "300x0".
        // The encoded name replaces the last "@" in avatarUrl.
        if (displayMode == 2) {
            String size = imageWidth + "x0";
            String imageName = ImageLoaderHelper.xorEncode(user.userId, size);
            String fullPhotoUrl = LPApplication.replaceLast(user.avatarUrl, "@", imageName);

            // Until a user's photo has loaded once, the sex-based stub and the value 300 are
            // passed; after that both become 0. sexId 1 picks the male stub and any other value
            // the female one.
            holder.imageTarget =
                    ImageLoaderHelper.getInstance().loadImageWithSize(fullPhotoUrl, holder.photo,
                            loadedUserIds.contains(user.login) ? 0 :
                                    (user.sexId == 1 ?
                                            R.drawable.stub_default_user_male : R.drawable.stub_default_user_female),
                            true, !loadedUserIds.contains(user.login) ? 300 : 0,
                            null, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingComplete(String s,
                                                              View view,
                                                              GlideDrawable drawable) {
                                    loadedUserIds.add(user.login);
                                    // Height follows the photo's aspect ratio at the fixed width:
                                    // a 600x800 drawable at imageWidth 300 gives 800/600*300 =
                                    // 400, truncated to an int.
                                    int height = (int) ((float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth() * imageWidth);
                                    holder.photo.getLayoutParams().height
                                            = height;
                                    holder.photo.setImageDrawable(drawable);
                                }
                            }, 5, 0, 0);

            // Until the load completes, the photo keeps imageWidth and wraps its height. The view
            // two levels up is also pinned to imageWidth so the cell matches the photo's width.
            holder.photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.photo.getLayoutParams().width = imageWidth;
            holder.photo.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            ((View)holder.photo.getParent().getParent()).getLayoutParams().width = imageWidth;
        } else {
            // Other modes request a square crop, so imageWidth 300 gives "300x300|c". The photo
            // and its parent are sized imageWidth on both sides.
            String size = imageWidth + "x" + imageWidth + "|c";
            String imageName = ImageLoaderHelper.xorEncode(user.userId, size);
            String fullPhotoUrl = LPApplication.replaceLast(user.avatarUrl, "@", imageName);

            holder.imageTarget =
                    ImageLoaderHelper.getInstance().loadImageWithSize(fullPhotoUrl, holder.photo,
                            loadedUserIds.contains(user.login) ? 0 :
                                    (user.sexId == 1 ? R.drawable.stub_default_user_male : R.drawable.stub_default_user_female),
                            true, !loadedUserIds.contains(user.login) ? 300 : 0,
                            null, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingComplete(String s, View view,
                                                              GlideDrawable drawable) {
                                    loadedUserIds.add(user.login);
                                    holder.photo.getLayoutParams().width
                                            = imageWidth;
                                    holder.photo.getLayoutParams().height
                                            = imageWidth;
                                    holder.photo.setImageDrawable(drawable);
                                }
                            }, 5, imageWidth, 0);

            // These square sizes are set before the load finishes so the cell has its final size
            // at once; the completion callback sets the same values again.
            holder.photo.getLayoutParams().width = imageWidth;
            holder.photo.getLayoutParams().height = imageWidth;

            holder.photo.setScaleType(ImageView.ScaleType.CENTER_CROP);

            ((View) holder.photo.getParent()).getLayoutParams().width = imageWidth;
            ((View) holder.photo.getParent()).getLayoutParams().height = imageWidth;
        }
    }

    @Override
    public boolean onFailedToRecycleView(GridViewHolder holder) {
        Log.v("TEST", "onFailedToRecycleView:" + holder);
        // Returning true tells RecyclerView to recycle the holder even though one of its views
        // still has transient state, such as a running animation.
        return true;
    }

    @Override
    public void onViewRecycled(GridViewHolder holder) {
        Log.v("TEST", "onViewRecycled:" + holder);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position shares one view type: the current display mode.
        return displayMode;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return users != null ? users.size() : 0;
    }

    public OtherUser getUser(int i) {
        // Indexes past the end of the list, or any index when there is no list, return null.
        return users == null || i >= users.size() ? null : users.get(i);
    }

    @Override
    public long getItemId(int position) {
        return users.get(position).userId;
    }

    @Override
    public int addAll(Collection<? extends OtherUser> collection) {
        // Appends without notifying, so the caller must call a notify method; the returned count
        // is the size of the given collection.
        users.addAll(collection);
        return collection.size();
    }

    /**
     * Empties the user list, which is the same list object passed to the constructor, but not
     * loadedUserIds, and does not notify.
     */
    public void clear() {
        users.clear();
    }

    public void setImageWidth(int imageWidth) {
        // A width change while items exist requests prefetchImages; the field is assigned
        // afterwards in every case. setDisplayMode below follows the same pattern.
        if (this.imageWidth != imageWidth) {
            if (getItemCount() > 0) {
                prefetchImages();
            }
        }
        this.imageWidth = imageWidth;
    }

    public void setDisplayMode(int displayMode) {
        if (this.displayMode != displayMode) {
            if (getItemCount() > 0) {
                prefetchImages();
            }
        }
        this.displayMode = displayMode;
    }

    private void prefetchImages() {
        // Covers at most the first 50 positions; getUser returns null past the end, so a shorter
        // list just skips the rest.
        int visibleItemCount = 50;
        for (int i = 0; i < visibleItemCount; i++) {
            OtherUser user = getUser(i);
            if (user == null) {
                continue;
            }
            // Builds the size string the same way onBindViewHolder does for the current mode, so
            // the requests go to the same URLs the cells will bind.
            String size = imageWidth + (displayMode == 2 ?
                    "x0" : "x" + imageWidth + "|c");
            String imageName = ImageLoaderHelper.xorEncode(user.userId, size);
            String fullPhotoUrl = LPApplication.replaceLast(user.avatarUrl, "@", imageName);

            // No target view, stub or listener is passed, so the call only issues the load
            // request.
            ImageLoaderHelper.getInstance().loadImageWithSize(fullPhotoUrl, null,
                    0, true, 0, null, null, 5,
                    0, 0);
        }
    }

    /**
     * ViewHolder class.
     */
    public class GridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        TextView ageView;
        ViewGroup distanceContainer;
        ViewGroup premiumContainer;
        ViewGroup photoCountContainer;
        TextView photoCountView;
        ImageView premiumCrown;
        ImageView onlineIcon;
        TextView statusView;
        TextView distanceView;
        ImageButton openChatButton;
        ImageView photo;
        Target<GlideDrawable> imageTarget;

        /**
         * Looks up each child once per inflated row. All three row layouts must contain these ids,
         * because onBindViewHolder uses the views without null checks.
         */
        public GridViewHolder(View row) {
            super(row);
            photo = (ImageView) row.findViewById(R.id.search_grid_section_row_photo);
            nameView = (TextView) row.findViewById(R.id.search_grid_section_row_name);
            ageView = (TextView) row.findViewById(R.id.search_grid_section_row_age);
            distanceContainer = (ViewGroup) row.findViewById(R.id.distance_container);
            premiumContainer = (ViewGroup) row.findViewById(R.id.premium_container);
            photoCountContainer = (ViewGroup) row.findViewById(R.id.photo_count_container);
            photoCountView = (TextView) row.findViewById(R.id.photo_count);
            premiumCrown = (ImageView) row.findViewById(R.id.premium_crown);
            onlineIcon = (ImageView) row.findViewById(R.id.search_grid_section_online);
            statusView = (TextView) row.findViewById(R.id.search_grid_section_row_status);
            distanceView = (TextView) row.findViewById(R.id.search_grid_section_row_distance);
            openChatButton = (ImageButton) row.findViewById(R.id.open_chat_btn);
        }

        @Override
        public void onClick(View v) {

        }
    }
}

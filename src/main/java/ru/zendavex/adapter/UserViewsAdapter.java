/*
 * RecyclerView adapter listing users. Each row shows the name with age, an online icon, a premium
 * crown, a status line and an avatar. Holders are built once with a click listener that looks up
 * the row's position at tap time. A tap opens that user's profile only while the host
 * `ViewsListFragment` is ready; the adapter then marks it not ready and logs an event. The user
 * list is shared with the caller, and `addAll` and `clearUsers` change it without notifying the
 * view.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import java.util.ArrayList;
import java.util.Collection;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.UserProfileFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewsListFragment;

public class UserViewsAdapter extends RecyclerView.Adapter<UserViewsAdapter.UserViewHolder>
        implements Appender<OtherUser> {

    private final static String TAG = "af";
    private ArrayList<OtherUser> users;
    private Context context;
    /**
     * Static, so it is read once when the class is first used; the application instance must exist
     * by then.
     */
    private final static int avatarSize = LPApplication.getInstance().
            getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
    private final LayoutInflater inflater;
    private ViewsListFragment listener;

    /**
     * Looks up the row's views once per holder, so binding only sets their content.
     */
    public class UserViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarView, crownView, onlineView;
        TextView nameView, sloganView;
        View contactContainer;

        public UserViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.view_row_chat_users_list_tv_name);
            sloganView = (TextView) view.findViewById(R.id.view_row_views_tv_slogan);
            onlineView = (ImageView) view.findViewById(R.id.online);
            avatarView = (ImageView) view.findViewById(R.id.view_row_chat_users_list_iv_avatar);
            crownView = (ImageView) view.findViewById(R.id.premium_crown);
            contactContainer = view.findViewById(R.id.contact_container_inner);
        }
    }

    public UserViewsAdapter(final Context context,
                            final ArrayList<OtherUser> users, final Fragment fragment) {
        this.context = context;
        this.users = users;
        // The fragment must be a `ViewsListFragment` or this cast throws; null passes and disables
        // taps through the null check in the click listener.
        this.listener = (ViewsListFragment) fragment;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns null for an empty list or an index at or past the end.
     */
    public OtherUser getUser(final int index) {
        if (getItemCount() == 0) {
            return null;
        }
        OtherUser user = null;
        if (index < getItemCount()) {
            user = users.get(index);
        }
        return user;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildHolder(parent, viewType);
    }

    public UserViewHolder buildHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.view_row_views, parent, false);
        final UserViewHolder holder = new UserViewHolder(view);
        // The listener is attached once per holder, not on each bind, and reads the position when
        // tapped, so it stays right after rows move.
        holder.contactContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = holder.getAdapterPosition();
                // `NO_POSITION` is reported when the row was removed or its position is not known
                // yet, and there is no user to open then.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                final OtherUser user = getUser(position);
                if (listener != null && listener.isReady()) {
                    final UserProfileFragment f = new UserProfileFragment();
                    f.setUser(user);
                    UserHomeActivity.showFragment(f, "ru.zendavex.ui.OtherUserProfileFragment", false);
                    // Set not ready after navigating, so a quick second tap does not push a second
                    // profile.
                    listener.setReady(false);
                    LPApplication.logEvent("looks_show_toprofile", null);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        bindHolder((UserViewHolder) holder, position);
    }

    public void bindHolder(final UserViewHolder holder, int position) {
        final OtherUser user = getUser(position);
        if (user != null) {
            // The age is appended only from 18 up: a user aged 25 shows "name, 25", while 17 or 0
            // shows the name alone.
            holder.nameView.setText(user.name + (user.age >= 18 ? ", " + user.age : ""));
            holder.onlineView.setImageResource(user.getOnlineIconRes(false));
            holder.crownView.setVisibility(user.isStar ? View.VISIBLE : View.GONE);
            holder.sloganView.setText(user.getStatusHtml());
            // Requests the avatar as an `avatarSize` square, matching the row's avatar dimension.
            ImageLoaderHelper.getInstance().loadUserAvatar(user, holder.avatarView,
                    true, avatarSize, avatarSize, null, true, 300, null, null);
        }
    }

    @Override
    public int addAll(Collection<? extends OtherUser> users) {
        // Appends to the shared list without notifying the view; returns the number of items
        // passed.
        this.users.addAll(users);
        return users.size();
    }

    /**
     * Empties the shared list without notifying the view.
     */
    public void clearUsers() {
        this.users.clear();
    }
}

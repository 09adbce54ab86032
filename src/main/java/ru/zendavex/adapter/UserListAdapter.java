/*
 * Shows other users in a RecyclerView: name with age, online badge, star crown, status text and
 * avatar. Tapping a row opens that user's UserProfileFragment and logs an event. The host must be
 * a SympathyFragment, and its ready flag keeps a second tap from opening another profile. The
 * adapter works on the caller's list directly; addAll, getUsers and clearUsers all share it.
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
import ru.zendavex.ui.SympathyFragment;
import ru.zendavex.ui.UserHomeActivity;

public class UserListAdapter extends RecyclerView.Adapter implements Appender<OtherUser> {

    private static final String TAG = "z";

    /**
     * Read once when the class loads and used as both width and height of every avatar request.
     */
    private static int avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
    private ArrayList<OtherUser> users;
    /**
     * The constructor casts the given Fragment, so passing any other Fragment type throws
     * ClassCastException.
     */
    private SympathyFragment host;
    private Context context;
    private final LayoutInflater inflater;

    public UserListAdapter(Context context, ArrayList<OtherUser> users, Fragment host) {

        this.context = context;
        this.users = users;
        this.host = (SympathyFragment) host;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public UserViewHolder createUserHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.view_row_views, parent, false);
        final UserViewHolder holder = new UserViewHolder(view);

        // Attached once per holder; the position is read at click time, so the click follows the
        // row after inserts or moves.
        holder.contactContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int position = holder.getAdapterPosition();
                // NO_POSITION means the item was removed or layout is pending; such clicks are
                // ignored.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                OtherUser user = getUser(position);

                // go to the profile
                if (host != null && host.isReady()) {
                    UserProfileFragment showUserProfile = new UserProfileFragment();
                    showUserProfile.setUser(user);
                    UserHomeActivity.showFragment(showUserProfile, "ru.zendavex.ui.OtherUserProfileFragment", false);
                    // Blocks further profile openings until the host marks itself ready again.
                    host.setReady(false);

                    LPApplication.logEvent("looks_show_toprofile", null);
                }
            }
        });

        return holder;
    }

    public void bindUser(UserViewHolder holder, final int position) {

        OtherUser user = getUser(position);
        // Rows whose position has no user keep whatever the recycled views last showed.
        if (user != null) {
            // Age is appended only from 18 up: a name with age 25 shows as name plus ", 25", and
            // age 0 shows the name alone.
            holder.nameView.setText(user.name + (user.age >= 18 ? ", " + user.age : ""));

            int onlineIconRes = user.getOnlineIconRes(false);
            holder.onlineBadge.setImageResource(onlineIconRes);

            holder.premiumCrown.setVisibility(!user.isStar ? View.GONE : View.VISIBLE);
            holder.sloganView.setText(user.getStatusHtml());

            ImageLoaderHelper.getInstance().loadUserAvatar(user, holder.avatarView, true, avatarSize, avatarSize, null, true, 300, null, null);
        }
    }

    public ArrayList<OtherUser> getUsers() {

        return users;
    }

    @Override
    public int getItemCount() {

        // users must be non-null; there is no null check here.
        return users.size();
    }

    public OtherUser getUser(int position) {

        if (getItemCount() == 0) {
            return null;
        }

        // Returns null for an empty list or a position past the end.
        return position < getItemCount() ? users.get(position) : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindUser((UserViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createUserHolder(parent, viewType);
    }

    @Override
    public int addAll(Collection<? extends OtherUser> collection) {

        // Appends to the shared list and returns the number of items added; notifying RecyclerView
        // of the new range is left to the caller.
        users.addAll(collection);
        return collection.size();
    }

    @Override
    public long getItemId(int position) {

        // Ids are positions; this adapter never calls setHasStableIds(true), so RecyclerView does
        // not treat them as stable.
        return position;
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView sloganView;
        ImageView onlineBadge;
        ImageView avatarView;
        ImageView premiumCrown;
        View contactContainer;

        public UserViewHolder(View itemView) {

            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.view_row_chat_users_list_tv_name);
            sloganView = (TextView) itemView.findViewById(R.id.view_row_views_tv_slogan);
            onlineBadge = (ImageView) itemView.findViewById(R.id.online);
            avatarView = (ImageView) itemView.findViewById(R.id.view_row_chat_users_list_iv_avatar);
            premiumCrown = (ImageView) itemView.findViewById(R.id.premium_crown);
            contactContainer = itemView.findViewById(R.id.contact_container_inner);
        }
    }

    public void clearUsers() {

        // Clears the caller's list itself; any other holder of that list sees it empty too.
        users.clear();
    }
}

/*
 * Binds conversation partners to RecyclerView rows and sends row taps to the host fragment's
 * listener. The adapter works on the list given to its constructor. addAll, clear and
 * removeByLogin change that list without notifying, so each caller must send the matching notify
 * call afterwards. Binding and tap handling both read rows through getUser, whose range check
 * turns a stale or missing position into null.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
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
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.MessagesPageFragment;

/**
 * Conversation rows: the partner, the last message with its time and the unread count. Tapping a
 * row opens the chat through the page's MessagesTabsFragment2. The adapter keeps the caller's list
 * itself, so the cached contact list and the rows change together.
 */
public class ChatUsersAdapter extends RecyclerView.Adapter implements Appender<OtherUser> {

    /**
     * Read once when the class is loaded. The same pixel size is used for every avatar load.
     */
    private static int avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
    private ArrayList<OtherUser> users;
    private BaseFragment host;
    private final LayoutInflater inflater;

    public ChatUsersAdapter(Context context, ArrayList<OtherUser> users, BaseFragment host) {
        this.users = users;
        this.host = host;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.view_row_chat_users_list, parent, false);
        // The tap handler reads the holder's position when the tap happens, because a holder is
        // reused for other rows after it is created.
        final ChatUserHolder holder = new ChatUserHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition gives -1 while a removal is still waiting for layout. getUser
                // turns -1 into null, so such a tap is ignored.
                OtherUser user = getUser(holder.getAdapterPosition());
                // The ready flag blocks a second tap until the host is shown again.
                if (user != null && host instanceof MessagesPageFragment && host.isReady()
                        && ((MessagesPageFragment) host).listener != null) {
                    ((MessagesPageFragment) host).listener.openChat(user);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ChatUserHolder holder = (ChatUserHolder) viewHolder;
        OtherUser user = getUser(position);
        // This happens only for a position out of range. The reused row then keeps its old
        // content.
        if (user == null) {
            return;
        }
        holder.nameView.setText(user.name);
        holder.messageView.setText(Html.fromHtml(user.lastMessage != null ? user.lastMessage : ""));
        // The text is set to empty rather than skipped, because a reused holder would otherwise
        // keep the previous user's time.
        holder.timeView.setText(user.lastMessageTime > 0 ? LPApplication.getInstance().formatTimestamp(user.lastMessageTime) : "");
        holder.countView.setText(String.valueOf(user.newMessageCount));
        // For example, a count of 0 hides the badge and a count of 3 shows "3".
        holder.countView.setVisibility(user.newMessageCount > 0 ? View.VISIBLE : View.GONE);
        holder.onlineBadge.setImageResource(user.getOnlineIconRes(false));
        ImageLoaderHelper.getInstance().loadUserAvatar(user, holder.avatarView, true, avatarSize, avatarSize, null, true, 300, null, null);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public OtherUser getUser(int position) {
        // With 5 users, positions 5 and -1 both give null.
        return position >= 0 && position < users.size() ? users.get(position) : null;
    }

    /**
     * Both getters return the live list, so changes made through it also skip adapter
     * notification.
     */
    public ArrayList<OtherUser> getItems() {
        return users;
    }

    public ArrayList<OtherUser> getUsers() {
        return users;
    }

    @Override
    public int addAll(Collection<? extends OtherUser> collection) {
        users.addAll(collection);
        // The collection is appended without removing duplicates. The new rows start at the old
        // size, so the caller can notify that range.
        return collection.size();
    }

    /**
     * Does not notify; the caller redraws after clearing.
     */
    public void clear() {
        users.clear();
    }

    /**
     * Removes the first row with this login and returns its position, or -1 when there is none.
     */
    public int removeByLogin(String login) {
        for (int i = 0; i < users.size(); i++) {
            // A null login argument throws here. A user whose login is null is simply not matched.
            // The index returned can be passed to notifyItemRemoved.
            if (login.equals(users.get(i).login)) {
                users.remove(i);
                return i;
            }
        }
        return -1;
    }

    public class ChatUserHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView messageView;
        TextView timeView;
        TextView countView;
        ImageView avatarView;
        ImageView onlineBadge;

        public ChatUserHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.view_row_chat_users_list_tv_name);
            messageView = (TextView) itemView.findViewById(R.id.view_row_chat_users_list_tv_message);
            timeView = (TextView) itemView.findViewById(R.id.view_row_chat_users_list_tv_time);
            countView = (TextView) itemView.findViewById(R.id.view_row_chat_users_list_tv_count);
            avatarView = (ImageView) itemView.findViewById(R.id.view_row_chat_users_list_iv_avatar);
            onlineBadge = (ImageView) itemView.findViewById(R.id.online);
        }
    }
}

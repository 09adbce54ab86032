/*
 * Lists geo chats that someone can be invited into, one row per chat showing its title and an
 * invite button. The chat list is the caller's own list, grown in place by addAll, and viewRefs is
 * padded with null slots to stay at least as long. Pressing a button while the host fragment
 * reports ready goes back one screen and sends the invite on a background task, then shows a
 * success or error toast and clears the host's ready flag.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.GeoChat;
import ru.zendavex.ui.GeoChatInviteFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.data.ApiResponse;

public class GeoChatInviteAdapter extends BaseAdapter implements Appender<GeoChat> {
    private final LayoutInflater inflater;
    private ArrayList<GeoChat> chats;
    /**
     * Padded with null slots by the constructor, getView and addAll so its size keeps up with
     * chats.
     */
    private ArrayList<WeakReference<View>> viewRefs = new ArrayList<WeakReference<View>>();
    private Context context;
    private GeoChatInviteFragment host;

    public ArrayList<GeoChat> getChats() {
        return chats;
    }

    public GeoChatInviteAdapter(Context context, ArrayList<GeoChat> chats, GeoChatInviteFragment host) {
        this.context = context;
        // Kept by reference, so addAll also changes the list the caller passed in.
        this.chats = chats;
        this.host = host;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < chats.size(); i++) {
            viewRefs.add(null);
        }
    }

    @Override
    public int getCount() {
        return chats.size();
    }

    @Override
    public Object getItem(int position) {
        return getChat(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public GeoChat getChat(int position) {
        // Returns null for an empty list or a position past the end; a negative position still
        // throws.
        return getCount() == 0 ? null : position < getCount() ? chats.get(position) : null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GeoChat chat = getChat(position);

        if (position >= getCount()) {
            getCount();
        }

        while (viewRefs.size() < chats.size()) {
            viewRefs.add(null);
        }

        // A fresh row is inflated on every call and convertView is ignored, so the holder stored
        // as the tag is only written, never read back.
        View rowView = inflater.inflate(R.layout.view_row_geo_chat_invite_list_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = ((TextView) rowView.findViewById(R.id.geo_chat_invite_title));
        holder.button = ((TextView) rowView.findViewById(R.id.geo_chat_invite_button));
        rowView.setTag(holder);

        holder.title.setText(chat.title);

        holder.button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The ready flag blocks repeat sends; onPostExecute clears it with setReady(false)
                // whatever the outcome.
                if (host == null || !host.isReady())
                    return;

                // The back press happens before the request starts, so the invite screen is left
                // while the request is still running.
                UserHomeActivity.getInstance().onBackPressed();

                new ProgressTask<Void, Void, ApiResponse>(null) {

                    @Override
                    protected ApiResponse doInBackground(Void... params) {
                        ApiResponse response;

                        // Invite type 0 sends the invite from a geo chat, using the invite message's
                        // user and chat. Any other type invites the host's invite user from
                        // messages.
                        if (host.getInviteType() == 0) {
                            LPApplication.trackEvent("event", "application", "send_gc_invite_from_geochat", null);
                            response = LPApplication.getInstance().getApiClient().inviteGeoChatUser(host.getInviteMessage().geoChat.chatId, host.getInviteMessage().userId, chat.chatId);
                        } else {
                            LPApplication.trackEvent("event", "application", "send_gc_invite_from_messages", null);
                            response = LPApplication.getInstance().getApiClient().inviteGeoChatUserByLogin(chat.chatId, host.getInviteUser().login);
                        }

                        return response;
                    }

                    protected void onPostExecute(ApiResponse response) {
                        super.onPostExecute(response);

                        // On success a toast is shown and the list is redrawn; on failure only the
                        // error toast is shown.
                        if (response.success) {
                            LPApplication.getInstance().showToast(R.string.str_geo_chat_invite_request_ok);
                            notifyDataSetChanged();
                        } else {
                            LPApplication.getInstance().showToast(R.string.str_geo_chat_invite_request_err);
                        }

                        host.setReady(false);
                    }

                }.executeThreadPool();
            }

        });

        return rowView;
    }

    /**
     * Appends to the shared chat list and adds one null view slot per item, returning the number
     * of items given; it does not call notifyDataSetChanged.
     */
    @Override
    public int addAll(Collection<? extends GeoChat> collection) {
        chats.addAll(collection);

        for (int i = 0; i < collection.size(); i++) {
            viewRefs.add(null);
        }

        return collection.size();
    }

    /**
     * Holds a row's title and button views; getView stores it as the row tag.
     */
    private class ViewHolder {
        TextView title;
        TextView button;
    }
}

/*
 * Turns a list of geo chats into RecyclerView rows: onCreateViewHolder inflates one row layout and
 * caches its views in a GeoChatHolder, and onBindViewHolder fills it from the chat at that
 * position. The cover image, status icon, admin icon, participant count, distance, last-message
 * time and unread badge are each shown or hidden per chat. The chat list is the caller's own list,
 * grown with addAll and emptied with clearChats; neither notifies the RecyclerView, so the caller
 * must. Row and edit-button taps go to the owning tabs fragment, gated by its ready flag.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Collection;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.stickerpack.StickerItem;
import ru.zendavex.ui.GeoChatCreateFragment;
import ru.zendavex.ui.GeoChatTabsFragment;
import ru.zendavex.ui.UserHomeActivity;

public class GeoChatAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Appender<GeoChat> {

    private LayoutInflater inflater;

    /**
     * Same list object that was passed to the constructor and is returned by getChats, so changes
     * made through any of these references show up in the adapter.
     */
    private ArrayList<GeoChat> chats;

    /**
     * Chooses the default status icon in bindHolder: 1 shows the up arrow when the chat status has
     * no icon of its own, 2 hides every status icon, and any other value shows only
     * status-specific icons.
     */
    private int viewMode = 0;

    /**
     * Receives chat-open requests and holds the ready flag, which lets only one tap act until the
     * flag is set again.
     */
    private GeoChatTabsFragment listener;

    private Context context;

    public GeoChatAdapter2(Context context, ArrayList<GeoChat> chats, GeoChatTabsFragment listener) {
        this.context = context;
        this.chats = chats;
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<GeoChat> getChats() {
        return chats;
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when chats are inserted or removed ahead of a row.
        return position;
    }

    /**
     * Returns null for an empty list or for a position at or past the end instead of throwing.
     */
    public GeoChat getChat(int position) {
        if (getItemCount() == 0) return null;

        return (position < getItemCount()) ? chats.get(position) : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((GeoChatHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    /**
     * Holds the row's subviews, looked up once per inflated row so that binding needs no
     * findViewById calls.
     */
    public class GeoChatHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView lastMessageTime;
        TextView distance;
        TextView totalMessages;
        TextView participantsCount;
        BadgeView newMessagesBadge;
        ImageView photo;
        ImageView statusIcon;
        View totalMessagesContainer;
        View participantsContainer;
        ImageView distanceIcon;
        ImageView adminIcon;
        ImageView editButton;
        ViewGroup root;

        public GeoChatHolder(View parent) {
            super(parent);

            title = (TextView) parent.findViewById(R.id.geo_chat_title);
            lastMessageTime = (TextView) parent.findViewById(R.id.geo_chat_last_message_time);
            distance = (TextView) parent.findViewById(R.id.geo_chat_distance);
            totalMessages = (TextView) parent.findViewById(R.id.geo_chat_total_messages_count);
            participantsCount = (TextView) parent.findViewById(R.id.geo_chat_participants_count);
            newMessagesBadge = (BadgeView) parent.findViewById(R.id.geo_chat_new_messages_count);
            photo = (ImageView) parent.findViewById(R.id.photo_background);
            statusIcon = (ImageView) parent.findViewById(R.id.geo_chat_status);
            totalMessagesContainer = parent.findViewById(R.id.total_messages_count_container);
            participantsContainer = parent.findViewById(R.id.participants_count_container);
            distanceIcon = (ImageView) parent.findViewById(R.id.geo_chat_distance_icon);
            adminIcon = (ImageView) parent.findViewById(R.id.adminStatusIcon);
            editButton = (ImageView) parent.findViewById(R.id.geo_chat_edit_button);
            root = (ViewGroup) parent.findViewById(R.id.geo_chat_list_item_root);
        }
    }

    public GeoChatHolder createHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with attachToRoot false so the RecyclerView attaches it itself; the view type
        // argument is ignored because every row uses this single layout.
        View view = inflater.inflate(R.layout.view_row_geo_chat_list_item, viewGroup, false);
        return new GeoChatHolder(view);
    }

    public void bindHolder(GeoChatHolder geoChatHolder, final int position) {

        final GeoChat chat = getChat(position);

        // The sticker is looked up by the chat's coverId in the application-wide sticker table and
        // is used only when the chat has no cover URL.
        StickerItem stickerItem = LPApplication.stickerItemsById.get(chat.coverId);

        // A cover URL wins over the sticker. With neither, the photo is made INVISIBLE rather than
        // GONE, so it keeps its space in the row.
        if (chat.coverUrl != null) {
            ImageLoaderHelper.getInstance().loadImageWithSize(chat.coverUrl, geoChatHolder.photo, 0, true, 300, null, null, 5, 0, 0);
            geoChatHolder.photo.setVisibility(View.VISIBLE);
        } else if (stickerItem != null) {
            // Заменим фон на смайлик
            ImageLoaderHelper.getInstance().loadImageWithSize(stickerItem.getUrl(), geoChatHolder.photo, 0, true, 300, null, null, 5, 0, 0);
            geoChatHolder.photo.setVisibility(View.VISIBLE);
        } else {
            geoChatHolder.photo.setVisibility(View.INVISIBLE);
        }

        // Example: viewMode 0 with status 5 gives the popular icon; viewMode 1 with status 1 keeps
        // the up arrow; viewMode 2 always ends at 0 and hides the icon.
        int statusIcon = viewMode != 1 ? 0 : R.drawable.geo_chat_status_up;
        if (viewMode != 2) {
            if (chat.status == 2 || chat.status == 3 || chat.status == 7)
                statusIcon = R.drawable.geo_chat_status_up;
            else if (chat.status == 4)
                statusIcon = R.drawable.geo_chat_status_similar;
            else if (chat.status == 5)
                statusIcon = R.drawable.geo_chat_status_popular;
            else if (chat.status == 6)
                statusIcon = R.drawable.geo_chat_status_suggested;
        }

        //если это чат пользователя - показываем кнопку редактирования
        geoChatHolder.editButton.setVisibility(chat.own ? View.VISIBLE : View.GONE);
        // The listener captures this chat object, so the editor opens for the chat bound here. It
        // is set on every bind, even when the button is hidden.
        geoChatHolder.editButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener.isReady()) {
                            GeoChatCreateFragment fragment = new GeoChatCreateFragment();
                            fragment.setMode(2);
                            fragment.setGeoChat(chat);
                            UserHomeActivity.showFragment(fragment, "ru.zendavex.ui.GeoChatCreateFragment", false);
                            // Clearing ready after showing the editor stops a second tap from
                            // opening it twice.
                            listener.setReady(false);
                        }
                    }
                }
        );

        //показываем иконку
        if (statusIcon > 0) {
            geoChatHolder.statusIcon.setVisibility(View.VISIBLE);
            geoChatHolder.statusIcon.setImageResource(statusIcon);
        } else {
            geoChatHolder.statusIcon.setVisibility(View.GONE);
        }

        //определяем цвет
        int color = chat.getColor();
        // The colour comes from the chat, and every bind resets it, so a recycled row never keeps
        // the previous chat's colour.
        geoChatHolder.root.setBackgroundColor(color);

        //отображаем иконку админского доступа?
        if (chat.own || chat.moderator) {
            geoChatHolder.adminIcon.setVisibility(View.VISIBLE);
            // Owners get one admin icon; moderators who are not owners get the other.
            geoChatHolder.adminIcon.setImageResource(chat.own ? R.drawable.geo_chat_0 : R.drawable.geo_chat_21);
        } else {
            geoChatHolder.adminIcon.setVisibility(View.GONE);
        }

        //задаем название
        geoChatHolder.title.setText(chat.title);

        //(Кол-во участников)

        if (chat.participants > 0) {
            geoChatHolder.participantsContainer.setVisibility(View.VISIBLE);
            // Zero or negative counts hide the whole participants container, icon included.
            geoChatHolder.participantsCount.setText(String.valueOf(chat.participants));
        } else {
            geoChatHolder.participantsContainer.setVisibility(View.GONE);
        }

        // Distance is cut to a whole number before formatting; a null result hides both the icon
        // and the text.
        String distance = LPApplication.getInstance().formatDistance((long) chat.distance);
        if (distance != null) {
            geoChatHolder.distanceIcon.setVisibility(View.VISIBLE);
            geoChatHolder.distance.setVisibility(View.VISIBLE);
            geoChatHolder.distance.setText(distance);
        } else {
            geoChatHolder.distanceIcon.setVisibility(View.GONE);
            geoChatHolder.distance.setVisibility(View.GONE);
        }

        //Время отправки
        geoChatHolder.lastMessageTime.setText(LPApplication.getInstance().formatTimestamp(chat.lastDate));

        if (chat.unread > 0) {
            geoChatHolder.newMessagesBadge.setVisibility(View.VISIBLE);
            // The stroked background is set before show so the badge appears with it; the text is
            // the raw unread count.
            geoChatHolder.newMessagesBadge.setCustomBackground(LPApplication.getInstance().getResources().getDrawable(R.drawable.badge_stroked_background));
            geoChatHolder.newMessagesBadge.show();
            geoChatHolder.newMessagesBadge.setText(String.valueOf(chat.unread));
        } else {
            geoChatHolder.newMessagesBadge.setVisibility(View.GONE);
        }

        geoChatHolder.root.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null && listener.isReady()) {
                            // Unlike the edit button, this re-reads the chat when tapped, using
                            // the position captured at bind time, so it gets whatever chat sits at
                            // that index then.
                            listener.openChat(getChat(position));
                            listener.setReady(false);
                        }
                    }
                }
        );

    }

    @Override
    public int addAll(Collection<? extends GeoChat> collection) {
        // Appends to the shared list without notifying the RecyclerView and returns the number of
        // chats passed in, not the new total.
        chats.addAll(collection);

        return collection.size();
    }

    public void clearChats() {
        // Empties the shared list in place; the caller must notify the RecyclerView afterwards.
        chats.clear();
    }

    public void setViewMode(int vm) {
        // Takes effect only for rows bound after the change.
        viewMode = vm;
    }
}

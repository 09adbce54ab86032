/*
 * Binds a shared map of chat messages to a list, using a sorted copy of the map's keys so that row
 * 0 is the smallest key. The methods that add or remove entries lock the map, change it (adds go
 * through ChatMessageMerger) and rebuild that sorted key list, and rows are read back through
 * getMessage under the same lock. bindRow inflates a new row on each call and picks its layout
 * from the message type and restriction flag. It decides whether to show the timestamp and adds
 * views for group-call invites, stickers, gifts and images. On restricted rows it wires payment
 * and ad buttons whose request parameters come from the other user.
 */
package ru.zendavex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gamemeet.datingapp.best.date.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.ApiClient;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Album;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.Photo;
import ru.zendavex.data.attachment.Attachment;
import ru.zendavex.data.attachment.GiftAttachment;
import ru.zendavex.data.attachment.GroupCallInvite;
import ru.zendavex.data.attachment.ImageAttachment;
import ru.zendavex.data.attachment.StickerAttachment;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.paging.MessageLoader;
import ru.zendavex.ui.AlbumsTabFragment;
import ru.zendavex.ui.GeoChatTabsFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.ChatMessageMerger;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.utill.RemoteConfigManager;

/**
 * Implements Appender so that pages of loaded messages are merged into the same map the list is
 * bound to.
 */
public class ChatMessageAdapter extends BaseAdapter
        implements Appender<ChatMessage> {

    /**
     * Public so that other code can reach the hosting activity; it is also used for resources and
     * for creating image views.
     */
    public Activity activity;
    /**
     * Holds the result of the last countNewMessages call until that method is called again.
     */
    public int newMessagesCount = 0;
    /**
     * One Calendar is reused for every timestamp comparison in bindRow, so its state is only valid
     * inside a single comparison.
     */
    private Calendar c = Calendar.getInstance();
    /**
     * Its offset and dbOffset are incremented by addMessage each time a message is really added to
     * the map.
     */
    public MessageLoader unreadCounter;
    private final LayoutInflater inflater;
    /**
     * The caller's map is stored by reference, so changes made elsewhere are visible here; it is
     * also the lock object for all synchronized blocks.
     */
    private HashMap<Long, ChatMessage> messages;
    private User myUser;
    private OtherUser otherUser;
    /**
     * Sorted map keys: the index in this list is the row position. It must be rebuilt after every
     * add or remove, or getMessage would map rows to stale keys.
     */
    private ArrayList<Long> positions;
    private int attachImageSize;

    /**
     * Bubble shapes cached per side (this one for type 1 rows, the other for type 0) and used as
     * masks for image attachments; each is built once and stays null if creating the bitmap ran
     * out of memory.
     */
    private Bitmap meBubbleBitmap;
    private Bitmap otherBubbleBitmap;

    /**
     * Takes a sorted snapshot of the keys while holding the map's lock, so a concurrent merge
     * cannot change the key set mid-copy.
     */
    public ChatMessageAdapter(Activity context,
                              HashMap<Long, ChatMessage> messages,
                              OtherUser otherUser, MessageLoader unreadCounter) {
        super();
        this.messages = messages;
        synchronized (messages) {
            positions = new ArrayList<Long>(
                    this.messages.keySet());
            Collections.sort(positions);
        }
        this.otherUser = otherUser;
        this.activity = context;
        myUser = LPApplication.getInstance().getApiClient().getCurrentUser();

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.unreadCounter = unreadCounter;
        attachImageSize = activity.getResources().getDimensionPixelSize(
                R.dimen.attach_image_size);
    }

    /**
     * Rows whose message has type 1 use the "me" layouts and myUser; all other types use the
     * other-user layouts. A restricted variant is chosen when showRestrictions is set. If no
     * message is found, an empty LinearLayout is returned so the list never receives null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatMessage item = this.getMessage(position);

        if (null != item) {
            if (item.type == 1) {
                convertView = bindRow(item, item.showRestrictions ?
                        R.layout.view_row_chat_me_restricted : R.layout.view_row_chat_me, convertView, parent, myUser, position);
            } else {
                convertView = bindRow(item, item.showRestrictions ?
                                R.layout.view_row_chat_otheruser_restricted : R.layout.view_row_chat_otheruser,
                        convertView, parent, this.otherUser, position);
            }
        }

        if (convertView == null) {
            convertView = new LinearLayout(activity);
        }

        return convertView;
    }

    /**
     * Always inflates a new view and ignores the passed convertView. The whole bind runs under the
     * map's lock, so the message and its neighbour cannot change halfway through.
     */
    private View bindRow(final ChatMessage item, int resId, View convertView, ViewGroup parent, final AbstractUser user, int position) {
        if (position >= getCount()) {
            getCount();
        }
        synchronized (messages) {
            convertView = inflater.inflate(resId, parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.meTimeText = (TextView) convertView.findViewById(R.id.view_row_chat_me_tv_time);
            holder.timeText = (TextView) convertView.findViewById(R.id.view_row_chat_time);
            holder.messageText = (TextView) convertView.findViewById(R.id.view_row_chat_me_tv_message);
            holder.bubbleContainer = (ViewGroup) convertView.findViewById(R.id.message_bubble_container);
            holder.readStatusIcon = (ImageView) convertView.findViewById(R.id.is_readed_status);
            convertView.setTag(holder);
            convertView.setAlpha(1f);
            String prettyDate = item.formatTime(activity);
            holder.meTimeText.setText(Html.fromHtml(prettyDate));
            holder.meTimeText.setVisibility(View.VISIBLE);
            // Keeps the text after the first comma. For example, "Today, 14:30" becomes "14:30".
            // If there is no comma, indexOf returns -1, the substring starts at 0 and the whole
            // string is kept.
            holder.timeText.setText(prettyDate.substring(prettyDate.indexOf(",") + 1).trim());
            // Type 0 messages are forced to readStatus 0. The read-status icon is only toggled on
            // type 1 rows, where readStatus 1 hides it.
            if (item.type == 0) {
                item.readStatus = 0;
            }
            if (item.type == 1) {
                holder.readStatusIcon.setVisibility(
                        item.readStatus == 1 ?
                                View.GONE : View.VISIBLE);
            }

            // The first row always shows its time. Later rows compare their local calendar fields
            // with the previous row.
            if (position > 0) // проверяем, вообще надо ли выводить время.
            {                // выводим, если оно изменилось относительно предыдущего сообщения или прошло определённое количество минут
                // time is a string of Unix seconds, so it is parsed and multiplied by 1000 to get
                // milliseconds.
                c.setTimeInMillis(Long.valueOf(item.time) * 1000);
                int day = c.get(Calendar.DAY_OF_YEAR);
                int year = c.get(Calendar.YEAR);
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                ChatMessage prev = getMessage(position - 1);
                c.setTimeInMillis(Long.valueOf(prev.time) * 1000);
                int prev_day = c.get(Calendar.DAY_OF_YEAR);
                int prev_year = c.get(Calendar.YEAR);
                int prev_hour = c.get(Calendar.HOUR_OF_DAY);
                int prev_minute = c.get(Calendar.MINUTE);

                // The time is hidden only within the same calendar hour. For example, 10:05 after
                // 10:00 gives 5 < 15 and is hidden, while 11:02 after 10:58 has a different hour
                // and is shown.
                if (year == prev_year &&
                        day == prev_day && hour == prev_hour
                        && minute - prev_minute < 15) {
                    holder.meTimeText.setVisibility(View.GONE);
                }
            }

            String display_text = item.text;

            // Keeps only the first child of the bubble container, so that only the attachment
            // views added below follow it.
            if (holder.bubbleContainer.getChildCount() > 1) {
                holder.bubbleContainer.removeViews(1,
                        holder.bubbleContainer.getChildCount() - 1);
            }
            if (item.attachments.size() > 0) {
                for (Attachment att : item.attachments) {
                    // Attachments of type 4 are cast to GroupCallInvite and rendered from their
                    // own layout instead of an image view; the message text is hidden for them.
                    if (att.type == 4) {
                        View v = LayoutInflater.from(LPApplication.getInstance()).inflate(item.type == 1 ? R.layout.view_chat_gc_invite_me : R.layout.view_chat_gc_invite_other_user, holder.bubbleContainer, false);
                        final Button acceptInviteButton = (Button) v.findViewById(R.id.btn_accept_invite_request);
                        final GroupCallInvite gcInvite = ((GroupCallInvite) att);
                        ImageView iv = (ImageView) v.findViewById(R.id.inviteChatAvatar);
                        if (item.type == 1) {
                            iv.setVisibility(View.GONE);
                        } else {
                            // With an avatar URL, the last "@" in it is replaced with "m_" before
                            // loading a circular image. Without a URL, a non-negative call id
                            // selects a named drawable and background colour through
                            // GeoChatMessage, and a negative id hides the avatar.
                            if (gcInvite.getUrl() != null && !gcInvite.getUrl().isEmpty()) {

                                ImageLoaderHelper.getInstance().loadCircleImage(
                                        LPApplication.replaceLast(gcInvite.getUrl(), "@", "m_"), iv, 0,
                                        null, true, LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_invite_user_avatar),
                                         LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_invite_user_avatar), null, 300, null);
                                iv.setBackgroundResource(0);
                            } else {
                                if (gcInvite.getCallId() >= 0) {
                                    iv.setVisibility(View.VISIBLE);
                                    iv.setImageResource(activity.getResources().getIdentifier("geo_chat_" + GeoChatMessage.getIndex(gcInvite.getCallId()), "drawable", activity.getResources().getString(R.string.package_name_for_resources)));
                                    iv.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.round_background));
                                    GradientDrawable bgShape = (GradientDrawable) iv.getBackground();
                                    bgShape.setColor(GeoChatMessage.getColor(gcInvite.getCallId()));
                                } else
                                    iv.setVisibility(View.GONE);
                            }
                        }
                        LinearLayout.LayoutParams cnLp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Fixes the invite card's width at 240 dp, converted to pixels for the
                        // current screen density.
                        cnLp.width = LPApplication.getInstance().dpToPx(240);
                        v.findViewById(R.id.inviteChatContainer)
                                .setLayoutParams(cnLp);
                        TextView tv = (TextView) v.findViewById(R.id.invited_chat_name);
                        tv.setText(gcInvite.getTitle());
                        holder.bubbleContainer.addView(v);
                        holder.messageText.setVisibility(View.GONE);
                        // Only type 0 rows get an accept handler, so the invite button on type 1
                        // rows does nothing.
                        if (item.type == 0) {
                            acceptInviteButton.setTransformationMethod(null);
                            acceptInviteButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The shared ready flag on the current fragment guards against
                                    // double taps. It is cleared before the request starts, and
                                    // the button is disabled.
                                    if (UserHomeActivity.currentFragment.isReady()) {
                                        acceptInviteButton.setEnabled(false);
                                        UserHomeActivity.currentFragment.setReady(false);
                                        new ProgressTask(null) {
                                            @Override
                                            protected Object doInBackground(Object[] params) {
                                                return acceptInvite((Void[]) params);
                                            }

                                            @Override
                                            protected void onPostExecute(Object result) {
                                                onAcceptResult((ApiResponse) result);
                                            }

                                            protected ru.zendavex.data.ApiResponse acceptInvite(Void... param) {
                                                // Subscribes to the geo chat using the invite's
                                                // access hash and text. This runs on a background
                                                // thread via ProgressTask.
                                                return LPApplication.getInstance().getApiClient().subscribeGeoChat(gcInvite.getAccessHash(), gcInvite.getText());
                                            }

                                            protected void onAcceptResult(ru.zendavex.data.ApiResponse result) {
                                                super.onPostExecute(result);
                                                Log.v("TEST", "result:" + result.json);
                                                // Code 4 is handled the same as success: a
                                                // GeoChatTabsFragment in mode 2 is opened on the UI
                                                // thread, with the invite's hash set as the chat to
                                                // open. Any other result shows the server message as
                                                // a long toast.
                                                if (result.success || result.code == 4) {
                                                    LPApplication.trackEvent("event", "application", "accept_gc_invite_from_messages", null);
                                                    UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            GeoChatTabsFragment f = new GeoChatTabsFragment();
                                                            f.setMode(2);
                                                            f.chatIdToOpen = gcInvite.getAccessHash();
                                                            UserHomeActivity.showFragment(f, "ru.zendavex.ui.GeoChatFragment.my", false);
                                                            f.setReady(false);
                                                        }
                                                    });
                                                } else {
                                                    LPApplication.getInstance().showToast(result.message.toString(), Toast.LENGTH_LONG);
                                                }
                                            }

                                        }.executeThreadPool(new Void[0]);
                                    }
                                }
                            });
                        }
                    } else {
                        ImageView image = new ImageView(activity);
                        // Regular images use the square attachImageSize. Stickers replace it with
                        // their own size.
                        int w = attachImageSize;
                        int h = attachImageSize;
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // Type 3 attachments are stickers. If their id is not in
                        // LPApplication.stickersById, the attachment is skipped entirely.
                        // Otherwise the stored width and height are multiplied by the sticker
                        // column count. For example, 64×64 with a multiplier of 2 gives 128×128.
                        if (att.type == 3) {
                            int stid = ((StickerAttachment) att).getStickerId();
                            if (LPApplication.stickersById == null || !LPApplication.stickersById.containsKey(stid))
                                continue;
                            w = LPApplication.stickersById.get(stid).width;
                            h = LPApplication.stickersById.get(stid).height;
                            final int mul = StickerSet.computeColumnCount();
                            w *= mul;
                            h *= mul;
                            lp.width = w;
                            lp.height = h;
                        } else {
                            lp.width = w;
                            lp.height = h;
                        }
                        image.setLayoutParams(lp);
                        // Any attachment that is not type 1 removes the bubble background and
                        // padding, so the image itself takes the bubble's place.
                        if (att.type != 1) {
                            holder.bubbleContainer.setBackgroundResource(android.R.color.transparent);
                            holder.bubbleContainer.setPadding(0, 0, 0, 0);
                        }

                        // the rendered bubble is cached per side and used as a mask for the attachment image
                        if (att.type == 2 && ((item.type == 1 && meBubbleBitmap == null) ||
                                (item.type == 0) && otherBubbleBitmap == null)) {
                            // Draws the side's nine-patch bubble at the attachment size into a
                            // bitmap. Because it is cached, every later type 2 image on that side
                            // reuses a mask of the first size.
                            NinePatchDrawable bubble = ((NinePatchDrawable) LPApplication.getInstance().getResources()
                                    .getDrawable(item.type == 0 ?
                                            R.drawable.nine_patch : R.drawable.nine_patch_2));
                            bubble.setBounds(new Rect(0, 0, w, h));
                            try {
                                Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                                bubble.draw(new Canvas(bm));
                                if (item.type == 1) {
                                    meBubbleBitmap = bm;
                                } else otherBubbleBitmap = bm;
                            } catch (OutOfMemoryError ex) {
                                System.gc();
                            }
                        }
                        if (att instanceof ImageAttachment) {
                            final String url = att.getUrl();
                            final String selMessageDate = item.time;
                            // Clicking an image opens an album of every image attachment in the
                            // chat, in row order.
                            image.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (UserHomeActivity.currentFragment.isReady()) {
                                        AlbumsTabFragment f = new AlbumsTabFragment();
                                        f.setUser(otherUser);
                                        Album album = new Album(false);
                                        int initPos = -1;
                                        for (int i = 0; i < getCount(); i++) {
                                            ChatMessage m = getMessage(i);
                                            if (m != null && m.attachments.size() > 0) {
                                                for (Attachment attachment : m.attachments) {
                                                    if (attachment instanceof ImageAttachment) {
                                                        Photo p = new Photo();
                                                        p.photoId = 0;
                                                        p.intimFlag = 0;
                                                        p.state = 0;
                                                        p.setUrl(attachment.getUrl());
                                                        album.photos.add(p);
                                                        // The start photo is matched by both message time
                                                        // and URL. If several match, the last one wins; if
                                                        // none match, the position stays -1.
                                                        if (selMessageDate.equals(m.time) && url.equals(attachment.getUrl())) {
                                                            initPos = album.photos.size() - 1;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        f.setAlbum(album);
                                        f.setPosition(initPos);
                                        UserHomeActivity.showFragment(f, "ru.zendavex.ui.ViewUserAlbumsPhotoFragment", false);
                                        UserHomeActivity.currentFragment.setReady(false);
                                    }
                                }

                            });
                        }
                        holder.bubbleContainer.addView(image);

                        // Type 1 attachments are gifts: their caption replaces the message text,
                        // and an empty caption hides the text view.
                        if (att.type == 1) {
                            display_text = ((GiftAttachment) att).getCaption();
                            if (display_text.isEmpty())
                                holder.messageText.setVisibility(View.GONE);
                        }
                        // Stickers (type 3) get no mask. Other attachments are masked with the
                        // bubble of their side and show a gift or photo stub while loading.
                        ImageLoaderHelper.getInstance().loadMaskedImage(att.getUrl(), image,
                                att.type == 1 ?
                                        R.drawable.img_attach_gift_stub : R.drawable.img_attach_photo_stub,
                                true, w, h, att.type != 3 ?
                                        (item.type == 0 ? otherBubbleBitmap : meBubbleBitmap) : null, 300, null, false);
                    }


                }
            }

            holder.messageText.setText(display_text);
            if (item.showRestrictions) {
                // These request parameters are shared by every payment button on the row. The fake
                // type is added only for fake users.
                final NameValuePair refer = new BasicNameValuePair("origin", "usermessages");
                final NameValuePair requested_login = new BasicNameValuePair("login", otherUser.login);
                final NameValuePair event_name = new BasicNameValuePair("event", "purchase");
                final NameValuePair track = new BasicNameValuePair("track", otherUser.track);
                final ArrayList<NameValuePair> extras = new ArrayList<NameValuePair>();
                extras.add(refer);
                extras.add(requested_login);
                extras.add(event_name);
                extras.add(track);
                if (otherUser.fakeUser) {
                    extras.add(new BasicNameValuePair("fake", String.valueOf(otherUser.fakeType)));
                }
                // Type 1 restricted rows offer a premium purchase. The payment source is recorded
                // as "36" for fake users and "3" otherwise.
                if (item.type == 1) {
                    View btn = convertView.findViewById(R.id.str_chat_need_premium_get_btn);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LPApplication.getInstance().getApiClient().makePaymentServiceRequest(null, "elite", extras);
                            LPApplication.logEvent("message_block_try", null);
                            ApiClient.paymentSource = otherUser.fakeUser ? "36" : "3";
                        }
                    });
                    if (!LPApplication.getInstance().getApiClient().getCurrentUser().isStar && !otherUser.fakeUser) {
                        Button gt = (Button) convertView.findViewById(R.id.str_chat_need_premium_get_for_free_btn);
                        // The free option is shown only if an ad manager exists, remote config
                        // enables messenger ads, the ad-shown flag is set and the interstitial ad
                        // has loaded. In every other case the button is hidden.
                        if (UserHomeActivity.getInstance().googleAdManager != null && RemoteConfigManager.getInstance().isMessengerAdEnabled(LPApplication.getInstance().getApiClient().getCurrentUser().isStar) && UserHomeActivity.getInstance().googleAdShown && UserHomeActivity.getInstance().googleAdManager.interstitialAd != null && UserHomeActivity.getInstance().googleAdManager.interstitialAd.isLoaded()) {
                            Log.v("TEST", "isAdReady:" + UserHomeActivity.getInstance().googleAdShown +
                                    " UserHomeActivity.getInstance().isAdMobInterstitialAdReady.isLoaded():" + UserHomeActivity.getInstance().googleAdManager.interstitialAd.isLoaded());
                            gt.setActivated(true);
                            gt.setVisibility(View.VISIBLE);
                            gt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The message is stored on the activity before the
                                    // interstitial ad is shown, so the code that handles the ad
                                    // result can find the row it belongs to.
                                    UserHomeActivity.getInstance().chatMessage = item;
                                    UserHomeActivity.getInstance().googleAdManager.interstitialAd.show();
                                }
                            });

                        } else {
                            gt.setActivated(false);
                            gt.setVisibility(View.GONE);
                        }
                    }

                    // Logged each time a restricted type 1 row is bound: "message_block_reply"
                    // when the chat holds more than one message, otherwise
                    // "message_block_first_try".
                    LPApplication.logEvent(getCount() > 1 ? "message_block_reply" : "message_block_first_try", null);

                    if (item.label != null) {
                        ((TextView) convertView.findViewById(R.id.restriction_text)).setText(item.label);
                    }
                    if (otherUser.fakeUser) {
                        convertView.findViewById(R.id.str_chat_need_premium_get_for_free_btn).setVisibility(View.GONE);
                    }
                } else { // for other user
                    ((TextView) convertView.findViewById(R.id.str_chat_write_restriction_view))
                            .setText(LPApplication.getInstance().getString(R.string.str_chat_write_restriction, user.name));
                    // Type 0 restricted rows show the other user's name in the restriction text.
                    // Both of their buttons make the same payment request as the premium button
                    // above.
                    convertView.findViewById(R.id.str_chat_write_restriction_unblock_chat_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LPApplication.getInstance().getApiClient().makePaymentServiceRequest(null, "elite", extras);
                            LPApplication.logEvent("message_block_try", null);
                            ApiClient.paymentSource = otherUser.fakeUser ? "36" : "3";
                        }
                    });
                    convertView.findViewById(R.id.str_chat_write_restriction_get_vip_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LPApplication.getInstance().getApiClient().makePaymentServiceRequest(null, "elite", extras);
                            LPApplication.logEvent("message_block_try", null);
                            ApiClient.paymentSource = otherUser.fakeUser ? "36" : "3";
                        }
                    });
                }
            }
        }

        return convertView;
    }

    /**
     * Row view references kept as the inflated view's tag.
     */
    private class ViewHolder {
        TextView meTimeText;
        TextView timeText;
        TextView messageText;
        ViewGroup bubbleContainer;
        ImageView readStatusIcon;
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    /**
     * After removing the key, the sorted key list is rebuilt so that row positions stay in step
     * with the map.
     */
    public void removeMessage(long key) {
        synchronized (messages) {
            messages.remove(key);
            positions.clear();
            positions.addAll(messages.keySet());
            Collections.sort(positions);
        }
    }

    /**
     * Merges each message and re-sorts only if at least one merge reports an addition. The return
     * value is the input size, even when nothing was new, and null input returns 0.
     */
    @Override
    public int addAll(Collection<? extends ChatMessage> collection) {
        if (collection == null)
            return 0;
        ChatMessage[] m = collection.toArray(new ChatMessage[0]);
        boolean needSort = false;
        synchronized (messages) {
            for (int i = 0; i < m.length; i++) {
                boolean addMessage = ChatMessageMerger.mergeChatMessage(messages, m[i]);
                needSort |= addMessage;
            }
            if (needSort) {
                positions.clear();
                positions.addAll(messages.keySet());
                Collections.sort(positions);
                // Runs only after a real addition, so that only the newest message of a fake user
                // keeps its restriction.
                clearOlderRestrictions();
            }
        }
        return collection.size();
    }


    /**
     * Counts incoming messages whose muid is not yet a key in the map, without adding them.
     * Duplicates inside the input are each counted.
     */
    public int countNewMessages(Collection<? extends ChatMessage> collection) {
        newMessagesCount = 0;
        if (collection == null) return newMessagesCount;
        ChatMessage[] m = collection.toArray(new ChatMessage[0]);
        synchronized (messages) {
            for (int i = 0; i < m.length; i++)
                if (!messages.containsKey(m[i].muid)) newMessagesCount++;
        }
        return newMessagesCount;
    }


    /**
     * Unlike addAll, a real addition here also advances both loader offsets by one, so that later
     * page requests skip the message added locally.
     */
    public void addMessage(ChatMessage message) {
        synchronized (messages) {
            boolean messageAdded = ChatMessageMerger.mergeChatMessage(messages, message);
            if (messageAdded) {
                positions.clear();
                positions.addAll(messages.keySet());
                Collections.sort(positions);
                unreadCounter.offset++;
                unreadCounter.dbOffset++;
                clearOlderRestrictions();
            }
        }
    }

    /**
     * Only for a fake other user: every message except the one with the largest key loses its
     * restriction flag and label and is saved. For example, with keys [10, 20, 30], the messages
     * at 10 and 20 are cleared. It does not lock the map itself and is called from locked blocks.
     */
    public void clearOlderRestrictions() {
        if (otherUser != null && otherUser.fakeUser) {
            if (positions.size() > 1)
                for (int i = positions.size() - 2; i >= 0; i--) {
                    ChatMessage cm = messages.get(positions.get(i));
                    cm.showRestrictions = false;
                    cm.label = null;
                    cm.save();
                }
        }
    }

    /**
     * Sets readStatus 0 on every type 1 message whose timestamp is at or before the given one.
     * Messages without a database id get the other user attached before saving.
     */
    public void markReadUpTo(long timestamp) {
        synchronized (messages) {
            Collection<ChatMessage> msgs = messages.values();
            for (ChatMessage cm : msgs) {
                if (cm.type == 1 && cm.timestamp <= timestamp) {
                    cm.readStatus = 0;
                    if (cm.getId() == null) cm.otherUser = this.otherUser;
                    cm.save();
                }
            }
        }
    }

    /**
     * Applies the same restriction flag to every message and saves each one, so the choice of
     * restricted layout holds after a reload.
     */
    public void setRestricted(boolean restricted) {
        synchronized (messages) {
            Collection<ChatMessage> m = messages.values();
            for (ChatMessage msg : m) {
                msg.showRestrictions = restricted;
                msg.save();
            }
        }
    }

    /**
     * The message type is used as the view type. BaseAdapter requires it to lie in 0 to
     * getViewTypeCount() - 1, so types must be 0 or 1, and the row must exist, because getMessage
     * returns null on an empty map.
     */
    @Override
    public int getItemViewType(int row) {
        return this.getMessage(row).type;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        synchronized (messages) {
            return messages.size();
        }
    }

    /**
     * An empty map returns null, and a position past the end returns the last message. Otherwise
     * the position is mapped through the sorted key list. Calling getCount inside the lock is
     * allowed because Java monitors are reentrant.
     */
    public ChatMessage getMessage(int position) {
        ChatMessage m;

        synchronized (messages) {
            if (getCount() == 0) {
                m = null;
            } else if (position >= getCount()) {
                m = messages.get(positions.get(positions.size() - 1));
            } else {
                m = messages.get(positions.get(position));
            }
        }

        return m;
    }

    /**
     * Returns the position itself, so an id changes whenever messages are inserted before that
     * row.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}

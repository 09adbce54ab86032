/*
 * Backs the geo-chat message list with a shared map of messages and an ascending list of its keys,
 * which maps list positions to messages. Every read or change goes through the map's own monitor.
 * Each method that changes the map rebuilds the sorted key list afterward. Each row is inflated
 * fresh and filled with an avatar, a status badge, an author label and attachment images. A
 * per-row popup menu starts API calls on background tasks and then refreshes the list with
 * notifyDataSetChanged; when ads are enabled, a shared banner view is moved into the row.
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.sebbia.query.Update;
import com.gamemeet.datingapp.best.date.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.chatloader.GeoChatMessageLoader;
import ru.zendavex.data.Album;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.Photo;
import ru.zendavex.data.attachment.Attachment;
import ru.zendavex.data.attachment.ImageAttachment;
import ru.zendavex.data.attachment.StickerAttachment;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.AlbumsTabFragment;
import ru.zendavex.ui.GeoChatFragment;
import ru.zendavex.ui.GeoChatInviteFragment;
import ru.zendavex.ui.GeoChatUserProfileFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.AppPreferences;
import ru.zendavex.utill.ChatMessageMerger;
import ru.zendavex.utill.ProgressTask;

/**
 * Адаптер для ленты сообщений geo-чата
 * @see ru.zendavex.ui.GeoChatFragment
 */
public class GeoChatAdapter extends BaseAdapter implements Appender<GeoChatMessage> {

	/**
	 * Set by countNew to the number of incoming messages whose muid is not yet a key in the map;
	 * not changed elsewhere in this adapter.
	 */
	public int newMessageCount = 0;
    /**
     * Read when a row's popup is built: at 1 or fewer the invite item is removed.
     */
    public int participantCount = 0;

    /**
     * Weakly held mask bitmap shared by every type 2 attachment; it is redrawn only after the
     * collector clears it, so all later images reuse the first one's size.
     */
    private WeakReference<Bitmap> patchBitmapRef = new WeakReference<>(null);
    private Calendar calendar = Calendar.getInstance();
	public  Activity activity;
	/**
	 * Loader whose offset and newMessageCount are each bumped by one when addMessage actually
	 * merges a message.
	 */
	public  GeoChatMessageLoader chatState;
	/**
	 * Shared with the caller and used as the lock for every read and write here, including the
	 * background thread in the moderator action.
	 */
	HashMap<Long, GeoChatMessage> messagesById;
	/**
	 * Map keys in ascending order; position i in the list is the message whose key is
	 * sortedIds.get(i). Each method here that changes the map rebuilds it.
	 */
	private ArrayList<Long> sortedIds;
	private final LayoutInflater inflater;
	/**
	 * Pixel size used for both sides of every non-sticker attachment view and for the mask bitmap.
	 */
	private int attachImageSize;
    private int tinyMargin;
	/**
	 * When true, rows whose message has adEnabled receive the shared banner view.
	 */
	private boolean showHeader = false;

	/**
	 * Keeps the given map reference rather than a copy, snapshots and sorts its keys under its
	 * lock, and reads two dimension resources once so rows don't have to look them up again.
	 */
	public GeoChatAdapter(
		Activity activity,
		HashMap<Long, GeoChatMessage> messages,
		GeoChatMessageLoader loader,
		GeoChatFragment hostFragment,
		boolean showHeader
	) {
		this.messagesById = messages;
		this.showHeader = showHeader;
        this.hostFragment = hostFragment;

		// Locked so the key snapshot can't see a half-finished change made by another thread
		// holding the same map.
		synchronized (this.messagesById) {
			this.sortedIds = new ArrayList<>(this.messagesById.keySet());
			Collections.sort(sortedIds);
		}
		this.activity = activity;
		this.inflater = (LayoutInflater) activity.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE
		);
		this.chatState = loader;
		 
		attachImageSize = this.activity.getResources().getDimensionPixelSize(R.dimen.attach_image_size);
		tinyMargin = this.activity.getResources().getDimensionPixelSize(R.dimen.very_tiny_margin);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every row uses the same layout; all per-message choices are made in buildRow.
		return buildRow(R.layout.view_row_geo_chat, convertView, parent, position);
	}

    @Override
    public Object getItem(int i) {
        // Positions past the end resolve to the last message, because getMessage clamps them.
        return getMessage(i);
    }

    @Override
	public long getItemId(int position) {
		// Ids are list positions, so an id moves whenever a message with a smaller key is merged
		// in.
		return position;
	}

	/**
	 * Filled for each newly inflated row and stored as its tag; buildRow never reads a previous
	 * holder back.
	 */
	private class ViewHolder {
		TextView messageText;
		TextView timeText;
		TextView authorText;
		FrameLayout menuButton;
		ImageView iconView;
		ProgressBar iconProgress;
		ProgressBar sendProgress;
		ImageView adminIcon;

        ViewGroup bubbleContainer;
	}
    /**
     * Only the most recently opened popup is kept, which is what dismissMenu closes.
     */
    PopupMenu popupMenu;
    GeoChatFragment hostFragment;

    /**
     * Fallback karma price when a dating-request response lacks "karmacost".
     */
    int defaultKarmaCost = 20;

    /**
	 * Инфлейт View строки сообщения чата
	 */
	private View buildRow(int id, View convertView, ViewGroup parent, int position) {
		final LayoutInflater inflater = this.inflater;

        // Fetched before any bounds check; getMessage returns null only for an empty list and
        // otherwise clamps the position to the last message.
        final GeoChatMessage message = getMessage(position);
        if(position >= getCount()) {
            getCount();
        }

		// An empty list yields a blank LinearLayout so the ListView still gets a non-null view.
		if(message == null) {
			return new LinearLayout(activity);
		}

		synchronized (messagesById) {
			// The recycled convertView is ignored and a fresh row is inflated on every call, so
			// each view starts from the layout defaults and earlier listeners or attachment images
			// never carry over.
			convertView = inflater.inflate(id, parent, false);

			final ViewHolder holder = new ViewHolder();
			holder.messageText = (TextView) convertView.findViewById(R.id.geoChatMessage);
			holder.timeText = (TextView) convertView.findViewById(R.id.geoChatTime);
			holder.authorText = (TextView) convertView.findViewById(R.id.geoChatAuthor);
			holder.menuButton = (FrameLayout) convertView.findViewById(R.id.message_menu);
			holder.iconView = (ImageView) convertView.findViewById(R.id.geoChatIcon);
			holder.bubbleContainer = (ViewGroup) convertView.findViewById(R.id.message_bubble_container);
			holder.iconProgress = (ProgressBar) convertView.findViewById(R.id.geoChatIconProgress);
			holder.adminIcon = (ImageView) convertView.findViewById(R.id.adminStatusIcon);
			holder.sendProgress = (ProgressBar) convertView.findViewById(R.id.geoChatSendProgress);

            // A type 1 message not yet marked sent is drawn at half opacity with its send spinner
            // showing; every other message is fully opaque with the spinner gone.
            if(message.type == 1 && !message.sent) {
                holder.bubbleContainer.setAlpha(0.5f);
                holder.sendProgress.setVisibility(View.VISIBLE);
            } else {
                holder.bubbleContainer.setAlpha(1.0f);
                holder.sendProgress.setVisibility(View.GONE);
            }

            // Three avatar cases: a non-empty URL loads a circular image, a non-negative userId
            // gets a generated icon, and a negative userId shows only the loading spinner.
            if (message.avaUrl != null && !message.avaUrl.isEmpty()) {
				// The last "@" in the URL is replaced by "m_" before loading; the image is
				// requested square at the icon dimension.
				String src = LPApplication.replaceLast(message.avaUrl, "@", "m_");

				ImageLoaderHelper.getInstance().loadCircleImage(
						src,
						holder.iconView, 0, null, true,
						LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
						LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
						null, 300, null
				);

				holder.iconView.setBackgroundResource(0);
				holder.iconView.setPadding(0, 0, 0, 0);
			}
			else if (message.userId >= 0) {
				// The generated icon's drawable is found by name, "geo_chat_" plus an index
				// derived from userId, within the package named by a string resource.
				holder.iconProgress.setVisibility(View.GONE);
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(
					activity.getResources().getIdentifier(
						"geo_chat_" + GeoChatMessage.getIndex(message.userId),
						"drawable", activity.getResources()
						.getString(R.string.package_name_for_resources)
					)
				);
				// The round background is tinted with a color derived from the same userId, and
				// tinyMargin padding keeps the icon inside the circle.
				holder.iconView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.round_background));
				((GradientDrawable)holder.iconView.getBackground()).setColor(GeoChatMessage.getColor(message.userId));
				holder.iconView.setPadding(tinyMargin, tinyMargin, tinyMargin, tinyMargin);
			} else {
				holder.iconProgress.setVisibility(View.VISIBLE);
				holder.iconView.setVisibility(View.GONE);
				holder.iconView.setPadding(0,0,0,0);
			}

            // Hidden by default; it becomes visible only when the condition below grants a menu.
            holder.menuButton.setVisibility(View.INVISIBLE);

            // Badge priority: an unsubscribed author gets the grey eye, then a partner message,
            // then a moderator, each gold; otherwise the badge is removed from layout.
            if(!message.userSubscribed) {
                holder.adminIcon.setImageResource(R.drawable.blind_eye_icon);
                holder.adminIcon.setColorFilter(activity.getResources().getColor(R.color.dark_gray));

            }else if(message.isPartnerMessage()) {
                holder.adminIcon.setImageResource(R.drawable.geo_chat_0);
                holder.adminIcon.setColorFilter(activity.getResources().getColor(R.color.gold_color));

            }else if (message.isModerator) {
                holder.adminIcon.setImageResource(R.drawable.geo_chat_21);
                holder.adminIcon.setColorFilter(activity.getResources().getColor(R.color.gold_color));

            } else {
                holder.adminIcon.setVisibility(View.GONE);
            }

            // Because && binds tighter than ||, the menu appears for someone else's message either
            // when the chat is not anonymous, shows profiles and the message is not blamed, or
            // when the message has any attachment.
            if (!message.geoChat.anonymous && message.geoChat.showProfiles
                    && !message.isOwnMessage() && !message.blamed
                    || !message.isOwnMessage() && message.attachments.size() > 0) {

                holder.menuButton.setVisibility(View.VISIBLE);


                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {


                        // The shared anchor view in the fragment root is moved to the button's x
                        // and the row's y, so the popup opens next to the tapped row.
                        final View actionView = hostFragment.getRootView().findViewById(R.id.menu_anchor);
                        actionView.setX(v.getX());

                        actionView.setY(((View) v.getParent()).getY());

                        popupMenu = new PopupMenu(activity, actionView);

                        popupMenu.getMenuInflater().inflate(R.menu.geo_chat_message_popup_menu, popupMenu.getMenu());

                        // Chat owners and moderators see the item titled as a block; everyone else
                        // sees it titled as a complaint.
                        popupMenu.getMenu().findItem(R.id.block_user).setTitle(message.geoChat.own || message.geoChat.moderator ? R.string.str_geo_chat_message_menu_block : R.string.str_geo_chat_message_menu_complain);

                        // Items are removed rather than hidden, so each check below only prunes
                        // the full menu. Moderators, partner messages and already blamed messages
                        // can't be blocked again.
                        if (message.isModerator || message.isPartnerMessage() || message.blamed)
                            popupMenu.getMenu().removeItem(R.id.block_user);

                        if (participantCount <= 1)
                            popupMenu.getMenu().removeItem(R.id.invite_user);

                        // Without visible profiles, every item that targets the author as a person
                        // is removed: profile, invite and dating request.
                        if (!message.geoChat.showProfiles) {
                            popupMenu.getMenu().removeItem(R.id.view_user_profile);
                            popupMenu.getMenu().removeItem(R.id.invite_user);
                            popupMenu.getMenu().removeItem(R.id.request_user_person);
                        }

                        // Hiding a photo is offered only while the message has attachments and
                        // they are not already hidden.
                        if (message.isPhotoComplained || message.attachments.size() == 0)
                            popupMenu.getMenu().removeItem(R.id.hide_photo);

                        // The title is set before the owner check, so non-owners lose the item
                        // even after it has been relabelled.
                        popupMenu.getMenu().findItem(R.id.set_as_moderator).setTitle(message.isModerator ? R.string.str_geo_chat_message_menu_unset_moderator : R.string.str_geo_chat_message_menu_set_moderator);

                        if(!message.geoChat.own)
                            popupMenu.getMenu().removeItem(R.id.set_as_moderator);

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                switch (item.getItemId()) {

                                    case R.id.view_user_profile:
                                        GeoChatUserProfileFragment geoChatUserProfileFragment = new GeoChatUserProfileFragment();
                                        geoChatUserProfileFragment.setMessage(message);
                                        UserHomeActivity.showFragment(geoChatUserProfileFragment, "ru.zendavex.ui.GeoChatUserProfileFragment", false);
                                        LPApplication.logEvent("Chats_action_View_profile", null);

                                        break;

                                    case R.id.request_user_person:

                                        // The request runs off the UI thread; onPostExecute runs
                                        // on the main thread and hands the response to
                                        // showRequestResult.
                                        new ProgressTask<Void, Void, ApiResponse>(null) {

                                            @Override
                                            protected ApiResponse doInBackground(Void... voids) {

                                                return LPApplication.getInstance().getApiClient().requestGeoChatDating(message.geoChat.chatId, message.userId);

                                            }

                                            @Override
                                            protected void onPostExecute(ApiResponse response) {
                                                showRequestResult(response);
                                            }

                                            protected void showRequestResult(ApiResponse response) {
                                                super.onPostExecute(response);
                                                if (response.success) {

                                                    int needPayKarma = response.json.optInt("needpay_karma", 0);

                                                    // A successful response can still require payment:
                                                    // needpay_karma == 1 opens the karma popup. For
                                                    // example, {"needpay_karma":1} with no "karmacost"
                                                    // asks for 20.
                                                    if (needPayKarma == 1) {

                                                        int karmaCost = response.json.optInt("karmacost", defaultKarmaCost);

                                                        UserHomeActivity.getInstance().showNeedMoreKarmaPopup(LPApplication.getInstance().getString(R.string.str_neeed_more_karma_dating_request_title), karmaCost);
                                                    } else {
                                                        LPApplication.getInstance().showToast(R.string.str_geo_chat_get_acquainted_request_ok);
                                                        LPApplication.logEvent("Chats_action_Meeting", null);
                                                    }

                                                } else if (response.code == 4) {
                                                    // Only result code 4 shows the server's message; any
                                                    // other failure ends without feedback.
                                                    LPApplication.getInstance().showToast(response.message.toString());
                                                }

                                            }
                                        }.executeThreadPool();

                                        break;


                                    case R.id.invite_user:
                                        // Invite type 0 with this message opens the invite screen;
                                        // it also enables a preference and hides the promo view in
                                        // the host fragment.
                                        GeoChatInviteFragment geoChatInviteFragment = new GeoChatInviteFragment();
                                        geoChatInviteFragment.setInviteType(0);
                                        geoChatInviteFragment.setInviteMessage(message);
                                        UserHomeActivity.showFragment(geoChatInviteFragment, "ru.zendavex.ui.GeoChatInviteFragment", false);
                                        AppPreferences.enableGeochatPromoInGc();
                                        hostFragment.getRootView().findViewById(R.id.scandal_promo).setVisibility(View.GONE);
                                        break;

                                    case R.id.block_user:
                                        // Same background-task pattern as the dating request,
                                        // calling the block endpoint for this chat and author.
                                        new ProgressTask<Void, Void, ApiResponse>(null) {

                                            @Override
                                            protected ApiResponse doInBackground(Void... voids) {

                                                return LPApplication.getInstance().getApiClient().blameGeoChatUser(message.geoChat.chatId, message.userId);
                                            }

                                            @Override
                                            protected void onPostExecute(ApiResponse response) {
                                                handleBlockResult(response);
                                            }

                                            protected void handleBlockResult(ApiResponse response) {
                                                super.onPostExecute(response);
                                                if (response.success) {
                                                    LPApplication.getInstance().showToast(R.string.str_geo_chat_block_request_ok);
                                                    // Marking the message blamed and refreshing fades
                                                    // the row to 0.3 opacity and, if the message has no
                                                    // attachments, drops its menu button.
                                                    message.blamed = true;
                                                    notifyDataSetChanged();
                                                    LPApplication.logEvent("Chats_action_\u0421omplain_on_user", null);

                                                } else {
                                                    LPApplication.getInstance().showToast(response.message.toString(), Toast.LENGTH_LONG);

                                                }

                                            }
                                        }.executeThreadPool();

                                        break;

                                    case R.id.hide_photo:
                                        // The flag is saved to the database, so the hidden state
                                        // survives reloads; the refresh then skips drawing this
                                        // message's attachments.
                                        message.isPhotoComplained = true;
                                        message.save();

                                        notifyDataSetChanged();

                                        break;

                                    case R.id.set_as_moderator: {

                                        new ProgressTask<Void, Void, ApiResponse>(null) {
                                            // Captured when the task object is created, before the
                                            // request, so the toast and the new value both come
                                            // from the state the user saw. For example, if it was
                                            // true, the toast says unset and every matching
                                            // message becomes false.
                                            private boolean wasModerator = message.isModerator;

                                            @Override
                                            protected ApiResponse doInBackground(Void... voids) {
                                                return LPApplication.getInstance().getApiClient().setGeoChatModerator(message.geoChat.chatId, message.userId, !message.isModerator);
                                            }

                                            @Override
                                            protected void onPostExecute(ApiResponse response) {
                                                handleModeratorResult(response);
                                            }

                                            protected void handleModeratorResult(ApiResponse response) {
                                                super.onPostExecute(response);

                                                if (response.success) {
                                                    LPApplication.getInstance().showToast(wasModerator ? R.string.str_geo_chat_message_unset_moderator : R.string.str_geo_chat_message_set_moderator);


                                                    // The database update and map scan run on a plain
                                                    // thread, so the UI thread is not blocked by the
                                                    // Update query.
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            message.isModerator = !wasModerator;
                                                            LPApplication.trackEvent("event", "application", message.isModerator ? "geochat_set_moderator" : "geochat_unset_moderator", null);

                                                            // Rows are matched by user_id, so every stored
                                                            // message by this author gets the new flag, not just
                                                            // the tapped one.
                                                            new Update(GeoChatMessage.class).set("isModerator = ?", message.isModerator).where("user_id = ?", message.userId).execute();

                                                            LPApplication.logEvent(message.isModerator ? "\u0421hats_action_Delegate_moderation" : "\u0421hats_action_Revoke_moderation", null);

                                                            // The map is locked while it is walked so a
                                                            // concurrent merge or removal can't change it
                                                            // mid-iteration.
                                                            synchronized (messagesById) {
                                                            Iterator<GeoChatMessage> iterator = messagesById.values().iterator();
                                                            while (iterator.hasNext()) {
                                                                GeoChatMessage nextMessage = iterator.next();
                                                                if (nextMessage.userId == message.userId) {
                                                                    nextMessage.isModerator = message.isModerator;
                                                                }
                                                            }
                                                            }


                                                            // notifyDataSetChanged must run on the main thread,
                                                            // so it is posted through the activity; if no
                                                            // activity instance exists, the list is not
                                                            // refreshed.
                                                            UserHomeActivity uha = UserHomeActivity.getInstance();
                                                            if (uha != null)
                                                                uha.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        notifyDataSetChanged();
                                                                    }
                                                                });

                                                        }
                                                    }).start();

                                                } else {
                                                    LPApplication.getInstance().showToast(response.message.toString(), Toast.LENGTH_LONG);

                                                }

                                            }
                                        }.executeThreadPool();

                                    }
                                        break;
                                }

                                // Every item click is reported as handled, including ids with no
                                // matching case.
                                return true;
                            }
                        });
                        popupMenu.show();
                    }
                });
            }

			convertView.setTag(holder);
			// Reset to opaque here; the final opacity is set once more after the banner step,
			// depending on blamed.
			convertView.setAlpha(1.0f);

			// Время сообщения
			String timeString = LPApplication.getInstance().formatTimestamp(message.timestamp);
			// The formatted time is passed through Html.fromHtml, so it may carry markup.
			holder.timeText.setText(Html.fromHtml(timeString));
			holder.authorText.setVisibility(View.VISIBLE);

			// Label choice: own and partner gives "created by me", own only gives "written by me",
			// partner only gives "written by author"; any other message hides the label but keeps
			// its space.
			if(message.isOwnMessage() && message.isPartnerMessage()) {
				holder.authorText.setText(
					activity.getResources().getString(
						R.string.str_geo_chat_created_by_me
					)
				);
			} else {
				if(message.isOwnMessage()) {
					holder.authorText.setText(
						activity.getResources().getString(
							R.string.str_geo_chat_written_by_me
						)
					);
				} else {
					if(message.isPartnerMessage()) {
						holder.authorText.setText(
							activity.getResources().getString(
								R.string.str_geo_chat_written_by_author
							)
						);
					} else {
						// Скрываем автора
						holder.authorText.setVisibility(View.INVISIBLE);
					}
				}
			}

			// Само сообщение
			holder.messageText.setText(message.msg);

			// Trims the freshly inflated bubble down to its first and last child. For example, 4
			// children removes the two at indices 1 and 2.
			if(holder.bubbleContainer.getChildCount() > 2) {
				holder.bubbleContainer.removeViews(1, holder.bubbleContainer.getChildCount() - 2);
			}

			// Attachments are drawn only when there are some and the photo has not been hidden
			// with the menu.
			if(message.attachments.size() > 0) {

                if(!message.isPhotoComplained) {

                    for (final Attachment msgAttach : message.attachments) {
                        final ImageView imageView = new ImageView(activity);

                        int imageWidth = attachImageSize;
                        int imageHeight = attachImageSize;


                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        // A sticker is sized as its own width and height (x and y from the set
                        // data, kept in position and size) times the column count. For example, a
                        // 64×64 sticker with 3 columns gives a 192×192 view. Stickers not loaded
                        // are skipped before any view is added.
                        if (msgAttach.type == 3) {

                            // A type 3 attachment is cast to StickerAttachment to read its sticker
                            // id.
                            int currentStickerId = ((StickerAttachment) msgAttach).getStickerId();

                            // проверяем наличие стикера в загруженном словаре стикеров,
                            // если не нашли, дальше не обрабатываем такой аттачмент
                            if (LPApplication.stickersById == null || !LPApplication.stickersById.containsKey(currentStickerId)) {
                                // Skipping here also leaves the bubble's padding and background
                                // untouched, since those are changed only for attachments that are
                                // drawn.
                                continue;
                            }

                            int origin_imageWidth = LPApplication.stickersById.get(currentStickerId).width;
                            int origin_imageHeight = LPApplication.stickersById.get(currentStickerId).height;
                            int stickerColumnCount = StickerSet.computeColumnCount();

                            // For example, a 100×80 sticker with 2 columns gets a 200×160 view,
                            // which is also the size requested from the image loader.
                            imageWidth = origin_imageWidth * stickerColumnCount;
                            imageHeight = origin_imageHeight * stickerColumnCount;

                            layoutParams.width = imageWidth;
                            layoutParams.height = imageHeight;
                        } else {
                            layoutParams.width = imageWidth;
                            layoutParams.height = imageHeight;
                        }
                        imageView.setLayoutParams(layoutParams);

                        // Drawing any attachment strips the bubble's padding and background, so
                        // the image stands without the message frame.
                        holder.bubbleContainer.setPadding(0, 0, 0, 0);
                        holder.bubbleContainer.setBackgroundResource(android.R.color.transparent);

                        if (msgAttach.type == 2) {
                            // The nine-patch is drawn into a bitmap of this attachment's size and
                            // kept weakly for later type 2 images.
                            if(patchBitmapRef.get() == null) {
                                NinePatchDrawable d  = (NinePatchDrawable) LPApplication.getInstance().getResources().getDrawable(R.drawable.nine_patch_4);

                                d.setBounds(new Rect(0,0,imageWidth, imageHeight));

                                Bitmap bitmap  = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                d.draw(canvas);

                                patchBitmapRef = new WeakReference<Bitmap>(bitmap);
                            }

                            // URL and timestamp are captured to find the tapped image again among
                            // all the messages' images.
                            final String clickedUrl = msgAttach.getUrl();
                            final long clickedTimestamp = message.timestamp;
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The readiness flag guards against opening the viewer more
                                    // than once; it is cleared right after the fragment is shown.
                                    if (UserHomeActivity.currentFragment.isReady()) {
                                        AlbumsTabFragment fragment = new AlbumsTabFragment();
                                        fragment.setUser(new OtherUser());

                                        Album album = new Album(false);
                                        int clickedImagePosition = -1;
                                        // Walks every message in sorted order and adds each
                                        // ImageAttachment as a photo, so the album holds every
                                        // chat image. For example, one image in message 0 and two
                                        // in message 2 gives three photos; tapping the second
                                        // image of message 2 gives position 2.
                                        for (int i = 0; i < getCount(); i++) {

                                            GeoChatMessage geoChatListMessage = getMessage(i);

                                            if (geoChatListMessage != null && geoChatListMessage.attachments.size() > 0) {
                                                for (Attachment chatListMessageAttach : geoChatListMessage.attachments) {
                                                    // Attachments that are not ImageAttachment, such as
                                                    // stickers, are left out of the album.
                                                    if (chatListMessageAttach instanceof ImageAttachment) {
                                                        final Photo thumb = new Photo();
                                                        thumb.photoId = 0;
                                                        thumb.intimFlag = 0;
                                                        thumb.state = 0;
                                                        thumb.setUrl(chatListMessageAttach.getUrl());

                                                        album.photos.add(thumb);

                                                        // позиция нажатого фото в альбоме
                                                        if(clickedTimestamp == geoChatListMessage.timestamp
                                                                && clickedUrl.equals(chatListMessageAttach.getUrl()))
                                                            clickedImagePosition = album.photos.size() - 1;
                                                    }
                                                }
                                            }
                                        }

                                        // If no photo matches both timestamp and URL, the position
                                        // stays -1.
                                        fragment.setAlbum(album);
                                        fragment.setPosition(clickedImagePosition);
                                        UserHomeActivity.showFragment(fragment, "ru.zendavex.ui.ViewUserAlbumsPhotoFragment", false);
                                        UserHomeActivity.currentFragment.setReady(false);
                                    }
                                }
                            });

                        }

                        // With n children, the index n-2 puts each image ahead of the last two
                        // children. For example, two children places the first image at 0 and
                        // three places the next at 1.
                        holder.bubbleContainer.addView(imageView, holder.bubbleContainer.getChildCount() - 2);

                        // Type 2 images are loaded through the shared mask bitmap; any other type
                        // gets no mask. The stub image shows until loading finishes.
                        ImageLoaderHelper.getInstance().loadMaskedImage(
                                msgAttach.getUrl(),
                                imageView,
                                R.drawable.img_attach_photo_stub,
                                true,
                                imageWidth,
                                imageHeight,
                                msgAttach.type == 2 ? patchBitmapRef.get() : null,
                                300,
                                null,
                                false
                        );

                    }
                }
			}

		}

        try {
            // Wrapped in try/catch so a banner problem only prints a stack trace and never stops
            // the row from being returned.
            if(showHeader && message.adEnabled) {
                if(UserHomeActivity.getInstance() != null && UserHomeActivity.getInstance().appHelper != null && UserHomeActivity.getInstance().bannerEnabled) {

                    // A View can have only one parent, so the banner is detached from its previous
                    // row before it is added at index 0 of this one.
                    if(UserHomeActivity.getInstance().appHelper.bannerView.getParent() != null) ((ViewGroup)UserHomeActivity.getInstance().appHelper.bannerView.getParent()).removeView(UserHomeActivity.getInstance().appHelper.bannerView);

                    ((ViewGroup) convertView.findViewById(R.id.geochatMessageRoot)).addView(UserHomeActivity.getInstance().appHelper.bannerView, 0);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Blamed messages fade to 0.3 opacity; this overrides the earlier reset.
        convertView.setAlpha(message.blamed ? 0.3f : 1.0f);
		return convertView;
	}

	/**
	 * Удаляет сообщение по id
	 * @param muid ид сообщения
	 */
	public void removeMessage(long muid) {
		// Removing a key that is not in the map changes nothing, but the sorted list is still
		// rebuilt.
		synchronized (messagesById) {
			messagesById.remove(muid);
			sortedIds.clear();
			sortedIds.addAll(messagesById.keySet());
			Collections.sort(sortedIds);
		}
	}

	/**
	 * Добавляет массив сообщений
	 * @param messages массив сообщений
	 * @return размер переданной коллекции
	 */
	@Override
	public int addAll(Collection<? extends GeoChatMessage> messages) {
		// A null collection adds nothing and reports 0.
		if(messages == null) {
			return 0;
		}
		boolean resort = false;

		// Copied to an array before locking, so iteration doesn't hold the caller's collection.
		GeoChatMessage[] newMessages = messages.toArray(new GeoChatMessage[0]);
		
		synchronized (this.messagesById) {
			for(int i = 0; i < newMessages.length; i++) {
				// The merger decides whether each message changed the map; the list is re-sorted
				// once at the end only if at least one did.
				if(ChatMessageMerger.mergeGeoChatMessage(messagesById, newMessages[i])) {
					resort = true;
				}
			}
			if(resort) {
				sortedIds.clear();
				sortedIds.addAll(messagesById.keySet());
				Collections.sort(sortedIds);
			}
		}

		// Returns the input size, not the number merged. For example, 5 messages that all
		// duplicate existing ones still return 5.
		return messages.size();
	}

	/**
	 * Подсчитывает количество новых сообщений
	 * @param messages массив сообщений
	 * @return количество новых сообщений
	 */
	public int countNew(Collection<? extends GeoChatMessage> messages) {
		// Reset before the null check so a null input leaves the field at 0 too.
		newMessageCount = 0;
		if(messages == null) {
			return newMessageCount;
		}

		GeoChatMessage[] newMessages = messages.toArray(new GeoChatMessage[0]);
		
		synchronized (this.messagesById) {
			newMessageCount = 0;
			for(int i = 0; i < newMessages.length; i++) {
				// Only keys already in the map count as old; duplicates within the input are each
				// counted. For example, [a, a, b] with b stored gives 2.
				if(messagesById.containsKey(newMessages[i].muid)) {
					continue;
				}
				newMessageCount++;
			}
		}

		// The same count is left in newMessageCount for other code to read.
		return newMessageCount;
	}

	/**
	 * Добавляет сообщение
	 * @param message сообщение
	 * @return позиция сообщения
	 */
	public int addMessage(GeoChatMessage message) {
		// If nothing merged, it returns early with no re-sort and no loader counters bumped.
		// Either way the result is size minus one, e.g. 9 for 10 messages, not the message's
		// sorted position.
		synchronized (messagesById) {
			if(!ChatMessageMerger.mergeGeoChatMessage(messagesById, message)) {
				return this.messagesById.size() - 1;
			}

			sortedIds.clear();
			sortedIds.addAll(messagesById.keySet());
			Collections.sort(sortedIds);
			// Offset and new-message count are kept in step with each merged message so the
			// loader's paging and unread count match the map.
			chatState.offset++;
			chatState.newMessageCount++;
			return this.messagesById.size() - 1;
		}
	}

	public void setAvatarUrl(long userId, String url) {

        // Every message by this user gets the URL; the next row build loads it instead of the
        // generated icon.
        synchronized (messagesById) {
            for (GeoChatMessage message : messagesById.values()) {
                if(message.userId == userId)
                    message.avaUrl = url;
            }

            sortedIds.clear();
            sortedIds.addAll(messagesById.keySet());
            Collections.sort(sortedIds);
        }

	}

	/**
	 * Reads under the lock; calls from inside getMessage re-enter the same monitor, which Java
	 * allows.
	 */
	@Override
	public int getCount() {
		synchronized (messagesById) {
			return messagesById.size();
		}
	}

	/**
	 * Метод для поиска сообщения. Позиция указывает на порядок в сортированном массиве
	 * @param position позиция
	 * @return сообщение
	 */
	public GeoChatMessage getMessage(int position) {
		// Sorted ids [5, 9, 12]: position 1 returns message 9, and position 7 returns message 12
		// instead of failing.
		synchronized (this.messagesById) {
			if(getCount() == 0) {
				return null;
			}
			if(position >= getCount()) {
				return messagesById.get(this.sortedIds.get(this.sortedIds.size() - 1));
			}
			// Looks up by key from the sorted list; if the list and map ever disagree, get returns
			// null.
			long id = sortedIds.get(position);
			return messagesById.get(id);
		}
	}

	/**
	 * Closes the last popup opened from any row, if one was created.
	 */
	public void dismissMenu() {
		if(popupMenu != null) popupMenu.dismiss();
	}
}

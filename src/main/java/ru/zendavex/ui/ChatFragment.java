/*
 * Shows and runs the private chat with one other user. On creation it fills the list with up to 50
 * cached messages from the local database, then pages more through a MessageLoader wrapped in
 * ChatLoadingAdapter, an EndlessAdapter that adds a pending row after the messages. Sending adds
 * the message to the list and database at once, then a background task posts it and updates or
 * removes it according to the server's answer. The keyboard, the sticker panel and the growing
 * input section share the flags keyboardOpen, smilesActive and keyboardHeight. Internal code calls
 * onConfigurationChanged with skipOrientationCheck set, so that the call only recomputes margins.
 * The static otherUser must be set through setOtherUser, or restored from saved state, before the
 * view is created.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.library21.custom.SwipeRefreshLayoutBottom;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.gamemeet.datingapp.best.date.R;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import com.melvonex.adapter.EndlessAdapter;

import ru.zendavex.adapter.Appender;
import ru.zendavex.adapter.ChatMessageAdapter;
import ru.zendavex.adapter.StickerSetAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.ApiClient;
import ru.zendavex.data.Album;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.Photo;
import ru.zendavex.data.attachment.Attachment;
import ru.zendavex.data.attachment.ImageAttachment;
import ru.zendavex.data.attachment.GiftAttachment;
import ru.zendavex.data.attachment.StickerAttachment;
import ru.zendavex.data.sticker.StickerListener;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.callbacks.CountingLoadListener;
import ru.zendavex.paging.MessageLoader;
import ru.zendavex.utill.AppPreferences;
import ru.zendavex.utill.ChatMessageMerger;
import ru.zendavex.utill.KeyboardWatcher;
import ru.zendavex.utill.ProgressTask;

/**
 * Receives sticker-set choices from StickerSetAdapter, sticker and photo picks through
 * StickerListener, and keyboard show and hide events with a height difference from
 * KeyboardWatcher. All three feed the same input-area state declared below.
 */
public class ChatFragment extends BaseFragment2 implements StickerSetAdapter.OnSetSelectedListener, StickerListener, KeyboardWatcher.KeyboardListener {
    private final static String TAG = "f";

    private ListView chatListView;
    private BadgeView unreadBadge;

    /**
     * Number of messages that arrived while the list was away from its bottom. Sending or reaching
     * the bottom sets it to 0, the scroll listener lowers it as rows come into view, and the badge
     * shows it as "+ N".
     */
    public int unreadCounter;
    /**
     * Wraps messagesAdapter and is the adapter actually set on the list, so list positions beyond
     * the message rows belong to its pending row.
     */
    private ChatLoadingAdapter chatAdapter;
    private ChatMessageAdapter messagesAdapter;

    private EditText inputField;

    /**
     * Input line count last seen by the text watcher. It moves by exactly one per afterTextChanged
     * call, so a paste that adds three lines is only caught up over later edits.
     */
    private int prevLinesCount=1;
    private View inputSection;

    /**
     * Pixel height given to the input section's bottom margin while the sticker panel stands in
     * for the keyboard. 0 means not yet measured; it is filled from the KeyboardWatcher height
     * difference or from the height LPApplication saved earlier.
     */
    public int keyboardHeight = 0;

    /**
     * Private and assigned nowhere in this class, so it keeps its default of 0 and the clamp in
     * the text watcher only keeps the height from going below 0.
     */
    private int inputSectionHeight;
    /**
     * Input section layout height, captured once on the first global layout and written back after
     * each send, so a section grown by long text returns to its first size.
     */
    public int baseInputHeight = 0;
    /**
     * Unread count the activity's global lastState counter still has to lose; onVisible and the
     * scroll listener subtract it and then call updateBadges.
     */
    public int unreadDelta = 0;
    /**
     * Number of geo chats the user takes part in, fetched after a delay; the invite button is
     * visible only when it is 1 or more.
     */
    private int promoCount = 0;

    /**
     * Sticker set id now shown in the sticker container; 0 means none, and onSetSelected pushes
     * the previous id onto the back stack only when it is above 0.
     */
    private int currentStickerSetId = 0;

    /**
     * Copy of anonymousUser from the user passed to setOtherUser; when true the title omits the
     * age and the profile menu item is not added.
     */
    private boolean otherUserFlag = false;

    /**
     * Static, so it is shared by every instance and survives recreation of the fragment;
     * onCreateView reloads it from the saved id only when it has become null.
     */
    private static OtherUser otherUser;

    /**
     * Adapter position where the run of unread messages starts; the scroll listener moves it
     * forward as rows become visible.
     */
    private int unreadMessagePosition;
    /**
     * The fragment's own view of whether the keyboard is up. Handlers set it when they open the
     * keyboard, before the system reports anything, and onResume reopens the keyboard when it is
     * still true.
     */
    public boolean keyboardOpen = false;
    /**
     * True while the sticker panel should be shown in place of the keyboard;
     * onConfigurationChanged hides the panel whenever it is false.
     */
    public boolean smilesActive = false;
    /**
     * Orientation last accepted by onConfigurationChanged; a difference from
     * LPApplication.isPortrait() is what counts as a real rotation there.
     */
    public boolean isPortrait = true;
    /**
     * Set before internal calls to onConfigurationChanged so they skip rotation handling and leave
     * isPortrait alone; every call clears it at its end.
     */
    public boolean skipOrientationCheck = false;

    private ViewGroup smilesRoot;

    /**
     * Set on a real rotation when a keyboard height is saved. While it is true the pre-draw
     * listener skips its height-based margin changes, until a later pass takes a new rootHeight
     * and clears it.
     */
    private boolean orientationIsChanged = false;

    StickerSetAdapter stickerAdapter;
    MessageLoader messageLoader;
    SwipeRefreshLayoutBottom refreshLayout;

    /**
     * Set through setRefreshFlag; both the profile menu item and its click handler require it.
     */
    private boolean menuActive = false;

    /**
     * Image of the attach button highlighted last; decodeBitmap clears its tint and leaves the
     * reference in place.
     */
    ImageView attachImage = null;
    /**
     * Set by toggleSmiles and consumed by the next keyboard visibility change, which then
     * lengthens the draw skip and, when the panel is opening, gives the input section the
     * keyboard's height.
     */
    boolean smilesChangePending;
    /**
     * Last visibility reported by KeyboardWatcher, so that the padding and skip logic runs only on
     * a real change.
     */
    boolean softKeyboardVisible = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every later step reads the static otherUser, and the cache query dereferences it, so it
        // must be non-null by the time this runs.
        super.onCreateView(inflater, container, savedInstanceState);

        // The user is reloaded from the id that onSaveInstanceState stored, and only when the static field
        // was cleared. A set field is kept, and a missing row leaves it unchanged.
        if (savedInstanceState != null && savedInstanceState.containsKey("other_user_id") && otherUser == null) {
            OtherUser user = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0));
            if (user != null) {
                user.loadAlbumsAndBlocks();
                otherUser = user;
             }
        }

        // Hides the activity's bottom navigation while the chat is in front; onResume and
        // onVisible repeat this.
        if (UserHomeActivity.getInstance().bottomNavigation != null) {
            UserHomeActivity.getInstance().bottomNavigation.setVisibility(View.GONE);
        }
        // Inflated without a parent, so the layout_* attributes on the layout's root are not
        // applied.
        rootView = inflater.inflate(R.layout.fragment_chat_send_message, null);
        // Registers this fragment, so keyboard changes in this activity arrive at
        // onKeyboardVisibilityChanged.
        KeyboardWatcher.setKeyboardListener(getActivity(),this);

        UserHomeActivity.getInstance().setShown(false);
        Log.e(TAG, "chat onCreateView");
        UserHomeActivity.contentView = rootView;
        context=getActivity();

        UserHomeActivity.getInstance().onDataReady();



        // Runs once after the first layout: it is removed in finally even when the body throws. It
        // jumps to the last message now and again 100 ms later when there are messages, and
        // records the first input height.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    if (messagesAdapter!=null && messagesAdapter.getCount()>0) {
                        scrollToBottomDelayed(0);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollToBottomDelayed(0);
                            }
                        }, 100);
                    }
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.input_section).getLayoutParams();
                    // Reads the raw layout value; MATCH_PARENT (-1) or WRAP_CONTENT (-2) would be
                    // stored as is, which is why the send handler restores it only when it is
                    // above 0.
                    baseInputHeight = layoutParams.height;
                } catch (Exception e) {
                    Log.e(TAG, "",e);
                } finally {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        rootView.findViewById(R.id.scandal_promo).setVisibility(View.GONE);

        // A click listener makes the root clickable, so taps on empty areas end here and do not
        // reach views beneath the fragment.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        refreshLayout = (SwipeRefreshLayoutBottom) rootView.findViewById(R.id.chat_messages_container);
        // Pull-to-refresh sets ready and appendRequested before resetChatData; with ready set, the
        // next loadMore restarts paging from offset 0, and onAppendSuccess later stops the
        // spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBottom.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e(TAG,"-------about to pull to refresh");
                if (chatAdapter != null) {
                    chatAdapter.setRefreshEnabled(false);
                    chatAdapter.ready.set(true);
                    chatAdapter.appendRequested.set(true);
                    resetChatData();
                }
            }
        });
        chatListView = (ListView) rootView.findViewById(R.id.current_chat_list);

        // Newest 50 stored messages of this user by timestamp. They are keyed into a map through
        // ChatMessageMerger, and their attachments are reloaded first, so rows can show them
        // before the network answers.
        List<ChatMessage> cache = new Select().from(ChatMessage.class).where("otherUser = ?", otherUser.getId()).limit(50).orderBy("timestamp DESC").execute();
        HashMap<Long, ChatMessage> chatMessages = new HashMap<>();
        for (ChatMessage message : cache) {
            message.reloadAttachments();
            ChatMessageMerger.mergeChatMessage(chatMessages, message);
            // For a star user the stored restriction mark is cleared and saved, so earlier blocked
            // messages no longer show it.
            if(LPApplication.getInstance().getApiClient().getCurrentUser().isStar && message.showRestrictions) {
                message.showRestrictions = false;
                message.save();
            }
        }

        // Created here and shared with the message adapter; the loading adapter sets its offset
        // and dbOffset before each load.
        messageLoader = new MessageLoader(otherUser,null);
        messagesAdapter = new ChatMessageAdapter(getActivity(), chatMessages, otherUser, messageLoader);
        chatAdapter = new ChatLoadingAdapter(getActivity(), messagesAdapter);
        chatListView.setAdapter(chatAdapter);
        chatListView.setOnScrollListener(new ChatScrollListener());
        // With cached rows present, loadingEnabled is cleared and ready is set. That makes the adapter's loadMore() skip
        // its early return and reset the loader to offset 0 and dbOffset -1, which reloads from
        // the newest message.
        if (chatMessages.size() > 0) {
            chatAdapter.resetLoading();
            chatAdapter.onDataReady2();
            chatAdapter.loadingEnabled.set(false);
            chatAdapter.ready.set(true);
            chatAdapter.getView(chatAdapter.getCount()+1, null, null);
        }

        chatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // Position is taken from the wrapped adapter; a null message or a row without
                    // a bubble container ends here without a menu.
                    final ChatMessage message=messagesAdapter.getMessage(position);
                    final ViewGroup bubbleContainer = (ViewGroup)view.findViewById(R.id.message_bubble_container);
                    if(bubbleContainer == null || message == null) return true;
                    // only plain text messages can be copied or cited
                    if(message.attachments.size()>1 || (message.attachments.size()==1 && (message.attachments.get(0).type!=1||((GiftAttachment)message.attachments.get(0)).getCaption().isEmpty()))){
                        return true;
                    }

                    // The bubble is dimmed to half opacity while the menu is open; the dismiss
                    // listener restores full opacity whichever item was picked.
                    bubbleContainer.setAlpha(0.5f);
                    final TextView messageView = (TextView) view.findViewById(R.id.view_row_chat_me_tv_message);
                    // Text and time are read from the row's views, not from the message object, so
                    // the copy matches what the row shows.
                    final CharSequence text = messageView.getText().toString();
                    final CharSequence timestamp=((TextView) view.findViewById(R.id.view_row_chat_time)).getText().toString();
                    final CharSequence time=((TextView) view.findViewById(R.id.view_row_chat_me_tv_time)).getText().toString();
                    final CharSequence author=LPApplication.getInstance().getApiClient().getCurrentUser().name;
                    // The popup is built and shown through the activity's asyncHelper.runOnUi.
                    UserHomeActivity.getInstance().asyncHelper.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            PopupMenu menu = new PopupMenu(context, messageView);
                            menu.getMenuInflater().inflate(R.menu.copy_cite_message_popup_menu, menu.getMenu());
                            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.copy_message:
                                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                            // The first argument of newPlainText is only the clip
                                            // label; the copied content is the message text.
                                            ClipData clip = ClipData.newPlainText("LPchat", text);
                                            clipboard.setPrimaryClip(clip);
                                            break;
                                        case R.id.cite_message:
                                            String currentText = inputField.getText().toString();
                                            // Puts a line break first only when the field already
                                            // has text. Example: an empty field, author A, time
                                            // 10:05 and text hi give "> A (10:05)\n> hi\n", with
                                            // the cursor at the end.
                                            currentText = currentText.length() > 0 ? currentText + "\n" : currentText;
                                            currentText += "> " + author + " (" + time + ")\n> " + text + "\n";
                                            inputField.setText(currentText);
                                            inputField.setSelection(inputField.getText().length());
                                            RelativeLayout.LayoutParams inputSectionParams = (RelativeLayout.LayoutParams) inputSection.getLayoutParams();
                                            // The compound assignment narrows the double back to
                                            // int. Example: line height 40 and 3 lines add 40 ×
                                            // 3.5 = 140 pixels to the section height.
                                            inputSectionParams.height += inputField.getLineHeight() * (inputField.getLineCount() + 0.5);
                                            break;
                                    }
                                    return true;
                                }
                            });
                            menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                                @Override
                                public void onDismiss(PopupMenu menu) {
                                    bubbleContainer.setAlpha(1);
                                }
                            });
                            menu.show();
                        }
                    });

                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
                return true;
            }
        });

        chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, View view, int position, long id) {
                 // Returns the tapped row's message text to full opacity and closes the keyboard
                 // or sticker panel when either is open.
                 if(view != null) {
                     View messageView = view.findViewById(R.id.view_row_chat_me_tv_message);
                     if(messageView != null) {
                         messageView.setAlpha(1.0f);
                     }
                 }
                if (smilesActive || keyboardOpen) {
                    resetInput();
                }
            }
        });

        inputField = (EditText) rootView.findViewById(R.id.chat_send_te_message_send);
        smilesRoot= (ViewGroup) rootView.findViewById(R.id.smiles_root);

        inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus means the keyboard is about to open. The height is cleared and
                // marked pending, so the next onConfigurationChanged stores the measured value in
                // LPApplication. The panel is hidden, and so is any attach highlight.
                if (hasFocus) {
                    keyboardOpen = true;
                    keyboardHeight = 0;
                    keyboardHeightPending = true;
                    orientationIsChanged = false;

                    prevLinesCount = inputField.getLineCount();
                    inputField.setSelection(inputField.getText().length());

                    smilesRoot.setVisibility(View.GONE);
                    decodeBitmap();
                }
            }
        });

        inputField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while the field already has focus brings no focus change, so this repeats
                // the focus handler's reset when the fragment thinks the keyboard is closed.
                if(keyboardOpen) return;
                {
                    keyboardOpen = true;
                    keyboardHeight = 0;
                    keyboardHeightPending = true;
                    orientationIsChanged = false;

                    prevLinesCount = inputField.getLineCount();
                    inputField.setSelection(inputField.getText().length());

                    smilesRoot.setVisibility(View.GONE);
                }
            }
        });


        inputField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // grow or shrink the input section when the number of text lines changes
                int linesCount = inputField.getLineCount();
                if( linesCount== prevLinesCount)  {
                    return;
                }
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) inputSection.getLayoutParams();
                if( linesCount> prevLinesCount)  {
                    if((linesCount)==5) {
                        layoutParams.height-=inputField.getLineHeight()/2;
                    } else if ((linesCount)<=4 && prevLinesCount > 1){
                        layoutParams.height+=inputField.getLineHeight();
                    }
                    prevLinesCount++;
                } else if ( linesCount < prevLinesCount) {
                    if ((linesCount)==4) {
                        layoutParams.height+=inputField.getLineHeight()/2;
                    } else if ((linesCount) < 4 && (linesCount) > 1){
                        layoutParams.height-=inputField.getLineHeight();
                    }
                    prevLinesCount--;
                }
                // Keeps the height from going below inputSectionHeight.
                if (layoutParams.height < inputSectionHeight) {
                    layoutParams.height = inputSectionHeight;
                }
                Log.v("TEST", "addTextChangedListener prevLinesCount:" + prevLinesCount + " inputSectionHeight:" + inputSectionHeight + " baseInputFieldHeight:" + baseInputHeight + " linesCount:" + linesCount);

                RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams)smilesRoot.getLayoutParams();
                // The sticker panel starts just below the input section, so its top margin follows
                // every height change.
                layoutParams1.topMargin = layoutParams.height;
            }
        });

        ImageButton sendMessage = (ImageButton) rootView.findViewById(R.id.chat_send_btn_send);

        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending is ignored while the activity's isShown() is true; onCreateView sets it
                // false.
                if (UserHomeActivity.getInstance().isShown()) return;

                // Closes keyboard and panel first, then shrinks the section back to its recorded
                // height, but only when a real pixel height was recorded.
                resetInput();

                if (baseInputHeight > 0) {
                    RelativeLayout.LayoutParams inputSectionParams = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.input_section).getLayoutParams();
                    inputSectionParams.height = baseInputHeight;
                    rootView.findViewById(R.id.input_section).setLayoutParams(inputSectionParams);
                }

                // Whitespace-only input sends nothing and stays in the field; otherwise the
                // trimmed text is sent and the field cleared.
                if (inputField.getText() == null || inputField.getText().toString().trim().length() == 0) {
                    Log.e("TEST","send message: nothing to send");
                } else {
                    Log.d("TEST", "about to send: " + inputField.getText());
                    String text = inputField.getText().toString().trim();

                    // Null token and code select the first-send path in sendMessage, which adds
                    // the message to the list before the request.
                    sendMessage(null, null, otherUser.login, text, null);
                    inputField.setText("");
                }

            }
        });

        // The text watcher and the cite action read inputSection, so it must be assigned before
        // any text change or cite reaches them.
        inputSection=rootView.findViewById(R.id.input_section);

        Log.e(TAG,"about to call onConfigChanged from onCreate");
        isPortrait = LPApplication.getInstance().isPortrait();
        // The first layout pass goes through onConfigurationChanged with the rotation check
        // skipped, so it only sets panel and input margins; a configuration stored by an earlier
        // call is used again.
        this.skipOrientationCheck= true;
        Configuration configuration = (lastConfiguration != null) ? lastConfiguration : this.getResources().getConfiguration();
        onConfigurationChanged(configuration);

        // The screen always starts with keyboard and panel closed, whatever the flags held before.
        resetInput();

        rootView.findViewById(R.id.btn_show_attach_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    // Highlights the attach button. When the panel is about to close, the
                    // highlight is cleared again straight away, and when it is about to open,
                    // orientationIsChanged is cleared so the pre-draw listener resumes its margin
                    // handling.
                    highlightAttachButton(view);
                    if (!smilesActive) {
                        orientationIsChanged = false;
                    }  else {
                        decodeBitmap();
                    }
                    toggleSmiles();
                } catch (Exception e) {
                    Log.e(TAG,"",e);
                }
            }
        });

        rootView.findViewById(R.id.btn_attach_from_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Tints the button for 500 ms, then clears the tint. The album is preset before
                // the photo or gallery flow starts.
                deselectAfterDelay(view, 500);
                preSelectedAlbum = new Album(true, 4);
                takePhoto();
            }
        });

        rootView.findViewById(R.id.btn_attach_from_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                deselectAfterDelay(view, 500);
                preSelectedAlbum = new Album(true, 4);
                pickFromGallery();
            }
        });

        rootView.findViewById(R.id.btn_attach_gift).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                deselectAfterDelay(view, 500);
                UserHomeActivity.getInstance().showSendGiftPopup(otherUser);
            }
        });

        final View sendInviteButton = rootView.findViewById(R.id.btn_send_invite) ;
        sendInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                highlightAttachButton(view);

                    // Opens the invite screen for this user, reloads the chat, marks the promo
                    // preference and hides the promo view.
                    GeoChatInviteFragment  inviteFragment = new GeoChatInviteFragment();
                    inviteFragment.setInviteType(1);
                    inviteFragment.setInviteUser(otherUser);
                    UserHomeActivity.showFragment(inviteFragment, "ru.zendavex.ui.GeoChatInviteFragment", false);
                reloadChat();
                AppPreferences.enableGeochatPromoInChat();
                rootView.findViewById(R.id.scandal_promo).setVisibility(View.GONE);
            }
        });

        Handler mainHandler = new Handler();
        // After 500 ms asks the server how many geo chats the user is in; the invite button is
        // shown only for a count of 1 or more.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LPApplication.getInstance().getApiClient().getInvolvedGeoChatsNumber(new ApiClient.GeoChatCountListener() {
                    @Override
                    public void onCount(int count) {
                        promoCount = count;
                        sendInviteButton.setVisibility(promoCount< 1 ? View.GONE : View.VISIBLE);
                    }
                });
            }
        }, 500);

        // A deleted partner gets no input section at all.
        if(otherUser.isDeleted()) {
            rootView.findViewById(R.id.input_section).setVisibility(View.GONE);
        }
        ((TextView)rootView.findViewById(R.id.buy_premium_text)).setText(context.getString(R.string.str_premium_in_chat_offer, context.getString(otherUser.sexId==2 ? R.string.str_premium_in_chat_offer_girl : R.string.str_premium_in_chat_offer_boy)));
        // Purchase request parameters: origin, login, event and track, and the fake type only when
        // the partner is a fake user.
        rootView.findViewById(R.id.buy_premium_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList params = new ArrayList<>();
                params.add(new BasicNameValuePair("origin", "usermessages"));
                params.add(new BasicNameValuePair("login", otherUser.login));
                params.add(new BasicNameValuePair("event", "purchase"));
                params.add(new BasicNameValuePair("track", otherUser.track));
                if(otherUser.fakeUser) {
                    params.add(new BasicNameValuePair("fake",String.valueOf(otherUser.fakeType)));
                }

                LPApplication.getInstance().getApiClient().makePaymentServiceRequest(null,"elite",params);
                LPApplication.logEvent("message_block_try",null);
            }
        });

        Handler mainHandler1 = new Handler();
        // The paywall check runs 100 ms after the view is built.
        mainHandler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                showPremiumBlock(false);
            }
        }, 100);

        unreadBadge=(BadgeView) rootView.findViewById(R.id.unreaded_message_counter);
        updateUnreadBadge();

        RecyclerView setListView = (RecyclerView) rootView.findViewById(R.id.sticker_set_list);
        LinearLayoutManager manager=new LinearLayoutManager(getActivity(),LinearLayoutManager.HORIZONTAL,false);
        setListView.setLayoutManager(manager);
        // Owned sets marked visible on the panel, in sortPosition order; the same query with
        // executeSingle picks the first one, and 1 is used when there is none.
        List<StickerSet> sets= new Select().from(StickerSet.class).where("isOwned = ? and isVisibleOnPanel = ?",true, true).orderBy("sortPosition ASC").execute();
        stickerAdapter=new StickerSetAdapter(context,new ArrayList<>(sets), ChatFragment.this, this);
        setListView.setAdapter(stickerAdapter);
        StickerSet visibleSet= (StickerSet) new Select().from(StickerSet.class).where("isOwned = ? and isVisibleOnPanel = ?",true, true).orderBy("sortPosition ASC").executeSingle();
        int defaultSize=visibleSet!=null ? visibleSet.setId : 1;
        onSetSelected(defaultSize);
        rootView.findViewById(R.id.more_stickers_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isReady() is set false right after the set list opens.
                if (isReady()) {
                    UserHomeActivity.showFragment(new StickerSetListFragment(), "ru.zendavex.ui.StickerSetFragment", false);
                    setReady(false);
                }
            }
        });

        LPApplication.trackScreen("Private_messenger_open");
        // Analytics events differ for fake partners: message_from_bot and fake_income instead of
        // message_open and message.
        LPApplication.logEvent((otherUser!=null && otherUser.fakeUser) ? "message_from_bot" : "message_open", null);
        AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), (otherUser!=null && otherUser.fakeUser) ? "fake_income" : "message",null);
        return rootView;
    }

    /**
     * Tints the button now and clears the tint after delayTimeout ms; a delay of 0 or less leaves
     * the tint in place until another highlight or reset.
     */
    public synchronized void deselectAfterDelay(final View view, long delayTimeout){
        highlightAttachButton(view);
        if (delayTimeout > 0) {
            Handler mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    decodeBitmap();
                }
            }, delayTimeout);
        }
    }

    /**
     * Clears the tint of the button highlighted before, so at most one is tinted. The view must be
     * a ViewGroup whose first child is an ImageView.
     */
    public synchronized void highlightAttachButton(final View view){
        decodeBitmap();
        attachImage=(ImageView) ((ViewGroup)view).getChildAt(0);
        attachImage.getDrawable().setColorFilter(0x1F2C85D8, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Only removes the color filter from the last highlighted image; calling it again does nothing
     * more.
     */
    public synchronized void decodeBitmap() {
        if (attachImage != null && attachImage instanceof ImageView) {
            attachImage.getDrawable().clearColorFilter();
        }
    }

    /**
     * Reuses a sticker fragment found by its set-id tag, or creates one in mode 0 that reports
     * picks back here. Example: selecting 3 when none is shown adds no back-stack entry; selecting
     * 5 next pushes entry "3"; selecting 5 again returns early.
     */
    @Override
    public void onSetSelected(int setId) {
        if(currentStickerSetId==setId) return;
        StickersFragment controller= (StickersFragment) getChildFragmentManager().findFragmentByTag(String.valueOf(setId));
        if (controller == null) {
            controller=new StickersFragment();
            controller.setStickerSetId(setId);
            controller.setMode(0);
            controller.setCallback(this);
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.sticker_container, controller, String.valueOf(setId));
        if (currentStickerSetId > 0) {
            transaction.addToBackStack(String.valueOf(currentStickerSetId));
        }
        transaction.commit();
        currentStickerSetId = setId;
    }

    /**
     * Keyboard open and panel requested: hide the keyboard and show the panel. Keyboard closed and
     * a saved height exists: size the input margin to it and show the panel. No saved height: open
     * the keyboard so it gets measured. Panel closed with keyboard closed: open the keyboard.
     * Closing while the keyboard is open only flips the flags.
     */
    private void toggleSmiles() {
        smilesActive = !smilesActive;
        smilesChangePending=true;
        Log.w("TEST","switchSmileVisibility - smilesIsActive go " + smilesActive + " keyboardOpen:" + keyboardOpen);

        if (smilesActive && keyboardOpen) {
            LPApplication.hideKeyboard(getActivity(), 0);
            keyboardOpen = false;
            keyboardHeight = 0;

            setSmilesVisible(false);
            if(!keyboardHeightKnown) {
            }
        } else if (smilesActive && !keyboardOpen) {
            if(LPApplication.getInstance().getKeyboardHeight()!=0) {
                this.skipOrientationCheck = true;
                this.keyboardHeight = LPApplication.getInstance().getKeyboardHeight();

                setSmilesVisible(false);
                // The rotation check is skipped, so this call only moves the input section up by
                // the saved keyboard height and keeps the panel visible.
                onConfigurationChanged(lastConfiguration != null ? lastConfiguration : getResources().getConfiguration());

            } else {
                // Without a saved height, smilesActive stays true but the keyboard opens. When it
                // reports its height, onKeyboardVisibilityChanged records it and sets smilesActive
                // false. The focus handler marked the height pending, so the same pass saves it
                // and the next toggle can show the panel.
                inputField.requestFocus();
                LPApplication.toggleKeyboard(getActivity(), 1, 0);
                keyboardOpen = true;
                keyboardHeight = 0;
            }

        } else if (!smilesActive && !keyboardOpen) {
            inputField.requestFocus();
            LPApplication.toggleKeyboard(getActivity(), 2, 0);
            keyboardOpen = true;
            keyboardHeight = 0;
            smilesRoot.setVisibility(View.GONE);

        }
    }

    // true hides the smiles panel, false shows it with a fade-in
    public void  setSmilesVisible(boolean forceHypothetical) {
        if(forceHypothetical) {
            if (smilesRoot != null && forceHypothetical) {
                smilesRoot.setVisibility(View.GONE);
            }
        } else {
            smilesRoot.setVisibility(View.VISIBLE);

            AlphaAnimation fadeInAnimation = new AlphaAnimation( 0.0f, 1.0f );
            fadeInAnimation.setDuration( 300 );
            smilesRoot.setAnimation(fadeInAnimation);
            fadeInAnimation.setAnimationListener( new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart( final Animation animation )
                {
                }

                @Override
                public void onAnimationEnd( final Animation animation )
                {
                }

                @Override
                public void onAnimationRepeat( final Animation animation )
                {
                }
            } );
        }
    }

    public void showPremiumBlock(boolean forceHypothetical) {
        if (LPApplication.getInstance().getApiClient().getCurrentUser() != null && otherUser != null) {
            // By operator precedence the test is (not star and blockCode 5) or forceHypothetical.
            // Example: with blockCode 5 but outMessageCount 0 nothing changes; both message counts
            // must be at least 1 before the input is swapped for the buy section.
            if (!LPApplication.getInstance().getApiClient().getCurrentUser().isStar && otherUser.blockCode == 5 || forceHypothetical ) {
                if(otherUser.outMessageCount < 1 || otherUser.inMessageCount < 1) return;
                rootView.findViewById(R.id.input_section).setVisibility(View.GONE);
                rootView.findViewById(R.id.buy_premium_section).setVisibility(View.VISIBLE);
                View messageContainer = rootView.findViewById(R.id.chat_messages_container);
                // getLayoutParams() is typed ViewGroup.LayoutParams, so the constructor taking
                // that type is used; it copies only width and height, and the ABOVE rule added
                // next is the only rule kept.
                RelativeLayout.LayoutParams relativeLayout = new RelativeLayout.LayoutParams(messageContainer.getLayoutParams());
                relativeLayout.addRule(RelativeLayout.ABOVE, R.id.buy_premium_section);
                messageContainer.setLayoutParams(relativeLayout);
                scrollToBottomDelayed(250);

                AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), "block_show",null);
            }
        }
    }

    @Override
    public void onStickerSelected(int stickerId) {
        // Closes keyboard and panel, then sends a message with empty text and one sticker
        // attachment.
        resetInput();
        setSmilesVisible(true);
        ArrayList<Attachment> attachments= new ArrayList<>();
        attachments.add(new StickerAttachment(stickerId));
        sendMessage(null, null, otherUser.login,"", attachments);
    }

    @Override
    public void onPhotoAdded(Photo photo) {
        // A null photo sends nothing; otherwise its url and photoId become one image attachment.
        if (photo != null) {
            ArrayList<Attachment> attachments = new ArrayList<>();
            attachments.add(new ImageAttachment(photo.url,photo.photoId));
            sendMessage(null, null, otherUser.login,"", attachments);
        }
    }



    @Override
    public void onResume() {
        // The keyboard is reopened if it was open when the fragment left. The pre-draw listener is
        // created only once, since initPreDrawListener returns early when it exists, and is
        // attached on every call.
        super.onResume();

        if (keyboardOpen) {
            LPApplication.toggleKeyboard(getActivity(), 1, 0);
        }

        if (chatListView != null) {
            initPreDrawListener();
            chatListView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }

        if(UserHomeActivity.getInstance().bottomNavigation != null) {
            UserHomeActivity.getInstance().bottomNavigation.setVisibility(View.GONE);
        }


        // The top margin is the status bar height (read only on KitKat and later, else 0) plus the
        // action bar height. Example: 63 and 147 give 210 pixels.
        rootView.setPadding(0, 0, 0, 0);

        RelativeLayout.LayoutParams layoutParams;
        int topPadding = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            topPadding = LPApplication.getStatusBarHeight((Activity) UserHomeActivity.getInstance());
        }
        layoutParams = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
        layoutParams.topMargin = topPadding + LPApplication.getInstance().getActionBarHeight();
    }

	@Override
	public void onPause() {
		super.onPause();

        // keyboardOpen is left as it is, so onResume reopens the keyboard when it was open on
        // pause. The pre-draw listener is detached and any pending rotation flag is dropped.
        LPApplication.hideKeyboard(getActivity(), 0);

        if(chatListView != null) {
            if (preDrawListener != null) {
                chatListView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                orientationIsChanged = false;
            }
        }

	}

	@Override
	public void onKeyboardVisibilityChanged (boolean keyboardIsOpen, int heightDiff) {

        // Padding reacts only to a real change: closing sets bottom padding 0, opening keeps the
        // current value. skipDraws makes the pre-draw listener cancel the next draw, or 14 draws
        // when a panel toggle caused the change.
        if(keyboardIsOpen!=softKeyboardVisible) {
            softKeyboardVisible = keyboardIsOpen;
            rootView.setPadding(rootView.getPaddingLeft(), 0, rootView.getPaddingRight(), keyboardIsOpen ? rootView.getPaddingBottom() : 0);
            skipDraws=1;
            Log.v("TEST","onSoftKeyBoardVisibilityChanged isVisible:" + keyboardIsOpen);

            // When the panel is opening and the keyboard has just closed, the input section is
            // raised by the saved keyboard height, so the panel takes the keyboard's place.
            if (smilesChangePending && smilesActive && !keyboardIsOpen) {
                Log.v("TEST","onSoftKeyBoardVisibilityChanged isVisible bottom:" + keyboardIsOpen);

                RelativeLayout.LayoutParams inputSectionParams = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.input_section).getLayoutParams();
                inputSectionParams.bottomMargin = LPApplication.getInstance().getKeyboardHeight();
                rootView.invalidate();
            }
            if (smilesChangePending)  {
                skipDraws=14;
            }
            smilesChangePending=false;

        }

		// When both the system and the fragment say open and the reported height differs from
		// keyboardHeight, the new height is taken, the panel is closed, and margins are
		// recomputed; a pending height is saved by that call.
		if (keyboardIsOpen==keyboardOpen && keyboardIsOpen && heightDiff != keyboardHeight && smilesRoot != null) {
			keyboardHeight = heightDiff;
			if (keyboardIsOpen == keyboardOpen) {
				smilesActive = false;
                smilesRoot.setVisibility(View.GONE);
                this.skipOrientationCheck = true;
                onConfigurationChanged(lastConfiguration != null ? lastConfiguration : getResources().getConfiguration());

            }
		}
	}

    /**
     * Set when the input gains focus or is tapped; onConfigurationChanged stores keyboardHeight in
     * LPApplication and clears it. While set, a rotation does not overwrite keyboardHeight with
     * the saved value.
     */
    public boolean keyboardHeightPending= false;

    /**
     * Root height seen by the previous pre-draw pass; it stays 0 until the first pass in portrait,
     * and both height branches need it non-zero.
     */
    private int rootHeight = 0;
    /**
     * When false, onConfigurationChanged also applies keyboardHeight while only the keyboard is
     * open; the pre-draw listener sets it true after a shrink.
     */
    private boolean keyboardHeightKnown = true;

    @Override
    protected void initPreDrawListener() {
        // Built once per fragment; onResume attaches it on each resume and onPause removes it.
        if (preDrawListener != null || chatListView==null) return;

        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                if (rootView != null) {
                    if (isPortrait && rootHeight == 0) {
                        rootHeight = rootView.getHeight();
                    }
                    // The root shrinking (keyboard shown) resets the input bottom margin and hides
                    // the panel unless active; the root growing (keyboard gone) gives the margin
                    // the saved keyboard height when the panel is active. Example: 1800 to 1100
                    // takes the first branch, and back to 1800 the second.
                    if (rootHeight != 0 && rootHeight > rootView.getHeight() && !orientationIsChanged) {
                        Log.w("TEST", "2 CHANGED rootHeight:" + rootHeight + " root.getHeight():" + rootView.getHeight() + " smilesIsActive:" + smilesActive + " orientationIsChanged:" + orientationIsChanged);
                        if (rootHeight > rootView.getHeight()) {
                            ((RelativeLayout.LayoutParams) rootView.findViewById(R.id.input_section).getLayoutParams()).bottomMargin = 0;
                                if (!smilesActive && smilesRoot != null) {
                                    smilesRoot.setVisibility(View.GONE);
                                }
                        }
                        rootHeight = rootView.getHeight();
                        keyboardHeightKnown = true;
                    }
                    if (rootHeight != 0 && rootHeight < rootView.getHeight() && !orientationIsChanged) {
                        ((RelativeLayout.LayoutParams) rootView.findViewById(R.id.input_section).getLayoutParams()).bottomMargin = smilesActive ? LPApplication.getInstance().getKeyboardHeight() : 0;
                        rootHeight = rootView.getHeight();
                    }
                }

                // When the list height changes with messages present, the last row stays selected
                // while the keyboard or panel is up; otherwise a pending rotation flag is cleared.
                // The height is stored only when there are messages.
                if (messagesAdapter != null && lastListHeight != chatListView.getHeight()) {
                    if (messagesAdapter.getCount() > 0) {
                        int chatListHeight = chatListView.getHeight();
                        int oldChatListHeight = lastListHeight;

                        if (keyboardOpen || smilesActive) {
                            chatListView.setSelection(chatListView.getAdapter().getCount() - 1);
                        } else {
                            orientationIsChanged = false;
                        }
                        lastListHeight = chatListView.getHeight();
                    }
                }

                // Returning false from onPreDraw cancels this draw, so the skips set by
                // onKeyboardVisibilityChanged hide the frames drawn while padding and margins
                // settle.
                if (skipDraws > 0) {
                    skipDraws--;
                    return false;
                }

                // The first drawn pass after a rotation takes the new root height, so the next
                // comparison uses the rotated size.
                if (orientationIsChanged) {
                    orientationIsChanged = false;
                    rootHeight = rootView.getHeight();
                }
                return true;
            }
        };
    }

    private int lastListHeight = 0;

    /**
     * Stored on every call, even null, before the checks, and reused by internal recomputes so
     * they work from the last real configuration.
     */
    private Configuration lastConfiguration;

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
        this.lastConfiguration = newConfig;
        if (getActivity() == null || newConfig == null) return;

        Log.e("TEST", "onConfigChanged smilesIsActive:" + smilesActive + " isSoftKeyboardVisible:" + keyboardOpen + " isPortrait:" + isPortrait + "  isPortrait():" + LPApplication.getInstance().isPortrait() + " LPApplication.isKeyboardAppearPortrait:" + LPApplication.portraitKeyboardSaved + " LPApplication.isKeyboardAppearLandscape:" + LPApplication.landscapeKeyboardSaved);

        // A real rotation with no saved keyboard height closes keyboard and panel, resets the
        // margin, takes the new orientation and returns without the margin pass below. With a
        // saved height it adopts that height unless one is pending, and marks the rotation for the
        // pre-draw listener.
        if (isPortrait != LPApplication.getInstance().isPortrait() && !this.skipOrientationCheck) {
            if (LPApplication.getInstance().getKeyboardHeight() == 0) {
                smilesActive = false;
                smilesRoot.setVisibility(View.GONE);
                inputField.clearFocus();
                LPApplication.hideKeyboard(getActivity(), 0);
                keyboardOpen = false;
                keyboardHeight = 0;

                ((RelativeLayout.LayoutParams) rootView.findViewById(R.id.input_section).getLayoutParams()).bottomMargin = 0;
                rootView.invalidate();
                isPortrait = LPApplication.getInstance().isPortrait();
                return;
            }
            if (!this.keyboardHeightPending) this.keyboardHeight = LPApplication.getInstance().getKeyboardHeight();
            this.orientationIsChanged = true;
        }


        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) smilesRoot.getLayoutParams();
        DisplayMetrics metrics = LPApplication.displayMetrics;

        // On the call from onCreateView the global-layout listener has not yet run, so
        // baseInputHeight is still 0 and the panel's top margin starts at 0.
        layoutParams1.topMargin = baseInputHeight;
        if (!smilesActive) {
            smilesRoot.setVisibility(View.GONE);
        }
        ((RelativeLayout.LayoutParams) rootView.findViewById(R.id.input_section).getLayoutParams()).bottomMargin = (smilesActive || (!keyboardHeightKnown && keyboardOpen)) ? keyboardHeight : 0;

        // The height measured since the input gained focus is written to LPApplication here, where
        // toggleSmiles reads it later.
        if (keyboardHeightPending) {
            keyboardHeightPending = false;
            LPApplication.getInstance().setKeyboardHeight(keyboardHeight);
        }

        if (!this.skipOrientationCheck) isPortrait = LPApplication.getInstance().isPortrait();

        this.skipOrientationCheck = false;
    }



	/**
	 * Needs the view: inputField, smilesRoot and rootView are read with no null check.
	 * keyboardHeight is kept, so reopening the panel can use it.
	 */
	public void resetInput() {
		this.smilesActive = false;
        inputField.clearFocus();
		this.keyboardOpen = false;
        LPApplication.getInstance();
        LPApplication.hideKeyboard(getActivity(), 0);
        smilesRoot.setVisibility(View.GONE);
        ((RelativeLayout.LayoutParams) rootView.findViewById(R.id.input_section).getLayoutParams()).bottomMargin = 0;
        rootView.invalidate();
        decodeBitmap();
	}

    public void setOtherUser(OtherUser user) {
        // The anonymous flag comes from the passed user. The static field prefers the stored row
        // with the same uid, loading its albums and blocks; otherwise the passed user is saved
        // with them.
        otherUserFlag=user.anonymousUser;


        OtherUser oldUser = (OtherUser) new Select().from(OtherUser.class).where("uid = ?", user.userId).executeSingle();
        if (oldUser != null) {
            oldUser.loadAlbumsAndBlocks();
            ChatFragment.otherUser=oldUser;
        } else {
            ChatFragment.otherUser=user;
            ChatFragment.otherUser.saveAlbumsAndBlocks();
        }
    }

    public OtherUser getOtherUser() {
        return otherUser;
    }

    /**
     * The list is refreshed now and onNewMessage runs 100 ms later, so each call made away from
     * the bottom adds one to unreadCounter.
     */
    public void refreshChat() {
        chatAdapter.notifyDataSetChanged();
        Handler mainHandler = new Handler();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onNewMessage();
            }
        }, 100);
        showPremiumBlock(false);
    }

    @Override
    public void reload() {
        // Input is shown for star users or when blockCode is 0, the buy section otherwise; with
        // input shown the messages are anchored above it and scrolled to the end after 100 ms.
        boolean showInput = LPApplication.getInstance().getApiClient().getCurrentUser().isStar || otherUser.blockCode == 0;
        rootView.findViewById(R.id.input_section).setVisibility(showInput ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.buy_premium_section).setVisibility(showInput ? View.GONE : View.VISIBLE);
        if (showInput) {
            View messageContainer = rootView.findViewById(R.id.chat_messages_container);
            RelativeLayout.LayoutParams relativeLayout = new RelativeLayout.LayoutParams(messageContainer.getLayoutParams());
            relativeLayout.addRule(RelativeLayout.ABOVE, R.id.input_section);
            messageContainer.setLayoutParams(relativeLayout);
            scrollToBottomDelayed(100);
        }
    }

    public void sendMessage(final String token, final String code, final String login, final String text, final ArrayList<Attachment> attachments) {
        final ChatMessage message=new ChatMessage();
        // Built as outgoing (type 1, while loaded type 0 counts as incoming) and not yet sent.
        // Both time fields take seconds since the epoch.
        message.type=1;
        message.readStatus=1;
        message.time=String.valueOf(System.currentTimeMillis() / 1000);
        message.timestamp = System.currentTimeMillis()/1000;
        message.text=text;
        message.sent=false;
        message.sendInProgress=true;
        message.lastSendingTryTime = System.currentTimeMillis();

        // temporary local id, replaced by the server's one once the message is sent
        ChatMessage max= (ChatMessage) new Select().
                from(ChatMessage.class).
                where("otherUser = ?", otherUser.getId()).
                limit(1).orderBy("timestamp DESC").executeSingle();
        // Example: with newest stored muid 500, muid becomes 501 plus a random value from 0 to
        // 999999; with no stored message it is 2000000000 plus that random value, which still fits
        // in an int.
        if (max!=null) {
            message.muid=max.muid + 1L + (int)(Math.random() *1000000);
            message.mid=message.muid;
        } else {
            message.muid=2000000000 + (int)(Math.random() *1000000);
            message.mid=message.muid;
        }

        if ((attachments)!=null) {

            message.attachments = new CopyOnWriteArrayList<>(attachments);
            try {
                JSONArray attachArray = new JSONArray();
                // Type 2 entries carry type name, url and the value of getSize() under photoId;
                // type 3 entries carry type name and sticker id; other types are not serialized.
                // attachData is set only when some entry was written.
                for (Attachment attachment : attachments) {

                    JSONObject jsonAttachment = new JSONObject();
                    if (attachment.type == 2) {
                        jsonAttachment.put("type", attachment.getTypeName());
                        jsonAttachment.put("url", ((Attachment) attachment).getUrl());
                        jsonAttachment.put("photoId", ((ImageAttachment)attachment).getSize());
                        attachArray.put(jsonAttachment);
                        LPApplication.logEvent("Personal_message_Send_photo",null);
                    } else if (attachment.type == 3) {
                        jsonAttachment.put("type", attachment.getTypeName());
                        jsonAttachment.put("id", ((StickerAttachment)attachment).getStickerId());
                        attachArray.put(jsonAttachment);
                    }
                }
                Log.v("ActiveAndroid", "attachData:"+attachArray.toString());
                if(attachArray.length()>0) {
                    message.attachData=attachArray.toString();
                }
            } catch (Exception e) {
                // A JSON error ends the send before the message is shown or posted.
                return;
            }
        }

        if (getActivity()==null) return;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // A null code marks the first send: the message is listed, saved, scrolled to, and
                // added to the conversation list tab. A non-null code skips this and only repeats
                // the request for the same message.
                if (code==null) {
                    messagesAdapter.addMessage(message);
                    chatAdapter.notifyDataSetChanged();
                    message.otherUser=otherUser;
                    message.save();
                    // Example: 40 rows with row 35 last visible leaves 5, under 10, so the list
                    // scrolls smoothly to the end; further up it jumps there after 250 ms. Unread
                    // state is cleared either way.
                    if ((messagesAdapter.getCount() - chatListView.getLastVisiblePosition()) < 10) {
                        chatListView.smoothScrollToPosition(messagesAdapter.getCount());
                        unreadCounter = 0;
                    } else {
                        scrollToBottomDelayed(250);
                    }
                    unreadCounter = 0;
                    unreadMessagePosition = 0;
                    messageLoader.clearMessages(null);
                    updateUnreadBadge();
                    MessagesTabsFragment2 usersList=(MessagesTabsFragment2) context.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.classNameSecond);
                    if (usersList!=null) {
                        usersList.addMessages(new ArrayList<ChatMessage>(Arrays.asList(message)), otherUser.login);
                    }
                }
                new ProgressTask<Object, Object, ApiResponse>(null) {
                    @Override
                    protected void onPostExecute(ApiResponse result) {
                        Log.e(TAG, "onPostExecute: send task completed, result " + result);
                        super.onPostExecute(result);

                        // Code 16 passes the detail's cappic and capserv with the message to the
                        // activity and keeps the message listed. Codes 2 and 6 and any other code
                        // delete it from database and list; code 6 also resets the chat and opens
                        // phone entry after 700 ms.
                        if (!result.success) {
                            if (result.code==16) {
                                JSONObject response=result.json.optJSONObject("detail");
                                if (response != null) {
                                    String capPic = response.optString("cappic");
                                    String capServ = response.optString("capserv");
                                    if (UserHomeActivity.getInstance() != null) {
                                        UserHomeActivity.getInstance().openChatMessage(ChatFragment.this, capPic, capServ, login, message, attachments);
                                    }
                                }
                                return;
                            } else if (result.code==2) {
                                LPApplication.getInstance().showToast(result.json.optString("error", LPApplication.getInstance().getString(R.string.err_message_user_not_found)), 1);
                                message.delete();
                                getMessagesAdapter().removeMessage(message.muid);
                                refreshChat();
                                return;
                            } else if (result.code==6) {
                                if (chatAdapter != null) {
                                    chatAdapter.setRefreshEnabled(false);
                                    chatAdapter.ready.set(true);
                                    resetChatData();
                                }
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        UserHomeActivity.getInstance().showPhoneEntry();
                                    }
                                }, 700);

                                message.delete();
                                getMessagesAdapter().removeMessage(message.muid);
                                refreshChat();

                                return;
                            } else if (result.code==8) {
                                // Code 8 keeps the message and marks it restricted. Unless the
                                // partner is fake, a detail with disable_ad 0 stores the message
                                // on the activity and sets adSupported, so later sends go through
                                // the local check in doInBackground.
                                message.showRestrictions = true;
                                message.sendInProgress = false;
                                JSONObject adResponse=result.json.optJSONObject("detail");
                                int ad=0;
                                if (!otherUser.fakeUser) {
                                    if(adResponse != null && (ad = adResponse.optInt("disable_ad",0)) == 0) {
                                        if (UserHomeActivity.getInstance() != null) {
                                            UserHomeActivity.getInstance().chatMessage = message;
                                            otherUser.adSupported = true;
                                            otherUser.saveAlbumsAndBlocks();
                                        }
                                    }
                                }

                                message.label = result.message.toString();
                                message.save();
                                refreshChat();
                                AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), "block_show", null);
                            } else {
                                message.delete();
                                getMessagesAdapter().removeMessage(message.muid);
                                refreshChat();

                                try {
                                    // Failure details are logged to the analytics agent; an
                                    // exception while building them is only printed.
                                    HashMap<String,String> flurryParams=new HashMap<>();
                                    flurryParams.put("user", LPApplication.getInstance().getApiClient().getCurrentUser().login);
                                    flurryParams.put("message.length()",String.valueOf(message.text.length()));
                                    flurryParams.put("mid",String.valueOf(message.mid));
                                    flurryParams.put("token",token);
                                    flurryParams.put("code",(code!=null ? code : ""));
                                    flurryParams.put("server answer",result.url);
                                    FlurryAgent.logEvent("sendMessage ERROR", flurryParams);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        } else {
                            // The message is removed under its temporary muid before the server's
                            // mid and muid replace it, because removeMessage looks it up by muid;
                            // it is then added again with server values. Missing server fields
                            // keep the local ones.
                            synchronized (UserHomeActivity.chatSyncLock) {
                                messagesAdapter.removeMessage(message.muid);
                                message.timestamp = result.json.optLong("time", message.timestamp);
                                message.mid = result.json.optLong("mid", message.mid);
                                message.muid = result.json.optLong("muid", message.muid);
                                message.sent = true;
                                message.sendInProgress = false;
                                message.save();
                                messageLoader.setHasMore(1);
                                // Counting the sent message can let showPremiumBlock's check of
                                // both message counts pass on the call just after.
                                ChatFragment.otherUser.outMessageCount++;
                                messagesAdapter.addMessage(message);

                                UserHomeActivity.getInstance().messagesUpdated = true;
                                chatAdapter.notifyDataSetChanged();

                                showPremiumBlock(false);
                            }
                            LPApplication.logEvent("message_answer",null);
                        }
                    }

                    @Override
                    protected ApiResponse doInBackground(Object... params) {
                        Log.e(TAG, "doInBackground: send task started");
                        ApiResponse result = new ApiResponse(-1, "", "");
                        // With adSupported set, a star user sends and clears the flag; any other
                        // user gets no request, and the response is built locally as
                        // ApiResponse(8, "", "").
                        if (otherUser.adSupported) {
                            if (LPApplication.getInstance().getApiClient().getCurrentUser().isStar) {
                                result = LPApplication.getInstance().getApiClient().sendChatMessage(login, message, token, code);
                                otherUser.adSupported = false;
                                otherUser.saveAlbumsAndBlocks();
                            } else {
                                result = new ApiResponse(8, "", "");
                            }
                        } else {
                            result = LPApplication.getInstance().getApiClient().sendChatMessage(login, message, token, code);
                        }
                        return result;
                    }
                }.executeThreadPool(new Object[0]);
            }
        });
    }

    private void scrollToBottomDelayed(int delay) {
        // Handler() binds to the calling thread's looper, so this must be called from the main
        // thread. The target is the last row of the wrapped adapter, not the pending row after it.
        Handler mainHandler = new Handler();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                chatListView.setSelection(messagesAdapter.getCount()-1);
            }
        }, delay);
    }

    public boolean isNearBottom() {
        // Example: 100 rows with row 95 last visible leaves 5 and counts as near; with row 80 the
        // gap is 20 and it does not.
        if ((messagesAdapter.getCount() - chatListView.getLastVisiblePosition()) < 10) {
            return true;
        }
        return false;
    }

    public void onNewMessage() {
        // Near the bottom the list follows the new message and unread state is cleared; otherwise
        // the first unread message's position is noted once and the counter grows.
        if (isNearBottom()) {
            chatListView.smoothScrollToPosition(messagesAdapter.getCount());
            unreadCounter = 0;
            messageLoader.clearMessages(null);
        } else {
            if(unreadCounter==0) {
                unreadMessagePosition=messagesAdapter.getCount();
            }
            unreadCounter++;
        }
        updateUnreadBadge();
    }

    public void updateUnreadBadge() {
        if(unreadBadge!=null){
            if (unreadCounter<=0) {
                // INVISIBLE keeps the badge's layout space.
                unreadBadge.setVisibility(View.INVISIBLE);
            } else {
                unreadBadge.setText("+ "+String.valueOf(unreadCounter));
                unreadBadge.setVisibility(View.VISIBLE);
            }
        }
    }

    public MessageLoader getMessageLoader() {
        return messageLoader;
    }

    public ChatMessageAdapter getMessagesAdapter() {
        return messagesAdapter;
    }

    public ChatLoadingAdapter getChatAdapter() {
        return chatAdapter;
    }

    private void resetChatData() {
        Log.e(TAG,"about to update (reset) data");
        // resetLoading turns off keepOnAppending; onAppendFinished turns it back on.
        chatAdapter.resetLoading();
        chatAdapter.onDataReady2();
    }

    public void setRefreshFlag(boolean active){
        // Enables both the profile menu item and its click handler.
        this.menuActive = active;
    }

    public Point getScrollPosition() {
        // x is the first visible adapter position and y the pixel top of the first child, negative
        // when it is partly scrolled off; restoreScrollPosition uses only x.
        int childViewPosition = chatListView.getFirstVisiblePosition();
        View firstView=chatListView.getChildAt(0);
        int topTop=0;
        if (firstView!=null) {
            topTop=firstView.getTop();
        }
        return new Point(childViewPosition, topTop);
    }

    public void restoreScrollPosition(final Point offset) {
        // Posted to the list's queue so it runs after the adapter change has been applied.
        chatListView.post(new Runnable() {
            public void run() {
                chatListView.setSelection(offset.x);
            }
        });
    }

    @Override
    public boolean prepareMenu(Menu menu) {
        // Returns true without adding the item when there is no activity or user, the user is
        // anonymous, or the menu is not active.
        if(getActivity() == null || (otherUser == null) || otherUserFlag || !menuActive) {
            return true;
        }
        menu.add(0, 1, 0, LPApplication.getInstance().getString(R.string.str_type_message)).setIcon(R.drawable.img_chat_profile_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != 1) return false;
        // Item 1 opens the partner's profile only when the menu is active, the user is not deleted
        // and the activity's isReady() is false; otherwise the event is not handled.
        if(menuActive && !otherUser.isDeleted() && !UserHomeActivity.getInstance().isReady()) {
            LPApplication.hideKeyboard(getActivity(), 0);
            UserProfileFragment fragment = new UserProfileFragment();
            fragment.setUser(otherUser);
            fragment.setMode(1);
            UserHomeActivity.showFragment(fragment, "ru.zendavex.ui.OtherUserProfileFragment",false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getTitle() {
        if(getActivity() == null || (otherUser == null)) {
            return null;
        }

        // Example: age 25 gives "name, 25"; age 17 or an anonymous user gives the name alone.
        String title = otherUser.name + (otherUserFlag || otherUser.age < 18 ? "" : ", " + otherUser.age);
        return title;
    }

    @Override
    public void applyTopPadding() {
        // Only hides the keyboard; no padding is set here.
        UserHomeActivity activity = UserHomeActivity.getInstance();
        if (activity != null) {
            LPApplication.hideKeyboard(activity, 0);
        }
    }

    @Override
    public void onViewDestroyed() {

    }

    @Override
    public void onVisible() {
        if(UserHomeActivity.getInstance().bottomNavigation != null) {
            UserHomeActivity.getInstance().bottomNavigation.setVisibility(View.GONE);
        }
        Handler mainHandler = new Handler();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 150 ms after becoming visible, if the list is near the bottom, the pending
                // unreadDelta is taken from the activity's lastState and the badges are refreshed.
                if (isNearBottom() && unreadDelta > 0) {
                    UserHomeActivity.getInstance().lastState -= unreadDelta;
                    unreadDelta = 0;
                    UserHomeActivity.getInstance().adapter.updateBadges();
                }
            }
        }, 150);
        // After returning from the set list, reloads the visible owned sets. The set now selected
        // is kept if still visible, else the first visible one or 1 is used. If that id is missing
        // from the new list, the old selected position is kept.
        if(UserHomeActivity.getInstance().currentFragment instanceof StickerSetListFragment){
            List<StickerSet> sets= new Select().from(StickerSet.class).where("isOwned = ? and isVisibleOnPanel = ?",true, true).orderBy("sortPosition ASC").execute();
            int visible=stickerAdapter.getSelectedPosition();
            StickerSet shownSet=stickerAdapter.getStickerSet(visible);
            int currentSelected=shownSet!=null ? shownSet.setId : 1;
            Log.v("TEST", "currentSelected:"+visible+" stickerSetId:"+currentSelected);
            int currentVisibleNumber=new Select().from(StickerSet.class).where("stickerSetId = ? and isVisibleOnPanel = ?",currentSelected, true).count();
            if (currentVisibleNumber==0) {
                StickerSet visibleSet=(StickerSet) new Select().from(StickerSet.class).where("isOwned = ? and isVisibleOnPanel = ?",true, true).orderBy("sortPosition ASC").executeSingle();
                currentSelected = visibleSet!=null ? visibleSet.setId : 1;
            }
            for(int i=0;i<sets.size();i++) {
                StickerSet set=sets.get(i);
                if (set.setId==currentSelected) {
                    visible=i;
                }
            }

            Log.v("TEST", "currentVisibleNumber:"+currentVisibleNumber+" currentSelected:"+visible+" stickerSetId:"+currentSelected);
            stickerAdapter.addAll(sets);
            stickerAdapter.setSelectedPosition(visible);
            onSetSelected(currentSelected);
            stickerAdapter.notifyDataSetChanged();
        }
    }

    public void reloadChat() {
        if (chatAdapter != null) {
            // The flags are set at once; the reset and input close run on the UI thread, and only
            // while an activity is attached.
            chatAdapter.setRefreshEnabled(false);
            chatAdapter.ready.set(true);
            chatAdapter.appendRequested.set(true);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetChatData();
                        resetInput();
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The id is saved only for a user already stored in the database, since getId() is null
        // until then.
        if (otherUser != null && otherUser.getId() != null) {
            savedInstanceState.putLong("other_user_id", otherUser.getId());
        }
    }
    private class ChatScrollListener implements AbsListView.OnScrollListener {
        private int lastFirstVisible;
        private int loadThreshold = 10;

        /**
         * Example: 3 unread starting at 47 of 50 rows. lastVisible 49 marks 2 as read and moves
         * the start to 49. Reaching 50 marks all remaining as read and hands that count to the
         * activity. Below 47 nothing changes.
         */
        private void updateChatLabels(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            final int lastVisible=firstVisibleItem+visibleItemCount;

            if (unreadCounter > 0) {
                Log.v("TEST","BEFORE lastVisible:"+lastVisible+" unreadMessagePosition:"+ unreadMessagePosition +" unreadedMessageCounter:"+unreadCounter+" totalItemCount:"+totalItemCount + " unreadedMessagesDelta:"+unreadDelta+" currentChatAdapter.getCount():"+messagesAdapter.getCount());
                if (lastVisible <= unreadMessagePosition && lastVisible < totalItemCount) return;

                int delta = lastVisible - unreadMessagePosition;
                if (lastVisible >= totalItemCount) {
                    delta = unreadCounter;
                    unreadDelta = delta;
                }
                unreadMessagePosition = lastVisible;
                unreadCounter -= delta;

                // unreadDelta is set only in the branch that reaches the end, so the activity's
                // lastState drops only there, and by the whole remaining count.
                if (unreadDelta > 0) {
                    UserHomeActivity.getInstance().lastState -= delta;
                    unreadDelta -= delta;
                    UserHomeActivity.getInstance().adapter.updateBadges();
                }

                updateUnreadBadge();
                if (unreadCounter <= 0) {
                    getMessageLoader().clearMessages(null);
                  }
            }
        }

            @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            lastFirstVisible=firstVisibleItem;
            updateChatLabels(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }


        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // True when the list has come to rest; older messages load only when it rests on row 0
            // and the loader reports more.
            boolean scrollingDown = scrollState == SCROLL_STATE_IDLE;
            boolean isFirstItem = lastFirstVisible == 0;
            if (scrollingDown & isFirstItem && messageLoader.canLoadMore()) {
                Log.d("TEST", "... about to load new messages from chat");
                chatAdapter.onDataReady2();
            }
        }
    }

    public class ChatLoadingAdapter extends EndlessAdapter {
        /**
         * Batch from the last load, read by onAppendSuccess and cleared at its end.
         */
        private List<ChatMessage> messages = new ArrayList<>();
        private AtomicBoolean loadingFlag = new AtomicBoolean(true);

        public ChatLoadingAdapter(Context context, ListAdapter adapter) {
            super(context, adapter, R.layout.list_loading);
            // Keeps the pending row so the wrapper keeps calling loadMore; resetLoading switches
            // this off until the next append finishes.
            setKeepOnAppending(true);

        }

        /**
         * Without ready the spinner is hidden in the row. With ready set an invisible layout replaces the
         * row.
         */
        @Override
        protected View createPendingView(ViewGroup parent) {
            View result=super.createPendingView(parent);
            if (result!=null) {
                if (!ready.get()) {
                    result.findViewById(R.id.loading_round).setVisibility(View.GONE);
                } else {
                    result = ((LayoutInflater) LPApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_loading_invisible, parent, false);
                }
            }
            return result;
        }

        public void resetLoading() {
            setKeepOnAppending(false);
        }

        @Override
        protected void onAppendFinished() {
                setKeepOnAppending(true);
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return super.getWrappedAdapter();
        }

        /**
         * With loadingEnabled set and rows present, the loader offset is set to the row count and nothing
         * loads. With ready set, paging restarts at offset 0 and dbOffset -1. This method always
         * returns false.
         */
        @Override
        public boolean loadMore() {
            if (loadingEnabled.get()) {
                int offsetNew = getWrappedAdapter().getCount();
                if (offsetNew > 0) {
                    messageLoader.offset=offsetNew;
                    return false;
                }
            }

            if (ready.get()) {
                messageLoader.offset =0;
                messageLoader.dbOffset =-1;
            }
            loadingFlag.set(messageLoader.offset==0);

            messageLoader.loadMessages(new CountingLoadListener() {
                @Override
                public int onMessagesLoaded(List result) {
                    // A null result keeps the previous batch. New messages are counted, all are
                    // handed to the wrapped adapter, and the count of new ones is returned.
                    if (result!=null) {
                        messages=result;
                    }
                    ((ChatMessageAdapter) getWrappedAdapter()).countNewMessages(messages);

                    Log.e(TAG,"loadMessages: "+messages.size()+" messages "+" addedMessagesCount:"+((ChatMessageAdapter) getWrappedAdapter()).newMessagesCount);
                    ((Appender) getWrappedAdapter()).addAll(messages);
                    return ((ChatMessageAdapter) getWrappedAdapter()).newMessagesCount;
                }

                @Override
                public void onError(ApiResponse apiResponse) {
                    Log.e(TAG,"loadMessages error: "+apiResponse.message);
                }
            });

            return false;
        }

        @Override
        public void onAppendSuccess() {
            // With loadingEnabled set and nothing loaded, it is cleared, the refresh spinner stops if ready was set,
            // and nothing else runs. The list's parent must be a SwipeRefreshLayoutBottom.
            if (loadingEnabled.get()) {
                loadingEnabled.set(false);
                if (messages.size()==0) {
                    if(ready.get()) {
                        ready.set(false);
                        ((SwipeRefreshLayoutBottom) chatListView.getParent()).setRefreshing(false);
                    }
                    return;
                }
            }

            Point visibility = getScrollPosition();
            if (messages.size()>0) {
                int inCount = 0;
                int outCount = 0;

                // Type 0 counts as incoming and every other type as outgoing. The user's counts
                // are only raised, never lowered, because a page holds just part of the history.
                for (ChatMessage message : messages) {
                    if (message.type == 0) {
                        inCount++;
                    } else {
                        outCount++;
                    }
                }
                if (inCount > otherUser.inMessageCount) {
                    otherUser.inMessageCount=inCount;
                }
                if (outCount > otherUser.outMessageCount) {
                    otherUser.outMessageCount=outCount;
                }

                // After a refresh, a list near the bottom scrolls to the end; further up, the new
                // messages join the unread count, starting at count minus new.
                if (ready.get()) {
                    showPremiumBlock(false);
                    Log.v("TEST","----(getWrappedAdapter().getCount() - chatListView.getLastVisiblePosition()):"+(getWrappedAdapter().getCount() - chatListView.getLastVisiblePosition()));
                    if ((getWrappedAdapter().getCount() - chatListView.getLastVisiblePosition()) < 10) {
                        scrollToBottomDelayed(0);
                    } else {
                        unreadCounter += ((ChatMessageAdapter) getWrappedAdapter()).newMessagesCount;
                        unreadMessagePosition =(getWrappedAdapter().getCount() - ((ChatMessageAdapter) getWrappedAdapter()).newMessagesCount);
                        updateUnreadBadge();
                    }
                } else {
                    // When n older rows are added above, selecting position n returns to the row
                    // that was first before, and a pending unread start moves down by the same n.
                    visibility.x=((ChatMessageAdapter) getWrappedAdapter()).newMessagesCount;
                    restoreScrollPosition(visibility);
                    if (unreadCounter>0) {
                        unreadMessagePosition = unreadMessagePosition + ((ChatMessageAdapter) getWrappedAdapter()).newMessagesCount;
                    }
                }
            }

            messages.clear();

            // A refresh ends here: the spinner stops and ready is cleared, so later loads page on
            // from the current offset.
            if (ready.get()) {
                ((SwipeRefreshLayoutBottom) chatListView.getParent()).setRefreshing(false);
                ready.set(false);
            }

        }

        public void setRefreshEnabled(boolean enabled) {
        }
    }
}

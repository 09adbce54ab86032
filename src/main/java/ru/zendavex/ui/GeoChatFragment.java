/*
 * Runs the screen for one geo chat. It shows the chat's messages through a paging adapter wrapped
 * around GeoChatAdapter, and sends text, sticker and photo messages. Each outgoing message is
 * saved locally with a random muid and shown at once. It then either joins the activity's
 * pending-message queue or is posted by a background task whose reply replaces the local copy.
 * Keyboard and sticker-panel layout depends on shared flags (keyboardOpen, smilesActive,
 * keyboardHeight, forceConfigUpdate, orientationChanged), which onConfigurationChanged, the
 * keyboard callback and a pre-draw listener all read and write. Unread counts grow in onNewMessage
 * and shrink in the scroll listener and onReturn.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.library21.custom.SwipeRefreshLayoutBottom;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.From;
import com.activeandroid.sebbia.query.Select;
import com.activeandroid.sebbia.query.Update;
import com.flurry.android.FlurryAgent;
import com.gamemeet.datingapp.best.date.R;
import com.melvonex.adapter.EndlessAdapter;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.adapter.Appender;
import ru.zendavex.adapter.GeoChatAdapter;
import ru.zendavex.adapter.StickerSetAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.ApiClient;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.callbacks.CountingLoadListener;
import ru.zendavex.chatloader.GeoChatMessageLoader;
import ru.zendavex.data.Album;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.Photo;
import ru.zendavex.data.attachment.Attachment;
import ru.zendavex.data.attachment.GiftAttachment;
import ru.zendavex.data.attachment.ImageAttachment;
import ru.zendavex.data.attachment.StickerAttachment;
import ru.zendavex.data.stickerpack.StickerItem;
import ru.zendavex.data.sticker.StickerListener;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.utill.AppPreferences;
import ru.zendavex.utill.KeyboardWatcher;
import ru.zendavex.utill.ProgressTask;

/**
 * Receives sticker-set selection, sticker picks and keyboard visibility changes through the three
 * implemented interfaces. rootView, context, user, preDrawListener, skipDraws and preSelectedAlbum
 * are used here but not declared in this class.
 */
public class GeoChatFragment extends BaseFragment2  implements
                                                    StickerSetAdapter.OnSetSelectedListener,
                                                    StickerListener,
                                                     KeyboardWatcher.KeyboardListener
{

    private static final String TAG = "g";
    private ListView chatListView;
    private GeoChatPagingAdapter messageAdapter;
    private GeoChat chat;
    private EditText inputEditText;
    private GeoChatMessageLoader messageLoader;
    private ViewGroup smilesContainer;
    private View inputSection;
    /**
     * Line count the input section was last sized for. afterTextChanged moves it by exactly one
     * per call, so it can trail the real count after a large paste.
     */
    private int lastLineCount = 1;
    private boolean scrollFlag = false;
    /**
     * Set when the input field gains focus or the keyboard is opened from here. Cleared by
     * resetInputState, by toggleSmiles and on an orientation change with no known keyboard height.
     */
    public boolean keyboardOpen = false;
    /**
     * Pixel height used as the input section's bottom margin when the sticker panel replaces the
     * keyboard. 0 means not measured yet; the value is filled from the keyboard callback or from
     * the height stored in the application.
     */
    public  int keyboardHeight = 0;
    /**
     * True while the sticker panel is meant to be open. toggleSmiles flips it; resetInputState,
     * the keyboard callback and a rotation with no known height clear it.
     */
    public boolean smilesActive = false;
    private int inputSectionHeight;
    private Configuration lastConfiguration;
    /**
     * Holds the isPortrait() value from the last unforced configuration pass; a mismatch with the
     * current value is treated as a rotation.
     */
    public boolean wasKeyboardVisible = true;
    /**
     * One-shot flag: set just before a direct onConfigurationChanged call and cleared at the end
     * of that call.
     */
    public boolean forceConfigUpdate = false;
    /**
     * Set on focus or tap of the input field. The next onConfigurationChanged pass then keeps
     * keyboardHeight unchanged, saves it as the application's keyboard height and clears this
     * flag.
     */
    public boolean awaitingKeyboard=false;
    /**
     * Input section height read after the first layout. The send button restores the section to
     * it, and onConfigurationChanged uses it as the sticker panel's top margin.
     */
    public  int baseInputFieldHeight = 0;
    private GeoChatAdapter innerAdapter;
    private SwipeRefreshLayoutBottom refreshLayout;
    /**
     * Messages that arrived while the list was far from the bottom; shown on unreadBadge as "+ n".
     */
    public int unreadCount;
    private BadgeView unreadBadge;
    /**
     * Adapter row count at the moment the first unseen message arrived. The scroll listener moves
     * it forward as rows become visible.
     */
    private int unreadStartPosition;
    StickerSetAdapter stickerAdapter;
    /**
     * Unseen messages still counted in the activity's lastState. It is reduced as they are
     * scrolled into view, or in onReturn when the list is near the bottom.
     */
    public int pendingUnread=0;
    /**
     * List height seen on the last pre-draw; a change triggers the jump to the last row while the
     * keyboard or panel is open.
     */
    private int lastListHeight=0;
    /**
     * Set by a rotation when a keyboard height is known. While set, the pre-draw listener ignores
     * root-height changes, so the resize is not read as the keyboard appearing or hiding.
     */
    private boolean orientationChanged=false;
    /**
     * Decides what a picked photo is for. 0 sends it as an image message; 1 sets it as the chat
     * avatar and makes initState and releaseState toggle the upload progress.
     */
    private int attachMode = 0;
    private boolean avatarUploading=false;
    /**
     * Stored together with pendingAvatarId when the server answers an avatar change with
     * needpay_karma; reset to "" and -1 when the request fails.
     */
    private String pendingAvatarUrl = "";
    private int pendingAvatarId = -1;
    private boolean initialFlag = false;
    /**
     * Id of the sticker set on screen; 0 means none yet. onSetSelected ignores a repeat of this
     * id.
     */
    private int currentStickerSetId = 0;
    /**
     * Kept so reloadMessages starts a new reload only when none exists or the previous one has
     * FINISHED.
     */
    private ProgressTask updateTask =null;
    /**
     * Defaults; onCreateView replaces both from the "rulezconst" constants when present.
     */
    private int minKarmaForPhoto = 30;
    private int avatarKarmaCost = 20;
    /**
     * Set by toggleSmiles and consumed by the next keyboard visibility change, which then places
     * the panel and skips extra frames.
     */
    boolean smilesSwitchPending;
    private ImageView photoBackground;

    /**
     * Builds the view and wires every listener. chat must already be set through setGeoChat, or
     * restored from saved state, because many handlers read its fields. inputSection is assigned
     * only after the listeners that use it are created; onConfigurationChanged and resetInputState
     * run after that assignment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Restores the chat by the database row id written in onSaveInstanceState when the
        // fragment is recreated without setGeoChat. A missing row leaves chat null.
        if (chat == null  && savedInstanceState != null && savedInstanceState.containsKey("geoChat_id")) {
            long chatId = savedInstanceState.getLong("geoChat_id", 0);
            GeoChat tmp = Model.load(GeoChat.class, chatId);
            if (tmp != null)
            {chat = tmp;}
        }
        // Inflated with no parent, so layout params from the fragment container are not applied
        // here.
        rootView = inflater.inflate(R.layout.fragment_geo_chat_send_message, null);
        // Routes keyboard show and hide events to onKeyboardVisibilityChanged.
        KeyboardWatcher.setKeyboardListener(getActivity(), this);
        Log.e(TAG, "chat onCreateView");
        UserHomeActivity.contentView = rootView;
        context = getActivity();
        user = LPApplication.getInstance().getApiClient().getCurrentUser();

        // After 500 ms, asks the server for the involved chats count and gives it to the inner
        // adapter, closing its open menu and redrawing. The null check covers a reply that arrives
        // while no adapter exists.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LPApplication.getInstance().getApiClient().getInvolvedGeoChatsNumber(new ApiClient.GeoChatCountListener() {
                    @Override
                    public void onCount(int count) {
                        if (innerAdapter != null)
                        {
                            innerAdapter.participantCount = count;
                            innerAdapter.dismissMenu();
                            innerAdapter.notifyDataSetChanged();}
                    }
                });
            }
        }, 500);

        rootView.findViewById(R.id.scandal_promo).setVisibility(View.GONE);

        // One-shot layout listener. After the first layout it jumps to the last message, then
        // again 100 ms later, and records the input section's layout height as
        // baseInputFieldHeight. It removes itself in finally, so it runs once even if reading the
        // params throws.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try
                {
                    if ((innerAdapter != null) && (innerAdapter.getCount() > 0))
                    {
                        scrollToPosition(0);
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollToPosition(0);
                            }
                        }, 100 );
                    }
                    baseInputFieldHeight = ((RelativeLayout.LayoutParams)inputSection.getLayoutParams()).height;
                } catch (Exception e)
                { Log.e(TAG, "", e);}
                finally
                { rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this); }
            }
        });
        // An empty click listener makes the root clickable, so taps on blank areas stop here
        // instead of reaching views underneath.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { }
        });

        refreshLayout = (SwipeRefreshLayoutBottom) rootView.findViewById(R.id.chat_messages_container);
        // Ignored before the paging adapter exists. The flags set here decide, in loadMore() and
        // onDataReady2(), whether loading restarts at offset 0 and whether it ends at the bottom.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBottom.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e(TAG,"-------about to pull to refresh");
                if (messageAdapter!=null){
                    messageAdapter.ready.set(true);
                    messageAdapter.loadingEnabled.set(false);
                    reloadMessages();
                }
            }
        });
        chatListView = (ListView) rootView.findViewById(R.id.current_geo_chat_list);

        // Empty map handed to GeoChatAdapter; the same map's size is checked near the end of this
        // method to decide whether the refresh spinner starts on.
        HashMap<Long, GeoChatMessage> messages = new HashMap<Long, GeoChatMessage>();
        // The loader's offset field is shared with the paging adapter: loadMore resets it to 0 on
        // a pull, and onDataReady2 sets it to the row count after each page.
        messageLoader = new GeoChatMessageLoader(chat, null);
        innerAdapter = new GeoChatAdapter(getActivity(), messages, messageLoader, this, initialFlag);
        // The list shows the paging wrapper, which gets list_loading as its loading row layout,
        // not the inner adapter directly.
        messageAdapter = new GeoChatPagingAdapter(getActivity(), innerAdapter);
        chatListView.setAdapter(messageAdapter);
        chatListView.setOnScrollListener(new GeoChatScrollListener());
        // Long-pressing a message opens a copy/cite popup. Each path returns true, so a long press
        // never falls through to the item click.
        chatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                try
                {
                    GeoChatMessage msg = innerAdapter.getMessage(position);
                    final ViewGroup bubble = (ViewGroup)view.findViewById(R.id.message_bubble_container);
                    // Only a message with no attachments, or with one gift attachment (type 1)
                    // whose caption is not empty, gets the popup. Any other single attachment ends
                    // here, and two or more attachments skip the block. The cast to GiftAttachment
                    // is reached only when the type is 1.
                    if (bubble != null && msg != null && msg.attachments.size() <= 1) {
                        if (msg.attachments.size() == 1 && (msg.attachments.get(0).type != 1 || ((GiftAttachment)msg.attachments.get(0)).getCaption().isEmpty())) {
                            return true;
                        }
                        // The bubble stays at half opacity until the popup is dismissed.
                        bubble.setAlpha(0.5f);
                        final TextView message = (TextView) view.findViewById(R.id.geoChatMessage);
                        // Text and time are copied from the row's views before the popup opens, so
                        // the menu actions use what was on screen at long-press time.
                        final CharSequence messageText = message.getText().toString();
                        final CharSequence messageTime = ((TextView) view.findViewById(R.id.geoChatTime)).getText().toString();
                        final CharSequence messageSender = chat.title;
                        UserHomeActivity.getInstance().asyncHelper.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                PopupMenu popup = new PopupMenu(context, message);
                                MenuInflater inflater = popup.getMenuInflater();
                                inflater.inflate(R.menu.copy_cite_message_popup_menu, popup.getMenu());
                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        switch (item.getItemId()) {
                                            case R.id.copy_message: {
                                                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                                ClipData clip = ClipData.newPlainText("LPGeochat", messageText);
                                                clipboard.setPrimaryClip(clip);
                                                break;
                                            }
                                            case R.id.cite_message: {
                                                String entireMessage = inputEditText.getText().toString();
                                                if (entireMessage.length() > 0) entireMessage += "\n";
                                                // Appends a quote after any existing text. The chat
                                                // title is used as the name, e.g. existing "hi",
                                                // title "Park", time "12:30" and text "ok" give
                                                // "hi\n> Park (12:30)\n> ok\n".
                                                inputEditText.setText(entireMessage + "> " + messageSender + " (" + messageTime + ")\n> " + messageText+"\n");
                                                inputEditText.setSelection(inputEditText.getText().length());
                                                RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) inputSection.getLayoutParams();
                                                // Grows the input section by line height times (line
                                                // count + 0.5), truncated to int by the compound
                                                // assignment. For example, 40 px lines and 3 lines
                                                // add 140 px. The params object is changed in place
                                                // without setLayoutParams.
                                                layout.height += inputEditText.getLineHeight() * (inputEditText.getLineCount()+0.5);
                                                break;
                                            }
                                        }
                                        return true;
                                    }
                                });
                                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                                    @Override
                                    public void onDismiss(PopupMenu menu) {
                                        bubble.setAlpha(1f);
                                    }
                                });
                                popup.show();
                            }
                        });
                    }
                } catch (Exception e)
                { Log.e(TAG, "", e);}
                return true;
            }
        });
        // Tapping a row restores full opacity on its own-message text view, if it has one, and
        // closes the keyboard or sticker panel when either is open.
        chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                {
                    if (view != null) {
                        View tv = view.findViewById(R.id.view_row_chat_me_tv_message);
                        if (tv != null) tv.setAlpha(1f);
                    }
                    if (smilesActive || keyboardOpen) {
                        resetInputState();
                    }
                }
            }
        });

        inputEditText = (EditText) rootView.findViewById(R.id.chat_send_te_message_send);

        smilesContainer = (ViewGroup) rootView.findViewById(R.id.smiles_root);
        // Gaining focus marks the keyboard as opening with an unknown height. It sets
        // awaitingKeyboard so the next configuration pass stores the measured height, hides the
        // panel and clears any attachment-button tint.
        inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    keyboardOpen= true;
                    keyboardHeight = 0;
                    awaitingKeyboard =true;
                    orientationChanged = false;
                    lastLineCount = inputEditText.getLineCount();
                    inputEditText.setSelection(inputEditText.getText().length());
                    smilesContainer.setVisibility(View.GONE);
                    decodeBitmap();
                }
            }
        });
        // Covers taps while the field already has focus, when no focus change is reported. It does
        // nothing if the keyboard is already marked open.
        inputEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (keyboardOpen) return;
                keyboardOpen= true;
                keyboardHeight = 0;
                awaitingKeyboard =true;
                orientationChanged = false;
                lastLineCount = inputEditText.getLineCount();
                inputEditText.setSelection(inputEditText.getText().length());
                smilesContainer.setVisibility(View.GONE);
            }
        });

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                int linesCount = inputEditText.getLineCount();
                // Returns early while the wrapped line count is unchanged, so ordinary typing
                // never touches the layout.
                if (linesCount == lastLineCount) {
                    return;
                }
                RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) inputSection.getLayoutParams();
                // Traced steps: going from 1 to 2 lines adds nothing, 2→3 and 3→4 each add one
                // line height, and reaching 5 removes half a line. Beyond 5 the height stays.
                // Shrinking mirrors this: 5→4 adds half a line, 4→3 and 3→2 each remove one line,
                // and 2→1 leaves it.
                if (linesCount > lastLineCount) {
                    if (linesCount == 5) { // new line after fourth
                        layout.height -= inputEditText.getLineHeight()/2;
                    }else // grows while there are two to four lines
                        if (linesCount<=4&&lastLineCount>1) {
                        layout.height += inputEditText.getLineHeight();
                    }
                    // Moves one step even if the count jumped, e.g. a paste from 1 to 6 lines
                    // leaves lastLineCount at 2, and later edits catch up one line at a time.
                    lastLineCount++;
                } else if (linesCount < lastLineCount) {
                    if (linesCount==4) { // back from five lines to four
                        layout.height += inputEditText.getLineHeight()/2;
                    }else // shrinks while there are two or three lines
                    if (linesCount<4&&linesCount>1) {
                        layout.height -= inputEditText.getLineHeight();
                    }
                    lastLineCount--;
                }
                // Keeps the section from shrinking below inputSectionHeight.
                if(layout.height<inputSectionHeight) layout.height=inputSectionHeight;
                Log.v("TEST", "addTextChangedListener prevLinesCount:" + lastLineCount+ " inputSectionHeight:" + inputSectionHeight + " baseInputFieldHeight:" + baseInputFieldHeight + " linesCount:" + linesCount);
                RelativeLayout.LayoutParams smiles = (RelativeLayout.LayoutParams) smilesContainer.getLayoutParams();
                // The sticker panel's top margin follows the new input section height.
                smiles.topMargin = layout.height;
            }
        });

        ImageButton sendButton = ((ImageButton) rootView.findViewById(R.id.chat_send_btn_send));
        // Closes the keyboard and panel, and restores the base input height when it is known, even
        // when the text turns out to be blank. Blank or whitespace-only text sends nothing and
        // keeps the field as it is.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetInputState();
                if (baseInputFieldHeight >0) {
                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) inputSection.getLayoutParams();
                    layout.height = baseInputFieldHeight;
                    inputSection.setLayoutParams(layout);
                }
                if (inputEditText.getText() == null ||inputEditText.getText().toString().trim().length() == 0) {
                    Log.e("TEST", "send message: nothing to send");
                    return;
                }
                Log.d("TEST", "about to send: " + inputEditText.getText());
                // Sent trimmed; the field is cleared right after sendMessage returns, before the
                // server answers.
                String originalMessage =  inputEditText.getText().toString().trim();
                sendMessage(originalMessage, null);
                inputEditText.setText("");
            }
        });

        inputSection = rootView.findViewById(R.id.input_section);

        Log.e(TAG, "about to call onConfigChanged from onCreate");
        // Seeds the stored orientation with the current one, so the forced pass below does not see
        // a rotation.
        wasKeyboardVisible = LPApplication.getInstance().isPortrait();
        // Forces the first pass to apply the layout without treating it as an orientation change.
        // The resources configuration is used when none is stored yet.
        forceConfigUpdate = true;
        onConfigurationChanged(lastConfiguration != null ? lastConfiguration : getResources().getConfiguration());

        // The screen starts with the keyboard hidden, the panel closed and no bottom margin.
        resetInputState();
        // The attach button toggles the sticker panel. When the panel is open (about to close) the
        // tint just applied is cleared again, so only opening leaves the button tinted; opening
        // also clears orientationChanged.
        rootView.findViewById(R.id.btn_show_attach_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    tintAttachmentView(v);
                    if(smilesActive) {
                        decodeBitmap();
                    }  else orientationChanged = false;
                    toggleSmiles();
                } catch (Exception e)
                { Log.e(TAG, "", e);}
            }
        });

        // Server-provided rules override the photo karma minimum and the avatar karma cost;
        // missing keys keep the defaults.
        if (LPApplication.constantDictionary != null && LPApplication.constantDictionary.has("rulezconst")){
            JSONObject rulez = LPApplication.constantDictionary.optJSONObject("rulezconst");
            if (rulez != null){
                minKarmaForPhoto = rulez.optInt("min_karma_pic_post", minKarmaForPhoto);
                // Math.abs turns a negative penalty value into a positive cost.
                avatarKarmaCost = Math.abs(rulez.optInt("pen_ava_set", avatarKarmaCost));
            }
        }

        // Takes a camera photo for an image message (attachMode 0) when the chat allows pictures.
        // The button is tinted for 500 ms. Otherwise a popup shows the karma needed.
        rootView.findViewById(R.id.btn_attach_from_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat.canPostPictures) {
                    tintAttachmentFor(v, 500);
                    attachMode = 0;
                    preSelectedAlbum = new Album(true, 4);
                    takePhoto();
                } else {
                    UserHomeActivity.getInstance().showNeedMoreKarmaPopup(getString(R.string.str_neeed_more_karma_photo_title), minKarmaForPhoto);
                }
            }
        });
        // Same as the camera button, but picks the photo from the gallery.
        rootView.findViewById(R.id.btn_attach_from_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat.canPostPictures) {
                    tintAttachmentFor(v, 500);
                    attachMode = 0;
                    preSelectedAlbum = new Album(true, 4);
                    pickFromGallery();
                } else {
                    UserHomeActivity.getInstance().showNeedMoreKarmaPopup(getString(R.string.str_neeed_more_karma_photo_title), minKarmaForPhoto);
                }

            }
        });

        unreadBadge = (BadgeView) rootView.findViewById(R.id.unreaded_message_counter);
        // Hides the badge at start unless unreadCount is already positive.
        updateUnreadBadge();
        RecyclerView stickerSetList = (RecyclerView) rootView.findViewById(R.id.sticker_set_list);
        stickerSetList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        List<StickerSet> stickerSets;
        // Panel sets are those owned and visible on the panel, ordered by sortPosition.
        From from = new Select().from(StickerSet.class);
        stickerSets = from.where("isOwned = ? and isVisibleOnPanel = ?", true, true).orderBy("sortPosition ASC").execute();
        stickerAdapter = new StickerSetAdapter(context, new ArrayList<StickerSet>(stickerSets), this, this);
        stickerSetList.setAdapter(stickerAdapter);
        StickerSet activeStickerSet = (StickerSet) new Select().from(StickerSet.class).where("isOwned = ? and isVisibleOnPanel = ?", true, true).orderBy("sortPosition ASC").executeSingle();
        // Shows the first such set, or set id 1 when none exists.
        onSetSelected(activeStickerSet != null ? activeStickerSet.setId : 1);
        rootView.findViewById(R.id.more_stickers_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isReady guards against double taps; setReady(false) keeps a second tap from
                // opening the set list again.
                if (isReady()) {
                    StickerSetListFragment fragment = new StickerSetListFragment();
                    UserHomeActivity.showFragment(fragment, "ru.zendavex.ui.StickerSetFragment", false);
                    setReady(false);
                }
            }
        });
        // For the user's own chat, stored messages of this chat sent under the chat's user id get
        // the chat's current avatar URL.
        if (chat.own) {
            new Update(GeoChatMessage.class).set("avaurl = ?", chat.avaUrl).where("parentGeoChat = ? and user_id = ?", chat.getId(), chat.userId).execute();
        }

        if (messages.size() > 0) refreshLayout.setRefreshing(true);
        // Asks for the anonymous chat agreement until it has been accepted.
        if(!AppPreferences.isAnonymousChatAgreed())  UserHomeActivity.getInstance().showGeoChatAgreement();

            photoBackground = (ImageView) rootView.findViewById(R.id.photo_background);
            // Header image height equals the action bar plus, from API 19, the status bar.
            photoBackground.getLayoutParams().height = LPApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= 19 ? LPApplication.getStatusBarHeight((Activity) UserHomeActivity.getInstance()) : 0);
            StickerItem coverSticker = LPApplication.stickerItemsById.get(chat.coverId);

        // An uploaded cover URL wins over the cover sticker; with neither, no header image is
        // loaded.
        if (chat.coverUrl != null) {
            ImageLoaderHelper.getInstance().loadImageWithSize(chat.coverUrl, photoBackground, 0, true, 300, null, null, 5, 0, 0);
        } else if (coverSticker != null) {
            ImageLoaderHelper.getInstance().loadImageWithSize(coverSticker.getUrl(), photoBackground, 0, true, 300, null, null, 5, 0, 0);
        }
        return rootView;
    }

    /**
     * The single image view currently tinted; decodeBitmap clears its filter.
     */
    ImageView colorFilteredView = null;

    /**
     * Tints the button's icon and clears the tint after timeout milliseconds; a timeout of 0 or
     * less leaves it until the next decodeBitmap.
     */
    synchronized public void tintAttachmentFor(View v, long timeout) {
        tintAttachmentView(v);
        if (timeout > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    decodeBitmap();
                }
            }, timeout);
        }
    }

    /**
     * Clears any earlier tint first, so only one icon is tinted at a time. v must be a ViewGroup
     * whose first child is an ImageView with a drawable, or the casts fail.
     */
    synchronized public void tintAttachmentView(View v) {
        decodeBitmap();
        ViewGroup viewGroup = (ViewGroup) v;
        colorFilteredView = (ImageView)viewGroup.getChildAt(0);
        colorFilteredView.getDrawable().setColorFilter(0x1F2C85D8, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Removes the color filter from the last tinted icon. The reference is kept, so later calls
     * repeat this harmlessly.
     */
    synchronized public void decodeBitmap () {
        {
            if ((colorFilteredView != null)&&(colorFilteredView instanceof ImageView))
                colorFilteredView.getDrawable().clearColorFilter();
        }
    }



    /**
     * Shows the sticker grid for a set in the child container. A fragment already tagged with the
     * set id is reused; a new one is configured with mode 0 and this fragment as its callback, so
     * picks reach onStickerSelected. A repeat of the current id returns before any transaction.
     */
    @Override
    public void onSetSelected(int stickerSetId) {
        if (this.currentStickerSetId == stickerSetId) {
            return;
        }

        StickersFragment fragment = (StickersFragment) getChildFragmentManager().findFragmentByTag(String.valueOf(stickerSetId));
        if (fragment == null) {
            fragment = new StickersFragment();
            fragment.setStickerSetId(stickerSetId);
            fragment.setMode(0);
            fragment.setCallback(this);
        }


        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.sticker_container, fragment, String.valueOf(stickerSetId));
        // The transaction goes on the child back stack, named after the previous set, only when a
        // set was shown before (id above 0).
        if (this.currentStickerSetId > 0) {
            fragmentTransaction.addToBackStack(String.valueOf(this.currentStickerSetId));
        }
        fragmentTransaction.commit();

        this.currentStickerSetId = stickerSetId;
    }

    /**
     * Handles three states. Opening with the keyboard up hides the keyboard and shows the panel,
     * and the keyboard callback later sets the margin. Opening with the keyboard down uses the
     * stored keyboard height, or, if it is unknown, opens the keyboard to measure it. Closing with
     * the keyboard down brings the keyboard back. Closing with the keyboard up only changes the
     * flags.
     */
    private void toggleSmiles() {
        smilesActive ^= true; //toggle
        smilesSwitchPending = true;
        Log.w("TEST", "switchSmileVisibility - smilesIsActive go " + smilesActive+" keyboardOpen:"+keyboardOpen);
        if (smilesActive && keyboardOpen) {
            LPApplication.hideKeyboard(getActivity(), 0);
            keyboardOpen = false;
            keyboardHeight= 0;
            setSmilesVisible(false);
            boolean tmp = keepBottomMargin;
        } else  if (smilesActive && !keyboardOpen) {
                if (LPApplication.getInstance().getKeyboardHeight() != 0)
                {
                    forceConfigUpdate = true;
                    // Example: a stored height of 650 becomes keyboardHeight, and the forced
                    // configuration pass then sets the input section's bottom margin to 650
                    // because smilesActive is true.
                    keyboardHeight =    LPApplication.getInstance().getKeyboardHeight();
                    setSmilesVisible(false);
                    onConfigurationChanged(lastConfiguration != null ? lastConfiguration : getResources().getConfiguration());
                }
                else
                {
                    inputEditText.requestFocus();
                    LPApplication.toggleKeyboard(getActivity(), 1, 0);
                    keyboardOpen = true;
                    keyboardHeight= 0;
                }
            } else if (!smilesActive && !keyboardOpen)
                                        {
                                           inputEditText.requestFocus();
                                           LPApplication.toggleKeyboard(this.getActivity(), 2, 0);
                                           keyboardOpen = true;
                                           keyboardHeight= 0;
                                           smilesContainer.setVisibility(View.GONE);
                                           // Skips one frame so the hidden panel and the rising
                                           // keyboard are not drawn half-way.
                                           skipDraws = 1;
                                        }
    }

    // true hides the smiles panel, false shows it with a fade-in
    public void setSmilesVisible(boolean visible) {
        if (visible) {
            if (smilesContainer != null &&visible == true) {
                smilesContainer.setVisibility(View.GONE);
            }
        } else {
            smilesContainer.setVisibility(View.VISIBLE);
            // Fades the panel in over 300 ms; the listener callbacks do nothing.
            AlphaAnimation mHideAnimation = new AlphaAnimation(0.0f, 1.0f);
            mHideAnimation.setDuration(300);
            smilesContainer.setAnimation(mHideAnimation);
            mHideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                }
                @Override
                public void onAnimationEnd(Animation anim) {
                }
            });

       }

    }



    /**
     * A picked sticker closes the keyboard and panel, then goes out as a message with empty text
     * and one sticker attachment.
     */
    @Override
    public void onStickerSelected(int stickerId) {
        resetInputState();
        setSmilesVisible(true);
        ArrayList<Attachment> attachments = new ArrayList<>();
        attachments.add(new StickerAttachment(stickerId));
        sendMessage("", attachments);
    }

    /**
     * In avatar mode, marks the upload as running and rebuilds the menu, so prepareMenu shows the
     * progress bar instead of the avatar.
     */
    @Override
    public void initState() {
        if (attachMode == 1) {
            avatarUploading = true;
            if (getActivity() != null) getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * In avatar mode, ends the upload state, rebuilds the menu and shows or hides the moderation
     * marker from the chat's flag.
     */
    @Override
    public void releaseState() {
        if (attachMode == 1) {
            avatarUploading = false;
            if (getActivity() != null) getActivity().supportInvalidateOptionsMenu();
            rootView.findViewById(R.id.avatar_on_moderation).setVisibility(chat.avaOnModeration ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null photo is ignored. Mode 0 sends it as an image attachment; mode 1 makes it the chat
     * avatar.
     */
    @Override
    public void onPhotoAdded(Photo photo) {
        if (photo != null) {
            if (attachMode == 0) {
                ArrayList<Attachment> attachments = new ArrayList<>();
                attachments.add(new ImageAttachment(photo.url, photo.photoId));
                sendMessage("", attachments);
            } else if (attachMode == 1) {
                LPApplication.logEvent("Сhats_action_Set_photo", null);
                setAvatar(photo.url, photo.photoId);
            }
        }
    }

    /**
     * Places the list below the action bar and status bar, reopens the keyboard if it was marked
     * open before the pause, and reattaches the pre-draw listener, which is created once and
     * reused. The bottom navigation is hidden while this screen shows.
     */
    @Override
    public void onResume() {
        super.onResume();
        rootView.setPadding(0,0,0,0);
        RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams)refreshLayout.getLayoutParams();
        ll.topMargin = LPApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= 19 ? LPApplication.getStatusBarHeight((Activity) UserHomeActivity.getInstance()) : 0);
        if (keyboardOpen) {
            LPApplication.toggleKeyboard(getActivity(), 1, 0);
        }
        if (chatListView != null) {
            initPreDrawListener();
            chatListView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
        if(UserHomeActivity.getInstance().bottomNavigation != null)
        UserHomeActivity.getInstance().bottomNavigation.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pre-draw listener is detached here and added again in onResume().
        LPApplication.hideKeyboard(getActivity(), 0);
        if (chatListView != null && preDrawListener != null) {
            chatListView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            orientationChanged = false;
         }

    }

    /**
     * Last visibility reported by KeyboardWatcher; the first block of the callback acts only on a
     * change.
     */
    boolean softKeyboardVisible= false;
    @Override
    public void onKeyboardVisibilityChanged(boolean isVisible, int promtheigh) {
        if(isVisible!=softKeyboardVisible){
            softKeyboardVisible=isVisible;
            rootView.setPadding(rootView.getPaddingLeft(),0,rootView.getPaddingRight(),isVisible?rootView.getPaddingBottom():0);
            skipDraws = 1;
            {
                Log.v("TEST", "onSoftKeyBoardVisibilityChanged isVisible:" + isVisible);
                if (smilesSwitchPending && smilesActive && !isVisible) {
                    Log.v("TEST", "onSoftKeyBoardVisibilityChanged isVisible bottom:" + isVisible);

                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.input_section).getLayoutParams();
                    layout.bottomMargin = LPApplication.getInstance().getKeyboardHeight();
                    rootView.invalidate();
                }
                // After a panel switch, 14 frames are skipped in place of one, so the moving
                // layout is not drawn.
                if (smilesSwitchPending)
                    skipDraws = 14;
                smilesSwitchPending = false;
            }
        }

        {
        // Returns unless the keyboard is both reported visible and marked open.
        if (isVisible != keyboardOpen || !isVisible) return;
        if (promtheigh != keyboardHeight && smilesContainer != null)
        {
            // Example: a report of 700 while keyboardHeight is 0 sets it to 700. Because
            // awaitingKeyboard is still set from the focus tap, the forced pass below saves 700 as
            // the application's keyboard height.
            keyboardHeight = promtheigh;
            if (isVisible == keyboardOpen){
            smilesActive = false;
            smilesContainer.setVisibility(View.GONE);
            forceConfigUpdate = true;
            onConfigurationChanged(lastConfiguration != null ? lastConfiguration : getResources().getConfiguration());
           }
        }
        }
    }

    /**
     * Only ever set to true in this class. While true, onConfigurationChanged gives the bottom
     * margin only to an open panel.
     */
    private boolean keepBottomMargin =true;
    /**
     * Root view height last seen by the pre-draw listener; 0 means not captured. The first capture
     * happens only while wasKeyboardVisible is true.
     */
    private int rootHeight = 0;
    @Override
    protected  void  initPreDrawListener() {
        if (preDrawListener == null && chatListView != null) {
            preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                if (rootView != null)
                {
                    if((wasKeyboardVisible) && (rootHeight == 0 )) rootHeight = rootView.getHeight();
                    // The root shrank, read as the keyboard appearing. The input margin drops to 0
                    // and an inactive panel is hidden. Example: rootHeight 1800 and a current
                    // height of 1100 take this branch and store 1100.
                    if(rootHeight != 0&& rootHeight>rootView.getHeight()&& !orientationChanged) {
                        // on smiles to keyboard
                        Log.w("TEST", "2 CHANGED rootHeight:" + rootHeight+
                                " root.getHeight():"+rootView.getHeight()+
                                " smilesIsActive:"+smilesActive +
                                " orientationIsChanged:"+orientationChanged);

                        if(rootHeight>rootView.getHeight()){
                            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.input_section).getLayoutParams();
                            layout.bottomMargin = 0;
                            if (!smilesActive && smilesContainer != null) {
                                smilesContainer.setVisibility(View.GONE);
                            }
                            rootView.invalidate();
                        }

                        rootHeight = rootView.getHeight();
                        keepBottomMargin = true;
                    }
                    // The root grew, read as the keyboard hiding. The input margin becomes the
                    // stored keyboard height if the panel is active, else 0. Example: from 1100
                    // back to 1800 with the panel open and a stored 700, the margin becomes 700,
                    // so the panel fills the keyboard's space.
                    if(rootHeight!=0&& rootHeight<rootView.getHeight()&& !orientationChanged) {
                        // on keyboard to smiles

                        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.input_section).getLayoutParams();
                        layout.bottomMargin = smilesActive ? LPApplication.getInstance().getKeyboardHeight() : 0;
                        rootHeight = rootView.getHeight();
                        rootView.invalidate();
                    }
                }
                // When the list's height changed and it has rows, it jumps to the last row while
                // the keyboard or panel is open; otherwise orientationChanged is cleared.
                if (innerAdapter != null && lastListHeight != chatListView.getHeight() && (innerAdapter.getCount() > 0))
                {
                    int currentVisibleSpace = chatListView.getHeight();
                    int prevVisibleSpace = lastListHeight;
                    if (keyboardOpen || smilesActive)
                        chatListView.setSelection(chatListView.getAdapter().getCount() - 1);
                    else orientationChanged = false;
                    lastListHeight = chatListView.getHeight();
                }

                if (skipDraws > 0) {
                        skipDraws--;
                        return false;
                    }

                    // The first frame drawn after a rotation re-bases rootHeight, so the new size
                    // is not later read as a keyboard change.
                    if (orientationChanged) {
                        orientationChanged = false;
                        rootHeight = rootView.getHeight();
                    }
                    return true;
                }
            };
        }
    }

    /**
     * Also called directly as a relayout entry. forceConfigUpdate skips the orientation check, and
     * then leaves wasKeyboardVisible (the portrait flag last seen) unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Stored before the null checks, so later direct calls reuse the latest configuration.
        lastConfiguration = newConfig;
        if (getActivity() == null || newConfig == null)
        {  return; }
        if( (wasKeyboardVisible != LPApplication.getInstance().isPortrait())&& !forceConfigUpdate) {

            // The orientation changed while no keyboard height is known for it, so everything is
            // reset to closed and the method returns early.
            if (LPApplication.getInstance().getKeyboardHeight() == 0) {
                smilesActive = false;
                smilesContainer.setVisibility(View.GONE);
                inputEditText.clearFocus();
                LPApplication.hideKeyboard(getActivity(), 0);
                keyboardOpen = false;
                keyboardHeight = 0;
                RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.input_section).getLayoutParams();
                layout.bottomMargin = 0;
                wasKeyboardVisible = LPApplication.getInstance().isPortrait();
                rootView.invalidate();
                return;
            }
            else    {
                    // Unless a focus tap is still waiting for its first measurement, the stored
                    // keyboard height is adopted. orientationChanged then makes the pre-draw
                    // listener ignore this resize.
                    if (!awaitingKeyboard) keyboardHeight =    LPApplication.getInstance().getKeyboardHeight();
                    orientationChanged = true;
                }
        }
        DisplayMetrics displayMetrics = LPApplication.displayMetrics;
        RelativeLayout.LayoutParams smilesParams = (RelativeLayout.LayoutParams) smilesContainer.getLayoutParams();
        // The panel's top margin goes back to the base input height, undoing growth from extra
        // lines.
        smilesParams.topMargin = baseInputFieldHeight;
        if(!smilesActive) smilesContainer.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.input_section).getLayoutParams();
        // With keepBottomMargin true, the margin is keyboardHeight only while the panel is active
        // and 0 otherwise; e.g. panel open and keyboardHeight 650 give 650. If keepBottomMargin
        // were false, an open keyboard would also get the margin.
        layout.bottomMargin =  smilesActive || !(keepBottomMargin || !keyboardOpen )? keyboardHeight : 0;
        rootView.invalidate();
        // After a focus tap, the first pass saves keyboardHeight as the application-wide height.
        // When the keyboard callback forces the pass, it has just set keyboardHeight to the
        // reported value.
        if (awaitingKeyboard)
        {
            awaitingKeyboard = false;
            LPApplication.getInstance().setKeyboardHeight(keyboardHeight);
        }
        // Only unforced passes update the remembered orientation, so forced relayouts cannot hide
        // a later rotation.
        if (!forceConfigUpdate) wasKeyboardVisible = LPApplication.getInstance().isPortrait();
        forceConfigUpdate= false;
    }

   /**
    * Closes both the keyboard and the panel, drops the input section's bottom margin and clears
    * any button tint. keyboardHeight is kept for the next opening.
    */
   public void  resetInputState() {
        smilesActive = false;
        {
            inputEditText.clearFocus();
            keyboardOpen = false;
            LPApplication.getInstance();
            LPApplication.hideKeyboard(getActivity(), 0);
            smilesContainer.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) inputSection.getLayoutParams();
            layout.bottomMargin = 0;
            rootView.invalidate();
        }
            decodeBitmap();
    }

    /**
     * Must be called before the view is created, unless the chat can be restored from saved state.
     */
    public void setGeoChat(GeoChat chat) {
        this.chat = chat;
    }

    public GeoChat getGeoChat() {
        return chat;
    }


    /**
     * Redraws the list, and 100 ms later treats the change as a new message: it scrolls if near
     * the bottom, otherwise it raises the unread count. It also rebuilds the menu.
     */
    public void refreshMessages() {
        messageAdapter.notifyDataSetChanged();
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onNewMessage();
            }
        }, 100 );
        if (getActivity() != null) getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Builds a local outgoing message, saves and shows it, then sends it by one of two routes. If
     * other unsent outgoing messages exist, it goes through the activity's pending queue.
     * Otherwise a background task posts it and merges the server reply into the local copy.
     */
    public void sendMessage(final String message, ArrayList<Attachment> attachments) {
        final GeoChatMessage msg = new GeoChatMessage();
        // Type 1 with sent=false is the state that the pending count below looks for.
        msg.type = 1;
        // timestamp is in seconds; lastSendingTryTime is in milliseconds.
        msg.timestamp = System.currentTimeMillis() / 1000;
        msg.msg = message;
        msg.geoChat = chat;
        msg.sent = false;
        msg.sendInProgress = true;
        msg.lastSendingTryTime = System.currentTimeMillis();
        msg.userSubscribed = true;
        // -1 marks a sender not yet subscribed; the server reply later supplies the real user id.
        msg.userId = chat.subscribed ? chat.userId : -1;
        msg.avaUrl = chat.avaUrl;
        msg.isModerator = chat.moderator;

        GeoChatMessage lastMsg = new Select().from(GeoChatMessage.class).where("parentGeoChat = ?", chat.getId()).limit(1).orderBy("timestamp DESC").executeSingle();
        if (lastMsg != null) {
            // The temporary muid lies between the chat's newest muid and that value plus 999999,
            // e.g. newest 5000 gives 5000 to 1004999. With no stored message it lies between
            // 2000000000 and 2000999999, which still fits in an int. The muid is how the local
            // copy is found and removed later.
            msg.muid = lastMsg.muid + (int) (Math.random() * 1000000);
        } else  {
            msg.muid = 2000000000 + (int) (Math.random() * 1000000);
        }

        if (attachments != null) {
            // Image (type 2) and sticker (type 3) attachments are written to attachData as JSON;
            // other types stay only in the attachment list. A JSON error returns before the
            // message is saved or shown.
            msg.attachments = new CopyOnWriteArrayList<>(attachments);
            try {
                JSONArray data = new JSONArray();
                for (Attachment attachment : attachments) {
                    JSONObject object = new JSONObject();
                    if (attachment.type == 2) {
                        object.put("type", attachment.getTypeName());
                        object.put("url", attachment.getUrl());
                        object.put("photoId", ((ImageAttachment) attachment).getSize());
                        data.put(object);
                        LPApplication.logEvent("Сhats_action_Send_photo", null);
                    } else if (attachment.type == 3) {
                        object.put("type", attachment.getTypeName());
                        object.put("id", ((StickerAttachment) attachment).getStickerId());
                        data.put(object);
                    }
                }
                Log.v("ActiveAndroid", "attachData:" + data.toString());
                // attachData stays unset when no attachment produced an entry.
                if (data.length() > 0)
                msg.attachData = data.toString();
            } catch (Exception e) {
                return;
            }
        }

        // Counted before saving, so this message is not included; any other queued unsent message
        // sends this one through the pending queue.
        int sendingCount = new Select().from(GeoChatMessage.class).where("type = ? and sent = ?", 1, false).count();
        msg.save();
        // Without a live activity, the message stays saved but is neither shown nor sent here.
        if (UserHomeActivity.getInstance() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                innerAdapter.addMessage(msg);
                messageAdapter.notifyDataSetChanged();
                scrollToBottom(false);
            }
        });

        // If the activity is already sending, a thread checks every 5 seconds until it is idle,
        // then starts the pending send; the thread ends if the activity is gone. Otherwise the
        // pending send starts at once.
        if (sendingCount > 0) {
            if (UserHomeActivity.getInstance().sendingInProgress) {
                Thread b = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean isSent = false;
                        do {
                            try {
                                Thread.sleep(5000L);
                            } catch (Exception e) {
                            }
                            if (UserHomeActivity.getInstance() != null) {
                                if (!UserHomeActivity.getInstance().sendingInProgress) {
                                    UserHomeActivity.getInstance().sendPendingMessages(2);
                                    isSent = true;
                                }
                            } else {
                                return;
                            }
                        } while (!isSent);
                    }
                });
                b.start();
            } else {
                UserHomeActivity.getInstance().sendPendingMessages(2);
            }
            return;
        }

        // Only reached when nothing else is queued; the server call runs on the thread pool.
        new ProgressTask(null) {
            @Override
            protected Object doInBackground(Object[] params) {
                Log.e(TAG, "doInBackground: send geochat message task started");
                ApiResponse res = LPApplication.getInstance().getApiClient().sendGeoChatMessage(chat.chatId, msg, 0L);
                return res;
            }

            @Override
            protected void onPostExecute(Object o) {
                ApiResponse result = (ApiResponse) o;
                Log.e("TEST", "onPostExecute: send task completed, result " + result);
                super.onPostExecute(result);

                // On failure with one of the listed codes, the server's error text, or a fallback,
                // is shown, and the local copy is deleted and the list refreshed. Other codes
                // except -1 delete it silently, and codes other than 0 are logged to analytics.
                // Code -1 leaves the copy in place, still marked in progress.
                if (!result.success) {
                    if (result.code == 8
                            || result.code == 2
                            || result.code == 9
                            || result.code == 12
                            || result.code == 11) {
                        String error = result.json
                                .optString("error", LPApplication.getInstance().getString(R.string.err_message_user_not_found));
                        LPApplication.getInstance().showToast(error, 1);
                        msg.delete();
                        getMessagesAdapter().removeMessage(msg.muid);
                        refreshMessages();
                    } else if (result.code != -1) {
                        innerAdapter.removeMessage(msg.muid);
                        innerAdapter.notifyDataSetChanged();
                        msg.delete();
                        if (result.code != 0) {
                            try {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("user", LPApplication.getInstance().getApiClient().getCurrentUser().login);
                                map.put("message.length()", String.valueOf(message.length()));
                                map.put("chatId", String.valueOf(chat.chatId));
                                map.put("server answer", result.url);
                                FlurryAgent.logEvent("sendGeoChatMessage ERROR", map);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                // The server reply replaces the local copy under the activity's chat lock. If the
                // reply has a "mess" object, its text wins and the local attachments are dropped;
                // otherwise the top-level JSON supplies the fields.
                synchronized (UserHomeActivity.chatSyncLock) {
                    // needpay_karma set to 1 shows the karma popup with the server's cost, or
                    // avatarKarmaCost if none is given.
                    if (result.json.optInt("needpay_karma", 0) == 1) {
                        int cost = result.json.optInt("karmacost", avatarKarmaCost);
                        UserHomeActivity.getInstance().showNeedMoreKarmaPopup(getString(R.string.str_neeed_more_karma_photo_title), cost);
                    }
                    JSONObject resMsg = result.json.optJSONObject("mess");
                    if (resMsg != null) {
                        msg.attachData = "";
                        msg.attachments.clear();
                        msg.msg = resMsg.optString("msg", msg.msg);
                    } else {
                        resMsg = result.json;
                    }

                    // Removed before muid is overwritten, because the adapter finds the message by
                    // its temporary muid.
                    innerAdapter.removeMessage(msg.muid);
                    msg.timestamp = resMsg.optLong("time", msg.timestamp);
                    msg.muid = resMsg.optLong("muid", msg.muid);
                    msg.sent = true;
                    msg.sendInProgress = false;
                    // Missing user_id becomes -1, and the chat then stores that value as its user
                    // id.
                    msg.userId = resMsg.optLong("user_id", -1);
                    msg.avaUrl = resMsg.optString("avaurl", chat.avaUrl);
                    msg.save();
                    // The first successful send subscribes the user to the chat, and the analytics
                    // event fires only on that change.
                    if(!chat.subscribed) LPApplication.trackEvent("event", "application",
                            "geochat enter", null);
                    chat.subscribed = true;
                    chat.userId = msg.userId;
                    chat.avaUrl = resMsg.optString("avaurl", chat.avaUrl);
                    chat.save();
                    messageLoader.setHasMore(1);
                    innerAdapter.addMessage(msg);
                    messageAdapter.notifyDataSetChanged();
                    scrollToBottom(false);
                }
                }

                // Rebuilt in every outcome, so the action bar reflects the subscription state.
                if (GeoChatFragment.this.getActivity() != null) GeoChatFragment.this.getActivity().supportInvalidateOptionsMenu();
            }

        }.executeThreadPool(new Object[0]);
    }

    /**
     * With animate false and fewer than 10 rows below the last visible one, it smooth-scrolls;
     * otherwise it jumps to the last row after 250 ms. Example: 120 rows with row 115 visible
     * gives 5, so it smooth-scrolls. Either way the unread count and start position are cleared.
     */
    private void scrollToBottom(boolean animate) {
        if (!animate && (innerAdapter.getCount() - chatListView.getLastVisiblePosition()) < 10) {
            chatListView.smoothScrollToPosition(innerAdapter.getCount());
        } else {
            scrollToPosition(250);
        }
        unreadCount = unreadStartPosition = 0;
        updateUnreadBadge();
    }

    /**
     * Posts the jump to the inner adapter's last row; a delay of 0 still posts, so it runs after
     * the current layout work.
     */
    private void scrollToPosition(int delayMilis) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                chatListView.setSelection(innerAdapter.getCount()-1);
            }
        },  delayMilis);
    }

    /**
     * True when fewer than 10 inner rows lie beyond the last visible list position.
     */
    public boolean isNearBottom() {
        return (innerAdapter.getCount() - chatListView.getLastVisiblePosition()) < 10;
    }

    /**
     * Near the bottom, a new message scrolls into view and clears the unread count. Otherwise the
     * first unseen message records the current row count as the start, e.g. 200 rows set the start
     * to 200 and the count to 1.
     */
    public void onNewMessage() {
        boolean nearBottom = isNearBottom();
        if (nearBottom) {
            chatListView.smoothScrollToPosition(innerAdapter.getCount());
            unreadCount = 0;
        }
        else {
            if (unreadCount == 0) unreadStartPosition = innerAdapter.getCount();
            unreadCount++;
        }
        updateUnreadBadge();
    }

    public void updateUnreadBadge() {
        if (unreadBadge != null) {
            // INVISIBLE keeps the badge's space in the layout.
            if (unreadCount <= 0) {
                unreadBadge.setVisibility(View.INVISIBLE);
            } else {
                unreadBadge.setText("+ " + String.valueOf(unreadCount));
                unreadBadge.setVisibility(View.VISIBLE);
            }
        }
    }

    public GeoChatMessageLoader getMessageLoader() {
        return messageLoader;
    }

    public GeoChatAdapter getMessagesAdapter() {
        return innerAdapter;
    }

    /**
     * A pull-to-refresh reload. synchronized and the status check allow only one task at a time.
     * loadMore runs in the background, then the paging adapter finishes the append cycle on the
     * main thread.
     */
    private synchronized void reloadMessages() {
        Log.e(TAG, "about to update (reset) data");
        if (updateTask ==null || updateTask.getStatus() == AsyncTask.Status.FINISHED) {
            updateTask = new ProgressTask(UserHomeActivity.getInstance()) {
                @Override
                protected Object doInBackground(Object[] objects) {
                    Boolean loaded = messageAdapter.loadMore();
                    return loaded;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    boolean loaded = (boolean)o;
                    // loadMore returns false, so appending is switched off here and turned back on
                    // by onAppendFinished.
                    messageAdapter.setKeepOnAppending(loaded);
                    // onAppendSuccess() stores the scroll position that onDataReady2() uses after
                    // appending, so it must run first.
                    messageAdapter.onAppendSuccess();
                    messageAdapter.onAppendFinished();
                    messageAdapter.onDataReady2();
                }

                @Override
                protected void onPreExecute() {
                    // No dialog or progress overlay; the pull spinner is the only feedback.
                    // Stopping the paging adapter keeps it from loading a page at the same time.
                    showDialog = false;
                    setShowProgress(false);
                    super.onPreExecute();
                    if (!refreshLayout.isRefreshing()) refreshLayout.setRefreshing(true);
                    messageAdapter.stopLoading();
                }
            };
            updateTask.execute();
        }
    }

    /**
     * EndlessAdapter wrapper that loads pages through messageLoader into GeoChatAdapter.
     * cachedMessages holds the last delivered page until onDataReady2 clears it, and
     * scrollPosition holds the view position saved before the append.
     */
    public class GeoChatPagingAdapter extends EndlessAdapter {

        private List<GeoChatMessage> cachedMessages = new ArrayList<>();
        Point scrollPosition;
        public GeoChatPagingAdapter(Context context, ListAdapter wrapped) {
            super(context, wrapped, R.layout.list_loading);
            // Appending starts enabled; stopLoading disables it and onAppendFinished enables it
            // again.
            setKeepOnAppending(true);
        }

        public void stopLoading() {
            setKeepOnAppending(false);
        }

        @Override
        protected void onAppendFinished() {
            setKeepOnAppending(true);
        }

        @Override
        public ListAdapter getWrappedAdapter2() {
            return super.getWrappedAdapter2();
        }

        /**
         * When ready is set, the loader restarts from offset 0. The listener appends the loaded page
         * to the wrapped adapter and returns its count of new messages. This method itself always
         * returns false.
         */
        @Override
        public boolean loadMore() {
            Log.v("TEST", "cacheInBackground is1stCall:" + loadingEnabled + " fromPull:" + ready.get()+" from top:"+isPrepend());
            // A pull-to-refresh (ready set) restarts the loader at offset 0.
            if(ready.get()) messageLoader.offset= 0;
            messageLoader.loadMessages(new CountingLoadListener() {
                @Override
                public int onMessagesLoaded(List data) {
                    // A null page keeps the previous cachedMessages. countNew runs on the list
                    // before addAll appends it, and the resulting newMessageCount is returned to
                    // the loader.
                    if (data != null) cachedMessages = (List<GeoChatMessage>) data;
                    ((GeoChatAdapter)getWrappedAdapter2()).countNew(cachedMessages);
                    Log.e("TEST", "loadMessages: " + cachedMessages.size() + " messages  addedMessagesCount:" + ((GeoChatAdapter)getWrappedAdapter2()).newMessageCount);
                    Log.v("TEST", "! 1 getWrappedAdapter():" + getWrappedAdapter2().getCount() + " currentMessagesNumber:" + messageLoader.offset + " currentDBOffset:" + messageLoader.newMessageCount);
                    ((Appender)getWrappedAdapter2()).addAll(cachedMessages);
                    return ((GeoChatAdapter)getWrappedAdapter2()).newMessageCount;
                }
                @Override
                public void onError(ApiResponse response) {
                    // Errors are only logged; onDataReady2 still resets the flags and stops the
                    // spinner.
                    Log.e("TEST", "loadMessages error: " + response.message);
                }
            }, (GeoChatAdapter) getWrappedAdapter2());
            return false;
        }


        @Override
        public void onAppendSuccess() {
            // Saved after loading and before onDataReady2, which reuses this object.
            scrollPosition = getScrollPosition();
        }

        /**
         * After a load, the loader offset becomes the wrapped row count. If ready or loadingEnabled is set, the
         * list scrolls to the bottom. Otherwise the previous view is kept by jumping to the number
         * of newly added rows.
         */
        @Override
        public void onDataReady2() {
            super.onDataReady2();
            if (cachedMessages.size() > 0) {
                // The next page starts after every loaded row, e.g. 80 rows give offset 80.
                messageLoader.offset = getWrappedAdapter2().getCount();
                Log.v("TEST", "appendCachedData is1stCall:" + loadingEnabled + " fromPull:" + ready.get()+" from top:"+isPrepend());
                if(ready.get()||loadingEnabled.get())
                {
                    // The scroll animates only when neither new messages arrived nor loadingEnabled is set.
                    scrollToBottom(((GeoChatAdapter)getWrappedAdapter2()).newMessageCount>0|| loadingEnabled.get()? false:true);

                }
                else
                {
                    Log.v("TEST", "data.size:" + cachedMessages.size() + " getWrappedAdapter():" + getWrappedAdapter2().getCount());
                    // The first visible index becomes the number of rows added, e.g. 30 new rows
                    // jump the list to position 30. The saved pixel offset in y is not applied.
                    scrollPosition.x = ((GeoChatAdapter)getWrappedAdapter2()).newMessageCount;
                    restoreScrollPosition(scrollPosition);
                    // The unread start shifts by the added rows.
                    if (unreadCount > 0) unreadStartPosition = unreadStartPosition + ((GeoChatAdapter)getWrappedAdapter2()).newMessageCount;
                }
            }

                Log.v("TEST", "! getWrappedAdapter count after:" + getWrappedAdapter2().getCount() + " currentMessagesNumber:" + messageLoader.offset + " currentDBOffset:" + messageLoader.newMessageCount);
                // These resets run whether or not rows arrived. The list's parent must be the
                // SwipeRefreshLayoutBottom for the spinner to be stopped.
                cachedMessages.clear();
                if (ready.get()) ready.set(false);
                ((SwipeRefreshLayoutBottom)chatListView.getParent()).setRefreshing(false);
                loadingEnabled.set(false);

        }


    }

    /**
     * Tracks unread rows as they scroll into view and starts a page load when the list rests at
     * the top.
     */
    private class GeoChatScrollListener implements AbsListView.OnScrollListener {

        private int firstVisibleItem;
        private int loadThreshold = 10;

        public GeoChatScrollListener() {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            this.firstVisibleItem = firstVisibleItem;
            if (unreadCount <= 0) {
                return;
            }
            // last is one past the last visible row. Example: start 100, 5 unread, 110 total,
            // first 92, 10 visible gives last 102, so 2 are seen, the start moves to 102 and 3
            // stay unread.
            int last = firstVisibleItem + visibleItemCount;
            if ((last <= unreadStartPosition) && (last < totalItemCount)) {
                return;
            }
            int seenCount = last - unreadStartPosition;
            // Reaching the end counts every unread as seen and sets pendingUnread to the same
            // number, so the activity's lastState drops by all of them and pendingUnread returns
            // to 0.
            if (last >= totalItemCount) {
                seenCount = unreadCount;
                pendingUnread = unreadCount;
            }
            unreadStartPosition = last;
            unreadCount -= seenCount;
            if (pendingUnread > 0)
            {
                UserHomeActivity.getInstance().lastState-=seenCount;
                pendingUnread -= seenCount;
                UserHomeActivity.getInstance().adapter.updateBadges();
            }
            updateUnreadBadge();
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // A page load starts only when the list rests at row 0, at least 50 rows are loaded
            // and the loader reports more.
            if (scrollState == SCROLL_STATE_IDLE) {
                if (firstVisibleItem == 0
                        && messageLoader.offset >= 50
                        && messageLoader.canLoadMore()) {
                    Log.d("TEST", "... about to load new messages from chat from top");
                    messageAdapter.restartAppending();
                }
            }
        }


    }
    /**
     * x is the first visible position and y is its top pixel offset, or 0 with no child.
     */
    public Point getScrollPosition()
    {
        int index = chatListView.getFirstVisiblePosition();
        View v = chatListView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        return new Point(index, top);
    }
    public void restoreScrollPosition(final Point position)
    {
        // Skips two frames so the list is not drawn at its old position before the jump.
        skipDraws = 2;
        chatListView.post(new Runnable() {
            public void run() {
                chatListView.setSelection(position.x);
            }
        });
    }
    @Override
    public String getTitle() {
        // Returns null once detached; otherwise the chat title, or a generic title when no chat is
        // set.
        if (getActivity() != null) {
            return (chat != null) ? chat.title : getString(R.string.str_geo_chat_messages_title);
        }
        return null;
    }

    @Override
    public boolean prepareMenu(Menu targetMenu) {
        // The action view is built only while the activity reports not ready. Otherwise the menu
        // is left as it is, and true is still returned.
        if (LPApplication.getInstance() != null && !UserHomeActivity.getInstance().isReady()) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = mInflater.inflate(R.layout.geo_chat_action_bar_menu_view, null);
            targetMenu.add(Menu.NONE, 1, 0, R.string.str_geo_chat_leave_chat_btn).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem menuItemLink = targetMenu.findItem(1);
            menuItemLink.setActionView(view);
            final ImageView avatar = (ImageView) view.findViewById(R.id.geoChatAvatar);
            final ProgressBar progress = (ProgressBar) view.findViewById(R.id.geoChatAvatarUploadProgress);
            ImageView adminStatusIcon = (ImageView) view.findViewById(R.id.adminStatusIcon);
            // During an avatar upload, only a disabled item with a progress bar is shown.
            if (avatarUploading) {
                menuItemLink.setEnabled(false);
                avatar.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                return true;
            }
            // Owners and moderators get different status icons.
            if (chat.own || chat.moderator) {
                adminStatusIcon.setVisibility(View.VISIBLE);
                adminStatusIcon.setImageResource(chat.own ? R.drawable.geo_chat_0 : R.drawable.geo_chat_21);
            } else {
                adminStatusIcon.setVisibility(View.GONE);
            }

            // A set avatar URL loads as a circle image. Without one, a drawable and a background
            // color are derived from the user id through GeoChatMessage. In both cases the action
            // view is invisible and disabled until the user is subscribed.
            if (!chat.avaUrl.isEmpty()) {
                ImageLoaderHelper.getInstance().loadCircleImage(LPApplication.replaceLast(chat.avaUrl, "@", "m_"), avatar, 0, null, true,
                        LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
                        LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
                        null, 300, null);
                avatar.setBackgroundResource(0);
                menuItemLink.getActionView().setAlpha(chat.subscribed ? 1f : 0f);
                menuItemLink.setEnabled(chat.subscribed);
            } else {
                avatar.setImageResource(context.getResources().getIdentifier("geo_chat_" + GeoChatMessage.getIndex(chat.userId),
                        "drawable", context.getResources().getString(R.string.package_name_for_resources)));
                ((GradientDrawable) avatar.getBackground()).setColor(GeoChatMessage.getColor(chat.userId));
                menuItemLink.getActionView().setAlpha(chat.subscribed ? 1f : 0f);
                menuItemLink.setEnabled(chat.subscribed);
            }
            view.findViewById(R.id.avatar_on_moderation).setVisibility(chat.avaOnModeration ? View.VISIBLE : View.GONE);
            // Tapping the avatar, only when subscribed, opens the avatar menu with the camera,
            // gallery and remove items taken out.
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!chat.subscribed) return;
                    UserHomeActivity.getInstance().asyncHelper.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            PopupMenu popup = new PopupMenu(context, avatar);
                            MenuInflater inflater = popup.getMenuInflater();
                            inflater.inflate(R.menu.geo_chat_avatar_menu, popup.getMenu());
                            popup.getMenu().removeItem(R.id.avatar_take_camera_shot);
                            popup.getMenu().removeItem(R.id.avatar_select_from_gallery);
                            popup.getMenu().removeItem(R.id.geo_chat_remove_avatar);
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.avatar_take_camera_shot: {
                                            attachMode = 1;
                                            preSelectedAlbum = new Album(true, 6);
                                            takePhoto();
                                            break;
                                        }
                                        case R.id.avatar_select_from_gallery: {
                                            attachMode = 1;
                                            preSelectedAlbum = new Album(true, 6);
                                            pickFromGallery();
                                            break;
                                        }
                                        case R.id.geo_chat_remove_avatar: {
                                            setAvatar("", 0);
                                            break;
                                        }
                                        case R.id.geo_chat_leave_chat: {
                                            // Captured so the dialog acts on the chat that was
                                            // open when the menu was shown.
                                            final GeoChat chatToLeave = chat;
                                            AlertDialog.Builder leaveDialogBuilder = new AlertDialog.Builder(GeoChatFragment.this.getActivity());
                                            leaveDialogBuilder.setTitle(R.string.str_geo_chat_leave_chat_title);
                                            leaveDialogBuilder.setPositiveButton(R.string.str_geo_chat_leave_chat_btn, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    new ProgressTask(null) {
                                                        @Override
                                                        protected void onPreExecute() {
                                                            // The avatar stays disabled until the server
                                                            // answers, which blocks a second leave request.
                                                            avatar.setEnabled(false);
                                                        }

                                                        @Override
                                                        protected Object doInBackground(Object[] params) {
                                                            return LPApplication.getInstance().getApiClient().leaveGeoChat(chatToLeave.chatId);
                                                        }
                                                        @Override
                                                        protected void onPostExecute(Object o) {
                                                            ApiResponse r = (ApiResponse) o;
                                                            super.onPostExecute(r);
                                                            if (avatar != null) avatar.setEnabled(true);
                                                            // On success the chat is marked unsubscribed and the
                                                            // menu rebuilt, which hides and disables the avatar
                                                            // action.
                                                            if (r.success && chatToLeave != null) {
                                                                chatToLeave.subscribed = false;
                                                                if (GeoChatFragment.this.getActivity() != null) GeoChatFragment.this.getActivity().supportInvalidateOptionsMenu();
                                                                messageAdapter.notifyDataSetChanged();
                                                            }
                                                        }
                                                    }.executeThreadPool(new Void[0]);
                                                }
                                            });
                                            AlertDialog chatLeave = leaveDialogBuilder.create();
                                            chatLeave.setCanceledOnTouchOutside(true);
                                            chatLeave.show();
                                            break;
                                        }
                                    }
                                    return true;
                                }
                            });
                            if (chat.avaUrl.isEmpty())
                                popup.getMenu().removeItem(R.id.geo_chat_remove_avatar);
                            popup.show();
                        }
                    });
                }
            });
        }
        return true;
    }

    /**
     * Item 1 (the avatar action) is reported as handled; every other item is not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v("TEST", "onOptionsItemSelected");
        return item.getItemId() == 1;
    }

    /**
     * Sends the avatar change for the chat, using an empty url and id 0 for removal. A success
     * with needpay_karma keeps the request pending and shows the cost. A plain success stores the
     * new URL, marks it under moderation and updates stored messages and the adapter. A failure
     * clears the pending request and shows the server message.
     */
    private void setAvatar(final String url, final int postId) {
        new ProgressTask(null) {
            @Override
            protected Object doInBackground(Object[] params) {
                return LPApplication.getInstance().getApiClient().setGeoChatAvatar(chat.chatId, postId);
            }
            @Override
            protected void onPostExecute(Object o) {
                ApiResponse apiResponse = (ApiResponse) o;
                super.onPostExecute(apiResponse);
                if (apiResponse.success) {
                if (apiResponse.json.optInt("needpay_karma", 0) == 1) {
                    pendingAvatarId = postId;
                    pendingAvatarUrl = url;
                    int cost = apiResponse.json.optInt("karmacost", avatarKarmaCost);
                    UserHomeActivity.getInstance().showNeedMoreKarmaPopup(getString(R.string.str_neeed_more_karma_set_avatar_title), cost);
                } else {
                     chat.avaUrl = url;
                     chat.avaOnModeration = true;
                     chat.save();
                     new Handler(Looper.getMainLooper()).post(new Runnable() {
                               @Override
                                   public void run() {
                               // The stored messages' avaurl update is posted to the main looper.
                               new Update(GeoChatMessage.class).set("avaurl = ?", url).where("parentGeoChat = ? and user_id = ?", chat.getId(), chat.userId).execute();
                           }
                      });
                      GeoChatFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            getMessagesAdapter().setAvatarUrl(chat.userId, url);
                            getMessagesAdapter().notifyDataSetChanged();
                            }
                      });
                     }
                } else {
                      pendingAvatarUrl = "";
                      pendingAvatarId = -1;
                      LPApplication.getInstance().showToast(apiResponse.message.toString(), 1);
                }
                // The upload state is cleared and the menu rebuilt in every outcome, provided the
                // fragment is still attached.
                if (GeoChatFragment.this.getActivity() != null) {
                    avatarUploading = false;
                    GeoChatFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GeoChatFragment.this.getActivity().supportInvalidateOptionsMenu();
                        }
                    });
                }
            }
        }.executeThreadPool(new Void[0]);
    }
    /**
     * Hides the keyboard when another screen takes over.
     */
    @Override
    public void onLeave() {
        UserHomeActivity home = UserHomeActivity.getInstance();
        if(home != null)LPApplication.hideKeyboard(home,0);
    }
    /**
     * Restores the top offset and hides the bottom navigation. 150 ms later, if the list is near
     * the bottom, unread messages still counted in the activity's badge are cleared. After the
     * sticker set list, the panel's sets are reloaded and a valid selection is kept.
     */
    @Override
    public void onReturn() {
        rootView.setPadding(0, 0, 0, 0);
        int topPadding =LPApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= 19 ? LPApplication.getStatusBarHeight((Activity) UserHomeActivity.getInstance()) : 0);
        refreshLayout.setPadding(0, topPadding, 0, 0);
        if(UserHomeActivity.getInstance().bottomNavigation != null)
        UserHomeActivity.getInstance().bottomNavigation.setVisibility(View.GONE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isNearBottom() && pendingUnread>0) {
                    UserHomeActivity.getInstance().lastState-= pendingUnread;
                    pendingUnread= 0;
                    UserHomeActivity.getInstance().adapter.updateBadges();
                }
            }
        },150);

        if ((UserHomeActivity.getInstance().currentFragment instanceof StickerSetListFragment)) {
            From from = new Select().from(StickerSet.class);
            List<StickerSet> sickerSets;
            sickerSets = from.where("isOwned = ? and isVisibleOnPanel = ?", true, true).orderBy("sortPosition ASC").execute();
            int currentSelected = stickerAdapter.getSelectedPosition();
            int stickerSetId = stickerAdapter.getStickerSet(currentSelected).setId;
            Log.v("TEST", "currentSelected:" + currentSelected + " stickerSetId:" + stickerSetId);

            int currentVisibleNumber = new Select().from(StickerSet.class).where("stickerSetId = ? and isVisibleOnPanel = ?", stickerSetId, true).count();

            // The previously selected set is kept if it is still visible. Otherwise the first
            // owned visible set is chosen, or id 1 when there is none.
            if (currentVisibleNumber == 0) {
                StickerSet activeStickerSet = (StickerSet) new Select().from(StickerSet.class).where("isOwned = ? and isVisibleOnPanel = ?", true, true).orderBy("sortPosition ASC").executeSingle();
                stickerSetId = (activeStickerSet != null) ? activeStickerSet.setId : 1;
            }

            // Looks up the chosen set's position in the reloaded list; if it is not found, the old
            // position is kept.
            for (int pos = 0; pos < sickerSets.size(); pos++) {
                if (sickerSets.get(pos).setId == stickerSetId) {
                    currentSelected = pos;
                }
            }
            Log.v("TEST", "currentVisibleNumber:" + currentVisibleNumber + " currentSelected:" + currentSelected + " stickerSetId:" + stickerSetId);
            stickerAdapter.addAll(sickerSets);
            stickerAdapter.setSelectedPosition(currentSelected);
            onSetSelected(stickerSetId);
            stickerAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only for a chat that has a database row; onCreateView reads this id back.
        if (chat != null && chat.getId() != null) {
            outState.putLong("geoChat_id", chat.getId());
        }
    }

    @Override
    public void onVisible() {

    }
}

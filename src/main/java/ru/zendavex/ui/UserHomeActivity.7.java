package ru.zendavex.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.gamemeet.datingapp.best.date.R;
import java.util.ArrayList;
import java.util.Observer;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import ru.zendavex.adapter.DrawerAdapter;
import ru.zendavex.adapter.GiftAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.photo.Photo2;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.utill.AnchoredPopup;
import ru.zendavex.utill.MyTargetAdManager;
import ru.zendavex.utill.UiRunQueue;

/**
 * Activity that owns the anchored popups (gift sending, chat restriction, mutual sympathy). Only
 * one popup is tracked at a time through currentPopup and dialogShowing.
 */
public class UserHomeActivity extends AppCompatActivity implements Observer {
    static final String logTag;
    public static final String TAG;

    public AnchoredPopup currentPopup;

    public static volatile DrawerAdapter adapter;
    public long lastUpdateTime;

    public static com.google.firebase.appindexing.a_2 appIndexing;

    public static Object chatSyncLock;

    public MyTargetAdManager adHelper;
    View currentView;
    private final Activity activity = this;
    public UiRunQueue asyncHelper = new UiRunQueue();
    public boolean dialogShowing = false;
    public boolean isActive = false;
    boolean isInitialized = false;

    /**
     * Watches the system auto-rotate setting and switches the requested orientation when the user
     * toggles it.
     */
    public class RotationObserver extends ContentObserver {
        public RotationObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes the one-argument callback into the two-argument form so both paths share the
            // same logic. The two-argument form must not call super, because the platform default
            // would call back here and loop.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                // A missing setting defaults to 1, so auto-rotate counts as on unless the system
                // says otherwise.
                boolean enabled = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 1;
                if (enabled) {
                    requestOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, false);
                }
                else {
                    // With auto-rotate off, the activity falls back to the app-wide stored
                    // orientation instead of following the sensor.
                    requestOrientation(LPApplication.orientation , true);
                }
    
                // The configuration is reapplied by hand so layouts respond to the new orientation
                // request at once. Any failure in reading the setting is swallowed and the
                // orientation is left as it was.
                onConfigurationChanged(getResources().getConfiguration());    		
            }
            catch(Exception ignored) {}
        }
    }


    public AnchoredPopup showPopup(int popupId, int popupLayoutId, View anchorView, PopupWindow.OnDismissListener onDismissListener) {
        // The default listener refreshes the drawer row of the anchor and clears the popup flags.
        // A caller that passes its own listener must reset dialogShowing and currentPopup itself.
        if (onDismissListener == null) {
            final View anchor = anchorView;
            onDismissListener = new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    LPApplication.updateActivityState(UserHomeActivity.getInstance(), 1);

                    if (activity != null) {
                        UserHomeActivity userhomeactivity = ((UserHomeActivity) activity);
                        adapter.refreshRow(anchor);
                    }

                    dialogShowing = false;
                    currentPopup = null;
                }
            };
        }

        final AnchoredPopup popup = new AnchoredPopup(this, popupId, popupLayoutId, 0, onDismissListener);
        popup.putExtra(R.id.btn_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });

        // The flags are set before the popup is shown. Callers still have to call show() on the
        // returned popup.
        dialogShowing = true;
        currentPopup = popup;
        return popup;
    }

    /**
     * Same as showPopup, except that the popup window is laid out with inset decor.
     */
    public AnchoredPopup showFocusablePopup(int popupId, int popupLayoutId, View anchorView, PopupWindow.OnDismissListener onDismissListener) {
        if (onDismissListener == null) {
            final View anchor = anchorView;
            onDismissListener = new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    LPApplication.updateActivityState(UserHomeActivity.getInstance(), 1);

                    if (activity != null) {
                        UserHomeActivity userhomeactivity = ((UserHomeActivity) activity);
                        adapter.refreshRow(anchor);
                    }

                    dialogShowing = false;
                    currentPopup = null;
                }
            };
        }

        final AnchoredPopup popup = new AnchoredPopup(this, popupId, popupLayoutId, 0, onDismissListener);
        popup.setInsetDecor(true);
        popup.putExtra(R.id.btn_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });

        dialogShowing = true;
        currentPopup = popup;
        return popup;
    }

    public void showSendGiftPopup(final OtherUser otherUser) {
        asyncHelper.runWhenAttached(new Runnable() {
            @Override
            public void run() {
                // This uses its own dismiss listener, so the drawer row refresh is skipped and
                // only the popup flags are cleared.
                final AnchoredPopup popup = showPopup(R.id.send_gift_popup, R.layout.popup_send_gift, null, new PopupWindow.OnDismissListener() {
                    public void onDismiss() {
                        dialogShowing = false;
                        currentPopup = null;
                    }
                });

                // State saved in onClosed (page, comment, private flag, scroll offsets) is
                // restored here whenever the content view is built again.
                popup.setContentListener(new AnchoredPopup.ContentReadyListener() {
                    @Override
                    public void onContentReady() {
                        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                        // The top padding equals the status bar height on API 19 and above, and is
                        // zero below it.
                        popup.getContentView().findViewById(R.id.send_gift_popup).setPadding(0, Build.VERSION.SDK_INT >= 19 ? LPApplication.getStatusBarHeight(getInstance()) : 0, 0, 0);
                        final View giftList = popup.getContentView().findViewById(R.id.gift_list);
                        final View giftScreen = popup.getContentView().findViewById(R.id.send_gift_screen);
                        LinearLayout linlay = (LinearLayout)popup.getContentView().findViewById(R.id.gift_lin_lay_list);
                        // Groups are cleared first so that rebuilding the content does not add a
                        // second copy of every gift group.
                        linlay.removeAllViews();
                        for (Integer k : LPApplication.giftGroups.keySet()) {
                            ArrayList<Photo2> list = LPApplication.giftGroups.get(k);

                            View giftGroup = createGiftGroupView(k.intValue(), list, popup);
                            // Empty or failed groups come back as null and are left out of the
                            // list.
                            if (giftGroup != null) {
                                linlay.addView(giftGroup);
                            }
                        }
                        popup.getContentView().requestLayout();
                        final ImageView btn_back = (ImageView) popup.getContentView().findViewById(R.id.btn_back);
                        final TextView tv_gift_comment = (TextView) giftScreen.findViewById(R.id.gift_comment);
                        final SwitchCompat privateGiftSwitch = (SwitchCompat) giftScreen.findViewById(R.id.toggle_private_gift);

                        // Reopens straight on the send screen if it was the open page. The stored
                        // gift_id must be present in giftsById.
                        if ("gift_send".equals(popup.args.getString("page"))) {
                            Photo2 photo2 = LPApplication.giftsById.get(popup.args.getInt("gift_id"));

                            ImageView sendGiftImg = (ImageView) popup.getContentView().findViewById(R.id.send_gift_image);
                            ImageLoaderHelper.getInstance().loadImage(photo2.getUrl(2), sendGiftImg, R.drawable.img_attach_gift_stub, true, 300, null, null, 5);
                            tv_gift_comment.setText(popup.args.getString("gift_comment"));
                            privateGiftSwitch.setChecked(popup.args.getBoolean("gift_private"));

                            giftList.setVisibility(View.GONE);
                            giftScreen.setVisibility(View.VISIBLE);

                            btn_back.setImageResource(R.drawable.img_back_to_login_btn);
                        }

                        // Absent keys read as 0, so on the first show both lists start at the top.
                        giftList.scrollTo(0, popup.args.getInt("gift_list_scroll_y"));
                        giftScreen.scrollTo(0, popup.args.getInt("gift_send_scroll_y"));

                        btn_back.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // On the send screen, back returns to the list. The gift keys are
                                // removed so a later close and restore does not reopen the send
                                // screen. On the list, back closes the popup.
                                if ("gift_send".equals(popup.args.getString("page"))) {
                                    popup.args.putString("page", "gift_list");
                                    popup.args.remove("gift_id");
                                    popup.args.remove("gift_comment");
                                    popup.args.remove("gift_private");
                                    popup.args.remove("gift_send_in_progress");

                                    Animation a = AnimationUtils.loadAnimation(UserHomeActivity.this, R.anim.slide_in_right_low);
                                    Animation a2 = AnimationUtils.loadAnimation(UserHomeActivity.this, R.anim.slide_in_right);

                                    giftList.clearAnimation();
                                    giftScreen.clearAnimation();

                                    // Only the list animation carries a listener. The list is made
                                    // visible at its start so it slides in, and the send screen is
                                    // hidden and the close icon restored at its end.
                                    a.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            giftList.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            giftScreen.setVisibility(View.GONE);
                                            giftList.clearAnimation();
                                            giftScreen.clearAnimation();

                                            btn_back.setImageResource(R.drawable.img_close_btn);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });

                                    giftList.setAnimation(a);
                                    giftScreen.setAnimation(a2);
                                    a.start();
                                    a2.start();
                                }
                                else {
                                    popup.dismiss();
                                }
                            }
                        });

                        giftScreen.findViewById(R.id.btn_send_gift).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                                params.add(new BasicNameValuePair("login", popup.args.getString("login")));
                                params.add(new BasicNameValuePair("id", String.valueOf(popup.args.getInt("gift_id"))));
                                // The private flag is sent as 1 or 0. The group_id value comes
                                // from the gift's sortOrder.
                                params.add(new BasicNameValuePair("private", String.valueOf(privateGiftSwitch.isChecked() ? 1 : 0)));
                                params.add(new BasicNameValuePair("comment", tv_gift_comment.getText().toString()));
                                params.add(new BasicNameValuePair("group_id", String.valueOf(LPApplication.giftsById.get(popup.args.getInt("gift_id")).sortOrder)));
                                // The popup is closed before the purchase flow starts, so the
                                // purchase UI is not shown behind it.
                                popup.dismiss();

                                LPApplication.getInstance().getPurchaseHelper().purchase(null, "gift", params);
                            }
                        });
                    }
                });

                // Saves what the user typed and where both lists were scrolled into popup.args, so
                // onContentReady can restore them.
                popup.setCloseListener(new AnchoredPopup.CloseListener() {
                    @Override
                    public void onClosed() {
                        final View giftList = popup.getContentView().findViewById(R.id.gift_list);
                        final View giftScreen = popup.getContentView().findViewById(R.id.send_gift_screen);
                        if ("gift_send".equals(popup.args.getString("page"))) {
                            popup.args.putString("gift_comment", ((TextView) giftScreen.findViewById(R.id.gift_comment)).getText().toString());
                            popup.args.putBoolean("gift_private", ((SwitchCompat) giftScreen.findViewById(R.id.toggle_private_gift)).isChecked());
                        }
                        popup.args.putInt("gift_list_scroll_y", giftList.getScrollY());
                        popup.args.putInt("gift_send_scroll_y", giftScreen.getScrollY());
                    }
                });

                // The initial page and the recipient login must be set before show(), because
                // onContentReady and the send button read them.
                popup.args.putString("page", "gift_list");
                popup.args.putString("login", otherUser.login);

                popup.show();

                LPApplication.trackEvent("event", "promo", "send_gift", null);
            }
        });
    }

    private View createGiftGroupView(int groupId, ArrayList<Photo2> groupItems, final AnchoredPopup popup) {
        View convertView = null;

        try {
            if (groupItems.size() > 0) {
                convertView = getLayoutInflater().inflate(R.layout.view_gifts_listview, null);
                GridView gridview = (GridView)convertView.findViewById(R.id.gridview);

                // Orientation 2 is landscape. Landscape adds one column on tablets and two on
                // phones, e.g. minColumns + 2 on a landscape phone.
                final int columns = GiftAdapter.minColumns + (LPApplication.orientation == 2 ? (LPApplication.isTablet ? 1 : 2) : 0);
                gridview.setNumColumns(columns);
                gridview.setClickable(true);
                gridview.setFocusable(true);

                TextView headerTv = (TextView)convertView.findViewById(R.id.gift_group_header);
                headerTv.setClickable(false);
                headerTv.setFocusable(false);

                GiftAdapter giftAdapter = new GiftAdapter(this);
                giftAdapter.setData(groupId, groupItems);
                gridview.setAdapter(giftAdapter);

                headerTv.setText((String) LPApplication.giftGroupNames.get(groupId));

                int width = LPApplication.displayMetrics.widthPixels;
                if (LPApplication.isTablet) {
                    // On tablets the popup is inset on both sides, so twice the horizontal offset
                    // is taken off the screen width.
                    width = width - LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.popup_window_horizontal_offset) * 2;
                }
                int bitmapSize = LPApplication.getInstance().calculateItemSize(10, 0, columns, width);

                if (gridview != null) {
                    // The grid is given a fixed height of whole rows, so every item shows without
                    // the grid scrolling on its own. For example, 7 gifts in 3 columns give
                    // ceil(7/3) = 3 rows, which is 3 × bitmapSize.
                    gridview.getLayoutParams().height = (int) Math.ceil(giftAdapter.getCount() / (double) columns) * bitmapSize;
                }

                gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Photo2 giftPhoto = (Photo2)parent.getAdapter().getItem(position);
                        // Selecting a gift switches the stored page to the send screen, so closing
                        // and reopening keeps it there.
                        popup.args.putString("page", "gift_send");
                        popup.args.putInt("gift_id", giftPhoto.id);
                        final View popupView = popup.getContentView();
                        final View giftList = popupView.findViewById(R.id.gift_list);
                        final View giftScreen = popupView.findViewById(R.id.send_gift_screen);

                        giftList.clearAnimation();
                        giftScreen.clearAnimation();

                        Animation a = AnimationUtils.loadAnimation(UserHomeActivity.this, R.anim.slide_in_left_low);
                        Animation a2 = AnimationUtils.loadAnimation(UserHomeActivity.this, R.anim.slide_in_left);

                        // This mirrors the back transition in the other direction. The send screen
                        // becomes visible at the start, and the list is hidden and the back icon
                        // swapped at the end.
                        a.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                giftScreen.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                giftList.setVisibility(View.GONE);
                                giftList.clearAnimation();
                                giftScreen.clearAnimation();

                                ImageView btn_back = (ImageView) popup.getContentView().findViewById(R.id.btn_back);
                                btn_back.setImageResource(R.drawable.img_back_to_login_btn);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        giftList.setAnimation(a);
                        giftScreen.setAnimation(a2);
                        a.start();
                        a2.start();

                        ImageView sendGiftImg = (ImageView) popupView.findViewById(R.id.send_gift_image);
                        ImageLoaderHelper.getInstance().loadImage(giftPhoto.getUrl(2), sendGiftImg, R.drawable.img_attach_gift_stub, true, 300, null, null, 5);
                    }
                });
                giftAdapter.notifyDataSetChanged();
            }

            return convertView;
        }
        catch (Exception e) {
            // Any failure while building a group is logged, and the group is dropped by returning
            // null.
            Log.e(logTag, "", e);
        }

        return null;
    }

    public void showChatRestrictionPopup(final OtherUser otherUser) {
        final AnchoredPopup popup = getInstance().showPopup(R.id.chat_rectriction_popup, R.layout.popup_chat_restriction, null, null);
        popup.setStyle(android.R.style.Animation);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setInsetDecor(false);
        popup.setContentListener(new AnchoredPopup.ContentReadyListener() {
            @Override
            public void onContentReady() {
                TextView tvDatingRequestChatTitle = (TextView) popup.getContentView().findViewById(R.id.dating_request_chat_title);
                tvDatingRequestChatTitle.setText(otherUser.name + ", " + otherUser.age);

                // A two-line block message is split into a headline and a description. Lines after
                // the second are dropped, and a message with no newline goes entirely to the
                // description.
                String[] arr = otherUser.blockMessage.split("\\n");
                if(arr.length > 1) {
                    TextView tvSearchWho = (TextView) popup.getContentView().findViewById(R.id.chat_restriction_search_who);
                    tvSearchWho.setText(arr[0]);

                    TextView tvDescription = (TextView) popup.getContentView().findViewById(R.id.chat_restriction_description);
                    tvDescription.setText(arr[1]);
                } else {
                    TextView tvDescription = (TextView) popup.getContentView().findViewById(R.id.chat_restriction_description);
                    tvDescription.setText(otherUser.blockMessage);
                }

                ImageLoaderHelper.getInstance().loadCircleUserImage(otherUser.getAvatarBigUrl(), (ImageView) popup.getContentView().findViewById(R.id.dating_request_round_photo), otherUser, 300, null);
            }
        });

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("origin", "usermessagesblocked"));
        params.add(new BasicNameValuePair("login", otherUser.login));
        params.add(new BasicNameValuePair("event", "purchase"));
        params.add(new BasicNameValuePair("track", otherUser.track));
        if (otherUser.fakeUser) {
            // A fakeType of -1000 is reported as winked=1 instead of as a fake type.
            if (otherUser.fakeType == -1000) {
                params.add(new BasicNameValuePair("winked", "1"));
            }
            else {
                params.add(new BasicNameValuePair("fake", String.valueOf(otherUser.fakeType)));
            }
        }

        // The buy button sends the purchase origin, recipient, track and any fake-user markers
        // built above.
        LPApplication.getInstance().getPurchaseHelper().bindBuyButton(popup, R.id.btn_chat_restriction_buy_premium, false, params);

        popup.show();
    }

    public void showMutualSympathyPopup(final OtherUser otherUser) {
        final AnchoredPopup popup = getInstance().showPopup(R.id.mutual_sympathy_popup_root, R.layout.popup_mutual_sympathy, null, null);
        popup.setStyle(android.R.style.Animation);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setInsetDecor(false);
        popup.setContentListener(new AnchoredPopup.ContentReadyListener() {
            @Override
            public void onContentReady() {
                TextView tvDatingRequestChatTitle = (TextView) popup.getContentView().findViewById(R.id.dating_request_chat_title);
                tvDatingRequestChatTitle.setText(otherUser.name + ", " + otherUser.age);

                ImageLoaderHelper.getInstance().loadCircleImage(otherUser.getAvatarBigUrl(), (ImageView) popup.getContentView().findViewById(R.id.dating_request_round_photo), 0, null, true, LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.chat_restriction_user_avatar_size), LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.chat_restriction_user_avatar_size), null, 300, null);

                popup.getContentView().findViewById(R.id.btn_mutual_sympathy).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss();
                        ChatFragment fragment = new ChatFragment();
                        fragment.setOtherUser(otherUser);
                        // The fragment is shown under the CurrentChatFragment tag, so it is found
                        // by that tag and not by the class name.
                        showFragment(fragment, "ru.zendavex.ui.CurrentChatFragment", false);
                    }
                });
            }
        });

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("origin", "usermessagesblocked"));
        params.add(new BasicNameValuePair("login", otherUser.login));
        params.add(new BasicNameValuePair("event", "purchase"));
        params.add(new BasicNameValuePair("track", otherUser.track));
        if (otherUser.fakeUser) {
            if (otherUser.fakeType == -1000) {
                params.add(new BasicNameValuePair("winked", "1"));
            }
            else {
                params.add(new BasicNameValuePair("fake", String.valueOf(otherUser.fakeType)));
            }
        }

        // Uses the same purchase parameters as the chat restriction popup, including the
        // usermessagesblocked origin.
        LPApplication.getInstance().getPurchaseHelper().bindBuyButton(popup, R.id.btn_mutual_sympathy, false, params);

        popup.show();
    }
}

package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Observer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.gamemeet.datingapp.best.date.R;
import ru.zendavex.adapter.DrawerAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.AnchoredPopup;
import ru.zendavex.utill.AppPreferences;
import ru.zendavex.utill.MyTargetAdManager;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.utill.UiRunQueue;
import ru.zendavex.utill.error.SkuDetails;

/**
 * Home screen that shows the app's modal popups. At most one of them is tracked in currentPopup,
 * and each popup's dismiss listener is what clears it again.
 */
public class UserHomeActivity extends AppCompatActivity implements Observer {
    public static final String TAG;
    public static final String classNameSecond;
    public static final String classNameFourth;
    public static final String classNameFifth;
    public static final String classNameSixth;

    public static volatile DrawerAdapter adapter;
    public UiRunQueue asyncHelper = new UiRunQueue();
    public static int chatMessageCount;
    public long lastUpdateTime;
    public ProgressTask<Void, Void, ApiResponse> loadTask;
    public LPDrawer drawer;
    public BottomNavigationView bottomNavigation;
    public MyTargetAdManager adHelper;
    public AnchoredPopup currentPopup;
    public boolean dialogShowing = false;
    public ArrayList<NameValuePair> requestParams = null;

    /**
     * Offers a camera or gallery choice, and both open the profile screen on a different tab. This
     * popup does not check currentPopup before showing.
     */
    public void showPhotoUploadPopup() {
        asyncHelper.runOnUi(new Runnable() {
            @Override
            public void run() {
                // No dismiss listener is passed, so dialogShowing and currentPopup are not reset
                // when this popup closes.
                final AnchoredPopup popup = getInstance().showFocusablePopup(R.id.screen_upload_photo_popup, R.layout.popup_upload_promo, null, null);
                currentPopup = popup;
                popup.putExtra(R.id.take_camera_shot, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        MyProfileFragment fragment = new MyProfileFragment();
                        // Tab 1 is opened for the camera button and tab 2 for the gallery button.
                        // Both use the classNameSixth tag, so they end up in the same fragment
                        // slot.
                        fragment.setTabIndex(1);
                        showFragment(fragment, UserHomeActivity.classNameSixth, false);
                    }
                });
                popup.putExtra(R.id.select_from_gallery, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        MyProfileFragment fragment = new MyProfileFragment();
                        fragment.setTabIndex(2);
                        showFragment(fragment, UserHomeActivity.classNameSixth, false);
                    }
                });
                popup.show();

            }
        });
    }

    public void showGeoChatAgreement() {
        // Another popup is already up, so this call does nothing rather than stacking a second
        // one.
        if (currentPopup != null)
            return;
        asyncHelper.runOnUi(new Runnable() {
            @Override
            public void run() {
                // The dismiss listener runs however the popup is closed, not only from the agree
                // button. Any dismissal records the agreement and opens the geo chat tabs.
                final AnchoredPopup popup = getInstance().showPopup(R.id.geo_chat_agreement_root, R.layout.popup_geo_chat_agreement, null, new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        dialogShowing = false;
                        currentPopup = null;
                        AppPreferences.setAnonymousChatAgreed(true);
                        adapter.openFragment(new GeoChatTabsFragment(), UserHomeActivity.classNameFifth, false);

                    }
                });
                currentPopup = popup;
                currentPopup.setContentListener(new AnchoredPopup.ContentReadyListener() {
                    @Override
                    public void onContentReady() {
                        // ADJUST_NOTHING keeps the soft keyboard from resizing or panning the
                        // popup window.
                        currentPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    }
                });
                popup.putExtra(R.id.btn_geo_chat_rules_agree, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                    }
                });
                // The margin is applied after show(). It pushes the popup's action bar down by the
                // status bar height so the bar is not drawn underneath it.
                popup.show();
                ((ViewGroup.MarginLayoutParams) popup.getContentView().findViewById(R.id.action_bar).getLayoutParams()).setMargins(0, LPApplication.getStatusBarHeight((Activity) UserHomeActivity.this), 0, 0);
            }
        });
    }

    /**
     * Shows the current karma next to the required minKarmaR, with the rules link and a purchase
     * path.
     */
    public void showNeedMoreKarmaPopup(final String description, final int minKarmaR) {
        if (currentPopup != null)
            return;
        // Karma is read on the calling thread before the UI runnable is posted. The popup shows
        // the value from call time, not from when it renders.
        final int karma = LPApplication.getInstance().getAccountManager().getCurrentUser().karma;
        asyncHelper.runOnUi(new Runnable() {
            @Override
            public void run() {
                final AnchoredPopup popup = getInstance().showPopup(R.id.need_more_karma_popup, R.layout.popup_need_more_karma, null, new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        dialogShowing = false;
                        currentPopup = null;
                        LPApplication.logEvent("buy_karma_popup", null);
                        // On phone layouts, closing the popup locks the drawer shut again. Tablet
                        // layouts leave the drawer mode unchanged.
                        if (!LPApplication.isTabletLayout)
                            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    }
                });
                popup.setContentListener(new AnchoredPopup.ContentReadyListener() {
                    @Override
                    public void onContentReady() {
                        ((TextView) popup.getContentView().findViewById(R.id.need_karma_desc)).setText(description);
                        ((TextView) popup.getContentView().findViewById(R.id.karma_amount)).setText(String.valueOf(karma));
                        ((TextView) popup.getContentView().findViewById(R.id.karma_threshold)).setText(getString(R.string.str_neeed_more_karma_treshold, minKarmaR));
                        ((Button) popup.getContentView().findViewById(R.id.btn_need_karma_back)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popup.dismiss();
                            }
                        });
                        ((Button) popup.getContentView().findViewById(R.id.btn_show_karma_laws)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showFragment(new KarmaRulezFragment(), "ru.zendavex.ui.KarmaRulezFragment", false);
                                popup.dismiss();
                            }
                        });
                        popup.getContentView().findViewById(R.id.btn_buy_karma).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The angel guardian offer needs the billing client to be
                                // available, connected and fully set up. Otherwise the
                                // application's billing-unavailable handling runs instead.
                                if(LPApplication.billingAvailable&&LPApplication.billingConnection!=null&&LPApplication.billingSetupDone) {
                                    popup.dismiss();
                                    // showAngelGuardianPopup returns early while currentPopup is
                                    // set. The 100 ms delay gives this popup's dismiss listener
                                    // time to clear it first.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getInstance().showAngelGuardianPopup();
                                        }
                                    }, 100);
                                }else
                                    LPApplication.getInstance().onBillingUnavailable();
                            }
                        });
                    }
                });
                currentPopup = popup;
                popup.putExtra(R.id.btn_geo_chat_rules_agree, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * Logs "pay_start" as soon as it is called, even if another popup makes it return early.
     */
    public void showAngelGuardianPopup() {
        if (currentPopup != null)
            return;
        LPApplication.logEvent("pay_start",null);
        final int karma = LPApplication.getInstance().getAccountManager().getCurrentUser().karma;
        asyncHelper.runOnUi(new Runnable() {
            @Override
            public void run() {
                final AnchoredPopup popup = getInstance().showPopup(R.id.buy_angel_guardian_karma_popup, R.layout.popup_angel_guardian_subs, null, new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        dialogShowing = false;
                        currentPopup = null;
                        if (!LPApplication.isTabletLayout)
                            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    }
                });
                popup.setContentListener(new AnchoredPopup.ContentReadyListener() {
                    @Override
                    public void onContentReady() {
                        // Integer division truncates at each step. For example, 14,990,000 micros
                        // becomes 14 whole units, and over a 7-day period that gives 2. The
                        // currency code is joined to the number with no space, as in "USD2".
                        SkuDetails details = LPApplication.getInstance().billingHelper.getSkuDetails(LPApplication.angelGuardianSkus[LPApplication.angelGuardianSkuIndex]);
                        ((Button) popup.getContentView().findViewById(R.id.btn_buy_angel_guardian)).setText(LPApplication.getInstance().getAccountManager().getCurrentUser().hasAngelGuardian ? getString(R.string.str_karma_angel_cost_per_day_btn_owned) : (getString(R.string.str_karma_angel_cost_per_day_btn, details.getPriceCurrencyCode() + details.getPriceAmountMicros() / 1000000 / LPApplication.angelGuardianPeriodDays)));
                        ((Button) popup.getContentView().findViewById(R.id.btn_buy_angel_guardian)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popup.dismiss();
                                ArrayList<NameValuePair> data1 = new ArrayList<>();
                                data1.add(new BasicNameValuePair("origin", "geochat"));
                                data1.add(new BasicNameValuePair("event", "purchase"));
                                // The paysource preference is written before the purchase flow
                                // starts. The karma button below writes the same value.
                                LPApplication.getInstance().getAccountManager().putPreference("paysource", "23");
                                // run() is called directly, so the purchase runnable executes
                                // synchronously inside this click handler on the UI thread.
                                LPApplication.getInstance().getAccountManager().createPurchaseRunnable(null, 0, false, data1).run();
                            }
                        });
                        ((Button) popup.getContentView().findViewById(R.id.btn_buy_karma)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popup.dismiss();
                                LPApplication.getInstance().getAccountManager().putPreference("paysource", "23");
                                // This popup was dismissed just above, so the buy-karma popup can
                                // only appear once currentPopup has been cleared.
                                UserHomeActivity.this.showBuyKarmaPopup();
                                LPApplication.logEvent("pay_try_refill",null);
                            }
                        });
                    }
                });
                currentPopup = popup;
                popup.show();
            }
        });
    }

    public void showBuyKarmaPopup() {
        if (currentPopup != null)
            return;
        // The user object is captured once. Both the button state below and the free-karma result
        // apply to this same instance.
        final User user = LPApplication.getInstance().getAccountManager().getCurrentUser();
        asyncHelper.runOnUi(new Runnable() {
            @Override
            public void run() {
                final AnchoredPopup popup = getInstance().showPopup(R.id.buy_karma_popup, R.layout.popup_buy_karma, null, new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        dialogShowing = false;
                        currentPopup = null;

                        if (!LPApplication.isTabletLayout) {
                            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        }
                    }
                });
                popup.setContentListener(new AnchoredPopup.ContentReadyListener() {
                    @Override
                    public void onContentReady() {
                        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                        // The price text below comes only from the first karma SKU's details.
                        SkuDetails details = LPApplication.getInstance().billingHelper.getSkuDetails(LPApplication.karmaSkus[0]);
                        LPApplication.getInstance().billingHelper.getSkuDetails(LPApplication.karmaSkus[1]);
                        ((Button) popup.getContentView().findViewById(R.id.btn_buy_3000_karma)).setText(getString(R.string.str_karma_buy_cos_btn, "1000"));
                        ((Button) popup.getContentView().findViewById(R.id.btn_buy_1000_karma)).setText(getString(R.string.str_karma_buy_cos_btn, "500"));
                        ((TextView) popup.getContentView().findViewById(R.id.buy_3000_karma_desc)).setText(getString(R.string.str_karma_buy_cost, details.getPriceCurrencyCode() + details.getPriceAmountMicros() / 1000000));
                        // Rules for freeKarmaState: 0 means the button is enabled, at full
                        // opacity, with the "for free" label. A positive value means it is
                        // disabled at half opacity with the "on checking" label. -1 or below hides
                        // both the button and its description.
                        final Button btnBuFree=(Button) popup.getContentView().findViewById(R.id.btn_buy_karma_for_free);
                        btnBuFree.setText(user.freeKarmaState==0?R.string.str_karma_buy_for_free:R.string.str_karma_buy_review_on_checking);
                        btnBuFree.setEnabled(user.freeKarmaState==0);
                        btnBuFree.setAlpha(user.freeKarmaState==0?1.0f:0.5f);
                        btnBuFree.setVisibility(user.freeKarmaState <=  -1 ? View.GONE : View.VISIBLE);
                        popup.getContentView().findViewById(R.id.buy_karma_for_free_desc).setVisibility(user.freeKarmaState <=  -1 ? View.GONE : View.VISIBLE);
                        popup.getContentView().findViewById(R.id.btn_buy_karma_for_free).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popup.dismiss();
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.package_name)));
                                // NEW_TASK is required because the activity is started from the
                                // application context, not from an Activity.
                                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                LPApplication.getInstance().startActivity(marketIntent);
                                LPApplication.logEvent("pay_try_free",null);
                                // The free-karma request runs in the background after the store
                                // has been opened. Its result does not depend on anything done in
                                // the store.
                                new ProgressTask<Void, Void, ApiResponse>(null) {
                                    @Override
                                    protected ApiResponse doInBackground(Void... voids) {
                                        return LPApplication.getInstance().getAccountManager().requestFreeKarma();
                                    }

                                    @Override
                                    protected void onPostExecute(ApiResponse r) {
                                        super.onPostExecute(r);
                                        // Only a successful response updates the profile from the
                                        // "profile" object and saves it. Parse or save errors are
                                        // dropped, and the user keeps its previous state.
                                        if (r.success){
                                            try {
                                                user.updateFromJson(r.json.optJSONObject("profile"));
                                                user.saveAlbumsAndBlocks();
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }
                                }.executeThreadPool();

                            }
                        });
                        ((Button) popup.getContentView().findViewById(R.id.btn_buy_3000_karma)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popup.dismiss();
                                // The view id names another amount. The label, the logged event
                                // and the "unit" sent are all 1000, and these three must be kept
                                // in step.
                                LPApplication.logEvent("karma_pay_try_1000", null);
                                ArrayList<NameValuePair> data = new ArrayList<>();
                                data.add(new BasicNameValuePair("unit", String.valueOf(1000)));
                                LPApplication.getInstance().getAccountManager().startPurchase(null, "karma", data);
                            }

                        });
                        ((Button) popup.getContentView().findViewById(R.id.btn_buy_1000_karma)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popup.dismiss();
                                // The view id names another amount here too. The label, the event
                                // and the "unit" value are all 500.
                                LPApplication.logEvent("karma_pay_try_500", null);

                                ArrayList<NameValuePair> data = new ArrayList<>();
                                data.add(new BasicNameValuePair("unit", String.valueOf(500)));
                                LPApplication.getInstance().getAccountManager().startPurchase(null, "karma", data);
                            }
                        });
                    }
                });
                currentPopup = popup;
                popup.putExtra(R.id.btn_geo_chat_rules_agree, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * Watches the system auto-rotate setting and re-applies this activity's orientation whenever
     * it changes.
     */
    public class RotationObserver extends ContentObserver {
        public RotationObserver(Handler h) {
            super(h);
        }

        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        /**
         * The single-argument callback forwards to the two-argument one, so both callback forms
         * share one code path.
         */
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        public void onChange(boolean selfChange, Uri uri) {
            try {
                // If the setting is missing, the default of 1 means it is treated as auto-rotate
                // on.
                int cur = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                if (((cur == 1 ? true : false))) {
                    // Auto-rotate on follows the full sensor. Any other value falls back to
                    // LPApplication.lockedOrientation.
                    UserHomeActivity.this.requestOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, false);
                } else {
                    UserHomeActivity.this.requestOrientation(LPApplication.lockedOrientation, true);
                }

                // onConfigurationChanged is called with the current configuration so the layout is
                // re-applied right after the orientation request. Any exception from reading the
                // setting or re-laying out is swallowed, and the observer stays registered.
                UserHomeActivity.this.onConfigurationChanged(UserHomeActivity.this.getResources().getConfiguration());
            } catch (Exception e) {
            }
        }
    }


}

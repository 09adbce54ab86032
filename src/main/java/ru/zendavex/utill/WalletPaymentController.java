/*
 * Drives a wallet top-up screen inside a given root view and offers three ways to pay: Google Play
 * in-app products, a phone-billed charge and a bank card charge through Cloudipsp.
 * showPaymentMethod hides every page, shows one and records it in currentPage, and refresh then
 * rebuilds that page's buttons from LPApplication.constantDictionary (falling back to bundled JSON
 * strings) and redraws the header. Buttons and their description labels are found again by view
 * tag, so repeated refreshes update existing views instead of adding new ones. Each payment path
 * disables the root view and shows a progress view while a request runs, then reports the outcome
 * through toasts, Flurry and AppsFlyer events and LPApplication.logEvent with a result code.
 * setPaymentParams should run before a page is shown, because the header, the card service list
 * and the confirmation calls all read walletMode, selectedMethod and extraParams.
 */
package ru.zendavex.utill;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.cloudipsp.android.CardInputView;
import com.cloudipsp.android.CloudipspWebView;
import com.flurry.android.FlurryAgent;
import com.gamemeet.datingapp.best.date.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.billing.BillingHelper;
import ru.zendavex.utill.error.BillingResult;
import ru.zendavex.utill.error.Purchase;
import ru.zendavex.utill.error.SkuDetails;
import ru.zendavex.utill.error.TopicRegistry;

/**
 * Apart from the static product table, all state is held in instance fields that the click
 * handlers and request callbacks below read and write, so one instance serves one wallet screen or
 * popup.
 */
public class WalletPaymentController {

    /**
     * The login keys the saved phone number and email in SharedPreferences, the balance fills the
     * header in mode 0, and a non-empty cardMask turns on the saved-card option of the card form.
     */
    private User user;

    /**
     * Taken from the card page on each card-button click and kept here for the pay flow, which
     * confirms the entered card from it; the saved-card checkbox hides or shows it.
     */
    private CardInputView cardInput;
    /**
     * Card page web view handed to the Cloudipsp processor that is built for each card charge.
     */
    private CloudipspWebView webView;
    /**
     * Recreated for every card charge once the bill is known, from the merchant id the server
     * returned, parsed as an int.
     */
    private com.cloudipsp.android.Cloudipsp cloudipspProcessor;
    /**
     * Bill, merchant and callback values come from the first successful new-card request and are
     * kept for the life of this controller, so later card attempts reuse the same bill and skip
     * the server request.
     */
    private String billId;
    private String merchantId;
    private String callbackUrl;

    /**
     * Source of strings, resources and new views; when no popup was given it is cast to
     * UserHomeActivity to go back after a card payment.
     */
    private Activity activity;
    /**
     * Container of all wallet pages; showPaymentMethod, refresh and the add methods return early
     * while it is null.
     */
    public View rootView;
    /**
     * When non-null a completed card payment dismisses it, otherwise the activity's back press
     * closes the screen; it is also passed to the Google Play confirmation call.
     */
    private PopupWindow popup;
    /**
     * Also chooses the method name sent with a Google Play confirmation: selectedMethod in mode 1,
     * the fixed "wallet" in any other mode.
     */
    public int walletMode;
                                //0 - wallet page
                                //1 - from services with units
    public String selectedMethod = null;
    /**
     * Layout id of the visible page; refresh switches on it, and a new controller starts on the
     * method chooser.
     */
    public int currentPage = R.id.wallet_page_select_payment_method;
    /**
     * In mode 1 a non-empty value replaces the default service price string in the header's middle
     * line; in mode 0 it is not read.
     */
    public String priceOverride = null;
    /**
     * Passed unchanged to every payment event name lookup and to the Google Play confirmation, and
     * handed to UserHomeActivity after a phone request or card payment succeeds.
     */
    public ArrayList<NameValuePair> extraParams;

    /**
     * Static, so shared by every instance: key i maps to {sku, title, description, price} for the
     * i-th element of the remote "purse" array. It is assigned only while null, so once it exists
     * it is never rebuilt, even if building it stopped early.
     */
    private static Map<Integer, String[]> productInfo;
    /**
     * The card-button click handler that built the current card form; refresh re-runs it while the
     * card page is shown.
     */
    private View.OnClickListener proceedListener;
    /**
     * Kept so the next phone-button click can detach the previous watcher before attaching a new
     * one; without that, every click would add one more watcher to the same field.
     */
    private TextWatcher phoneWatcher;
    /**
     * Kept for the same reason as phoneWatcher: each card-button click swaps the email field's
     * watcher instead of stacking another one.
     */
    private TextWatcher emailWatcher;

    /**
     * Leaves every field null, so rootView is null and showPaymentMethod, refresh and the add
     * methods return at once.
     */
    WalletPaymentController() {}

    /**
     * Builds the product table right away, which needs LPApplication.constantDictionary and the store
     * inventory to be loaded already. Failures are only logged.
     */
    public WalletPaymentController(Activity activity, View rootView, User user,
                                   PopupWindow popup) {
        this.activity = activity;
        this.rootView = rootView;
        this.user = user;
        this.popup = popup;
        // Runs before any page is shown so the Google Play page can look products up; refresh
        // calls it again, but it only does work while the static table is still null.
        loadProductInfo();
    }

    /**
     * Builds productInfo from the "purse" array of LPApplication.constantDictionary combined with
     * titles and prices from the store inventory held by LPApplication.
     */
    private void loadProductInfo() {
        if (productInfo == null) {
            if (LPApplication.getInstance().inventory == null && productInfo != null
                    && productInfo.size() != 0) {
                loadStoreProducts();
            } else {
                // The map is assigned before the loop, so an exception midway leaves a partial or
                // empty table, which the null check above then keeps from that point on.
                productInfo = new HashMap<>();
                try {
                    // getJSONArray throws when "purse" is missing, and a null dictionary throws as
                    // well; either way the catch below only prints the error.
                    JSONArray wallet_purse = LPApplication.constantDictionary.getJSONArray("purse");
                    for (int i = 0; i < wallet_purse.length(); i++) {
                        JSONObject wallet = wallet_purse.getJSONObject(i);
                        // The fallback SKU is evaluated even when "prod" is present, so element i
                        // needs a matching index in LPApplication.inappSkus; a longer purse array
                        // throws at the first extra index and ends the loop.
                        String sku = wallet.optString("prod", LPApplication.inappSkus[i]);
                        // The price always comes from the inventory entry of the chosen SKU, never
                        // from the purse element; a null inventory throws here and leaves the
                        // table empty.
                        String price = LPApplication.getInstance().inventory.getCategory(sku).getPrice();
                        // The fallback title is the inventory title cut before the first "(", e.g.
                        // "100 units (App)" becomes "100 units "; a title without "(" is kept
                        // whole. Like the SKU, this fallback is computed even when "title" is
                        // present.
                        String[] skuData = new String[]{sku,
                                wallet.optString("title", LPApplication.getInstance().inventory
                                        .getCategory(sku).getTitle()
                                        .split("\\(")[0]),
                                wallet.optString("desc", ""),
                                price};
                        // Keys are purse indices, and addGooglePlayButton looks them up by
                        // inappSkus index; an index with no entry makes get return null and that
                        // button's build throws into its catch.
                        productInfo.put(i, skuData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Hides all seven wallet pages, shows the requested one, records it and rebuilds it through
     * refresh; refresh only fills pages listed in its switch, so the confirm page just gets the
     * header redrawn.
     */
    public void showPaymentMethod(int id) {
        if (rootView == null) return;

        rootView.findViewById(R.id.wallet_page_select_payment_method)
                                                        .setVisibility(View.GONE);
        rootView.findViewById(R.id.wallet_page_payment_method_google_play)
                                                        .setVisibility(View.GONE);
        rootView.findViewById(R.id.wallet_page_payment_method_pay_from_phone)
                                                        .setVisibility(View.GONE);
        rootView.findViewById(R.id.wallet_page_enter_phone_number)
                                                        .setVisibility(View.GONE);
        rootView.findViewById(R.id.wallet_page_confirm_payment)
                                                        .setVisibility(View.GONE);
        rootView.findViewById(R.id.wallet_page_payment_method_pay_credit_card)
                                                        .setVisibility(View.GONE);
        rootView.findViewById(R.id.wallet_credit_card_payment_page)
                                                        .setVisibility(View.GONE);

        // Shown after all the hides, so the chosen page stays visible even though it is one of the
        // seven just hidden.
        rootView.findViewById(id)
                .setVisibility(View.VISIBLE);

        // Must be set before refresh, which decides what to build from currentPage.
        currentPage = id;
        refresh();
    }

    /**
     * Rebuilds the current page and then the header. Synchronized on this instance like
     * loadStoreProducts, whose inventory callback and delayed retry both call back into refresh.
     */
    public synchronized void refresh() {

        if (rootView == null) return;

        // Called on every refresh, though it builds only while the static table is still null.
        loadProductInfo();

        // A missing dictionary is only requested here; the phone and card cases below read it in
        // this same pass and throw into their catch while it is still null, leaving those pages as
        // they were.
        if (LPApplication.constantDictionary == null) {
            LPApplication.getInstance().getApiClient().updateConstantDictionary();
        }

        switch (currentPage) {
            // Only wires the three method buttons, each of which navigates to its method's page.
            case R.id.wallet_page_select_payment_method:

                rootView.findViewById(R.id.method_google_play_btn)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showPaymentMethod(R.id.wallet_page_payment_method_google_play);
                            }
                        });

                rootView.findViewById(R.id.method_pay_from_phone_btn)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showPaymentMethod(R.id.wallet_page_payment_method_pay_from_phone);
                            }
                        });

                rootView.findViewById(R.id.method_pay_credit_card_btn)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showPaymentMethod(R.id.wallet_page_payment_method_pay_credit_card);
                            }
                        });

                break;

            case R.id.wallet_page_payment_method_google_play:

                // One button per entry of LPApplication.inappSkus, looked up in productInfo by the
                // same index; an entry that fails makes addGooglePlayButton return false and the
                // loop goes on.
                for (int i = 0; i < LPApplication.inappSkus.length; i++) {
                    addGooglePlayButton(i);
                }

                break;

            case R.id.wallet_page_payment_method_pay_from_phone:

                try {
                    // Uses the dictionary's "service" object when present, otherwise parses a
                    // bundled JSON string resource expected to have the same shape.
                    JSONObject config = LPApplication.constantDictionary.optJSONObject("service") == null
                            ? new JSONObject(LPApplication.getInstance().getString(
                                                                R.string.str_pay_from_phone_data))
                            : LPApplication.constantDictionary.optJSONObject("service");
                    // Each element of "purse_mcp" becomes one phone button; a non-object element
                    // throws from getJSONObject and ends the loop, while errors inside
                    // addPhoneButton only skip that element.
                    JSONArray phoneData = config.getJSONArray("purse_mcp");
                    for (int i = 0; i < phoneData.length(); i++) {
                        addPhoneButton(i, phoneData.getJSONObject(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            // The phone form is wired by the phone button's click handler, so refresh has nothing
            // to rebuild on this page.
            case R.id.wallet_page_enter_phone_number:
                break;

            case R.id.wallet_credit_card_payment_page:

                // On the card entry page, refresh re-runs the most recent card button handler with a
                // null view, which rebuilds the card form. The phone handlers never set
                // proceedListener.
                if (proceedListener != null) {
                    proceedListener.onClick(null);
                }

                break;

            case R.id.wallet_page_payment_method_pay_credit_card:

                try {
                    JSONObject config = LPApplication.constantDictionary.optJSONObject("service") == null
                            ? new JSONObject(LPApplication.getInstance().getString(
                            R.string.str_buy_premium_credit_card_data))
                            : LPApplication.constantDictionary.optJSONObject("service");
                    // Service "up" reads the "purse_up_card" list; any other selectedMethod,
                    // including null, reads "purse_card".
                    JSONArray cardData = config.getJSONArray(
                            "up".equals(selectedMethod) ? "purse_up_card" : "purse_card");
                    for (int i = 0; i < cardData.length(); i++) {
                        addCardButton(i, cardData.getJSONObject(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }

        rootView.invalidate();

        // Builds the three-line header: a white label, a bold coloured amount line and a white
        // units label. Mode 0 shows the wallet label with the user's balance; any other mode names
        // the service through getUnitsLabel and shows priceOverride or the default service price.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(walletMode == 0
                ? activity.getString(R.string.str_units_in_wallet)
                : activity.getString(R.string.str_units_for_service, getUnitsLabel(selectedMethod)));
        sb.setSpan(new ForegroundColorSpan(Color.WHITE), 0, sb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Start offset of the amount line, so its colour and bold spans cover only that line with
        // its surrounding newlines.
        int pos = sb.length();

        // E.g. a balance of 120 in mode 0 appends "\n120\n", which places the amount on its own
        // second line.
        sb.append("\n" + (walletMode == 0
                        ? String.valueOf(user.balance)
                        : (priceOverride != null && !priceOverride.isEmpty()
                            ? priceOverride
                            : activity.getString(R.string.str_units_for_service_price)))
                                + "\n");
        sb.setSpan(new ForegroundColorSpan(0xffffc107), pos, sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new StyleSpan(Typeface.BOLD), pos, sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The units label starts after the amount's closing newline, so it renders as the third
        // line.
        pos = sb.length();
        sb.append(activity.getString(R.string.str_wallet_units));
        sb.setSpan(new ForegroundColorSpan(Color.WHITE), pos, sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView title_txtView = (TextView) rootView.findViewById(R.id.wallet_title);
        title_txtView.setText(sb);

        // The action bar title only changes in mode 1, and only when the layout has that view; in
        // mode 0 it is left as the host set it.
        TextView title = (TextView) rootView.findViewById(R.id.actionbar_title);
        if (walletMode == 1) {
            if (title != null) {
                title.setText(activity.getString(R.string.str_wallet_adding_funds));
            }
        }
    }

    /**
     * Maps the service name to its string resource for the mode 1 header; "gift" and "donate"
     * share one label.
     */
    private String getUnitsLabel(String selectedMethod) {
        int unitsLabel = "up".equals(selectedMethod) ? R.string.str_units_for_service_up
                : ("gift".equals(selectedMethod) ? R.string.str_units_for_service_gift
                : ("crgchat".equals(selectedMethod) ? R.string.str_units_for_service_geo_chat
                : ("sticks".equals(selectedMethod) ? R.string.str_units_for_service_stickers
                : ("karma".equals(selectedMethod) ? R.string.str_units_for_service_karma
                : ("donate".equals(selectedMethod) ? R.string.str_units_for_service_gift
                        : 0)))));
        return activity.getString(unitsLabel);
    }

    /**
     * Builds or updates the Google Play button and its description label for productInfo entry i
     * inside wallet_items. The button is tagged with the SKU and the label with the price plus
     * "_tv", so later refreshes find both instead of adding duplicates, while the text and click
     * handler are reset every time. Returns false when rootView is null or anything throws, for
     * example a missing table entry.
     */
    private boolean addGooglePlayButton(int i) {
        if (rootView == null) return false;

        try {
            // productInfo.get(i) is null for an index with no entry, which throws here and makes
            // the method return false before any view is added.
            Button btn = (Button) rootView.findViewWithTag(productInfo.get(i)[0]);
            if (btn == null) {
                btn = new Button(activity);
                btn.setTag(productInfo.get(i)[0]);
                btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        activity.getResources().getDimensionPixelSize(R.dimen.default_elements_height)));
                ((LinearLayout.LayoutParams) btn.getLayoutParams())
                        .leftMargin = activity.getResources()
                        .getDimensionPixelSize(R.dimen.actionbar_smaller_height);
                ((LinearLayout.LayoutParams) btn.getLayoutParams())
                        .rightMargin = activity.getResources()
                        .getDimensionPixelSize(R.dimen.actionbar_smaller_height);
                // The first product gets its own background and text colours, distinct from the
                // rest; styling is applied only when the button is first created.
                btn.setBackgroundColor(i == 0 ? 0xfff34436 : 0xffffc107);
                btn.setTextColor(i == 0
                        ? activity.getResources().getColor(R.color.white)
                        : 0xff25292b);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                ((LinearLayout) rootView.findViewById(R.id.wallet_items)).addView(btn);
            }

            btn.setText(productInfo.get(i)[1]);
            // The popup and SKU are captured when the button is built, so a click uses these
            // values even if the fields change afterwards; rootView and walletMode are read at
            // click time.
            final PopupWindow c = popup;
            final String productId = productInfo.get(i)[0];
            // The description label's tag is built from the price string, not from the SKU.
            final String tag = productInfo.get(i)[3];
            Button finalBtn = btn;
            finalBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unless Play services are present, the billing helper exists and the
                    // inventory query has succeeded (billingReady), a click only shows a toast.
                    if (LPApplication.playServicesAvailable && LPApplication.billingHelper != null
                            && LPApplication.billingReady) {
                        // Ignores the click while the helper reports another async operation in
                        // progress, so a double tap cannot start a second purchase flow.
                        if (LPApplication.billingHelper.isAsyncInProgress()) return;
                        else {
                            LPApplication.billingHelper.launchPurchaseFlow(activity, productId, i,
                                    new BillingHelper.OnPurchaseFinishedListener() {
                                        @Override
                                        public void onPurchaseFinished(BillingResult billing, Purchase purchase) {
                                            Log.v("TEST", "launchPurchaseFlow answer:" +
                                                    billing.getMessage());

                                            // Response -1005 only logs the payment event with code
                                            // 3; every other failure shows the store message,
                                            // sends a Flurry error event and logs code 2, and both
                                            // then log the message.
                                            if (billing.isFailure()) {
                                                if (billing.getResponse() != -1005) {
                                                    LPApplication.getInstance().showToast(activity
                                                            .getString(R.string.err_market_error) +
                                                            "\n(" + billing.getMessage() + ")", 1);

                                                    try {
                                                        Map<String, String> articleParams = new HashMap<>();
                                                        // purchase may be null on this path, so SKU and
                                                        // token fall back to null values in the Flurry map.
                                                        articleParams.put("SKU", purchase != null
                                                                ? purchase.getSku() : null);
                                                        // Any exception while building or sending the Flurry
                                                        // event is only printed, so analytics cannot stop
                                                        // the event logging that follows.
                                                        articleParams.put("user",
                                                                LPApplication.getInstance().getApiClient()
                                                                        .getCurrentUser().login);
                                                        articleParams.put("token", purchase != null
                                                                ? purchase.getToken() : null);
                                                        articleParams.put("result",
                                                                billing.toString());
                                                        articleParams.put("wallet mode",
                                                                String.valueOf(walletMode));
                                                        FlurryAgent.logEvent(
                                                                "onIabPurchaseFinished ERR",
                                                                articleParams);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    LPApplication.logEvent(
                                                            LPApplication.getPaymentEventName(extraParams,
                                                                                    2), null);
                                                } else {
                                                    LPApplication.logEvent(
                                                            LPApplication.getPaymentEventName(extraParams,
                                                                            3), null);
                                                }

                                                Log.v("TEST", "launchPurchaseFlow error:" +
                                                        billing.getMessage());
                                            } else {
                                                // The wallet is disabled and its progress shown
                                                // before the purchase is sent to the server with
                                                // makePaymentConfirmation.
                                                if (rootView != null) {
                                                    LPApplication.getInstance().setViewEnabled(rootView,
                                                                        false, false);
                                                    View progress = rootView.findViewById(
                                                                    R.id.payment_process_progress);
                                                    if (progress != null) {
                                                        progress.setVisibility(View.VISIBLE);
                                                    }
                                                }

                                                try {
                                                    Map<String, String> articleParams = new HashMap<>();
                                                    articleParams.put("SKU", purchase != null
                                                            ? purchase.getSku() : null);
                                                    articleParams.put("user",
                                                            LPApplication.getInstance().getApiClient()
                                                                    .getCurrentUser().login);
                                                    articleParams.put("token", purchase != null
                                                            ? purchase.getToken() : null);
                                                    articleParams.put("result", billing.toString());
                                                    articleParams.put("wallet mode",
                                                            String.valueOf(walletMode));
                                                    FlurryAgent.logEvent("onIabPurchaseFinished OK",
                                                                            articleParams);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                try {
                                                    // AppsFlyer revenue is the store price in whole
                                                    // units scaled by 0.7, e.g. 5,000,000 micros gives 5
                                                    // * 0.7 = 3.5; any exception here, including a
                                                    // missing inventory entry, just skips the AppsFlyer
                                                    // event.
                                                    SkuDetails details = LPApplication.getInstance().inventory
                                                            .getCategory(purchase.getSku());
                                                    Map<String, Object> eventValue = new HashMap<>();
                                                    eventValue.put(AFInAppEventParameterName.CURRENCY, details.getPriceCurrencyCode());
                                                    eventValue.put(AFInAppEventParameterName.REVENUE, details.getPriceAmountMicros() / 1000000 * 0.7F);
                                                    eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, details.getType());
                                                    eventValue.put(AFInAppEventParameterName.CONTENT_ID, details.getSku());
                                                    AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);
                                                } catch (Exception e) {
                                                }

                                                // Sends the SKU and purchase token to the server
                                                // together with the popup, root view and
                                                // extraParams; it runs after both analytics blocks,
                                                // so their failures cannot prevent it.
                                                LPApplication.getInstance().getApiClient()
                                                        .makePaymentConfirmation(walletMode == 1
                                                                        ? selectedMethod : "wallet",
                                                                purchase.getSku(), purchase.getToken(),
                                                        c, rootView, purchase,
                                                        5, extraParams);
                                            }
                                        }
                                    }, "");
                        }
                    } else {
                        // Shown whenever billing is unavailable or not yet ready, which includes
                        // the time before loadStoreProducts succeeds.
                        LPApplication.getInstance().showToast(R.string.err_play_google_payment_is_absent);
                    }
                }
            });

            // buy for
            SpannableStringBuilder sb = new SpannableStringBuilder();
            // The description part is optional: an empty third field leaves only " <total price
            // label> <price>", which keeps its leading space.
            if (!productInfo.get(i)[2].isEmpty()) {
                sb.append(productInfo.get(i)[2]);
                sb.setSpan(new ForegroundColorSpan(Color.WHITE), 0, sb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            int len = sb.length();
            sb.append(" " + activity.getString(R.string.str_wallet_total_price) +
                    " " + productInfo.get(i)[3]);
            sb.setSpan(new ForegroundColorSpan(Color.WHITE), len, sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Found by the price tag; created, styled and appended to wallet_items after the
            // button only the first time.
            TextView text = (TextView) rootView.findViewWithTag(
                                                        tag + "_tv");
            if (text == null) {
                text = new TextView(activity);
                text.setTag(tag + "_tv");
                text.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                ((LinearLayout.LayoutParams) text.getLayoutParams())
                        .leftMargin = activity.getResources()
                        .getDimensionPixelSize(R.dimen.actionbar_smaller_height);
                ((LinearLayout.LayoutParams) text.getLayoutParams())
                        .rightMargin = activity.getResources()
                        .getDimensionPixelSize(R.dimen.actionbar_smaller_height);
                ((LinearLayout.LayoutParams) text.getLayoutParams())
                        .bottomMargin = activity.getResources()
                        .getDimensionPixelSize(R.dimen.default_margin_bigger);

                text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                ((LinearLayout) rootView.findViewById(R.id.wallet_items))
                        .addView(text);
            }

            text.setText(sb);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Builds or updates a phone-payment button and its label in wallet_items_phone from one
     * "purse_mcp" element, keyed by the element's "label". A click opens the phone-number page and
     * wires its send button to a phone-billed request for this element's amount and service.
     * Returns false when rootView is null or the element lacks "label", a numeric "amount" or
     * "currency".
     */
    private boolean addPhoneButton(int index, JSONObject wallet) {
        if (rootView == null) return false;

        try {
            Button btn = (Button) rootView.findViewWithTag(
                                            wallet.getString("label"));
            if (btn == null) {
                btn = new Button(activity);
                btn.setTag(wallet.getString("label"));
                btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                activity.getResources().getDimensionPixelSize(R.dimen.default_elements_height)));
                ((LinearLayout.LayoutParams) btn.getLayoutParams())
                        .leftMargin = activity.getResources()
                        .getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams) btn.getLayoutParams())
                        .rightMargin = activity.getResources()
                        .getDimensionPixelSize(R.dimen.default_margin);
                // Green background for the first element, blue for the rest; applied only when the
                // button is created.
                btn.setBackgroundDrawable(activity.getResources()
                        .getDrawable(index == 0 ? R.drawable.rounded_green_button
                                                : R.drawable.rounded_blue_button));
                btn.setTextColor(activity.getResources().getColor(R.color.white));
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                ((LinearLayout) rootView.findViewById(R.id.wallet_items_phone))
                                                                            .addView(btn);
            }

            btn.setText(wallet.getString("label"));

            PopupWindow c = popup;
            String productId = wallet.optString("prod");
            // optString yields an empty string for a missing "amount", which parseInt rejects, so
            // the element falls into the catch and its description label is not built.
            final int amount = Integer.parseInt(wallet
                    .optString("amount"));
            // A missing "service" gives null, which is sent with the request and stored as
            // UserHomeActivity.pendingTag on success.
            String service = wallet.optString("service", null);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The number last sent by this user is stored under a key built from the
                    // login, so the form opens prefilled.
                    String phoneNumber = LPApplication.getInstance().getSharedPreferences("phoneNumber", Context.MODE_PRIVATE)
                            .getString(user.login + "_phoneNumber", "");

                    // Navigates first; refresh does nothing for the phone page, so the form is
                    // wired entirely by the steps below.
                    showPaymentMethod(R.id.wallet_page_enter_phone_number);

                    LPApplication.toggleKeyboard(UserHomeActivity.getInstance(), 2, 0);
                    // Tapping the page background hides the keyboard now and once more after 300
                    // ms.
                    rootView.findViewById(R.id.wallet_root)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 0);
                                    (new Handler()).postDelayed(new Runnable() {
                                        public void run() {
                                            LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 0);
                                        }
                                    }, 300);
                                }
                            });

                    final EditText phoneNumber_txtedit = (EditText) rootView.findViewById(R.id.user_phone_number);
                    phoneNumber_txtedit.setText(phoneNumber);
                    phoneNumber_txtedit.requestFocus();

                    // Removes the watcher from an earlier click before attaching the new one, so
                    // only one watcher from this class updates the send button.
                    phoneNumber_txtedit.removeTextChangedListener(phoneWatcher);
                    phoneNumber_txtedit.addTextChangedListener(phoneWatcher = new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            View request_payment = rootView
                                    .findViewById(R.id.wallet_send_payment_request);
                            // Sending is allowed only for exactly 10 characters: a 10-character
                            // entry enables the button, while 9 or 11 disable it and dim it to
                            // half opacity.
                            request_payment.setEnabled(s.length() == 10);
                            request_payment.setAlpha(s.length() == 10 ? 1f : 0.5f);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });

                    final Button send_request = ((Button) rootView
                            .findViewById(R.id.wallet_send_payment_request));
                    // A saved number of any length enables the button up front, because the text
                    // was set before this click's watcher was attached; the next edit re-applies
                    // the 10-character rule.
                    if (phoneNumber.length() > 0) {
                        send_request.setEnabled(true);
                        send_request.setAlpha(1f);
                    }

                    send_request.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Read when the button is pressed, so the number as edited on the page
                            // is what gets sent and saved.
                            final String request_number = phoneNumber_txtedit
                                                                        .getText().toString();

                            LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 0);
                            (new Handler()).postDelayed(new Runnable() {
                                public void run() {
                                    LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 0);
                                }
                            }, 300);

                            // commit writes synchronously, so the number is stored before the
                            // request starts and is prefilled next time even if the request fails.
                            SharedPreferences phoneNumber_values = LPApplication.getInstance().getSharedPreferences("phoneNumber", Context.MODE_PRIVATE);
                            phoneNumber_values.edit()
                                    .putString(user.login + "_phoneNumber", request_number)
                                    .commit();

                            // The whole root is disabled during the request; handleResult
                            // re-enables it for success and failure alike.
                            LPApplication.getInstance().setViewEnabled(rootView, false, false);
                            View progress = rootView.findViewById(R.id.payment_process_progress_request_number);
                            if (progress != null) {
                                progress.setVisibility(View.VISIBLE);
                            }

                            // doInBackground performs the request and onPostExecute passes the
                            // response to handleResult; the string parameters are not used.
                            new ProgressTask<String, Void, ApiResponse>(null) {

                                @Override
                                protected ApiResponse doInBackground(String... params) {
                                    return requestPayment(params);
                                }

                                @Override
                                protected void onPostExecute(ApiResponse result) {
                                    handleResult(result);
                                }

                                protected ApiResponse requestPayment(String... gifts) {
                                    // Sends the typed number, the element's amount as a string and
                                    // its service; the last argument is always null here.
                                    return LPApplication.getInstance().getApiClient().payWithMicropay(request_number,
                                                                    String.valueOf(amount), service, null);
                                }

                                protected void handleResult(ApiResponse result) {
                                    super.onPostExecute(result);

                                    // Restores the form before branching, so both outcomes leave
                                    // the page usable.
                                    LPApplication.getInstance().setViewEnabled(rootView, true, false);
                                    View progress = rootView.findViewById(R.id.payment_process_progress_request_number);
                                    if (progress != null) {
                                        progress.setVisibility(View.INVISIBLE);
                                    }

                                    // On success the confirm page is shown and UserHomeActivity
                                    // receives the service as pendingTag with extraParams; on
                                    // failure the user goes back to the method chooser.
                                    if (result.success) {
                                        try {
                                            Map<String, String> articleParams = new HashMap<>();
                                            articleParams.put("n", request_number);
                                            articleParams.put("price", String.valueOf(amount));
                                            articleParams.put("user", user.login);
                                            articleParams.put("timestamp", String.valueOf(System.currentTimeMillis()));
                                            FlurryAgent.logEvent("BUY_FROM_PHONE_REQUEST", articleParams);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // pendingTag and extraParams are only set when
                                        // UserHomeActivity has a current instance.
                                        if (UserHomeActivity.getInstance() != null) {
                                            UserHomeActivity.getInstance().pendingTag = service;
                                            UserHomeActivity.getInstance().extraParams = extraParams;
                                        }

                                        showPaymentMethod(R.id.wallet_page_confirm_payment);

                                        LPApplication.logEvent(
                                                LPApplication.getPaymentEventName(extraParams, 1),
                                                null);

                                        try {
                                            Map<String, Object> eventValue = new HashMap<String, Object>();
                                            eventValue.put(
                                                    AFInAppEventParameterName.CURRENCY,
                                                    "RUB");
                                            // Revenue is 75% of the amount in RUB, e.g. an amount
                                            // of 200 gives 150.0.
                                            eventValue.put(AFInAppEventParameterName.REVENUE, 0.75f * amount);
                                            AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(),
                                                    AFInAppEventType.PURCHASE,
                                                    eventValue);
                                        } catch (Exception e) {
                                        }

                                    } else {
                                        String str = null;
                                        try {
                                            // The failure body is read from result.url as JSON and
                                            // its "error" field is shown with HTML markup
                                            // stripped; a body that is not JSON ends in the catch,
                                            // which only logs, so no toast appears.
                                            JSONObject error = new JSONObject(result.url);
                                            str = error.optString("error");
                                            if (str == null) {
                                                str = result.message.toString();
                                            }

                                            Log.e("TEST", "service payment error: " + str);

                                            Map<String, String> articleParams = new HashMap<>();
                                            articleParams.put("request number", request_number);
                                            articleParams.put("request amount", String.valueOf(amount));
                                            articleParams.put("server answer", result.url);
                                            FlurryAgent.logEvent("request payment ERROR", articleParams);

                                            LPApplication.getInstance().showToast(Html.fromHtml(str).toString(), 1);
                                        } catch (JSONException e) {
                                            Log.e("TEST", "", e);
                                        }

                                        // Runs for every failure, after the toast attempt,
                                        // together with logging code 2.
                                        showPaymentMethod(R.id.wallet_page_select_payment_method);
                                        LPApplication.logEvent(
                                                LPApplication.getPaymentEventName(extraParams, 2),
                                                null);
                                    }
                                }
                            }.executeThreadPool();
                        }
                    });
                }
            });

            // buy for
            SpannableStringBuilder sb = new SpannableStringBuilder();
            // The black description is optional; the grey price part always follows, e.g. " <total
            // price label> 100 RUB" built from "amount" and "currency".
            if (wallet.has("desc")) {
                sb.append(wallet.getString("desc"));
                sb.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            int len = sb.length();
            sb.append(" " + activity.getString(R.string.str_wallet_total_price) +
                    " " + wallet.getString("amount") + " " + wallet.getString("currency"));
            sb.setSpan(new ForegroundColorSpan(0xff777777), len, sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Tagged "<label>_tv" so a later refresh finds it again; created and appended after
            // the button only once.
            TextView text = (TextView) rootView.findViewWithTag(
                                                        wallet.optString("label") + "_tv");
            if (text == null) {
                text = new TextView(activity);
                text.setTag(wallet.optString("label") + "_tv");
                text.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                ((LinearLayout.LayoutParams) text.getLayoutParams())
                        .leftMargin = activity.getResources()
                        .getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams) text.getLayoutParams())
                        .rightMargin = activity.getResources()
                        .getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams) text.getLayoutParams())
                        .bottomMargin = activity.getResources()
                        .getDimensionPixelSize(R.dimen.default_margin_large);

                text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                ((LinearLayout) rootView.findViewById(R.id.wallet_items_phone))
                        .addView(text);
            }

            text.setText(sb);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Builds or updates a card-payment button and its label in premium_items_credit_card from one
     * card-list element, tagged "cc" plus the amount. A click opens the card form, restores the
     * saved email, offers the saved card when the user has one, and wires the pay button to
     * request a bill from the server and then charge through Cloudipsp. Returns false when
     * rootView is null or a required key is missing or not numeric.
     */
    private boolean addCardButton(int index, JSONObject cardData) {
        if (rootView == null) return false;

        try {
            Button btn = (Button) rootView.findViewWithTag("cc" + cardData.getString("amount"));
            if (btn == null) {
                btn = new Button(activity);
                btn.setTag("cc" + cardData.getString("amount"));
                btn.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        activity.getResources().getDimensionPixelSize(R.dimen.default_elements_height)));
                ((LinearLayout.LayoutParams) btn.getLayoutParams())
                        .leftMargin = activity.getResources()
                        .getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams) btn.getLayoutParams())
                        .rightMargin = activity.getResources()
                        .getDimensionPixelSize(R.dimen.default_margin);
                btn.setBackgroundDrawable(activity.getResources()
                        .getDrawable(index == 0 ? R.drawable.rounded_green_button
                                                : R.drawable.rounded_blue_button));
                btn.setTextColor(activity.getResources().getColor(R.color.white));
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                ((LinearLayout) rootView.findViewById(R.id.premium_items_credit_card))
                        .addView(btn);
            }

            // "amount" must parse as an int; it feeds the server request, the order, the toasts
            // and the label tag.
            final int amount = Integer.parseInt(cardData.getString("amount"));

            btn.setText(cardData.getString("label"));

            // Copies the field at build time; the approved-payment branch stores this copy as
            // UserHomeActivity.pendingTag even if the field changes later.
            final String selectedMethod = this.selectedMethod;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Phones are locked to portrait for card entry; tablets keep their
                    // orientation.
                    if (!LPApplication.isTablet) {
                        UserHomeActivity.getInstance().requestOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, false);
                    }

                    // Cleared before navigating so the refresh inside showPaymentMethod does not
                    // re-run an earlier card handler, then set afterwards so later refresh calls
                    // on the card page rebuild this form; setting it first would make this handler
                    // call itself again without end.
                    proceedListener = null;
                    showPaymentMethod(R.id.wallet_credit_card_payment_page);
                    proceedListener = this;

                    // The notification email is stored per login, so the form opens with the
                    // address last typed.
                    String cc_email_txt = LPApplication.getInstance().getSharedPreferences("creditCardNotificationEmail", Context.MODE_PRIVATE)
                                                        .getString(user.login + "_creditCardNotificationEmail", "");

                    (new Handler()).postDelayed(new Runnable() {
                        public void run() {
                            // Toggles the keyboard 300 ms after the page switch.
                            LPApplication.toggleKeyboard(UserHomeActivity.getInstance(), 1, 0);
                        }
                    }, 300);

                    // Looked up on every click from the card page and kept in fields for the pay
                    // flow and the saved-card checkbox.
                    cardInput = (CardInputView) rootView.findViewById(R.id.card_input);
                    cardInput.setHelpedNeeded(false);

                    webView = (CloudipspWebView) rootView.findViewById(R.id.web_view);

                    final Button pay_btn = (Button) rootView
                            .findViewById(R.id.btn_pay_credit_card);
                    // AtomicBoolean serves as a mutable flag shared by the watcher, the checkbox
                    // listener and the initial button state from inner classes; it starts from the
                    // saved email, so an empty saved value leaves pay disabled.
                    final AtomicBoolean emailValid = new AtomicBoolean(Patterns.EMAIL_ADDRESS.matcher(cc_email_txt).matches());
                    pay_btn.setEnabled(emailValid.get());
                    pay_btn.setAlpha(emailValid.get() ? 1f : 0.5f);

                    final View cc_email_label = rootView.findViewById(R.id.cc_email_text);
                    final EditText email_txtEdit = (EditText) rootView.findViewById(R.id.cc_email);
                    email_txtEdit.setText(cc_email_txt);
                    email_txtEdit.requestFocus();
                    // Detaches the previous click's email watcher, so edits are not validated and
                    // saved twice.
                    email_txtEdit.removeTextChangedListener(emailWatcher);
                    email_txtEdit.addTextChangedListener(emailWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Each keystroke revalidates, updates the pay button and writes the
                            // whole field to preferences with commit, so a partial address is
                            // saved as well.
                            emailValid.set(Patterns.EMAIL_ADDRESS.matcher(s).matches());
                            pay_btn.setEnabled(emailValid.get());
                            pay_btn.setAlpha(emailValid.get() ? 1f : 0.5f);
                            SharedPreferences cc_email_notification =
                                    LPApplication.getInstance().getSharedPreferences("creditCardNotificationEmail", Context.MODE_PRIVATE);
                            cc_email_notification.edit()
                                    .putString(user.login + "_creditCardNotificationEmail", s.toString())
                                    .commit();
                        }

                        @Override
                        public void afterTextChanged(Editable s) { }
                    });

                    final CheckBox prevCardPayment = (CheckBox) rootView.findViewById(R.id.user_prev_cc);
                    // With the saved card checked, the email and card inputs are hidden and pay is
                    // enabled; unchecked shows them again and enables pay only for a valid email.
                    final CompoundButton.OnCheckedChangeListener prevCardListener = new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            cc_email_label.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                            email_txtEdit.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                            cardInput.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                            pay_btn.setEnabled(isChecked || (!isChecked && emailValid.get()));
                            pay_btn.setAlpha(isChecked || (!isChecked && emailValid.get()) ? 1f : 0.5f);
                        }
                    };
                    // The saved-card option appears only for a non-empty card mask, and starts
                    // checked.
                    if (user.cardMask != null && !user.cardMask.isEmpty()) {
                        rootView.findViewById(R.id.user_prev_container).setVisibility(View.VISIBLE);
                        prevCardPayment.setChecked(true);
                        ((TextView) rootView.findViewById(R.id.prev_cc_number))
                                .setText(LPApplication.getInstance()
                                        .getString(R.string.str_wallet_user_previous_credit_card,
                                                user.cardMask));
                        // Called by hand because setChecked ran before this listener was attached,
                        // so the hidden inputs and enabled pay button match the checked state.
                        prevCardListener.onCheckedChanged(prevCardPayment, true);
                        prevCardPayment.setOnCheckedChangeListener(prevCardListener);
                    }

                    String str_currency = cardData.optString("currency", "RUB");
                    final com.cloudipsp.android.Currency currency =
                            "RUB".equals(str_currency)
                                    ? com.cloudipsp.android.Currency.RUB
                                    : com.cloudipsp.android.Currency.RUB;
                    // Falls back to "purse_card" when the element names no service.
                    String service = cardData.optString("service", "purse_card");
                    pay_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Read at press time for the analytics maps; the Cloudipsp order reads
                            // the field again after the server answers.
                            final String email = email_txtEdit.getText().toString();

                            LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 0);
                            (new Handler()).postDelayed(new Runnable() {
                                public void run() {
                                    LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 0);
                                }
                            }, 300);

                            LPApplication.getInstance().setViewEnabled(rootView, false, false);
                            View progress = rootView.findViewById(R.id.creditcard_payment_process_progress);
                            if (progress != null) {
                                progress.setVisibility(View.VISIBLE);
                            }

                            // Captured when pay is pressed, so toggling the checkbox during the
                            // request does not change which path handleResult takes.
                            final boolean prevCard = prevCardPayment.isChecked();
                            new ProgressTask<String, Void, ApiResponse>(null) {

                                @Override
                                protected ApiResponse doInBackground(String... params) {
                                    return requestPayment(params);
                                }

                                @Override
                                protected void onPostExecute(ApiResponse result) {
                                    handleResult(result);
                                }

                                protected ApiResponse requestPayment(String... gifts) {
                                    // a bill is already issued, so no new one is requested
                                    if (billId != null && !billId.isEmpty()) {
                                        // This placeholder response is passed to handleResult like
                                        // a server answer.
                                        return new ApiResponse(0, "", "");
                                    } else {
                                        // Sends the amount, the service and the saved-card flag;
                                        // the third argument is always null here.
                                        return LPApplication.getInstance().getApiClient().payWithOplata(String.valueOf(amount),
                                                service, null, prevCard);
                                    }
                                }

                                protected void handleResult(ApiResponse result) {
                                    super.onPostExecute(result);

                                    // Three outcomes: a successful new-card request continues to
                                    // the Cloudipsp charge, a successful saved-card request
                                    // completes at once, and a failure restores the form.
                                    if (result.success) {
                                        if (!prevCard) {
                                            // Bill details are taken only from the first
                                            // successful request; later attempts keep the stored
                                            // ones.
                                            if (billId == null || billId.isEmpty()) {
                                                billId = result.json.optString("bill_id");
                                                merchantId = result.json.optString("merchant_id");
                                                callbackUrl = result.json.optString("callback_url");
                                            }
                                            final String emailValue = email_txtEdit.getText()
                                                                                    .toString();
                                            // Payment description filled with the amount and the
                                            // currency text from the card element.
                                            String paymentDesc = LPApplication.getInstance().getResources().getString(
                                                    R.string.str_credit_card_payment, amount, str_currency);
                                            try {
                                                // parseInt throws on an empty or non-numeric
                                                // merchant_id, which lands in the catch below and
                                                // shows the failed-payment toast.
                                                cloudipspProcessor = new com.cloudipsp.android.Cloudipsp(
                                                        Integer.parseInt(merchantId), webView);
                                                // Invalid card fields are reported through this
                                                // handler, which shows the error and restores the
                                                // form; the charge goes ahead only when confirm
                                                // returns a non-null card.
                                                com.cloudipsp.android.Card card =
                                                        cardInput.confirm(new CardInputView.ConfirmationErrorHandler() {
                                                            @Override
                                                            public void onCardInputErrorCatched(CardInputView cardInputView,
                                                                          EditText editText,
                                                                          String error) {
                                                                LPApplication.getInstance().showToast(error, 1);
                                                                LPApplication.getInstance().setViewEnabled(rootView,
                                                                        true, false);
                                                                View progress = rootView.findViewById(
                                                                                        R.id.creditcard_payment_process_progress);
                                                                if (progress != null) {
                                                                    progress.setVisibility(View.INVISIBLE);
                                                                }
                                                            }

                                                            @Override
                                                            public void onCardInputErrorClear(CardInputView cardInputView,
                                                                          EditText editText) {
                                                            }
                                                        });
                                                if (card != null) {
                                                    // The order amount is the element's amount times
                                                    // 100, e.g. 150 becomes 15000, passed with the
                                                    // stored bill id, the description and the typed
                                                    // email.
                                                    com.cloudipsp.android.Order order = new com.cloudipsp.android.Order(
                                                            amount * 100, currency, billId,
                                                            paymentDesc, emailValue);
                                                    // Passes the stored callback URL and requests a rec
                                                    // token with the charge.
                                                    order.setServerCallbackUrl(callbackUrl);
                                                    order.setRequiredRecToken(true);

                                                    Log.v("TEST", "card:order start");
                                                    cloudipspProcessor.pay(card, order,
                                                            new com.cloudipsp.android.Cloudipsp.PayCallback() {

                                                                @Override
                                                                public void onPaidProcessed(final com.cloudipsp.android.Receipt result) {
                                                                    Log.v("TEST", "card:onPaidProcessed:status:" +
                                                                            result.status);

                                                                    // Only an approved receipt counts as paid; any other
                                                                    // status shows the failed toast and logs code 2, and
                                                                    // both branches then restore the form.
                                                                    if (result.status ==
                                                                            com.cloudipsp.android.Receipt.Status.approved) {

                                                                        try {
                                                                            Map<String, String> articleParams = new HashMap<>();
                                                                            articleParams.put("email", email);
                                                                            articleParams.put("servicename", service);
                                                                            articleParams.put("price",
                                                                                    String.valueOf(amount) + " " + String.valueOf(currency));
                                                                            articleParams.put("user", user.login);
                                                                            articleParams.put("timestamp",
                                                                                    String.valueOf(System.currentTimeMillis()));
                                                                            FlurryAgent.logEvent(
                                                                                    "WALLET_FROM_CREDIT_CARD", articleParams);
                                                                        } catch (Exception e) {
                                                                            e.printStackTrace();
                                                                        }

                                                                        LPApplication.getInstance().showToast(
                                                                                LPApplication.getInstance().getResources().getString(
                                                                                        R.string.str_credit_card_payment_success,
                                                                                        amount, currency));

                                                                        if (UserHomeActivity.getInstance() != null) {
                                                                            // The service captured when the button was built
                                                                            // goes to UserHomeActivity with extraParams before
                                                                            // the screen closes.
                                                                            UserHomeActivity.getInstance().pendingTag = selectedMethod;
                                                                            UserHomeActivity.getInstance().extraParams = extraParams;
                                                                        }

                                                                        // Closes the wallet: the popup when one was given,
                                                                        // otherwise a back press on the activity, which must
                                                                        // then be a UserHomeActivity.
                                                                        if (popup != null) {
                                                                            popup.dismiss();
                                                                        } else {
                                                                            if (activity != null) {
                                                                                ((UserHomeActivity) activity)
                                                                                        .backButtonPress(null);
                                                                            }
                                                                        }

                                                                        LPApplication.logEvent(
                                                                                LPApplication.getPaymentEventName(extraParams,
                                                                                                1), null);

                                                                        try {
                                                                            Map<String, Object> eventValue = new HashMap<String, Object>();
                                                                            eventValue.put(
                                                                                    AFInAppEventParameterName.CURRENCY,
                                                                                    "RUB");
                                                                            // Revenue is 97% of the amount in RUB, e.g. an
                                                                            // amount of 150 gives 145.5.
                                                                            eventValue.put(AFInAppEventParameterName.REVENUE, 0.97f * amount);
                                                                            AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(),
                                                                                    AFInAppEventType.PURCHASE,
                                                                                    eventValue);
                                                                        } catch (Exception e) {
                                                                        }

                                                                        // Logs the receipt details at verbose level.
                                                                        Log.v("TEST", "Paid " +
                                                                                result.status.name() + "\n" +
                                                                                "PaymentId:" +
                                                                                result.paymentId + "\n" +
                                                                                " Signature:" +
                                                                                result.signature + "\n" +
                                                                                " paymentSystem:" +
                                                                                result.paymentSystem + "\n" +
                                                                                " cardType:" +
                                                                                result.cardType + "\n" +
                                                                                " maskedCard:" +
                                                                                result.maskedCard + "\n" +
                                                                                " status:" + result.status);
                                                                    } else {
                                                                        LPApplication.getInstance().showToast(
                                                                                LPApplication.getInstance().getResources().getString(
                                                                                        R.string.str_credit_card_payment_failed,
                                                                                        amount, currency));

                                                                        LPApplication.logEvent(
                                                                            LPApplication.getPaymentEventName(extraParams,
                                                                                                2), null);
                                                                    }
                                                                    LPApplication.getInstance().setViewEnabled(rootView,
                                                                                        true, false);
                                                                    View progress = rootView.findViewById(
                                                                            R.id.creditcard_payment_process_progress);
                                                                    if (progress != null) {
                                                                        progress.setVisibility(View.INVISIBLE);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onPaidFailure(com.cloudipsp.android.Cloudipsp.Exception error) {
                                                                    Log.v("TEST", "card:onPaidFailure");
                                                                    // Picks the toast text by Cloudipsp exception
                                                                    // subtype; a Failure also shows its error code and
                                                                    // request id.
                                                                    if (error instanceof com.cloudipsp.android.Cloudipsp.Exception.Failure) {
                                                                        com.cloudipsp.android.Cloudipsp.Exception.Failure e =
                                                                                (com.cloudipsp.android.Cloudipsp.Exception.Failure) error;
                                                                        LPApplication.getInstance().showToast(
                                                                                "Failure\n" +
                                                                                        "ErrorCode: " +
                                                                                        e.errorCode + "\n" +
                                                                                        "Message: " +
                                                                                        e.getMessage() + "\n" +
                                                                                        "RequestId: " +
                                                                                        e.requestId, 1);
                                                                    } else if (error
                                                                            instanceof com.cloudipsp.android.Cloudipsp.Exception.NetworkSecurity) {
                                                                        LPApplication.getInstance().showToast(
                                                                                "Network security error: " +
                                                                                        error.getMessage(), 1);
                                                                    } else if (error
                                                                            instanceof com.cloudipsp.android.Cloudipsp.Exception.ServerInternalError) {
                                                                        LPApplication.getInstance().showToast(
                                                                                "Internal server error: " +
                                                                                        error.getMessage(), 1);
                                                                    } else if (error
                                                                            instanceof com.cloudipsp.android.Cloudipsp.Exception.NetworkAccess) {
                                                                        LPApplication.getInstance().showToast(
                                                                                "Network error", 1);
                                                                    } else {
                                                                        LPApplication.getInstance().showToast(
                                                                                "Payment Failed", 1);
                                                                    }

                                                                    error.printStackTrace();

                                                                    // Restores the form and logs code 2 for every
                                                                    // failure kind.
                                                                    LPApplication.getInstance().setViewEnabled(rootView,
                                                                                        true, false);
                                                                    View progress = rootView.findViewById(
                                                                            R.id.creditcard_payment_process_progress);
                                                                    if (progress != null) {
                                                                        progress.setVisibility(View.INVISIBLE);
                                                                    }

                                                                    LPApplication.logEvent(
                                                                            LPApplication.getPaymentEventName(extraParams,
                                                                                                2), null);
                                                                }

                                                            });
                                                }
                                            } catch (Exception e) {
                                                // Reached by a bad merchant id or by any exception
                                                // while confirming the card or starting the charge.
                                                LPApplication.getInstance().showToast(
                                                        LPApplication.getInstance().getResources().getString(
                                                                R.string.str_credit_card_payment_failed,
                                                                amount, currency));
                                            }

                                        } else {
                                            // With the saved card, the successful server reply is
                                            // itself the completed payment: success toast, code 1,
                                            // and the screen closes with no Cloudipsp step.
                                            LPApplication.getInstance().showToast(
                                                    LPApplication.getInstance().getResources().getString(
                                                            R.string.str_credit_card_payment_success,
                                                            amount, currency));

                                            LPApplication.logEvent(
                                                    LPApplication.getPaymentEventName(extraParams,
                                                            1), null);

                                            if (popup != null) {
                                                popup.dismiss();
                                            } else {
                                                if (activity != null) {
                                                    ((UserHomeActivity) activity)
                                                            .backButtonPress(null);
                                                }
                                            }
                                        }
                                    } else {
                                        String str = null;
                                        try {
                                            LPApplication.getInstance().setViewEnabled(rootView, true, false);
                                            View progress = rootView.findViewById(
                                                    R.id.creditcard_payment_process_progress);
                                            if (progress != null) {
                                                progress.setVisibility(View.INVISIBLE);
                                            }

                                            // A failed saved-card attempt unchecks the box and
                                            // applies the listener by hand, revealing the email
                                            // and card inputs so a new card can be entered.
                                            if (prevCard) {
                                                prevCardPayment.setChecked(false);
                                                prevCardListener.onCheckedChanged(prevCardPayment, false);
                                            }

                                            // Same error extraction as the phone path: the "error"
                                            // field of result.url's JSON is shown without HTML,
                                            // and a non-JSON body is only logged.
                                            JSONObject error = new JSONObject(result.url);
                                            str = error.optString("error");
                                            if (str == null) {
                                                str = result.message.toString();
                                            }

                                            Log.e("TEST", "service payment error: " + str);

                                            Map<String, String> articleParams = new HashMap<>();
                                            articleParams.put("email", email);
                                            articleParams.put("servicename", service);
                                            articleParams.put("request amount", String.valueOf(amount));
                                            articleParams.put("server answer", result.url);
                                            FlurryAgent.logEvent("request premium payment ERROR", articleParams);

                                            LPApplication.getInstance().showToast(Html.fromHtml(str).toString(), 1);
                                        } catch (JSONException e) {
                                            Log.e("TEST", "", e);
                                        }

                                        // Logged for every failed server reply, after the catch.
                                        LPApplication.logEvent(
                                                LPApplication.getPaymentEventName(extraParams, 2),
                                                null);
                                    }
                                }
                            }.executeThreadPool();
                        }
                    });
                }
            });

            // Label tagged "cc<amount>_tv", e.g. "cc150_tv", next to the button tagged "cc150".
            TextView text = (TextView) rootView.findViewWithTag("cc" + amount + "_tv");
            if (text == null) {
                text = new TextView(activity);
                text.setTag("cc" + amount + "_tv");
                text.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                ((LinearLayout.LayoutParams) text.getLayoutParams())
                        .leftMargin = activity.getResources()
                        .getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams) text.getLayoutParams())
                        .rightMargin = activity.getResources()
                        .getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams) text.getLayoutParams())
                        .bottomMargin = activity.getResources()
                        .getDimensionPixelSize(R.dimen.default_margin_large);

                text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                text.setTextColor(0xff777777);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                ((LinearLayout) rootView.findViewById(R.id.premium_items_credit_card))
                        .addView(text);
            }

            // A "notify" key replaces the default "<total price label> <amount> <currency>" text,
            // e.g. "<total price label> 150 RUB".
            String notify = activity.getString(R.string.str_wallet_total_price) +
                " " + cardData.getString("amount") + " " + cardData.getString("currency");
            text.setText(cardData.has("notify")
                            ? cardData.optString("notify", notify)
                            : notify);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Queries the store for every SKU in skuPrices; on success it makes the result the app-wide
     * inventory, copies prices into skuPrices and marks billing ready. It does nothing when the
     * helper is missing, Play services are absent or another async operation runs. Both outcomes
     * call refresh on this instance, a failure after marking billing not ready and waiting 2
     * seconds.
     */
    public synchronized void loadStoreProducts() {
        if (LPApplication.billingHelper != null
                && LPApplication.playServicesAvailable
                && !LPApplication.billingHelper.isAsyncInProgress()) {

            ArrayList<String> ids = new ArrayList<>();
            // Only keys already in skuPrices are queried; SKUs missing from that map are not
            // requested.
            ids.addAll(LPApplication.getInstance().skuPrices.keySet());
            LPApplication.billingHelper.queryInventoryAsync(true, ids,
                    new BillingHelper.OnInventoryListener() {
                        @Override
                        public void onQueryInventoryFinished(BillingResult res,
                                                       TopicRegistry inventory) {
                            if (res.isFailure()) {
                                LPApplication.billingReady = false;
                                // Retries through rootView.postDelayed 2000 ms later, redrawing
                                // the page with billing marked not ready.
                                rootView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        refresh();
                                    }
                                }, 2000);
                            } else {
                                LPApplication.getInstance().inventory = inventory;
                                try {
                                    for (int i = 0; i < LPApplication.inappSkus.length; i++) {
                                        // Only SKUs whose store type is "inapp" get their price
                                        // copied; the subscription list below is checked against
                                        // "subs" the same way.
                                        if (inventory.getCategory(LPApplication.inappSkus[i]).getType().equals("inapp")) {
                                            LPApplication.getInstance().skuPrices
                                                    .put(LPApplication.inappSkus[i],
                                                            inventory.getCategory(LPApplication.inappSkus[i]).getPrice());
                                        }
                                    }

                                    for (int i = 0; i < LPApplication.subsSkus.length; i++) {
                                        if (inventory.getCategory(LPApplication.subsSkus[i]).getType().equals("subs")) {
                                            LPApplication.getInstance().skuPrices
                                                    .put(LPApplication.subsSkus[i],
                                                            inventory.getCategory(LPApplication.subsSkus[i]).getPrice());
                                        }
                                    }

                                    // Set only after both price loops finish; an exception in
                                    // either leaves billingReady as it was, but refresh still
                                    // runs.
                                    LPApplication.billingReady = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                refresh();
                            }
                        }
                    });
        }
    }

    /**
     * Configures the screen before a page is shown: walletMode picks the header and the
     * confirmation method name, selectedMethod picks the card list and unit label, and extraParams
     * accompanies every event and confirmation. Card buttons copy selectedMethod when built, so a
     * change reaches them only after the next refresh of the card list.
     */
    public void setPaymentParams(int walletMode, String selectedMethod,
                                 ArrayList<NameValuePair> extraParams) {
        this.walletMode = walletMode;
        this.selectedMethod = selectedMethod;
        this.extraParams = extraParams;
    }
}

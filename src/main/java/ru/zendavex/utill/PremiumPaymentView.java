/*
 * Runs a premium purchase screen where the user pays by Google Play subscription, by a
 * phone-number request, or by bank card through the Cloudipsp gateway. showPaymentMethod hides
 * every page section under rootView, shows one, stores it in selectedMethod and calls refresh,
 * which fills that page. The page is filled with the three-way chooser, three Google Play buttons
 * from the static paymentMethods table, or phone and card buttons read from the "service" object
 * of LPApplication.constantDictionary, with bundled JSON as fallback. Buttons are found by tag and
 * created once, so refresh can run again and again. Paid clicks send requests through
 * ProgressTask, then report results through toasts, analytics events and push statistics built
 * from the params list.
 */
package ru.zendavex.utill;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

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
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.UserHomeActivity;

/**
 * One instance serves one rootView, and its fields carry state between clicks. The bill fields
 * stay set once a new-card response fills them, proceedListener remembers the last tariff button
 * pressed, and params keeps every value/type pair appended on clicks and successes.
 */
public class PremiumPaymentView {
	
	
	/**
	 * Looked up in the layout on each card-button click and handed to every new Cloudipsp
	 * processor built for a new-card payment.
	 */
	private CloudipspWebView webView;
	/**
	 * Card entry widget looked up on each card-button click; confirm() reads it when paying with a
	 * new card, and it is hidden while the saved card is chosen.
	 */
	private CardInputView cardInput;
	/**
	 * Rebuilt for each new-card payment from merchantId and webView; it is only held here between
	 * that payment's start and its callback.
	 */
	private com.cloudipsp.android.Cloudipsp cloudipspProcessor;
	/**
	 * Empty until the first successful new-card response arrives. Once it is set, later pay clicks
	 * skip payWithOplata, and the same bill id, merchant id and callback URL go into every
	 * following gateway order.
	 */
	private String billId;
	/**
	 * Parsed as an int when the processor is built; a non-numeric value ends in the failure toast
	 * of the outer catch.
	 */
	private String merchantId;
	/**
	 * Passed to the order as its server callback URL; set together with billId.
	 */
	private String callbackUrl;
	/**
	 * Listener of the last phone or card tariff button clicked. refresh calls it with a null view
	 * while the phone-entry or card page is shown, which rebuilds that page's fields and listeners
	 * for the same tariff.
	 */
	private View.OnClickListener proceedListener;
	
    /**
     * Used to build buttons and read resources; on a successful saved-card payment with no popup
     * it is cast to UserHomeActivity to go back.
     */
    private Activity activity;
    /**
     * Passed to Google Play purchases and dismissed after a successful card payment; may be null,
     * which the saved-card branch checks but the new-card branch does not.
     */
    private PopupWindow popup;
    /**
     * Resource id of the page currently shown; refresh switches on it, and it starts at the
     * chooser page.
     */
    public int selectedMethod = R.id.buy_premium_page_select_payment_method;
    /**
     * Root of every lookup in this class; while it is null, showPaymentMethod and refresh do
     * nothing and the add methods return false.
     */
    public View rootView;
    /**
     * Supplies login, used in the SharedPreferences keys and analytics, and cardMask, which
     * decides whether the saved-card option appears.
     */
    private User user;
    /**
     * The constructor stores the caller's list itself, so pairs appended here are seen by the
     * caller too, and a "track" entry in it is sent with phone and card requests.
     */
    private ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

    /**
     * Static, so every instance shares it and it stays filled after the first load. Keys run 0 to
     * 2, and each value holds the price text, the title cut at its first "(", and the key as text.
     */
    private static Map<Integer, String[]> paymentMethods;

    /**
     * Leaves every field at its default, including a null rootView, so showPaymentMethod and
     * refresh return at once until fields are set.
     */
    PremiumPaymentView()
    {

    }

    /**
     * Stores the references given and fills the shared paymentMethods table when the inventory is
     * ready; no view is touched until showPaymentMethod or refresh runs.
     */
    public PremiumPaymentView(Activity activity,View rootView,User user,PopupWindow popup,ArrayList<NameValuePair> params)
    {
        this.activity = activity;
        this.rootView = rootView;
        this.user = user;
        this.popup = popup;
        this.params = params;
        loadPaymentMethods();
    }
    
    /**
     * Builds paymentMethods only when it is null or empty and the inventory is loaded; otherwise
     * it does nothing, so every refresh can call it. LPApplication.subsSkus must hold at least
     * three SKUs that have details in the inventory.
     */
    private void loadPaymentMethods()
    {
        if(paymentMethods == null || paymentMethods.size() == 0)
        {
            if(LPApplication.getInstance().inventory != null)
            {
                paymentMethods = new HashMap<Integer, String[]>();
                // Exactly three entries are built, matching the three Google Play buttons refresh
                // asks for.
                for(int i=0;i<3;++i)
                {
                    // A subsSkus array shorter than three throws ArrayIndexOutOfBoundsException
                    // here, which nothing in this method catches.
                    String product = LPApplication.subsSkus[i];
                    // For a title such as "Gold 1 month (App)", split keeps "Gold 1 month " with
                    // its trailing space; a title with no "(" is kept whole. The third field is
                    // the key as text, read back on click.
                    paymentMethods.put(i,new String[]{LPApplication.getInstance().inventory.getCategory(product).getPrice(),LPApplication.getInstance().inventory.getCategory(product).getTitle().split("\\(")[0],String.valueOf(i)});
                }
            }
        }
    }

    /**
     * Switches the visible page to the section with the given id and rebuilds it through refresh;
     * nothing changes while rootView is null.
     */
    public void showPaymentMethod(int id)
    {
        if(rootView!= null)
        {
            // All seven page sections are hidden first, so only the one named by id stays visible
            // when id is one of them.
            rootView.findViewById(R.id.buy_premium_page_select_payment_method).setVisibility(View.GONE);
            rootView.findViewById(R.id.buy_premium_page_payment_method_google_play).setVisibility(View.GONE);
            rootView.findViewById(R.id.buy_premium_page_payment_method_pay_from_phone).setVisibility(View.GONE);
            rootView.findViewById(R.id.buy_premium_page_enter_phone_number).setVisibility(View.GONE);
            rootView.findViewById(R.id.buy_premium_page_confirm_payment).setVisibility(View.GONE);

            rootView.findViewById(R.id.buy_premium_page_payment_method_pay_credit_card).setVisibility(View.GONE);
            rootView.findViewById(R.id.wallet_credit_card_payment_page).setVisibility(View.GONE);
            // id must name a view inside rootView; otherwise findViewById returns null and this
            // call throws.
            rootView.findViewById(id).setVisibility(View.VISIBLE);

            // selectedMethod has to be set before refresh, because refresh decides what to build
            // from it.
            selectedMethod = id;
            refresh();
        }
    }

    /**
     * Synchronized on this instance, so concurrent callers cannot build or rebind buttons for the
     * same page at once. Each case reuses views already made, so calling refresh many times keeps
     * one set of buttons.
     */
    public synchronized void refresh()
    {
        if(rootView == null) return;

        // Retried on every refresh, so the Google Play page fills once the inventory becomes
        // ready.
        loadPaymentMethods();

        // Only starts an update when nothing is loaded; if the dictionary is still null below, the
        // phone and card cases throw inside their try and leave their lists unbuilt.
        if(LPApplication.constantDictionary == null)
        {
            LPApplication.getInstance().getApiClient().updateConstantDictionary();
        }

        switch(selectedMethod)
        {
            // setOnClickListener replaces any earlier listener, so rebinding these three on every
            // refresh adds nothing twice.
            case R.id.buy_premium_page_select_payment_method: {
                rootView.findViewById(R.id.method_google_play_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPaymentMethod(R.id.buy_premium_page_payment_method_google_play);
                    }
                });
                rootView.findViewById(R.id.method_pay_from_phone_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPaymentMethod(R.id.buy_premium_page_payment_method_pay_from_phone);
                    }
                });
                rootView.findViewById(R.id.method_pay_credit_card_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPaymentMethod(R.id.buy_premium_page_payment_method_pay_credit_card);
                    }
                });
                break;
            }
            case R.id.buy_premium_page_payment_method_google_play: {
                // Each call returns false and adds nothing when paymentMethods is still unloaded,
                // because the lookup throws inside its try.
                for (int i = 0; i < 3; i++)
                    addGooglePlayButton(i);
                break;
            }
            // The "service" object must hold an "elite_mcp" array whose elements have "amount",
            // "label" and "notify", and may have "service"; one button and one note are built per
            // element, in array order.
            case R.id.buy_premium_page_payment_method_pay_from_phone: {
                try {
                    JSONObject data_s = LPApplication.constantDictionary.optJSONObject("service");
                    // fall back to the bundled data when the server sent none
                    if (data_s == null)
                        data_s = new JSONObject(LPApplication.getInstance().getString(R.string.str_buy_premium_from_phone_data));

                    // A missing key throws JSONException, which the catch below prints, leaving
                    // the phone list as it was.
                    JSONArray data = data_s.getJSONArray("elite_mcp");
                    int index = 0;
                    while (index < data.length()) {
                        addPhoneButton(index, data.getJSONObject(index));
                        index++;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            // Both entry-form pages replay the tariff click stored in proceedListener, which
            // refills the form; with no stored click the page is left as is.
            case R.id.wallet_credit_card_payment_page:
            case R.id.buy_premium_page_enter_phone_number: {
                if (proceedListener != null)
                    proceedListener.onClick(null);
                break;
            }
            // Same shape as the phone case, read from the "elite_card" array and the credit-card
            // fallback string; each element's amount also keys its views.
            case R.id.buy_premium_page_payment_method_pay_credit_card: {
                try {
                    JSONObject data_s = LPApplication.constantDictionary.optJSONObject("service");
                    // fall back to the bundled data when the server sent none
                    if (data_s == null)
                        data_s = new JSONObject(LPApplication.getInstance().getString(R.string.str_buy_premium_credit_card_data));

                    JSONArray data = data_s.getJSONArray("elite_card");
                    int index = 0;
                    while (index < data.length()) {
                        addCardButton(index, data.getJSONObject(index));
                        index++;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
        }
        // Asks for a redraw of the whole tree after any case, including one that changed nothing.
        rootView.invalidate();
    }
    
    /**
     * Makes or reuses the Google Play button and price line for table entry index, and points the
     * button at that subscription. Returns false when any step throws, true otherwise; refresh
     * ignores the result.
     */
    private boolean addGooglePlayButton(final int index)
    {
        if(rootView == null) return false;
        try {
            // Views are keyed by the price text, so the lookup finds the button made by an earlier
            // refresh; two entries with the same price text resolve to the same views.
            Button button = (Button)rootView.findViewWithTag(paymentMethods.get(index)[0]);
            // create records whether this button was just made, since only a new button needs
            // styling and adding to the list.
            boolean create = (button == null) ? true : false;
            if(button == null)
            {
                button = new Button(activity);
            }

            if(create) {
                button.setTag(paymentMethods.get(index)[0]);
                button.setAllCaps(true);
                button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.default_elements_height)));
                ((LinearLayout.LayoutParams) button.getLayoutParams()).leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams) button.getLayoutParams()).rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                // The first entry gets its own background and white text; the other two share the
                // second color pair.
                button.setBackgroundColor(index == 0 ? 0xFFAA01FF : 0xFFFFC107);
                button.setTextColor(index == 0 ? activity.getResources().getColor(R.color.white) :  0xFF25292B);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP,12.0f);

                ((LinearLayout)rootView.findViewById(R.id.premium_items_google)).addView(button);
            }
            // Despite its name, product holds the price text, field 0 of the entry, which also
            // keys the views below.
            final String product = paymentMethods.get(index)[0];
            // Text and listener are reset on every call, so a reused button follows the current
            // table entry.
            button.setText(paymentMethods.get(index)[1]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Field 2 holds String.valueOf(i) from loadPaymentMethods, so index_s equals
                    // index and picks the same SKU from subsSkus.
                    int index_s  = Integer.parseInt(paymentMethods.get(index)[2]);
                    // Each click appends another value/type pair, so several clicks leave several
                    // pairs in params when the purchase starts.
                    params.add(new BasicNameValuePair("value", LPApplication.subsSkus[index_s]));
                    params.add(new BasicNameValuePair("type", "gp"));
                    LPApplication.getInstance().getApiClient().launchSubscriptionPurchase(popup,index_s,false,params);
                }
            });

            // Builds the price text with a white color span over its whole length; the span starts
            // at 0 because the builder is empty.
            SpannableStringBuilder builder = new SpannableStringBuilder();

            String temp;
            int start = builder.length();
            temp = product;
            builder.append(temp);
            builder.setSpan(new ForegroundColorSpan(0xFFFFFFFF), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The price line is keyed by the price text plus "_tv", so it is found again on the
            // next refresh and not added twice.
            TextView t = (TextView)rootView.findViewWithTag(product + "_tv");
            create = (t == null) ? true : false;
            if(t == null)
            {
                t = new TextView(activity);
            }

            if(create){
                t.setTag(product + "_tv");
                t.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((LinearLayout.LayoutParams)t.getLayoutParams()).leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams)t.getLayoutParams()).rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams)t.getLayoutParams()).bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.default_margin_large);

                // Centered text with a large bottom margin separates each button-and-price pair
                // from the next.
                t.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);

                ((LinearLayout)rootView.findViewById(R.id.premium_items_google)).addView(t);
            }
            // The styled price replaces the text on every call, for new and reused views alike.
            t.setText(builder);

        } catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Makes or reuses a phone tariff button and its note from one "elite_mcp" element. The click
     * opens the phone-number page and wires its send button. Returns false if any step throws, for
     * example a missing key or a non-integer amount.
     */
    private boolean addPhoneButton(final int index,JSONObject element)
    {
        if(rootView == null) return false;
        try {
            // Keyed by the raw "amount" string, so an element with the same amount as an earlier
            // one reuses that button.
            Button button = (Button)rootView.findViewWithTag(element.getString("amount"));
            boolean create = (button == null) ? true : false;
            if(button == null)
            {
                button = new Button(activity);
            }

            if(create) {
                button.setTag(element.getString("amount"));
                button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.default_elements_height)));
                ((LinearLayout.LayoutParams) button.getLayoutParams()).leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams) button.getLayoutParams()).rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                // Only the first element gets the green drawable; every later one is blue.
                button.setBackgroundDrawable(activity.getResources().getDrawable((index == 0) ? R.drawable.rounded_green_button : R.drawable.rounded_blue_button));
                button.setTextColor(activity.getResources().getColor(R.color.white));
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);

                ((LinearLayout) rootView.findViewById(R.id.premium_items_phone)).addView(button);
            }
            // A value such as "150" becomes 150; "150.5" or an empty string throws
            // NumberFormatException, and the method returns false.
            int amount = Integer.parseInt(element.getString("amount"));
            // The label is what the user sees; the amount only keys the views and goes into the
            // request.
            button.setText(element.getString("label"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing proceedListener first stops the refresh inside showPaymentMethod
                    // from replaying an older tariff click. Storing this click afterwards lets
                    // later refreshes rebuild this page for the same tariff.
                    proceedListener = null;
                    showPaymentMethod(R.id.buy_premium_page_enter_phone_number);
                    proceedListener = this;
                    // The last number typed is saved per login in the "phoneNumber" preferences,
                    // so each account sees its own number again.
                    SharedPreferences sharedPreferences = LPApplication.getInstance().getSharedPreferences("phoneNumber",Context.MODE_PRIVATE);
                    final String savedPhoneNumber = sharedPreferences.getString(user.login+"_phoneNumber", "");

                    LPApplication.toggleKeyboard(UserHomeActivity.getInstance(), 2, 0);
                    // Tapping the popup root hides the keyboard at once and again 300 ms later,
                    // with the second call on a Handler bound to the current thread's looper.
                    rootView.findViewById(R.id.buy_premium_popup_root).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 0);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 0);
                                }
                            }, 300);
                        }
                    });
                    final View sendButton = rootView.findViewById(R.id.buy_premium_send_payment_request);
                    // The send button works only for exactly 10 characters: "0123456789" enables
                    // it, while 9 or 11 characters leave it disabled and at half opacity.
                    sendButton.setEnabled(savedPhoneNumber.length() == 10);
                    sendButton.setAlpha(savedPhoneNumber.length() == 10 ? 1.0f : 0.5f);

                    final EditText phoneNumber = (EditText) rootView.findViewById(R.id.user_phone_number);
                    // The saved number is set before the watcher below is added, so loading it
                    // does not write it back to the preferences.
                    phoneNumber.setText(savedPhoneNumber);
                    phoneNumber.requestFocus();
                    phoneNumber.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Runs on every edit, updating the button state and writing the text
                            // with commit, which saves each keystroke at once.
                            sendButton.setEnabled(s.length() == 10);
                            sendButton.setAlpha(s.length() == 10 ? 1.0f : 0.5f);
                            SharedPreferences sharedPreferences = LPApplication.getInstance().getSharedPreferences("phoneNumber", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(user.login + "_phoneNumber", s.toString()).commit();
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    // Same view as sendButton, looked up again as a Button to attach the click
                    // handler.
                    Button sendPaymentRequestButton = (Button) rootView.findViewById(R.id.buy_premium_send_payment_request);
                    // An element without "service" sends "elite_mcp".
                    final String service = element.optString("service", "elite_mcp");
                    sendPaymentRequestButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The number is read at tap time, so later edits do not change the
                            // request already sent.
                            final String number = phoneNumber.getText().toString();

                            LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 0);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 0);
                                }
                            }, 300);

                            // The whole tree under rootView stays disabled until onResponse turns
                            // it back on, which blocks a second tap during the request.
                            LPApplication.getInstance().setViewEnabled(rootView, false, false);

                            View progressBar = rootView.findViewById(R.id.payment_process_progress_request_number);
                            if (progressBar != null)
                                progressBar.setVisibility(View.VISIBLE);

                            // executeThreadPool passes an empty String array, which doInBackground
                            // casts back to String[]; requestPayment ignores it and uses the
                            // captured number, amount and service.
                            new ProgressTask(null) {

                                @Override
                                protected Object doInBackground(Object... params) {
                                    return requestPayment((String[]) params);
                                }

                                @Override
                                protected void onPostExecute(Object response) {
                                    onResponse((ApiResponse) response);
                                }

                                protected ApiResponse requestPayment(String... params) {
                                    // The varargs parameter named params hides the field here, so
                                    // the field is reached through PremiumPaymentView.this to read
                                    // its "track" value.
                                    String track = LPApplication.getParam(PremiumPaymentView.this.params, "track");
                                    // The amount goes as text, so 150 is sent as "150".
                                    return LPApplication.getInstance().getApiClient().payWithMicropay(number, String.valueOf(amount), service, track);
                                }

                                protected void onResponse(ApiResponse response) {
                                    // Runs the base post-execute step before this screen updates
                                    // its own views.
                                    super.onPostExecute(response);
                                    LPApplication.getInstance().setViewEnabled(rootView, true, false);

                                    View progressBar = rootView.findViewById(R.id.payment_process_progress_request_number);
                                    if (progressBar != null)
                                        progressBar.setVisibility(View.INVISIBLE);

                                    // A success moves to the confirm page and logs the request;
                                    // the payment itself is not confirmed here.
                                    if (response.success) {
                                        // flurry sms request
                                        try {
                                            HashMap<String, String> logParams = new HashMap<String, String>();
                                            logParams.put("n", number);
                                            logParams.put("price", String.valueOf(amount));
                                            logParams.put("user", user.login);
                                            logParams.put("timestamp", String.valueOf(System.currentTimeMillis()));
                                            FlurryAgent.logEvent("BUY_PREMIUM_FROM_PHONE_REQUEST", logParams);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        showPaymentMethod(R.id.buy_premium_page_confirm_payment);

                                        // The pair is tagged "mk" and sent to push statistics
                                        // right away, so params keeps it for any later event.
                                        params.add(new BasicNameValuePair("value", String.valueOf(amount)));
                                        params.add(new BasicNameValuePair("type", "mk"));
                                        LPApplication.getInstance().getApiClient().addPushStatistics(params);

                                        // getPaymentEventName is called with 1 on success and 2 on
                                        // failure throughout this class.
                                        LPApplication.logEvent(LPApplication.getPaymentEventName(params, 1), null);

                                        try {
                                            Map<String, Object> eventValue = new HashMap<String, Object>();
                                            eventValue.put("af_currency", "RUB");
                                            // Revenue sent is 0.75 of the amount, so 200 reports
                                            // 150.0 with currency RUB; any failure here is
                                            // swallowed so the event below is still sent.
                                            eventValue.put("af_revenue", 0.75f * amount);
                                            AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), "af_purchase", eventValue);
                                        } catch (Exception ex) {
                                        }
                                        // report the successful payment to AppsFlyer
                                        AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), "subscription_mk_ok", null);
                                    } else {
                                        try {
                                            // The error text comes from parsing response.url as
                                            // JSON; if it is not valid JSON, the catch below logs
                                            // it and no toast is shown.
                                            String reason = (new JSONObject(response.url)).optString("error");
                                            if (reason == null) {
                                                reason = response.message.toString();
                                            }
                                            Log.e("TEST", "service payment error: " + reason);
                                            HashMap<String, String> logParams = new HashMap<String, String>();
                                            logParams.put("request number", number);
                                            logParams.put("request amount", String.valueOf(amount));
                                            logParams.put("server answer", response.url);
                                            FlurryAgent.logEvent("request premium payment ERROR", logParams);

                                            // Html.fromHtml turns markup in the server message
                                            // into plain text for the toast.
                                            LPApplication.getInstance().showToast(Html.fromHtml(reason).toString(), Toast.LENGTH_LONG);
                                        } catch (JSONException e) {
                                            Log.e("TEST", "", e);
                                        }
                                        // Any failure sends the user back to the chooser and logs
                                        // a failed-payment event, even when the error text could
                                        // not be read.
                                        showPaymentMethod(R.id.buy_premium_page_select_payment_method);
                                        LPApplication.logEvent(LPApplication.getPaymentEventName(params, 2), null);
                                    }
                                }
                            }.executeThreadPool(new String[0]);
                        }
                    });
                }
            });

            // The note is keyed by the parsed amount plus "_tv", so "150" gives the tag "150_tv".
            TextView t = (TextView)rootView.findViewWithTag(amount + "_tv");
            create = (t == null) ? true : false;
            if(t == null)
            {
                t = new TextView(activity);
            }

            if(create){
                t.setTag(amount + "_tv");
                t.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((LinearLayout.LayoutParams)t.getLayoutParams()).leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams)t.getLayoutParams()).rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams)t.getLayoutParams()).bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.default_margin_large);

                t.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                ((LinearLayout)rootView.findViewById(R.id.premium_items_phone)).addView(t);
            }
            // The note text is reset on each refresh, so a changed "notify" value shows without
            // rebuilding the view.
            t.setText(element.getString("notify"));

        } catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Makes or reuses a card tariff button and its note from one "elite_card" element. The click
     * opens the card page, where payment either charges the saved card through the server or goes
     * through the Cloudipsp gateway with a new card. Returns false if any step throws.
     */
    private boolean addCardButton(final int index,JSONObject element)
    {
        if(rootView == null) return false;
        try {
            // The "cc" prefix keeps card views apart from phone views with the same amount, since
            // both are searched by tag from the same rootView; without it, "150" here would find
            // the phone button.
            Button button = (Button)rootView.findViewWithTag("cc" + element.getString("amount"));
            boolean create = (button == null) ? true : false;
            if(button == null)
            {
                button = new Button(activity);
            }

            if(create)
            {
                button.setTag("cc" + element.getString("amount"));
                button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.default_elements_height)));
                ((LinearLayout.LayoutParams)button.getLayoutParams()).leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams)button.getLayoutParams()).rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                // As with phone buttons, only the first element is green.
                button.setBackgroundDrawable(activity.getResources().getDrawable((index == 0) ? R.drawable.rounded_green_button : R.drawable.rounded_blue_button));
                button.setTextColor(activity.getResources().getColor(R.color.white));
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP,12.0f);

                ((LinearLayout)rootView.findViewById(R.id.premium_items_credit_card)).addView(button);
            }
            // A non-integer amount throws here and the method returns false.
            final int amount = Integer.parseInt(element.getString("amount"));
            button.setText(element.getString("label"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On non-tablets the screen is switched to portrait before the card form is
                    // shown.
                    if (!LPApplication.isTablet)
                        UserHomeActivity.getInstance().requestOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, false);

                    // Same replay pattern as the phone button: cleared so the refresh inside
                    // showPaymentMethod replays nothing, then set so later refreshes rebuild this
                    // card page.
                    proceedListener = null;
                    showPaymentMethod(R.id.wallet_credit_card_payment_page);
                    proceedListener = this;

                    // The notification email is saved per login in the
                    // "creditCardNotificationEmail" preferences.
                    SharedPreferences sharedPreferences = LPApplication.getInstance().getSharedPreferences("creditCardNotificationEmail", Context.MODE_PRIVATE);
                    final String savedNotificationEmail = sharedPreferences.getString(user.login + "_creditCardNotificationEmail", "");

                    // The keyboard toggle is posted 300 ms later on the current thread's looper,
                    // after the page switch above has run.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LPApplication.toggleKeyboard(UserHomeActivity.getInstance(), 1, 0);
                        }
                    }, 300);

                    // cardInput and webView are refreshed on every click, so the gateway code
                    // below uses the views of the current layout.
                    cardInput = (CardInputView) rootView.findViewById(R.id.card_input);
                    cardInput.setHelpedNeeded(false);
                    webView = (CloudipspWebView) rootView.findViewById(R.id.web_view);
                    final Button payCreditCardBtn = (Button) rootView.findViewById(R.id.btn_pay_credit_card);
                    // AtomicBoolean gives the anonymous watcher and listeners one shared, mutable
                    // flag, which a plain final boolean could not be.
                    final AtomicBoolean validEmail = new AtomicBoolean(Patterns.EMAIL_ADDRESS.matcher(savedNotificationEmail).matches());
                    // With a saved email that fails Patterns.EMAIL_ADDRESS, such as an empty
                    // string, the pay button starts disabled at half opacity.
                    payCreditCardBtn.setEnabled(validEmail.get());
                    payCreditCardBtn.setAlpha(validEmail.get() ? 1.0f : 0.5f);

                    final View emailLabelTextView = rootView.findViewById(R.id.cc_email_text);
                    final EditText emailEditText = (EditText) rootView.findViewById(R.id.cc_email);
                    emailEditText.setText(savedNotificationEmail);
                    emailEditText.requestFocus();

                    emailEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            validEmail.set(Patterns.EMAIL_ADDRESS.matcher(s).matches());
                            payCreditCardBtn.setEnabled(validEmail.get());
                            payCreditCardBtn.setAlpha(validEmail.get() ? 1.0f : 0.5f);
                            SharedPreferences sharedPreferences = LPApplication.getInstance().getSharedPreferences("creditCardNotificationEmail", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(user.login + "_creditCardNotificationEmail", s.toString()).commit();
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    final CheckBox prevCC = (CheckBox)rootView.findViewById(R.id.user_prev_cc);
                    // When the saved card is chosen, the email and card fields are hidden and
                    // paying needs no email; otherwise the fields show and the button follows
                    // validEmail.
                    final CompoundButton.OnCheckedChangeListener prevCCListener = new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            emailLabelTextView.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
                            emailEditText.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
                            cardInput.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
                            // The expression reduces to isChecked or validEmail; for example,
                            // unchecked with an invalid email gives a disabled button.
                            payCreditCardBtn.setEnabled(isChecked || (!isChecked && validEmail.get()));
                            payCreditCardBtn.setAlpha(isChecked || (!isChecked && validEmail.get()) ? 1.0f : 0.5f);
                        }
                    };
                    // The saved-card row appears only for a non-empty cardMask; otherwise its
                    // visibility and checkbox state stay as the layout set them.
                    if(user.cardMask != null && !user.cardMask.isEmpty()){
                        rootView.findViewById(R.id.user_prev_container).setVisibility(View.VISIBLE);
                        // setChecked runs before the listener is attached, so the listener is
                        // called by hand next to hide the fields; attaching it afterwards handles
                        // later taps.
                        prevCC.setChecked(true);
                        ((TextView)rootView.findViewById(R.id.prev_cc_number)).setText(
                                LPApplication.getInstance().getString(
                                        R.string.str_wallet_user_previous_credit_card,
                                        user.cardMask));
                        prevCCListener.onCheckedChanged(prevCC,true);
                        prevCC.setOnCheckedChangeListener(prevCCListener);
                    }

                    // An element without "currency" uses "RUB", which also goes into the payment
                    // text and the failure log.
                    final String currency = element.optString("currency", "RUB");
                    final com.cloudipsp.android.Currency cur = "RUB".equals(currency) ? com.cloudipsp.android.Currency.RUB : com.cloudipsp.android.Currency.RUB;
                    // An element without "service" sends "elite_card".
                    final String service = element.optString("service", "elite_card");
                    payCreditCardBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The email is read at tap time for the failure log; the gateway
                            // description is read again from the field once the response arrives.
                            final String email = emailEditText.getText().toString();
                            LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 0);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 0);
                                }
                            }, 300);

                            LPApplication.getInstance().setViewEnabled(rootView, false, false);

                            View progressBar = rootView.findViewById(R.id.creditcard_payment_process_progress);
                            if (progressBar != null)
                                progressBar.setVisibility(View.VISIBLE);

                            // The checkbox state is captured at tap time, so both requestPayment
                            // and onResponse follow the choice made when paying.
                            final boolean useOld = prevCC.isChecked();
                            new ProgressTask(null) {
                                @Override
                                protected Object doInBackground(Object... params) {
                                    return requestPayment((String[]) params);
                                }

                                @Override
                                protected void onPostExecute(Object response) {
                                    onResponse((ApiResponse) response);
                                }

                                // The server is asked only while billId is empty; once a bill
                                // exists, a local ApiResponse is built without a network call and
                                // the stored bill is reused below.
                                protected ApiResponse requestPayment(String... params) {
                                    if(billId == null || billId.isEmpty())
                                    {
                                        String track = LPApplication.getParam(PremiumPaymentView.this.params, "track");
                                        return LPApplication.getInstance().getApiClient().payWithOplata(String.valueOf(amount), service, track, useOld);
                                    }
                                    return new ApiResponse(0,"","");
                                }

                                protected void onResponse(ApiResponse response) {
                                    super.onPostExecute(response);

                                    // A successful response leads to a gateway payment for a new
                                    // card, or ends the purchase at once for the saved card.
                                    if (response.success) {
                                        if (!useOld) {
                                            // Bill, merchant and callback come from the first
                                            // successful response only; later responses keep the
                                            // stored values.
                                            if (billId == null || billId.isEmpty()) {
                                                billId = response.json.optString("bill_id");
                                                merchantId = response.json.optString("merchant_id");
                                                callbackUrl = response.json.optString("callback_url");
                                            }
                                            // The typed email is the order description sent to the
                                            // gateway.
                                            final String payment_description = emailEditText.getText().toString();
                                            final String payment_for = LPApplication.getInstance().getResources().getString(R.string.str_credit_card_payment, amount, currency);
                                                try {
                                                    // A new processor per payment binds the merchant id
                                                    // and the current web view; a non-numeric merchantId
                                                    // falls to the catch below.
                                                    cloudipspProcessor = new com.cloudipsp.android.Cloudipsp(Integer.parseInt(merchantId), webView);
                                                    // confirm returns the card or null. On a null result
                                                    // its error handler has already shown the error and
                                                    // turned the view back on, so nothing else runs
                                                    // here.
                                                    com.cloudipsp.android.Card cardToken = cardInput.confirm(new CardInputView.ConfirmationErrorHandler() {
                                                        @Override
                                                        public void onCardInputErrorCatched(CardInputView cardInputView, EditText cardNumberEditText, String error) {
                                                            LPApplication.getInstance().showToast(error, Toast.LENGTH_LONG);
                                                            LPApplication.getInstance().setViewEnabled(rootView, true, false);
                                                            View progressBar = rootView.findViewById(R.id.creditcard_payment_process_progress);
                                                            if (progressBar != null)
                                                                progressBar.setVisibility(View.INVISIBLE);
                                                        }

                                                        @Override
                                                        public void onCardInputErrorClear(CardInputView cardInputView, EditText cardNumberEditText) {

                                                        }
                                                    });
                                                    if (cardToken != null) {
                                                        // The gateway amount is in hundredths of the unit,
                                                        // so 299 becomes 29900.
                                                        com.cloudipsp.android.Order order = new com.cloudipsp.android.Order(amount * 100,
                                                                cur,
                                                                billId,
                                                                payment_for,
                                                                payment_description);
                                                        order.setServerCallbackUrl(callbackUrl);
                                                        order.setRequiredRecToken(true);
                                                        Log.v("TEST", "card:order start");
                                                        // The callback below re-enables the view and hides
                                                        // the progress bar in both its outcomes.
                                                        cloudipspProcessor.pay(cardToken, order, new com.cloudipsp.android.Cloudipsp.PayCallback() {
                                                            @Override
                                                            public void onPaidProcessed(com.cloudipsp.android.Receipt paymentResult) {
                                                                Log.v("TEST", "card:onPaidProcessed:status:" + paymentResult.status);
                                                                // Only an approved receipt counts as paid; any other
                                                                // status shows the failure toast and logs a failed
                                                                // event.
                                                                if (paymentResult.status == com.cloudipsp.android.Receipt.Status.approved) {
                                                                    try {
                                                                        HashMap<String, String> logParams = new HashMap<String, String>();
                                                                        logParams.put("email", email);
                                                                        logParams.put("servicename", service);
                                                                        logParams.put("price", String.valueOf(amount) + " " + String.valueOf(cur));
                                                                        logParams.put("user", user.login);
                                                                        logParams.put("timestamp", String.valueOf(System.currentTimeMillis()));
                                                                        FlurryAgent.logEvent("BUY_PREMIUM_FROM_CREDIT_CARD", logParams);
                                                                    } catch (Exception ex) {
                                                                        ex.printStackTrace();
                                                                    }
                                                                    // A paid card purchase is tagged "cc" in params and
                                                                    // sent to push statistics before the success event
                                                                    // is logged.
                                                                    params.add(new BasicNameValuePair("value", String.valueOf(amount)));
                                                                    params.add(new BasicNameValuePair("type", "cc"));
                                                                    LPApplication.getInstance().getApiClient().addPushStatistics(params);

                                                                    LPApplication.getInstance().showToast(LPApplication.getInstance().getResources().getString(R.string.str_credit_card_payment_success, amount, cur));
                                                                    // popup is dismissed here without a null check,
                                                                    // unlike the saved-card branch below.
                                                                    popup.dismiss();
                                                                    LPApplication.logEvent(LPApplication.getPaymentEventName(params, 1), null);

                                                                    Log.v("TEST", "Paid " + paymentResult.status.name() + "\n" +
                                                                            "PaymentId:" + paymentResult.paymentId + "\n" +
                                                                            " Signature:" + paymentResult.signature + "\n" +
                                                                            " paymentSystem:" + paymentResult.paymentSystem + "\n" +
                                                                            " cardType:" + paymentResult.cardType + "\n" +
                                                                            " maskedCard:" + paymentResult.maskedCard + "\n" +
                                                                            " status:" + paymentResult.status);

                                                                    // report the successful payment to AppsFlyer
                                                                    AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), "subscription_card_ok", null);
                                                                    try {
                                                                        Map<String, Object> eventValue = new HashMap<String, Object>();
                                                                        eventValue.put("af_currency", "RUB");
                                                                        // New-card revenue is 0.98 of the amount, so 299
                                                                        // reports 293.02; failures of this report are
                                                                        // swallowed.
                                                                        eventValue.put("af_revenue", 0.98f * amount);
                                                                        AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), "af_purchase", eventValue);
                                                                    } catch (Exception ex) {

                                                                    }

                                                                } else {
                                                                    // simple payment fail
                                                                    LPApplication.getInstance().showToast(LPApplication.getInstance().getResources().getString(R.string.str_credit_card_payment_failed, amount, cur));
                                                                    LPApplication.logEvent(LPApplication.getPaymentEventName(params, 2), null);
                                                                }
                                                                // Runs after both the approved and the declined
                                                                // outcome, turning the form back on.
                                                                LPApplication.getInstance().setViewEnabled(rootView, true, false);
                                                                View progressBar = rootView.findViewById(R.id.creditcard_payment_process_progress);
                                                                if (progressBar != null)
                                                                    progressBar.setVisibility(View.INVISIBLE);
                                                            }

                                                            @Override
                                                            public void onPaidFailure(com.cloudipsp.android.Cloudipsp.Exception failure) {
                                                                Log.v("TEST", "card:onPaidFailure");
                                                                if (failure instanceof com.cloudipsp.android.Cloudipsp.Exception.Failure) {
                                                                    com.cloudipsp.android.Cloudipsp.Exception.Failure error = (com.cloudipsp.android.Cloudipsp.Exception.Failure) failure;
                                                                    LPApplication.getInstance().showToast("Failure\n" +
                                                                            "ErrorCode: " + error.errorCode + "\n" +
                                                                            "Message: " + error.getMessage() + "\n" +
                                                                            "RequestId: " + error.requestId, Toast.LENGTH_LONG);
                                                                } else if (failure instanceof com.cloudipsp.android.Cloudipsp.Exception.NetworkSecurity) {
                                                                    LPApplication.getInstance().showToast("Network security error: " + failure.getMessage(), Toast.LENGTH_LONG);
                                                                } else if (failure instanceof com.cloudipsp.android.Cloudipsp.Exception.ServerInternalError) {
                                                                    LPApplication.getInstance().showToast("Internal server error: " + failure.getMessage(), Toast.LENGTH_LONG);
                                                                } else if (failure instanceof com.cloudipsp.android.Cloudipsp.Exception.NetworkAccess) {
                                                                    LPApplication.getInstance().showToast("Network error", Toast.LENGTH_LONG);
                                                                } else {
                                                                    LPApplication.getInstance().showToast("Payment Failed", Toast.LENGTH_LONG);
                                                                }
                                                                failure.printStackTrace();
                                                                LPApplication.getInstance().setViewEnabled(rootView, true, false);
                                                                View progressBar = rootView.findViewById(R.id.creditcard_payment_process_progress);
                                                                if (progressBar != null)
                                                                    progressBar.setVisibility(View.INVISIBLE);
                                                                LPApplication.logEvent(LPApplication.getPaymentEventName(params, 2), null);
                                                            }
                                                        });
                                                    }
                                                } catch (Exception ex) {
                                                    // Any throw while building the processor, card or
                                                    // order ends here with the failure toast only.
                                                    LPApplication.getInstance().showToast(LPApplication.getInstance().getResources().getString(R.string.str_credit_card_payment_failed, amount, cur));
                                                }
                                        }
                                        else
                                        {
                                            // For the saved card, the server's success alone
                                            // counts as paid: no gateway call is made, and revenue
                                            // is reported at 0.97 of the amount.
                                            LPApplication.getInstance().showToast(LPApplication.getInstance().getResources().getString(R.string.str_credit_card_payment_success,amount,cur));
                                            LPApplication.logEvent(LPApplication.getPaymentEventName(params,1),null);
                                            // successful payment to appsflyer
                                            AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(),"subscription_card_ok",null);
                                            try {
                                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                                eventValue.put("af_currency", "RUB");
                                                eventValue.put("af_revenue", 0.97f * amount);
                                                AppsFlyerLib.getInstance().trackEvent(LPApplication.getInstance().getApplicationContext(), "af_purchase", eventValue);
                                            } catch (Exception ex) {

                                            }
                                            // Closes the popup when there is one; otherwise it
                                            // asks the activity, cast to UserHomeActivity, to go
                                            // back.
                                            if(popup != null)
                                                popup.dismiss();
                                            else if(activity != null)
                                                ((UserHomeActivity)activity).backButtonPress(null);
                                        }
                                    } else {
                                        try {
                                            LPApplication.getInstance().setViewEnabled(rootView, true, false);
                                            View progressBar = rootView.findViewById(R.id.creditcard_payment_process_progress);
                                            if (progressBar != null)
                                                progressBar.setVisibility(View.INVISIBLE);

                                            // After a failed saved-card attempt, the checkbox is
                                            // cleared and the listener is called directly so the
                                            // email and card fields show even if it was never
                                            // attached.
                                            if(useOld) {
                                                prevCC.setChecked(false);
                                                prevCCListener.onCheckedChanged(prevCC,false);
                                            }

                                            // The error text comes from response.json; if json is
                                            // null, the throw lands in the catch below and only
                                            // the failed event is logged.
                                            String reason = response.json.optString("error");
                                            if (reason == null) {
                                                reason = response.message.toString();
                                            }
                                            Log.e("TEST", "service payment error: " + reason);
                                            HashMap<String, String> logParams = new HashMap<String, String>();
                                            logParams.put("email", email);
                                            logParams.put("servicename", service);
                                            logParams.put("request amount", String.valueOf(amount));
                                            logParams.put("server answer", response.url);
                                            FlurryAgent.logEvent("request premium payment ERROR", logParams);

                                            LPApplication.getInstance().showToast(Html.fromHtml(reason).toString(), Toast.LENGTH_LONG);
                                        } catch (Exception ex) {
                                            Log.e("TEST","",ex);
                                        }
                                        // The failed event is logged whether or not the error text
                                        // could be read.
                                        LPApplication.logEvent(LPApplication.getPaymentEventName(params, 2), null);
                                    }
                                }
                            }.executeThreadPool(new String[0]);
                        }
                    });
                }
            });

            // Card notes are keyed as "cc" plus the amount plus "_tv", for example "cc150_tv",
            // apart from the phone note "150_tv".
            TextView t = (TextView)rootView.findViewWithTag("cc" + amount + "_tv");
            create = (t == null) ? true : false;
            if(t == null)
            {
                t = new TextView(activity);
            }

            if(create){
                t.setTag("cc" + amount + "_tv");
                t.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((LinearLayout.LayoutParams)t.getLayoutParams()).leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams)t.getLayoutParams()).rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams)t.getLayoutParams()).bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.default_margin_large);

                t.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);

                ((LinearLayout)rootView.findViewById(R.id.premium_items_credit_card)).addView(t);
            }
            t.setText(element.getString("notify"));

        } catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
}

/*
 * Wraps the store's version 3 in-app billing service for one app. startSetup binds the service and
 * checks support; launch, queryInventoryAsync and consumeAsync then call it. A purchase flow ends
 * only when the host activity passes its result to onActivityResult, which matches the saved
 * request code and hands the parsed, signature-checked purchase to the listener saved at launch.
 * The asyncInProgress flag is shared by the caller's thread and worker threads: launch and
 * queryInventoryAsync refuse to start while it is set. Worker threads post their callbacks to the
 * main looper, and release unbinds the service and clears the saved setup state.
 */
package ru.zendavex.utill.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import ru.zendavex.utill.error.BillingResult;
import ru.zendavex.utill.error.CodedException;
import ru.zendavex.utill.error.Purchase;
import ru.zendavex.utill.error.SkuDetails;
import ru.zendavex.utill.error.TopicRegistry;

/**
 * Talks to the store's in-app billing service (version 3): setup, inventory with prices, purchase
 * and subscription flows, consumption. One asynchronous operation runs at a time. Purchases are
 * accepted only with a signature that verifies against the app's public key.
 */
public class BillingHelper {
    /**
     * Passed as the API version on every service call. Positive result codes below use the
     * service's own response range; negative codes mark failures found on this side, such as
     * remote exceptions, bad data or a failed signature check.
     */
    static final int API_VERSION = 3;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ERROR = 6;
    public static final int REMOTE_EXCEPTION = -1001;
    public static final int BAD_RESPONSE = -1002;
    public static final int VERIFICATION_FAILED = -1003;
    public static final int SEND_INTENT_FAILED = -1004;
    public static final int USER_CANCELLED = -1005;
    public static final int UNKNOWN_PURCHASE_RESPONSE = -1006;

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnInventoryListener {
        void onQueryInventoryFinished(BillingResult result, TopicRegistry inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    Context context;
    String publicKey;
    boolean debug;
    String tag = "BillingHelper";
    /**
     * Set only after isBillingSupported returns 0 for "inapp"; release clears it.
     */
    boolean setupDone;
    /**
     * Volatile because worker threads clear it while the caller's thread reads it. It also stays
     * set for the whole purchase flow, from launch until onActivityResult.
     */
    volatile boolean asyncInProgress;
    IInAppBillingService service;
    ServiceConnection connection;
    /**
     * requestCode, purchasingType and purchaseListener describe the single pending purchase flow;
     * onActivityResult matches against them and clears the listener.
     */
    int requestCode;
    String purchasingType;
    OnPurchaseFinishedListener purchaseListener;
    /**
     * Holds the last successful inventory. Each successful query replaces it and a failed one
     * leaves it as it was; getSkuDetails reads it.
     */
    TopicRegistry inventory;
    /**
     * Bound to the main looper so that listeners called from worker threads run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public BillingHelper(Context context, String base64PublicKey) {
        // Keeps the application context rather than the caller's context, so a helper that
        // outlives an activity does not hold that activity.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debug = enable;
        this.tag = tag;
    }

    /**
     * The listener is called right here if no billing service resolves or binding fails; otherwise
     * it is called later from onServiceConnected. Any other operation started before that callback
     * sees setupDone false and reports BILLING_UNAVAILABLE.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // asInterface returns null for a null binder, so this reports the service as
                // unavailable.
                if (service == null) {
                    listener.onSetupFinished(new BillingResult(BILLING_UNAVAILABLE, "Billing service unavailable on device"));
                    return;
                }
                try {
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), "inapp");
                    // A nonzero code, for example 3, goes to the listener unchanged and leaves
                    // setupDone false.
                    if (response != 0) {
                        listener.onSetupFinished(new BillingResult(response, "Billing v3 not supported"));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onSetupFinished(new BillingResult(REMOTE_EXCEPTION, "RemoteException while setting up billing"));
                    return;
                }
                setupDone = true;
                listener.onSetupFinished(new BillingResult(0, "Setup successful"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service is cleared; setupDone stays true. launch and
                // queryInventoryAsync also check service, so they report unavailable until the
                // service connects again.
                service = null;
            }
        };
        // setPackage limits the implicit bind to the store's own package.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        // Short-circuit order means bindService runs only when at least one service resolves.
        // connection is nulled so that release does not try to unbind a connection that was never
        // bound.
        if (services == null || services.isEmpty() || !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onSetupFinished(new BillingResult(BILLING_UNAVAILABLE, "Billing service unavailable on device"));
        }
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    /**
     * Returns null until a successful inventory query has stored a registry.
     */
    public SkuDetails getSkuDetails(String sku) {
        return inventory == null ? null : inventory.getCategory(sku);
    }

    /**
     * Also works after a failed setup, because connection is null then. It leaves asyncInProgress
     * and inventory as they are.
     */
    public void release() {
        setupDone = false;
        if (connection != null) context.unbindService(connection);
        connection = null;
        service = null;
        purchaseListener = null;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener, String payload) {
        launch(activity, sku, "inapp", requestCode, listener, payload);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener, String payload) {
        launch(activity, sku, "subs", requestCode, listener, payload);
    }

    /**
     * Shared body of both purchase flows, with type set to "inapp" or "subs". Any failure before
     * the store's screen opens calls the listener at once with a null purchase; on success the
     * outcome arrives later through onActivityResult.
     */
    void launch(Activity activity, String sku, String type, int requestCode, OnPurchaseFinishedListener listener, String payload) {
        if (!setupDone || service == null) {
            listener.onPurchaseFinished(new BillingResult(BILLING_UNAVAILABLE, "Billing is not set up"), null);
            return;
        }
        if (asyncInProgress) {
            listener.onPurchaseFinished(new BillingResult(ERROR, "Another billing operation is in progress"), null);
            return;
        }
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, type, payload);
            int response = responseCode(buy);
            if (response != 0) {
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                return;
            }
            // BUY_INTENT is read only after the response code is 0.
            PendingIntent intent = buy.getParcelable("BUY_INTENT");
            // The flag and the pending-flow state are stored before the store's screen starts, so
            // that a result delivered to onActivityResult finds them in place.
            asyncInProgress = true;
            this.requestCode = requestCode;
            this.purchasingType = type;
            this.purchaseListener = listener;
            activity.startIntentSenderForResult(intent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // No result will arrive for a failed send, so the flag is reset here.
            asyncInProgress = false;
            listener.onPurchaseFinished(new BillingResult(SEND_INTENT_FAILED, "Failed to send intent"), null);
        } catch (RemoteException e) {
            asyncInProgress = false;
            listener.onPurchaseFinished(new BillingResult(REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /** Hands the store's purchase screen result to the waiting listener; false if it isn't ours. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no pending flow, leaves all state untouched and returns
        // false so the host can handle the result itself.
        if (requestCode != this.requestCode || purchaseListener == null) return false;
        OnPurchaseFinishedListener listener = purchaseListener;
        // The listener and the flag are cleared before any callback, so the listener may start
        // another billing operation from inside its callback.
        purchaseListener = null;
        asyncInProgress = false;
        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(BAD_RESPONSE, "Null data in purchase result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as 0; see responseCode.
        int response = responseCode(data.getExtras());
        String json = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Both checks must pass. For example, RESULT_OK with response 7 falls through to the last
        // branch and reports 7.
        if (resultCode == Activity.RESULT_OK && response == 0) {
            try {
                // The Purchase is built before the signature check, so a verification failure can
                // still pass the sku and the purchase to the listener.
                Purchase purchase = new Purchase(purchasingType, json);
                if (!verify(json, signature)) {
                    listener.onPurchaseFinished(new BillingResult(VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
                } else {
                    listener.onPurchaseFinished(new BillingResult(0, "Success"), purchase);
                }
            } catch (JSONException | NullPointerException e) {
                listener.onPurchaseFinished(new BillingResult(BAD_RESPONSE, "Failed to parse purchase data"), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new BillingResult(USER_CANCELLED, "User canceled"), null);
        } else {
            // An unexpected result code together with response 0 becomes UNKNOWN_PURCHASE_RESPONSE
            // (-1006); a nonzero store code is passed through.
            listener.onPurchaseFinished(new BillingResult(response != 0 ? response : UNKNOWN_PURCHASE_RESPONSE, "Problem purchasing item"), null);
        }
        return true;
    }

    /**
     * Runs queryInventory on a new thread and posts the result to the main thread. When it refuses
     * to start, the code is ERROR if setup finished (busy or service gone) and BILLING_UNAVAILABLE
     * if it never did.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final OnInventoryListener listener) {
        if (!setupDone || service == null || asyncInProgress) {
            listener.onQueryInventoryFinished(new BillingResult(setupDone ? ERROR : BILLING_UNAVAILABLE, "Inventory can't be queried now"), null);
            return;
        }
        // The flag is set on the caller's thread before the worker starts, so a second call made
        // right away is refused.
        asyncInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result = new BillingResult(0, "Inventory refresh successful");
                TopicRegistry loaded = null;
                try {
                    loaded = queryInventory(querySkuDetails, moreSkus);
                    inventory = loaded;
                } catch (CodedException e) {
                    result = e.getError();
                }
                // Cleared before the callback is posted, so the listener can start another
                // operation.
                asyncInProgress = false;
                final BillingResult finalResult = result;
                final TopicRegistry finalInventory = loaded;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Blocking query, meant to be called off the main thread. For "inapp" and then "subs", it
     * pages through owned purchases and, when asked, fetches details for the owned skus plus
     * moreSkus. Everything goes into one TopicRegistry; any service error or bad JSON aborts the
     * whole query as a CodedException.
     */
    TopicRegistry queryInventory(boolean querySkuDetails, List<String> moreSkus) throws CodedException {
        TopicRegistry registry = new TopicRegistry();
        String pkg = context.getPackageName();
        try {
            for (String type : new String[]{"inapp", "subs"}) {
                ArrayList<String> skus = new ArrayList<>();
                String continuation = null;
                // The first page is requested with a null token; paging stops when the service
                // returns no or an empty continuation token.
                do {
                    Bundle owned = service.getPurchases(API_VERSION, pkg, type, continuation);
                    int response = responseCode(owned);
                    if (response != 0) throw new CodedException(response, "Error refreshing inventory (owned items)");
                    ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    for (int i = 0; data != null && i < data.size(); i++) {
                        // A purchase that fails verification is skipped, not treated as an error.
                        // Its sku is also left out of the details request.
                        if (!verify(data.get(i), signatures.get(i))) {
                            log("Purchase signature verification failed, skipped");
                            continue;
                        }
                        Purchase purchase = new Purchase(type, data.get(i));
                        registry.addTopic(purchase);
                        skus.add(purchase.getSku());
                    }
                    continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
                } while (!TextUtils.isEmpty(continuation));
                if (!querySkuDetails) continue;
                // moreSkus is added for each type, so the same ids are requested both as "inapp"
                // and as "subs".
                if (moreSkus != null) skus.addAll(moreSkus);
                if (skus.isEmpty()) continue;
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", skus);
                Bundle details = service.getSkuDetails(API_VERSION, pkg, type, query);
                ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
                // A missing DETAILS_LIST with response 0 is taken as nothing to add for this type.
                if (list == null) {
                    int response = responseCode(details);
                    if (response != 0) throw new CodedException(response, "Error refreshing inventory (sku details)");
                    continue;
                }
                for (String json : list) registry.addCategory(new SkuDetails(type, json));
            }
        } catch (RemoteException e) {
            throw new CodedException(REMOTE_EXCEPTION, "Remote exception while refreshing inventory", e);
        } catch (JSONException e) {
            throw new CodedException(BAD_RESPONSE, "Error parsing JSON response while refreshing inventory", e);
        }
        return registry;
    }

    /**
     * Consumes an "inapp" purchase on a worker thread so the item can be bought again;
     * subscriptions get ERROR without calling the service. The result is posted to the main
     * thread.
     */
    public void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
        asyncInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                try {
                    if (!"inapp".equals(purchase.getItemType())) {
                        result = new BillingResult(ERROR, "Items of type " + purchase.getItemType() + " can't be consumed");
                    } else if (service == null) {
                        result = new BillingResult(BILLING_UNAVAILABLE, "Billing is not set up");
                    } else {
                        int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                        // The service's code is passed through; 0 means the purchase was consumed.
                        result = new BillingResult(response, response == 0 ? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    result = new BillingResult(REMOTE_EXCEPTION, "Remote exception while consuming");
                }
                asyncInProgress = false;
                final BillingResult finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Checks a SHA1withRSA signature over the purchase JSON against the app's X.509 public key;
     * the key and the signature are both Base64. Any empty input or any exception returns false,
     * so without a key every purchase is rejected.
     */
    boolean verify(String json, String signature) {
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(json) || TextUtils.isEmpty(signature)) return false;
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(json.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            log("Signature check failed: " + e);
            return false;
        }
    }

    /**
     * The service may store the code as an Integer or a Long, so both are handled; a Long 7
     * becomes 7. A null bundle or a missing key counts as 0, meaning success.
     */
    static int responseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) return 0;
        return code instanceof Long ? (int) (long) (Long) code : (Integer) code;
    }

    /**
     * Writes only when enableDebugLogging turned logging on, using the tag given there.
     */
    void log(String message) {
        if (debug) Log.d(tag, message);
    }
}

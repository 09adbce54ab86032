/*
 * Runs in-app billing against `Store`, a stub bound through Robolectric shadows in place of the
 * Play billing service. `startBilling` clears `LPApplication`'s static billing flags, starts
 * billing as the app does, and waits for the inventory to load. `Store` counts consumes and
 * records the last SKU a purchase was asked for, which the tests assert on. `noStoreAgain`
 * releases the helper and clears the static state after each test. The tests cover owned purchases
 * with unverifiable signatures, a purchase the server refuses, paying with no store at all, and an
 * offer that ends in a cancelled store purchase.
 */
package ru.zendavex.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.IInAppBillingService;
import com.gamemeet.datingapp.best.date.R;

import org.apache.http.NameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.error.Purchase;

/** The billing rules: the store's purchases are checked at start; only signed ones count, and without a store nothing is bought. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class BillingTest {

    /** A store of the test's own: every SKU priced, one owned item and one subscription, both with a signature that doesn't verify. */
    static class Store extends IInAppBillingService.Stub {
        /**
         * Written on the binder call's thread and read by the test's polling, so it is volatile to
         * keep updates visible across threads.
         */
        volatile int consumed;
        volatile String asked;

        /**
         * Example: "ru_android_bu_1" gives "1.99 ru_android_bu_1". The tests compare stored prices
         * against this value and find price buttons by it as a view tag.
         */
        static String price(String sku) {
            return "1.99 " + sku;
        }

        /**
         * 0 is the billing API's OK response, so billing is reported as supported for every type.
         */
        public int isBillingSupported(int api, String pkg, String type) {
            return 0;
        }

        public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                // SKUs starting with ru_android_bu or ru_android_karma count as inapp, and all
                // others as subs. Only SKUs whose type matches the query are returned, so
                // premium_account_for_week appears for "subs" but not for "inapp".
                if (type.equals(sku.startsWith("ru_android_bu") || sku.startsWith("ru_android_karma") ? "inapp" : "subs")) {
                    details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"" + price(sku)
                            + "\",\"price_amount_micros\":2990000000,\"price_currency_code\":\"USD\",\"title\":\"" + sku + "\"}");
                }
            }
            // An empty `DETAILS_LIST` is still returned when no SKU matches the type.
            Bundle b = new Bundle();
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        /** The purchase screen is never shown: the store answers that the buyer cancelled. */
        public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
            // Recorded before answering, so the last test can check which SKU the app tried to
            // buy.
            asked = sku;
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 1);
            return b;
        }

        public Bundle getPurchases(int api, String pkg, String type, String token) {
            Bundle b = new Bundle();
            // Each type reports exactly one owned item, with the token "tok-" plus its SKU.
            String sku = "inapp".equals(type) ? "ru_android_bu_1" : "premium_account_for_month";
            ArrayList<String> data = new ArrayList<>();
            data.add("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"tok-" + sku + "\"}");
            ArrayList<String> signatures = new ArrayList<>();
            // One signature per data entry, keeping the two lists the same length.
            signatures.add("bm90IGEgc2lnbmF0dXJl");
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return b;
        }

        public int consumePurchase(int api, String pkg, String token) {
            // The first test expects 0 consumes, because rejected purchases are not consumed; the
            // refused-purchase test expects exactly 1.
            consumed++;
            return 0;
        }
    }

    /** Starts billing as the app's start does, against the test's own store. */
    static Store startBilling() {
        Store store = new Store();
        // Robolectric is taught to resolve the Play billing bind intent to a service. Binding to
        // it then hands the app this stub as the binder.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "Store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "Store"), store);
        LPApplication.billingHelper = null;
        LPApplication.billingReady = false;
        LPApplication.inventoryLoaded = false;
        // Runs the app's own start-up billing code, which binds to the stub and queries SKU
        // details and purchases.
        LPApplication.getInstance().initInAppBilling();
        assertTrue(Fixtures.waitFor(() -> LPApplication.inventoryLoaded));
        return store;
    }

    @After
    public void noStoreAgain() {
        // The trial test never starts billing, so there may be no helper to release.
        if (LPApplication.billingHelper != null) LPApplication.billingHelper.release();
        LPApplication.billingReady = false;
        LPApplication.inventoryLoaded = false;
        LPApplication.getInstance().inventory = null;
    }

    @Test
    public void ownedPurchasesWithBadSignatureAreRefusedAtStart() {
        User user = Pay.signInAtHome("b1@example.com", "Boris");
        Store store = startBilling();

        // The price text comes from the stub's SKU details.
        assertEquals(Store.price("ru_android_bu_1"), LPApplication.getInstance().skuPrices.get("ru_android_bu_1"));
        // Both owned purchases fail signature checks, so neither is put into the inventory,
        // neither is consumed, and no premium or balance is granted.
        assertNull(LPApplication.getInstance().inventory.getTopic("ru_android_bu_1"));
        assertNull(LPApplication.getInstance().inventory.getTopic("premium_account_for_month"));
        assertEquals(0, store.consumed);
        assertFalse(user.isStar);
        assertEquals(0, (int) user.balance);
    }

    @Test
    public void purchaseTheServerRefusesIsConsumedAndDropped() throws Exception {
        User user = Pay.signInAtHome("b2@example.com", "Bella");
        Store store = startBilling();
        // A purchase with a forged token is put into the inventory as if the store had just sold
        // it.
        Purchase bought = new Purchase("inapp", "{\"productId\":\"ru_android_bu_1\",\"purchaseToken\":\"forged\"}");
        LPApplication.getInstance().inventory.addTopic(bought);

        LPApplication.getInstance().getApiClient().makePaymentConfirmation("wallet", "ru_android_bu_1", "forged", null, null, bought, 3, null);

        // The refusal handling is asynchronous; it must both consume the purchase in the store and
        // drop it from the inventory.
        assertTrue(Fixtures.waitFor(() -> store.consumed == 1 && LPApplication.getInstance().inventory.getTopic("ru_android_bu_1") == null));
        String refused = RuntimeEnvironment.getApplication().getString(R.string.err_market_token_error);
        assertTrue(Fixtures.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
        // The refused purchase adds nothing to the wallet.
        assertEquals(0, (int) user.balance);
    }

    @Test
    public void trialWithoutTheStoreOffersNoWayToPay() {
        Pay.signInAtHome("b3@example.com", "Bogdan");
        Robolectric.buildActivity(UserHomeActivity.class).setup();
        ArrayList<NameValuePair> params = new ArrayList<>();
        // Billing is never started in this test, so the purchase runnable finds no store to use.
        LPApplication.getInstance().getApiClient().buildPurchaseRunnable(null, 0, true, params).run();

        String absent = RuntimeEnvironment.getApplication().getString(R.string.err_any_payment_method_is_absent);
        assertTrue(Fixtures.waitFor(() -> absent.equals(ShadowToast.getTextOfLatestToast())));
        // Only the toast appears; no payment popup is opened.
        assertNull(UserHomeActivity.getInstance().currentPopup);
    }

    @Test
    public void angelGuardianOfferLeadsToTheStoreAndStaysUnpaid() {
        User user = Pay.signInAtHome("b4@example.com", "Bruno");
        Store store = startBilling();
        Robolectric.buildActivity(UserHomeActivity.class).setup();
        UserHomeActivity.getInstance().showNeedMoreKarmaPopup("More karma needed", 100);
        View needMore = PremiumTest.popupWith(R.id.need_karma_desc).getRootView();
        needMore.findViewById(R.id.btn_buy_karma).performClick();
        // Lets the main looper run 200 ms so the next popup replaces the karma popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        Button offer = (Button) PremiumTest.popupWith(R.id.btn_buy_angel_guardian);
        assertTrue(offer.getText().toString().contains("USD99"));
        offer.performClick();
        View page = PremiumTest.popupWith(R.id.buy_premium_popup_root);
        // Google Play is chosen as the method, then the week subscription is chosen by its price
        // tag.
        page.findViewById(R.id.method_google_play_btn).performClick();
        page.findViewWithTag(Store.price("premium_account_for_week")).performClick();

        String refused = RuntimeEnvironment.getApplication().getString(R.string.err_market_error);
        // The stub answers the buy request as cancelled, so the market error toast appears. The
        // check uses `startsWith` because more text may follow the base message.
        assertTrue(Fixtures.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(refused)));
        // The app did ask the store for the week subscription, yet the user does not become
        // premium.
        assertEquals("premium_account_for_week", store.asked);
        assertFalse(user.isStar);
    }
}

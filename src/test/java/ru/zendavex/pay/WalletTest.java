/*
 * Opens the wallet deposit screen and checks that its controller carries origin "wallet". It then
 * picks phone payment and the "100 units" option, enters a number and sends the request. The
 * server refuses the method, so the screen returns to choosing a payment method, the confirmation
 * page stays hidden, and the balance stays 0.
 */
package ru.zendavex.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.WalletFragment;
import ru.zendavex.utill.WalletPaymentController;

/** The wallet top-up pages; a phone payment is requested and answered unpaid, the balance stays. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class WalletTest {

    @Test
    public void phoneTopUpEndsUnpaid() {
        User user = Pay.signInAtHome("w1@example.com", "Walt");
        Robolectric.buildActivity(UserHomeActivity.class).setup();
        // The deposit screen is shown asynchronously as a `WalletFragment` on home, so the test
        // polls for it.
        LPApplication.getInstance().showDeposit();
        assertTrue(Fixtures.waitFor(() -> UserHomeActivity.currentFragment instanceof WalletFragment));
        WalletPaymentController wallet = ((WalletFragment) UserHomeActivity.currentFragment).walletController;
        // The origin parameter records that the payment was opened from the wallet.
        assertEquals("wallet", LPApplication.getParam(wallet.extraParams, "origin"));
        View root = wallet.rootView;

        root.findViewById(R.id.method_pay_from_phone_btn).performClick();
        root.findViewWithTag("100 units").performClick();
        // Choosing phone payment and an amount moves on to the phone number page.
        assertEquals(View.VISIBLE, root.findViewById(R.id.wallet_page_enter_phone_number).getVisibility());
        ((EditText) root.findViewById(R.id.user_phone_number)).setText("9001234567");
        root.findViewById(R.id.wallet_send_payment_request).performClick();

        assertTrue(Fixtures.waitFor(() -> "This payment method is not available".equals(ShadowToast.getTextOfLatestToast())));
        // After the refusal the wallet returns to its method-selection page.
        assertTrue(Fixtures.waitFor(() -> root.findViewById(R.id.wallet_page_select_payment_method).getVisibility() == View.VISIBLE));
        assertEquals(0, (int) user.balance);
        // The confirm page never appears, because the request was refused.
        assertEquals(View.GONE, root.findViewById(R.id.wallet_page_confirm_payment).getVisibility());
    }
}

/*
 * Raising the profile from the drawer is paid from the wallet balance set on the test server. With
 * 25 in the wallet the raise succeeds, the balance drops to 15, and the profile is at position 1.
 * With an empty wallet, the up offer's button leads to the wallet's payment-method page instead,
 * and the balance stays at 0.
 */
package ru.zendavex.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.UserHomeActivity;

/** Raising the profile from the drawer is paid from the wallet; without enough in it the payment page opens instead. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class UpTest {

    @Test
    public void upFromTheDrawerIsPaidFromTheWallet() {
        User user = Pay.signInAtHome("u1@example.com", "Ursula");
        // Puts 25 in the wallet on the server before home loads the profile.
        TestApp.server.setBalance(user.login, 25);
        UserHomeActivity home = Robolectric.buildActivity(UserHomeActivity.class).setup().get();
        home.findViewById(R.id.menu_up).performClick();

        // The expected success text, formatted with the new position 1.
        String raised = RuntimeEnvironment.getApplication().getString(R.string.str_go_up_success, 1);
        assertTrue(Fixtures.waitFor(() -> raised.equals(ShadowToast.getTextOfLatestToast())));
        // 25 − 15 shows that one raise cost 10 from the wallet.
        assertEquals(15, (int) user.balance);
        assertEquals(1, user.positionOnSite);
    }

    @Test
    public void upWithAnEmptyWalletOffersTheWayToPay() {
        // No balance is set, so the wallet starts at 0.
        User user = Pay.signInAtHome("u2@example.com", "Uwe");
        UserHomeActivity home = Robolectric.buildActivity(UserHomeActivity.class).setup().get();
        home.findViewById(R.id.menu_up).performClick();

        // The offer popup comes first; its up button then opens the wallet page for choosing a
        // payment method.
        PremiumTest.popupWith(R.id.up_btn).performClick();
        View wallet = PremiumTest.popupWith(R.id.wallet_page_select_payment_method);
        assertNotNull(wallet);
        assertEquals(View.VISIBLE, wallet.getVisibility());
        assertEquals(0, (int) user.balance);
    }
}

/*
 * Turns both remote-config promo switches on once for the class. The test then checks that a new
 * account gets the elite-trial popup. Pressing buy, with no payment method available, must show
 * the error toast and leave the account without premium.
 */
package ru.zendavex.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gamemeet.datingapp.best.date.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.ui.UserHomeActivity;

/** With the promo switches on, a new account that the server offers the trial sees the elite-trial offer; paying answers unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PromotionsTest {

    @BeforeClass
    public static void switchesOn() {
        // Both switches are set before any test in the class, so they are on when the home screen
        // reads them.
        FirebaseRemoteConfig.setRemoteValue("trial_popup_show", "true");
        FirebaseRemoteConfig.setRemoteValue("premium_popup_show", "true");
    }

    @Test
    public void newAccountIsOfferedTheTrial() {
        Fixtures.signIn("promo1@example.com", "Anna", 2);
        UserHomeActivity home = HomeShellTest.openHome();
        // The offer appears after a delay, so the main looper's clock is advanced 3 seconds before
        // waiting for the popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(Fixtures.waitFor(() -> home.currentPopup != null && home.currentPopup.isShowing()
                && home.currentPopup.getContentView().findViewById(R.id.btn_buy_premium_trial) != null));

        home.currentPopup.getContentView().findViewById(R.id.btn_buy_premium_trial).performClick();
        // The toast is compared with the app's own string resource, so the check does not depend
        // on the wording.
        assertTrue(Fixtures.waitFor(() -> home.getString(R.string.err_any_payment_method_is_absent).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(HomeShellTest.api().getCurrentUser().isStar);
    }
}

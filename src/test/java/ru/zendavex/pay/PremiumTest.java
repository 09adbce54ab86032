/*
 * Opens the premium offer through a payment service request with origin "organic". It then follows
 * the premium button to the purchase page, picks card payment and the cc299 option, enters an
 * e-mail and pays. The server answers that the method is unavailable, and premium stays off.
 * `popupWith` is also used by the other payment tests to wait for a view inside home's current
 * popup.
 */
package ru.zendavex.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.gamemeet.datingapp.best.date.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.UserHomeActivity;

/** The premium offer opens the premium purchase page; a card payment is answered unpaid and premium stays off. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PremiumTest {

    /**
     * Polls until home's current popup contains a view with this id. If the wait runs out, the
     * last lookup left null in the array, so null is returned.
     */
    static View popupWith(int id) {
        // A one-element array lets the lambda hand the found view back out.
        View[] found = new View[1];
        Fixtures.waitFor(() -> {
            UserHomeActivity home = UserHomeActivity.getInstance();
            View content = home.currentPopup == null ? null : home.currentPopup.getContentView();
            return (found[0] = content == null ? null : content.findViewById(id)) != null;
        });
        return found[0];
    }

    @Test
    public void premiumByCardEndsUnpaid() {
        User user = Pay.signInAtHome("p1@example.com", "Petr");
        Robolectric.buildActivity(UserHomeActivity.class).setup();
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("origin", "organic"));
        LPApplication.getInstance().getApiClient().makePaymentServiceRequest(null, "elite", params);

        popupWith(R.id.premium_btn).performClick();
        View page = popupWith(R.id.buy_premium_popup_root);
        page.findViewById(R.id.method_pay_credit_card_btn).performClick();
        page.findViewWithTag("cc299").performClick();
        ((EditText) page.findViewById(R.id.cc_email)).setText("p1@example.com");
        page.findViewById(R.id.btn_pay_credit_card).performClick();

        // The refusal arrives asynchronously as a toast.
        assertTrue(Fixtures.waitFor(() -> "This payment method is not available".equals(ShadowToast.getTextOfLatestToast())));
        // Both the user object taken at sign-in and the API client's current user are checked, so
        // neither one becomes premium.
        assertFalse(user.isStar);
        assertFalse(LPApplication.getInstance().getApiClient().getCurrentUser().isStar);
    }
}

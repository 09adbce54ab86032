/*
 * Exercises sign-up: the form screen, the city step it hands off to, and the rules page. openForm
 * and fillForm reach the form from the login choice screen and fill every field but the city, so
 * pressing OK either moves on to the city step or shows an error toast. The city step can also be
 * opened directly with its extras set. pickFirstCity types a prefix and taps the first suggestion
 * through the dropdown's list.
 */
package ru.zendavex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.gamemeet.datingapp.best.date.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.LoginCreateUserActivity;
import ru.zendavex.ui.LoginCreateUserLocationActivity;
import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.RulesActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.view.DelayAutoCompleteTextView;

/** Registration in two steps (form, then city) and the rules behind the terms link. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class RegistrationTest {

    private static LoginCreateUserActivity openForm() {
        LoginMainActivity main = Fixtures.launchToLogin();
        main.findViewById(R.id.login_btn_create_new).performClick();
        return Fixtures.open(Fixtures.nextStarted(main), LoginCreateUserActivity.class);
    }

    /**
     * Female is chosen by tapping its radio button, and the nickname and birthday are fixed, so
     * only login and password vary between tests.
     */
    private static LoginCreateUserActivity fillForm(String login, String password) {
        LoginCreateUserActivity form = openForm();
        ((EditText) form.findViewById(R.id.userCreateLogin)).setText(login);
        ((EditText) form.findViewById(R.id.userCreatePassword)).setText(password);
        ((EditText) form.findViewById(R.id.userCreateNickname)).setText("Kate");
        ((EditText) form.findViewById(R.id.userBirthday)).setText("3/4/1996");
        form.findViewById(R.id.radio_user_sex_female).performClick();
        return form;
    }

    /** Taps the button and returns the message the app then shows. */
    private static String toastOn(View button) {
        // Resetting first makes the wait below see only a toast caused by this tap.
        ShadowToast.reset();
        button.performClick();
        Fixtures.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Resolves a string resource so messages are compared with the app's own text.
     */
    private static String text(int id) {
        return LPApplication.getInstance().getString(id);
    }

    /** Types the start of a city name and taps the first suggestion, as in the city step. */
    static void pickFirstCity(LoginCreateUserLocationActivity step, String typed) {
        // The looper is advanced before and after typing; the 800 ms after lets work the text
        // change posts with a delay run before suggestions are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        DelayAutoCompleteTextView city = step.findViewById(R.id.location);
        city.setText(typed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Suggestions come back asynchronously, so the adapter is polled until it has at least one
        // entry.
        assertTrue("no city suggested", Fixtures.waitFor(() -> city.getAdapter().getCount() > 0));
        city.showDropDown(); // a test window has no focus, which the list waits for
        // The dropdown's ListView is read from the view's private mPopup field through reflection.
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(city, "mPopup")).getListView();
        // Clicking position 0 selects the first suggestion as a user tap would.
        list.performItemClick(city.getAdapter().getView(0, null, list), 0, 0);
    }

    @Test
    public void formWithoutCityGoesToCityStep() {
        // With no city chosen on the form, OK goes to the city step.
        LoginCreateUserActivity form = fillForm("kate@login.example", "password8");
        form.findViewById(R.id.login_create_new_btn_ok).performClick();
        Intent next = Fixtures.nextStarted(form);
        assertEquals(LoginCreateUserLocationActivity.class.getName(), next.getComponent().getClassName());
        // The city step gets the login and sex "2", which the female radio sets.
        assertEquals("kate@login.example", next.getStringExtra("login"));
        assertEquals("2", next.getStringExtra("sex"));
    }

    @Test
    public void pickedCityCreatesAccountAndOpensHome() {
        // The city step is opened with all its registration extras set, so only the city is left
        // to choose.
        Intent extras = new Intent().putExtra("login", "lena@login.example").putExtra("pwd", "password8")
                .putExtra("nick", "Lena").putExtra("birthday", "5/6/1994").putExtra("sex", "2")
                .putExtra("sexpref", "1").putExtra("m_purp", "1");
        LoginCreateUserLocationActivity step = Fixtures.open(
                extras.setClass(LPApplication.getInstance(), LoginCreateUserLocationActivity.class), LoginCreateUserLocationActivity.class);
        // "Spr" must yield Springfield as the first suggestion.
        pickFirstCity(step, "Spr");
        // Only the text before the first comma is compared, so anything the suggestion adds after
        // the city name is ignored.
        assertEquals("Springfield", ((EditText) step.findViewById(R.id.location)).getText().toString().split(",")[0]);

        step.findViewById(R.id.login_enter_location_btn_ok).performClick();
        Intent next = Fixtures.nextStarted(step);
        assertEquals(UserHomeActivity.class.getName(), next.getComponent().getClassName());
        // The new account is signed in, named by the "nick" extra.
        assertEquals("Lena", LPApplication.getInstance().getApiClient().getCurrentUser().name);
    }

    @Test
    public void termsLinkShowsRules() {
        LoginCreateUserActivity form = openForm();
        form.findViewById(R.id.terms_and_conditions).performClick();
        RulesActivity rules = Fixtures.open(Fixtures.nextStarted(form), RulesActivity.class);
        // The rules arrive as HTML loaded into the WebView with loadDataWithBaseURL and are read
        // back through its shadow.
        String page = shadowOf((WebView) rules.findViewById(R.id.txt_rules)).getLastLoadDataWithBaseURL().data;
        // The page text doubles as the failure message.
        assertTrue(page, page.contains("<h3>"));
    }

    @Test
    public void formChecksFieldsAndServerRefusesTakenLoginAndYoungAge() {
        // This account makes the later login taken.
        Fixtures.person("taken@login.example", "Taken", 2);
        LoginCreateUserActivity form = fillForm("not-an-email", "password8");
        View ok = form.findViewById(R.id.login_create_new_btn_ok);
        // "not-an-email" fails the email check first.
        assertEquals(text(R.string.err_registration_email_not_valid), toastOn(ok));

        ((EditText) form.findViewById(R.id.userCreateLogin)).setText("taken@login.example");
        ((EditText) form.findViewById(R.id.userCreatePassword)).setText("short");
        // The login is now taken, yet the short password's error shows, so the password check
        // comes before the taken-login refusal.
        assertEquals(text(R.string.err_registration_pass_not_specified), toastOn(ok));

        ((EditText) form.findViewById(R.id.userCreatePassword)).setText("password8");
        // With a valid password, the taken login is refused.
        assertEquals(text(R.string.err_registration_user_exists), toastOn(ok));

        ((EditText) form.findViewById(R.id.userCreateLogin)).setText("young@login.example");
        ((EditText) form.findViewById(R.id.userBirthday)).setText("3/4/2015");
        // A 2015 birthday on a new login is refused as a wrong year.
        assertEquals(text(R.string.err_registration_wrong_year), toastOn(ok));
        // None of the four attempts opened another screen.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void cityStepWithoutCityIsRefused() {
        Intent extras = new Intent(LPApplication.getInstance(), LoginCreateUserLocationActivity.class)
                .putExtra("login", "mia@login.example").putExtra("pwd", "password8").putExtra("nick", "Mia")
                .putExtra("birthday", "5/6/1994").putExtra("sex", "2").putExtra("sexpref", "1").putExtra("m_purp", "1");
        LoginCreateUserLocationActivity step = Fixtures.open(extras, LoginCreateUserLocationActivity.class);
        // OK with the location field left empty shows this error and opens nothing.
        assertEquals(text(R.string.err_registration_location_not_specified), toastOn(step.findViewById(R.id.login_enter_location_btn_ok)));
        assertNull(shadowOf(step).getNextStartedActivity());
    }
}

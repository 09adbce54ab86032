package ru.zendavex.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.gamemeet.datingapp.best.date.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.SettingsFragment;
import ru.zendavex.ui.UserHomeActivity;

/** Settings opened from the drawer header's gear; edits are saved to the server by the autosave. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SettingsTest {

    @After
    public void settle() {
        Home.settle();
    }

    static SettingsFragment openSettings(UserHomeActivity home) {
        ListView drawer = home.findViewById(R.id.left_drawer);
        Fixtures.waitFor(() -> drawer.getChildCount() > 0 && drawer.getChildAt(0).findViewById(R.id.profile_settings) != null);
        drawer.getChildAt(0).findViewById(R.id.profile_settings).performClick();
        return Home.shown(SettingsFragment.class);
    }

    /** The nth (from 0) view of the given id and type in the settings list. */
    static <T extends View> T row(SettingsFragment settings, int id, Class<T> type, int nth) {
        ViewGroup list = settings.getView().findViewById(R.id.my_profile_personal_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (type.isInstance(v) && nth-- == 0) return type.cast(v);
        }
        throw new AssertionError("no row with " + type.getSimpleName());
    }

    @Test
    public void nameAndMessagePushAreSaved() {
        UserHomeActivity home = Home.start("Amy", 2);
        SettingsFragment settings = openSettings(home);
        EditText name = row(settings, R.id.view_user_profile_attribut_value, EditText.class, 0);
        assertEquals("Amy", name.getText().toString());
        name.setText("Amelia");
        row(settings, R.id.push_status, View.class, 0).performClick();

        home.saveProfileIfNeeded(true);
        Fixtures.waitFor(() -> !LPApplication.getInstance().isProfileChanged());
        assertEquals("Amelia", Home.me.call("a-myprofile").optString("name"));
        assertEquals(1, Home.me.call("a-myprofile").optJSONObject("settings").optInt("pushnotify"));
    }

    /** The news row's mail switch is the news subscription; the message e-mails stay as they were. */
    @Test
    public void newsMailSwitchSubscribesToNews() {
        UserHomeActivity home = Home.start("Amy", 2);
        row(openSettings(home), R.id.mail_status, View.class, 6).performClick();   // the last of seven notice rows
        home.saveProfileIfNeeded(true);
        Fixtures.waitFor(() -> !LPApplication.getInstance().isProfileChanged());
        JSONObject settings = Home.me.call("a-myprofile").optJSONObject("settings");
        assertEquals(2, settings.optInt("emailscribe"));
        assertEquals(0, settings.optInt("emailnotify"));
    }

    /** Invisible mode is premium: without it the switch goes back off and the server is not asked. */
    @Test
    public void invisibleModeNeedsPremium() {
        UserHomeActivity home = Home.start("Amy", 2);
        // the first switch of this id hides the location, the second makes the user invisible
        SwitchCompat invisible = row(openSettings(home), R.id.toggle_invisible_mode, SwitchCompat.class, 1);
        invisible.setChecked(true);
        Home.pause();
        assertFalse(invisible.isChecked());
        assertEquals(0, Home.me.call("a-myprofile").optInt("invisible"));
    }
}

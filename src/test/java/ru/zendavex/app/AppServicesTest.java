/*
 * Runs four pieces of the app's background work under Robolectric with TestApp: loading the
 * constants dictionary at start, the broadcast that feeds NewEventsObservable, the exported
 * indexing service, and LocaleChangedReceiver. Tests that touch LPApplication's static start state
 * save its status and initialized flag first and restore them in a finally block, so later tests
 * see what they expect. Work that finishes off the test thread is awaited with Fixtures.waitFor or
 * by idling the main looper.
 */
package ru.zendavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.backend.IndexingService;
import ru.zendavex.backend.NewEventsObservable;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.utill.AppPreferences;

/** The application's start work, the live-update receiver, indexing and the restart on a locale change. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AppServicesTest {

    @Test
    public void startLoadsTheConstantsDictionaryAndKeepsIt() {
        // These are saved before the reset so the finally block can hand the shared application
        // back as the previous test left it.
        LPApplication app = LPApplication.getInstance();
        boolean wasInitialized = LPApplication.isInitialized();
        int status = app.getStatus();
        // Emptying the dictionary and gifts map, clearing the initialized flag and setting status
        // 0 make init() load everything again, so the asserts cannot pass on leftovers.
        LPApplication.constantDictionary = null;
        LPApplication.giftsById.clear();
        app.resetInitialized();
        app.setStatus(0);
        try {
            app.init();

            // The dictionary reaches preferences asynchronously, so the test polls instead of
            // checking right after init().
            assertTrue(Fixtures.waitFor(() -> AppPreferences.getConstDictionary() != null));
            assertNotNull(LPApplication.constantDictionary);
            assertFalse(LPApplication.giftsById.isEmpty());
            assertTrue(app.getStatus() >= 1);
        } finally {
            app.setStatus(status);
            // The flag is cleared again only if it was clear before; a start that was already
            // initialized stays initialized.
            if (!wasInitialized) app.resetInitialized();
        }
    }

    /** The latest counters in a long-poll batch decide what is new */
    @Test
    public void liveUpdateCountersSetTheNewLikesAndViewsFlags() {
        // Observers get the raw batch string, while the flags follow the count objects inside it.
        // The first count has look_new 2 and the last has look_new 0 and like_new 1, so only likes
        // end up flagged.
        NewEventsObservable events = new NewEventsObservable(RuntimeEnvironment.getApplication());
        Object[] told = new Object[1];
        events.addObserver((o, data) -> told[0] = data);
        String batch = "[{\"count\":{\"look_new\":2,\"like_new\":0}},{\"type\":\"msg\"},{\"count\":{\"look_new\":0,\"like_new\":1}}]";
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ru.zendavex.backend.LongPollingObservable").putExtra("data", batch));
        // Idling the main looper delivers the broadcast before the asserts read told[0] and the
        // flags.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(batch, told[0]);
        assertTrue(events.hasNewLikes);
        assertFalse(events.hasNewViews);
    }

    /** The index update that the host sends reaches the service, which indexes every cached person as a person and a note */
    @Test
    public void indexUpdateFromTheHostIndexesEveryCachedPerson() {
        Fixtures.signIn("idx1@example.com", "Ida", 2);
        Fixtures.person("idx2@example.com", "Igor", 1);
        // This login is looked up through the API so that getOtherUser finds the person in the
        // client's cache.
        String igor = Fixtures.person("idx3@example.com", "Ivan", 1).call("a-myprofile").optString("login");
        assertNotNull(LPApplication.getInstance().getApiClient().getOtherUser(igor));

        Context app = RuntimeEnvironment.getApplication();
        Intent update = new Intent("com.google.firebase.appindexing.UPDATE_INDEX").setPackage(app.getPackageName());
        // The action is resolved within the app's package; get(0) fails the test if no service is
        // declared. exported must be true because the update comes from outside the app.
        ServiceInfo found = app.getPackageManager().queryIntentServices(update, 0).get(0).serviceInfo;
        assertTrue(found.exported);
        // Old log lines are cleared so a count logged by an earlier test cannot satisfy the wait.
        ShadowLog.clear();
        // The intent is made explicit to the resolved component, then the service is created and
        // given one start command.
        Robolectric.buildIntentService(IndexingService.class, update.setClassName(found.packageName, found.name)).create().startCommand(0, 1);

        assertTrue(Fixtures.waitFor(() -> ShadowLog.getLogsForTag("FirebaseAppIndex").stream().anyMatch(l -> l.msg.contains(": 2 document(s)"))));
    }

    @Test
    public void localeChangeSchedulesTheStartAndExits() {
        // Starts at -1, so reading 0 afterwards proves System.exit(0) was called.
        int[] exit = {-1};
        SecurityManager before = System.getSecurityManager();
        // The empty permission checks let everything else through, including restoring the
        // previous manager. checkExit records the status and throws, so the receiver's exit is
        // stopped instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            new LocaleChangedReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_LOCALE_CHANGED));
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(0, exit[0]);
        // Before exiting, the receiver must have scheduled an alarm whose PendingIntent starts
        // SplashActivity.
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
    }
}

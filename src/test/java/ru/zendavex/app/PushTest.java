/*
 * Feeds hand-built push intents to GCMIntentService and checks the notifications recorded by
 * Robolectric's NotificationManager shadow. It then follows their pending intents into the delete
 * receiver and AfterPushLauncher. Further tests cover a deep link arriving while the home screen
 * is up, the local broadcast of a refreshed Firebase token, and InstallReferrerReceiver's handling
 * of the referrer extra. The push helper finds a notification by the tag and id derived from its
 * type; title reads its title.
 */
package ru.zendavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.backend.ApiClient;
import ru.zendavex.backend.FirebaseOnTokenRefreshListenerService;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.AppPreferences;

/** Pushes become grouped notifications with counters, taps and deep links go through the trampoline, tokens and referrers are taken in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PushTest {

    /**
     * The sender u77 is later expected on the launcher's intent. Lookup uses tag stack_type_ plus
     * the type, with the type parsed as the id, so type 2 is found as (stack_type_2, 2). A
     * non-numeric type throws NumberFormatException, and the shadow returns null if nothing was
     * posted under that pair.
     */
    static Notification push(String type, String message) {
        Intent data = new Intent().putExtra("type", type).putExtra("message", message).putExtra("sender", "u77");
        Robolectric.buildService(GCMIntentService.class, data).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification("stack_type_" + type, Integer.parseInt(type));
    }

    static String title(Notification n) {
        // String.valueOf turns a missing title into the text null, so the assert fails with a
        // readable message instead of a NullPointerException.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void likesStackUpAndSwipingTheNotificationAwayResetsTheCount() {
        // Each type-2 push raises the stacked count, 1 then 2, and the title switches to the
        // plural.
        assertEquals("You have 1 new like", title(push("2", "Anna likes you")));
        Notification second = push("2", "Bob likes you");
        assertEquals("You have 2 new likes", title(second));
        assertEquals("group_type_likes", second.getGroup());

        // The delete intent is delivered to the receiver by hand, as on a swipe. Afterwards the
        // stored count reads 1, and the next like is titled as the first rather than the third.
        Intent swiped = shadowOf(second.deleteIntent).getSavedIntent();
        new GCMIntentService.onNotifyDeleteReceiver().onReceive(RuntimeEnvironment.getApplication(), swiped);
        assertEquals(1, AppPreferences.getPushStackData(2));
        assertEquals("You have 1 new like", title(push("2", "Carl likes you")));
    }

    /** While the home screen is in front, type 20 pushes are not shown */
    @Test
    public void inAppPushIsNotShownWhileHomeIsInFront() {
        Fixtures.signIn("push1@example.com", "Pia", 2);
        Robolectric.buildActivity(UserHomeActivity.class).setup();
        // Checking that the home counts as active first shows that the empty notification list
        // comes from that state.
        assertTrue(LPApplication.getInstance().isHomeActive());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildService(GCMIntentService.class, new Intent().putExtra("type", "20").putExtra("message", "hi")).create().startCommand(0, 1);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    /** The notification's tap queues a push statistic and starts the app with the push's deep link */
    @Test
    public void tapOnNotificationQueuesStatisticAndStartsTheApp() throws Exception {
        Notification n = push("1", "Hi there");
        // The saved tap intent is given a deep link before AfterPushLauncher is started with it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent().putExtra("deeplink", "datingapp://chat?login=u77");
        AfterPushLauncher launcher = Robolectric.buildActivity(AfterPushLauncher.class, tap).setup().get();

        // The launcher passes on to SplashActivity, carrying both the deep link and the push's
        // sender.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("datingapp://chat?login=u77", next.getStringExtra("deeplink"));
        assertEquals("u77", next.getStringExtra("sender"));
        SharedPreferences stats = RuntimeEnvironment.getApplication().getSharedPreferences("push_statistics_queue", Context.MODE_PRIVATE);
        // The statistic reaches the queue preferences in the background, so the test waits for the
        // link to appear. It then checks that the newest entry of the JSON array is a push event.
        assertTrue(Fixtures.waitFor(() -> stats.getString("push_statistics_queue", "").contains("chat?login=u77")));
        JSONArray queue = new JSONArray(stats.getString("push_statistics_queue", ""));
        assertEquals("push", queue.getJSONObject(queue.length() - 1).getString("event"));
    }

    /** A deep link opened while the signed-in home is up is handed to it; nothing new starts */
    @Test
    public void deepLinkWhileHomeIsUpIsHandedToIt() {
        Fixtures.signIn("push2@example.com", "Paul", 1);
        LPApplication app = LPApplication.getInstance();
        boolean wasInitialized = LPApplication.isInitialized();
        int status = app.getStatus();
        app.resetInitialized();
        try {
            assertEquals(2, app.init());
            UserHomeActivity home = Robolectric.buildActivity(UserHomeActivity.class).setup().get();
            // Draining these first keeps them from being read as the launcher's starts in the
            // check below.
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
                // what the home screen itself started (its permission requests)
            }
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("datingapp://user/view?login=u9"));
            AfterPushLauncher launcher = Robolectric.buildActivity(AfterPushLauncher.class, link).setup().get();

            // The launcher finishes without starting anything, and the link lands on the running
            // home's fields instead.
            assertTrue(launcher.isFinishing());
            assertEquals(null, shadowOf(launcher).getNextStartedActivity());
            assertTrue(home.startedFromNotification);
            assertEquals("datingapp://user/view?login=u9", home.deepLink);
        } finally {
            app.setStatus(status);
            if (!wasInitialized) app.resetInitialized();
        }
    }

    @Test
    public void tokenRefreshIsBroadcastLocally() {
        String[] got = new String[1];
        // Listening on the local manager shows the service broadcasts in-process under
        // registrationComplete, with the token in the firebase_token extra.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent.getStringExtra("firebase_token");
            }
        }, new IntentFilter("registrationComplete"));
        // Equality with FirebaseInstanceId's current token shows the service forwards that token
        // and not some other value.
        Robolectric.buildService(FirebaseOnTokenRefreshListenerService.class).create().startCommand(0, 1);
        assertNotNull(got[0]);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), got[0]);
    }

    @Test
    public void installReferrerKeepsAffiliateAndOpensTheDeferredLink() {
        // The whole referrer is percent-encoded once and decodes to
        // af_sub2=track7&af_sub3=aff42&af_sub5=…. The link in af_sub5 is encoded again by
        // Uri.encode, so the receiver must undo both layers to get the plain link.
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "af_sub2%3Dtrack7%26af_sub3%3Daff42%26af_sub5%3D" + Uri.encode("datingapp://user/view?login=u5"));
        new InstallReferrerReceiver().onReceive(RuntimeEnvironment.getApplication(), install);

        // af_sub3 becomes the saved affiliate id, af_sub2 the track, and af_sub5 the deep link on
        // the AfterPushLauncher start.
        assertEquals("aff42", AppPreferences.getAffiliateId());
        assertEquals("track7", ApiClient.affiliateTrack);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AfterPushLauncher.class.getName(), next.getComponent().getClassName());
        assertEquals("datingapp://user/view?login=u5", next.getStringExtra("deeplink"));
    }
}

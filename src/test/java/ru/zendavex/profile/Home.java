package ru.zendavex.profile;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;



import ru.zendavex.Fixtures;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.UserHomeActivity;

/** The app signed in and started through its launcher up to the home screen, and screens opened on it. */
final class Home {
    /** The signed-in person's own other device (its session can change the profile on the server). */
    static Fixtures.Device me;

    /** A sign-in e-mail no other test (sharing the server) uses. */
    static String email(String name) {
        return name.toLowerCase() + System.nanoTime() + "@example.com";
    }

    /** Someone else, registered from their own phone. */
    static Fixtures.Device person(String name, int sex) {
        return Fixtures.person(email(name), name, sex);
    }

    /** Starts the app to its login screen (the start loads the form blocks), signs in as a new person, opens home. */
    static UserHomeActivity start(String name, int sex) {
        return start(person(name, sex));
    }

    /** The same, signing in as someone already registered. */
    static UserHomeActivity start(Fixtures.Device person) {
        me = person;
        Fixtures.launchToLogin();
        if (!LPApplication.getInstance().getApiClient().authorize(person.login, Fixtures.PASSWORD, false, false, false, false).success) {
            throw new IllegalStateException("app sign-in " + person.login);
        }
        return Fixtures.open(LPApplication.getInstance().getHomeIntent(), UserHomeActivity.class);
    }

    /** The public login the server gave the person. */
    static String login(Fixtures.Device person) {
        return person.call("a-myprofile").optString("login");
    }

    /** Waits until the home screen shows a fragment of the given type with its view, and returns it. */
    static <T extends BaseFragment> T shown(Class<T> type) {
        if (!Fixtures.waitFor(() -> type.isInstance(UserHomeActivity.currentFragment)
                && UserHomeActivity.currentFragment.getView() != null)) {
            throw new AssertionError(type.getSimpleName() + " not shown, current: " + UserHomeActivity.currentFragment);
        }
        return type.cast(UserHomeActivity.currentFragment);
    }

    /** Clicks the view with the given id inside the fragment. */
    static void click(BaseFragment f, int id) {
        View v = f.getView().findViewById(id);
        if (v == null) throw new AssertionError("no view " + id + " in " + f);
        v.performClick();
    }

    /** Whether a text view under the root shows exactly this text. */
    static boolean hasText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (hasText(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Lets two seconds of the app's clock pass, as a person pauses between taps (screens take taps again after 1.5 s). */
    static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Waits until the app's background tasks have finished and their results are handled, so none reaches the next test. */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Fixtures.waitFor(() -> !appTaskRunning() && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Whether another thread runs the app's code (threads idling in their own message loop don't count). */
    private static boolean appTaskRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) continue;
            boolean app = false;
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().equals("android.os.MessageQueue")) break;
                app |= frame.getClassName().startsWith("ru.zendavex");
            }
            if (app) return true;
        }
        return false;
    }

    private Home() {
    }
}

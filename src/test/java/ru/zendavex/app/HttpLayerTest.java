/*
 * Tests the request layer under ApiClient. A fresh user is signed in before each test, and tests
 * that need special answers point LPApplication.baseServerApiUrl at a local HttpServer. That
 * server records each call name in seen and returns a scripted body. signedIn and back bracket
 * every test: they save the start status, initialized flag and base URL, restore them afterwards,
 * and stop the local server.
 */
package ru.zendavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.ui.WorksOnServerStub;
import ru.zendavex.utill.AppPreferences;
import ru.zendavex.utill.SessionCookieManager;

/** The HTTP layer under every call signs in again, refreshes the token, stops once for maintenance, and fetches plain pages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class HttpLayerTest {

    static int people;
    final LPApplication app = LPApplication.getInstance();
    String base;
    boolean wasInitialized;
    int status;
    HttpServer other;
    /**
     * Copy-on-write because the server's handler thread appends while the test thread reads and
     * compares the list.
     */
    final List<String> seen = new CopyOnWriteArrayList<>();

    @Before
    public void signedIn() {
        wasInitialized = LPApplication.isInitialized();
        status = app.getStatus();
        String login = "http" + (++people) + "@example.com";
        Fixtures.signIn(login, "Hugo", 1);
        // With the login and password stored as the last user, init() can sign in by itself; the
        // test requires it to return 2 for that start.
        AppPreferences.setLastUserLogin(login);
        AppPreferences.setLastUserLogin2(Fixtures.PASSWORD);
        app.resetInitialized();
        assertEquals(2, app.init());
        // Kept because serveOwn overwrites the static URL; back() writes it back.
        base = LPApplication.baseServerApiUrl;
    }

    @After
    public void back() {
        LPApplication.baseServerApiUrl = base;
        app.setStatus(status);
        if (!wasInitialized) app.resetInitialized();
        if (other != null) other.stop(0);
    }

    /** Points the app at a server of the test's own that answers each a-… call as told. */
    void serveOwn(Function<String, String> answer) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Everything from the last "a-" onward names the call, so /dating/api/a-search gives
            // a-search. A path without "a-" makes substring(-1) throw.
            String name = path.substring(path.lastIndexOf("a-"));
            seen.add(name);
            byte[] body = answer.apply(name).getBytes(StandardCharsets.UTF_8);
            // The length is sent before the body so it matches the bytes written;
            // try-with-resources closes the exchange's stream.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        other.start();
        LPApplication.baseServerApiUrl = "http://127.0.0.1:" + other.getAddress().getPort() + "/dating/api/";
    }

    @Test
    public void lostSessionIsLoggedInAgainAndTheCallGoesThrough() {
        String before = SessionCookieManager.getInstance().currentSession;
        // With the cookies gone, the next call has no session, so the layer must sign in again and
        // keep a new session value.
        SessionCookieManager.getInstance().clearCookies();

        ApiResponse profile = app.getApiClient().loadMyProfile();

        assertTrue(String.valueOf(profile.message), profile.success);
        assertNotNull(SessionCookieManager.getInstance().currentSession);
        assertNotEquals(before, SessionCookieManager.getInstance().currentSession);
    }

    @Test
    public void tokenRequiredIsRefreshedAndRetried() throws Exception {
        // Only a-search before any a-appauth gets errno 24. The expected order is therefore one
        // refused search, one token refresh, then the repeated search answered with errno 0.
        serveOwn(name -> name.startsWith("a-search") && !seen.contains("a-appauth")
                ? "{\"errno\":24,\"error\":\"token\"}" : "{\"errno\":0}");
        ApiResponse r = app.getApiClient().searchUsers(18, 30, 2, false);
        assertTrue(r.success);
        assertEquals(List.of("a-search", "a-appauth", "a-search"), seen);
    }

    @Test
    public void maintenanceOpensTheStubScreenOnce() throws Exception {
        serveOwn(name -> "{\"errno\":1000}");
        // Both calls get errno 1000 and report it as their code. The stub screen's start is
        // posted, hence the looper idle before reading started activities.
        assertEquals(1000, app.getApiClient().searchUsers(18, 30, 2, false).code);
        assertEquals(1000, app.getApiClient().searchUsers(18, 30, 2, false).code);
        shadowOf(Looper.getMainLooper()).idle();
        Intent stub = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WorksOnServerStub.class.getName(), stub.getComponent().getClassName());
        // A null second start shows that two maintenance answers open the stub only once;
        // afterwards the app keeps status -1.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(-1, app.getStatus());
    }

    /** a cookie with an empty value is saved beside the session, and a restart still restores that session */
    @Test
    public void emptyCookieDoesNotLoseTheSavedSession() throws Exception {
        SessionCookieManager cookies = SessionCookieManager.getInstance();
        String session = cookies.currentSession;
        HttpCookie empty = new HttpCookie("lang", "");
        // The empty lang cookie gets the same host and path as the session, so the save and
        // restore handle both together.
        empty.setDomain(new URI(base).getHost());
        empty.setPath("/");
        cookies.getCookieStore().add(new URI(base), empty);
        cookies.saveCookies(true);
        // Clearing the in-memory store means findCookie can only see what restoreCookies reads
        // back from the save.
        cookies.getCookieStore().removeAll();
        cookies.restoreCookies();
        assertEquals(session, cookies.findCookie("ext_session").getValue());
    }

    /** a "get" call hands back the page as it is, not parsed as an API answer */
    @Test
    public void plainGetReturnsTheRawPage() throws Exception {
        serveOwn(name -> "<html>banner</html>");
        // A "get" request hands the body back in the url field instead of parsing it as a JSON API
        // answer.
        ApiResponse page = app.getApiClient().getRequestManager().request(LPApplication.baseServerApiUrl + "a-banner.html", null, 10, "", "get", false);
        assertTrue(page.success);
        assertEquals("<html>banner</html>", page.url);
    }
}

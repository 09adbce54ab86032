package ru.zendavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.gamemeet.datingapp.best.date.R;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.Robolectric;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.ui.LoginAuthorizationActivity;
import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.utill.AppPreferences;

/**
 * What job tests share: other people as other devices talking to the server stand-in over HTTP,
 * signing the app in through its own ApiClient, and waiting on the app's background work.
 */
public final class Fixtures {
    public static final String PASSWORD = "secret1";

    /** Another person's phone: its own session cookie. */
    public static final class Device {
        public final String login;
        String cookie;

        public Device(String login) {
            this.login = login;
        }

        /** GET on the server with this device's session, e.g. call("a-mapi", "snd", "bob", "msg", "hi"). */
        public JSONObject call(String endpoint, String... params) {
            try {
                StringBuilder url = new StringBuilder(TestApp.server.getBaseUrl()).append(endpoint).append('?');
                for (int i = 0; i + 1 < params.length; i += 2) {
                    url.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                            .append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
                }
                HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                String set = c.getHeaderField("Set-Cookie");
                if (set != null && set.startsWith("ext_session=")) cookie = set.split(";")[0];
                try (InputStream in = c.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return new JSONObject(out.toString("UTF-8"));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /** Uploads a picture from this phone to its main album (0) or the numbered album, as a-addfoto(_s) takes it. */
        public Device upload(int album) {
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("name", "")
                    .addFormDataPart(album == 0 ? "addfile" : "addfoto", "p.jpg", RequestBody.create(MediaType.parse("image/jpeg"), jpeg(640, 480)))
                    .build();
            String url = TestApp.server.getBaseUrl() + (album == 0 ? "a-addfoto" : "a-addfoto_s?num=" + album);
            try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).header("Cookie", cookie).post(body).build()).execute()) {
                if (!r.body().string().contains("\"errno\":0")) throw new IllegalStateException("upload failed for " + login);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return this;
        }

        /** Confirms this phone's number as a person would: a-live_sms asks for the code, then sends it back. */
        public Device confirmPhone() {
            call("a-live_sms", "phone", "79123456789");
            call("a-live_sms", "phone", "79123456789", "pin", TestApp.server.getLastCode(login));
            return this;
        }
    }

    /** A plain JPEG picture. */
    public static byte[] jpeg(int width, int height) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Registers someone on the server from another device (city 101 of the server's catalogue). */
    public static Device person(String login, String name, int sex) {
        Device d = new Device(login);
        JSONObject r = d.call("a-register", "login", login, "password", PASSWORD, "name", name, "pol", String.valueOf(sex),
                "bday", "1", "bmonth", "2", "byear", "1995", "looksex", sex == 1 ? "2" : "1", "purp", "1",
                "country", "1", "region", "11", "city", "101", "conditions", "1");
        if (r.optInt("errno") != 0) throw new IllegalStateException("register " + login + ": " + r);
        return d;
    }

    /** Registers someone and signs the app in as that person through the app's own ApiClient. */
    public static Device signIn(String login, String name, int sex) {
        Device d = person(login, name, sex);
        ApiResponse r = LPApplication.getInstance().getApiClient().authorize(login, PASSWORD, false, false, false, false);
        if (!r.success) throw new IllegalStateException("app sign-in " + login + ": " + r.message);
        return d;
    }

    /**
     * Starts the app as a person would after the intro: the launcher runs its start against the
     * server and opens the login choice screen, which is returned.
     */
    public static LoginMainActivity launchToLogin() {
        AppPreferences.markIntroShown();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent login = nextStarted(splash);
        if (login == null) throw new IllegalStateException("the start opened no screen");
        return Robolectric.buildActivity(LoginMainActivity.class, login).setup().get();
    }

    /** Logs in through the launcher and the login screen as a person would; returns what the login screen starts. */
    public static Intent logIn(String login) {
        LoginMainActivity main = launchToLogin();
        main.findViewById(R.id.login_btn_auth).performClick();
        LoginAuthorizationActivity screen = open(nextStarted(main), LoginAuthorizationActivity.class);
        ((EditText) screen.findViewById(R.id.user_login)).setText(login);
        ((EditText) screen.findViewById(R.id.user_password)).setText(PASSWORD);
        screen.findViewById(R.id.login_auth_btn_ok).performClick();
        return nextStarted(screen);
    }

    /** Opens the activity that the intent names, as Android would. */
    public static <T extends Activity> T open(Intent intent, Class<T> expected) {
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    public static boolean waitFor(BooleanSupplier condition) {
        long until = System.nanoTime() + 60_000_000_000L;
        while (System.nanoTime() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** The next activity that this one starts, waiting for the app's background work. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private Fixtures() {
    }
}

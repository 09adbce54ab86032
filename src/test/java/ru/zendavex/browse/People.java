package ru.zendavex.browse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;

/** Other people for the browse tests: a main photo uploaded from their own device (a-addfoto, multipart). */
final class People {
    /** A 1x1 grey PNG. */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABc3UBGAAAAABJRU5ErkJggg==");

    /** Registers someone (a plain login, which is also the public one) with a main photo. */
    static Fixtures.Device withPhoto(String login, String name, int sex) {
        Fixtures.Device d = Fixtures.person(login, name, sex);
        try {
            URL url = new URL(TestApp.server.getBaseUrl() + "a-mountprof?login=" + login + "&password=" + Fixtures.PASSWORD);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
            c = (HttpURLConnection) new URL(TestApp.server.getBaseUrl() + "a-addfoto").openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Cookie", cookie);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
            try (OutputStream out = c.getOutputStream()) {
                out.write(("--xx\r\nContent-Disposition: form-data; name=\"addfile\"; filename=\"a.png\"\r\n"
                        + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(PNG);
                out.write("\r\n--xx--\r\n".getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                in.transferTo(b);
                JSONObject r = new JSONObject(b.toString("UTF-8"));
                if (r.optInt("errno") != 0) throw new IllegalStateException("photo upload: " + r);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return d;
    }

    private People() {
    }
}

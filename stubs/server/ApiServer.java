/*
 * Stand-in for the app's own API server, which can't be had: a small working replacement that does the
 * work in memory (Api, Model). It serves HTTP on 127.0.0.1 and routes on the final a-… segment of the
 * path under any prefix (the app's base is R.string.BASE_SERVER_API_URL, http://127.0.0.1:8089/dating/api/).
 * Every answer is HTTP 200 with a JSON object holding errno (0 success), error and the payload; logon,
 * mountprof and register set the ext_session cookie. It also serves the long-poll URL that
 * a-lpool_init hands out (/lp/<id>/<ts>, held a few seconds) and the images at the URLs it hands out
 * (/img/…: uploaded photos, plain placeholders for the catalogue's gifts, stickers and covers).
 * The catalogue (gifts, stickers, covers, the a-mapi_const dictionary, places for a-geo) is read from
 * stubs/server/catalogue.json; "{base}" in it becomes http://127.0.0.1:<port>.
 * Run on its own: java -cp target/classes:$(cat target/compile-classpath.txt) server.ApiServer [port]
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ApiServer {

    public static final String DEFAULT_CATALOGUE = "stubs/server/catalogue.json";

    private final HttpServer http;
    private final ExecutorService pool;
    private final Api api;
    private final int port;
    private byte[] placeholder;

    /** Starts the server on 127.0.0.1 (port 0: a free one) with the catalogue file at the given path. */
    public ApiServer(int port, String cataloguePath) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = http.getAddress().getPort();
        String base = "http://127.0.0.1:" + this.port;
        String text = new String(Files.readAllBytes(Paths.get(cataloguePath)), StandardCharsets.UTF_8);
        try {
            api = new Api(new JSONObject(text.replace("{base}", base)));
        } catch (JSONException e) {
            throw new IOException("bad catalogue " + cataloguePath, e);
        }
        api.base = base;
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port, DEFAULT_CATALOGUE);
    }

    public int getPort() {
        return port;
    }

    /** The base the app is pointed at (BASE_SERVER_API_URL or lpsettings/last_base_url). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + port + "/dating/api/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** How long a long poll is held when there is nothing to send. */
    public void setPollHoldMillis(long millis) {
        api.holdMillis = millis;
    }

    // For tests only: these are plain calls on the server object, never reachable over HTTP.

    public void setBalance(String login, int balance) {
        api.setBalance(login, balance);
    }

    public void setPremium(String login, long untilUnixSeconds) {
        api.setPremium(login, untilUnixSeconds);
    }

    /** Dates the account's registration back (unix s), as for someone who signed up days ago. */
    public void setRegTime(String login, long unixSeconds) {
        api.setRegTime(login, unixSeconds);
    }

    public void setKarma(String login, int karma) {
        api.setKarma(login, karma);
    }

    /** A running promo campaign in the constants (a-mapi_const); id 0 ends it. */
    public void setCampaign(int id, String title, String ask) {
        api.setCampaign(id, title, ask);
    }

    /** While on, every call answers errno 1000, as the server does during maintenance. */
    public void setMaintenance(boolean on) {
        api.maintenance = on;
    }

    /** The code a-reminder or a-live_sms would have sent by e-mail or SMS, or the last captcha picture shows. */
    public String getLastCode(String login) {
        return api.lastCode(login);
    }

    /** A password-protected (or open, password null) album; the app has no call that makes one. */
    public int addAlbum(String login, String name, String password) {
        return api.addAlbum(login, name, password);
    }

    /** An event that the server's own side raises (banner, payment, webpage, deeplink …): in the profile and the long poll. */
    public long addEvent(String login, JSONObject attach) {
        try {
            return api.addEvent(login, attach);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The complaints a-comp took, oldest first: {from, login, co, comm}. */
    public JSONArray getComplaints() {
        return api.complaints();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        ApiServer server = new ApiServer(port, args.length > 1 ? args[1] : DEFAULT_CATALOGUE);
        System.out.println("ApiServer listening on " + server.getBaseUrl());
    }

    // ---------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/img/")) {
                image(ex, path);
                return;
            }
            if (path.startsWith("/lp/")) {
                String[] p = path.split("/");
                send(ex, 200, "application/json; charset=utf-8",
                        api.poll(p.length > 2 ? p[2] : "", p.length > 3 ? p[3] : "0").toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            String[] segs = path.split("/");
            int k = -1;
            for (int i = 0; i < segs.length; i++) {
                if (segs[i].startsWith("a-")) {
                    k = i;
                }
            }
            if (k < 0) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Api.Req r = new Api.Req();
            r.name = segs[k];
            r.sub = String.join("/", java.util.Arrays.copyOfRange(segs, k + 1, segs.length));
            parseQuery(r, ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                byte[] body = readAll(ex.getRequestBody());
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("multipart/")) {
                    parseMultipart(r, body, type);
                } else {
                    parseQuery(r, new String(body, StandardCharsets.UTF_8));
                }
            }
            String cookies = ex.getRequestHeaders().getFirst("Cookie");
            if (cookies != null) {
                for (String c : cookies.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && (kv[0].equals("ext_session") || kv[0].equals("dev_session"))) {
                        r.session = kv[1];
                    }
                }
            }
            JSONObject out;
            try {
                out = api.handle(r);
            } catch (RuntimeException | JSONException e) {
                e.printStackTrace();
                out = new JSONObject().put("errno", 99).put("error", "Server error: " + e);
            }
            if (r.setCookie != null) {
                ex.getResponseHeaders().add("Set-Cookie", "ext_session=" + r.setCookie + "; Path=/");
            }
            send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Adds the pairs of a query string; a key may repeat, an empty pair ("&&") is skipped. */
    private static void parseQuery(Api.Req r, String query) {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            String key = decode(kv[0]);
            String value = kv.length > 1 ? decode(kv[1]) : "";
            r.q.computeIfAbsent(key, x -> new ArrayList<>()).add(value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;           // a stray "%": taken as it stands
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** multipart/form-data: text parts join the query pairs, file parts go to r.files by part name. */
    private static void parseMultipart(Api.Req r, byte[] body, String type) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) {
            return;
        }
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 > body.length || body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(body, crlf2, start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2;    // the CRLF before the delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
            Matcher n = NAME.matcher(head.replaceAll("filename=\"[^\"]*\"", ""));
            String name = n.find() ? n.group(1) : "";
            if (FILENAME.matcher(head).find()) {
                r.files.put(name, data);
            } else {
                r.q.computeIfAbsent(name, x -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    /** A plain light grey square as PNG. */
    private static byte[] grayPng(int size) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);                               // filter: none
            for (int x = 0; x < size; x++) {
                raw.write(0xc0);                        // grey level
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 0);
        chunk(png, "IHDR", ihdr.array());
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(idat)) {
            z.write(raw.toByteArray());
        }
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** /img/p/<size>_<id>.jpg (or @<id>.jpg): an uploaded photo; any other /img/ path: a plain placeholder. */
    private void image(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("/img/p/")) {
            String last = path.substring(path.lastIndexOf('/') + 1);
            last = last.substring(Math.max(last.lastIndexOf('_'), last.lastIndexOf('@')) + 1);
            Matcher m = Pattern.compile("^(\\d+)").matcher(last);
            byte[] data = m.find() ? api.photoData(Integer.parseInt(m.group(1))) : null;
            if (data == null) {
                send(ex, 404, "text/plain", "no such photo".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, (data[0] & 0xff) == 0x89 ? "image/png" : "image/jpeg", data);
            }
            return;
        }
        synchronized (this) {
            if (placeholder == null) {
                placeholder = grayPng(64);
            }
        }
        send(ex, 200, "image/png", placeholder);
    }
}

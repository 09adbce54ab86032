/*
 * Stand-in for the app's own API server (see ApiServer): the endpoints, answered from the in-memory
 * records of Model. Endpoint names, parameters and response shapes follow the client
 * (ru.zendavex.backend.ApiClient, ru.zendavex.utill.RequestManager, the data classes' JSON parsing).
 * Payments answer unpaid, and nothing here grants a balance, premium or karma.
 */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Model.Account;
import server.Model.Album;
import server.Model.GeoChat;
import server.Model.GeoMessage;
import server.Model.Gift;
import server.Model.Like;
import server.Model.Message;
import server.Model.Photo;
import server.Model.View;

/**
 * Every entry point that reads or changes state is synchronized on this object, so requests run
 * one at a time. The poll method waits on the same monitor, and push, logout and deleteAccount
 * call notifyAll to wake it. All accounts, sessions, photos, messages, chats, likes, views and
 * gifts live only in the maps and lists below. Accounts are never removed from the accounts map;
 * deletion only sets a flag.
 */
class Api {

    /** One API request: the a-… name, the path after it, the query (and multipart text) pairs, uploaded files. */
    static class Req {
        /**
         * The request name is switched on in handle, for example "a-logon" or "a-mapi".
         */
        String name;
        /**
         * Holds the path after the name: edit takes its block from it, and mapPos parses the x-/y-
         * position out of it.
         */
        String sub = "";
        /**
         * Insertion order is kept, so edit and attachments see keys in the order they were sent.
         * Each key holds every value sent for it; p reads the first one, while payment reads the
         * last "service".
         */
        Map<String, List<String>> q = new LinkedHashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        /**
         * The cookie token that handle looks up in sessions. A missing or unknown token leaves me
         * null.
         */
        String session;
        Account me;
        /**
         * Set by startSession and oauth when a new session token is issued, for the caller of
         * handle to hand back to the client.
         */
        String setCookie;

        String p(String key) {
            // A key that is absent, or one that has an empty value list, both give null.
            List<String> v = q.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String p(String key, String def) {
            String v = p(key);
            return v == null ? def : v;
        }

        long l(String key, long def) {
            // Any failure falls back to def: an absent key (trim on null), text such as "4x", or a
            // value outside the long range. For example, " 42 " gives 42.
            try {
                return Long.parseLong(p(key).trim());
            } catch (Exception e) {
                return def;
            }
        }

        int i(String key, int def) {
            // The cast keeps only the low 32 bits. For example, 4294967297 becomes 1, and
            // 3000000000 becomes -1294967296.
            return (int) l(key, def);
        }
    }

    /**
     * Plain logins are 3 to 17 characters of letters, digits, underscore, dot and hyphen.
     * Registration checks a login against this unless it is taken as an e-mail.
     */
    private static final Pattern LOGIN = Pattern.compile("[A-Za-z0-9_.\\-]{3,17}");
    /**
     * A message attachment key is a kind followed by an index, for example image2 or stick5. The
     * index only orders the attachments.
     */
    private static final Pattern ATTACH = Pattern.compile("(image|stick)(\\d+)");

    /**
     * Read throughout the class: "const" is served by a-mapi_const and holds sticker, gift and
     * rule data; "geo" holds the places; "prices" holds service costs.
     */
    final JSONObject catalogue;
    /**
     * Prefix for every URL handed out: photos, the long-poll address and captcha pictures.
     */
    String base = "";
    long holdMillis = 5000;
    /**
     * When true, handle answers errno 1000 before it looks at the session or the name.
     */
    boolean maintenance;

    private final Random random = new Random();
    /**
     * Photo ids start at 1 because 0 stands for no photo: photoUrl gives "" for 0, and an avatar,
     * cover or geo avatar of 0 means none is set.
     */
    private int nextAccount = 1001, nextPhoto = 1, nextEvent = 1, nextAlbum = 100;
    /**
     * nextMuid numbers private messages and chat messages alike. seq numbers pushed updates for
     * all accounts together, so one poll ts can be compared with any account's updates.
     */
    private long nextMuid = 1, seq = 0, nextChat = 1;
    /**
     * Insertion order makes byLogin return the earliest account that matches, and makes search and
     * gallery see accounts in registration order before they sort.
     */
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    /**
     * One account may hold several tokens. startSession adds a token and never removes the older
     * ones.
     */
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, String> pendingSocial = new HashMap<>();     // session -> social key
    private final Map<String, Object[]> pollers = new HashMap<>();         // key -> {account id, session}
    /**
     * Photos of all owners keyed by id. photoData serves the bytes, and own() checks ownership
     * against it.
     */
    private final Map<Integer, Photo> photos = new HashMap<>();
    /**
     * Kept in send order. Conversation lists, unread counts, restrictions and flood checks all
     * scan it from the start.
     */
    private final List<Message> messages = new ArrayList<>();
    private final Map<Long, GeoChat> chats = new LinkedHashMap<>();
    private final List<Gift> gifts = new ArrayList<>();
    /**
     * At most one Like per ordered pair of accounts. like() keeps the list ordered by the time
     * each vote last changed.
     */
    private final List<Like> likes = new ArrayList<>();
    /**
     * Appended on every profile visit, so one viewer may appear many times. viewers() reduces them
     * to the latest visit per viewer.
     */
    private final List<View> views = new ArrayList<>();
    private final List<JSONObject> complaints = new ArrayList<>();
    private JSONObject campaign;                                             // a running promo campaign, or null

    Api(JSONObject catalogue) {
        this.catalogue = catalogue;
    }

    // ---------------------------------------------------------------------------------------------
    // dispatch

    synchronized JSONObject handle(Req r) throws JSONException {
        // The order matters. Maintenance answers before anything else. The session is resolved
        // next, so even the public calls below know who is calling. Only then are the names that
        // need a signed-in account reached. An account's lastSeen is refreshed on every request it
        // makes, including ones with unknown names.
        if (maintenance) {
            return err(1000, "Works on server");
        }
        Integer id = r.session == null ? null : sessions.get(r.session);
        r.me = id == null ? null : accounts.get(id);
        if (r.me != null) {
            r.me.lastSeen = Model.now();
        }
        switch (r.name) {
            case "a-logon": return logon(r, true);
            case "a-mountprof": return logon(r, false);
            // A register call that carries info only fetches the form, answering with an empty
            // blocks list, and creates nothing.
            case "a-register": return r.p("info") != null ? ok().put("blocks", new JSONArray()) : register(r);
            case "a-oauth_token": return oauth(r);
            case "a-reminder": return reminder(r);
            case "a-accdelreq": return deleteAccount(r);
            case "a-logout": return logout(r);
            // The constants are copied through a string round trip, so adding errno and campaign
            // never writes into the shared catalogue. putOpt leaves out campaign while it is null.
            case "a-mapi_const": return new JSONObject(catalogue.getJSONObject("const").toString()).put("errno", 0).putOpt("campaign", campaign);
            case "a-geo": return geo(r);
            case "a-appauth":
            case "a-statistics":
            case "a-review": return ok();
        }
        // Every name below needs a signed-in account. Unknown names fall through to errno 404 only
        // after this check, so a caller without a session gets errno 1 for them.
        if (r.me == null) {
            return err(1, "Authorization required");
        }
        Account me = r.me;
        switch (r.name) {
            case "a-mapi_init": return ok();
            case "a-myprofile": return myProfile(me);
            case "a-editpass": return editPass(r);
            case "a-live_sms": return liveSms(r);
            case "a-edit": return edit(r);
            case "a-status": me.status = r.p("status", ""); return ok();
            case "a-invisible": me.invisible = r.i("enable", 0) != 0; return ok();
            case "a-setnotify": me.notify.put(r.p("notify", ""), r.p("val", "")); return ok();
            case "a-mappos": return mapPos(r);
            case "a-page": return page(r);
            case "a-myalbum":
            case "a-myfoto": return albums(me, me).put("photos", photosJson(me, me)).put("ava_idx", avaIdx(me, me));
            case "a-photo": return photo(r);
            case "a-addfoto": return upload(r, true);
            case "a-addfoto_s": return upload(r, false);
            case "a-delfoto":
            case "a-delfoto_s": return deletePhoto(r);
            case "a-tumb": return albumCover(r);
            case "a-mainfoto": return mainPhoto(r);
            case "a-hidefoto": return hidePhoto(r);
            case "a-search": return search(r);
            case "a-swgallery": return gallery(r);
            case "a-look": return look(r);
            case "a-likes": return like(r);
            // A complaint is only recorded, with the sender's login, and can be read back through
            // complaints().
            case "a-comp": complaints.add(new JSONObject().put("from", me.login).put("login", r.p("login", "")).put("co", r.i("co", 0)).put("comm", r.p("comm", ""))); return ok();
            case "a-giftcat": return giftCat(r);
            case "a-events": return events(r);
            case "a-phbimport": return ok();
            case "a-mapi": return mapi(r);
            case "a-gchat": return gchat(r);
            case "a-lpool_init": return lpoolInit(r);
            case "a-mapi_payment": return payment(r);
            case "a-payment": return err(3, "This payment method is not available");
            case "a-plcard": return ok();
        }
        return err(404, "Unknown method " + r.name);
    }

    // ---------------------------------------------------------------------------------------------
    // helpers

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("errno", 0);
    }

    static JSONObject err(int errno, String error) throws JSONException {
        // Every error has this shape. Callers add fields such as "field", "attempt" or "detail" to
        // the returned object.
        return new JSONObject().put("errno", errno).put("error", error);
    }

    static long crc(String s) {
        // The result is the unsigned CRC32 of the UTF-8 bytes, 0 to 4294967295. Callers compare
        // its decimal form with a parameter.
        CRC32 crc = new CRC32();
        crc.update(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return crc.getValue();
    }

    private String token() {
        // Masking with Long.MAX_VALUE makes each half non-negative. There is no zero padding, so a
        // token is 2 to 32 hex digits long.
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    Account byLogin(String login) {
        if (login == null || login.isEmpty()) {
            return null;
        }
        for (Account a : accounts.values()) {
            // Both the login and the e-mail match, ignoring case. Deleted accounts are found too;
            // live() is the variant that skips them.
            if (login.equalsIgnoreCase(a.login) || a.email != null && login.equalsIgnoreCase(a.email)) {
                return a;
            }
        }
        return null;
    }

    private Account live(String login) {
        Account a = byLogin(login);
        return a == null || a.deleted ? null : a;
    }

    private String startSession(Req r, Account a) {
        String s = token();
        // The new token is added next to any earlier ones, so older sessions of the account keep
        // working.
        sessions.put(s, a.id);
        r.setCookie = s;
        a.lastSeen = Model.now();
        return s;
    }

    String photoUrl(int photoId) {
        // For example, id 7 gives base + "/img/p/@7.jpg"; id 0 gives an empty string.
        return photoId == 0 ? "" : base + "/img/p/@" + photoId + ".jpg";
    }

    private JSONObject photoJson(Photo p) throws JSONException {
        return new JSONObject().put("id", p.id).put("url", photoUrl(p.id)).put("name", p.name).put("intim", 0).put("state", p.state);
    }

    private List<Photo> visible(Account u, Account viewer, List<Photo> list) {
        List<Photo> out = new ArrayList<>();
        for (Photo p : list) {
            // State 2 is what hidePhoto sets. Such photos are left out for everyone except their
            // owner.
            if (u == viewer || p.state != 2) {
                out.add(p);
            }
        }
        return out;
    }

    private JSONArray photosJson(Account u, Account viewer) throws JSONException {
        JSONArray a = new JSONArray();
        for (Photo p : visible(u, viewer, u.main.photos)) {
            a.put(photoJson(p));
        }
        return a;
    }

    private int avaIdx(Account u, Account viewer) {
        // The index is taken within the list that this viewer actually sees. For example, with
        // main photos 3, 5 and 9, where 5 is hidden and the avatar is 9, others get 1 and the
        // owner gets 2. If the avatar is hidden or missing, the index is 0, the first shown photo.
        List<Photo> list = visible(u, viewer, u.main.photos);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == u.avatarId) {
                return i;
            }
        }
        return 0;
    }

    private JSONObject albumJson(Album al, boolean withPhotos, Account u, Account viewer) throws JSONException {
        JSONObject o = new JSONObject().put("id", al.id).put("name", al.name).put("intim", 0)
                .put("locked", al.password != null ? 1 : 0).put("cover", photoUrl(al.coverId)).put("cover_id", al.coverId);
        if (withPhotos) {
            JSONArray a = new JSONArray();
            for (Photo p : visible(u, viewer, al.photos)) {
                a.put(photoJson(p));
            }
            o.put("foto", a);
        }
        return o;
    }

    private JSONObject albums(Account u, Account viewer) throws JSONException {
        JSONArray a = new JSONArray();
        for (Album al : u.albums.values()) {
            // The owner gets the photos of every album. Others get photos only for albums without
            // a password; a-photo with the password opens a locked one.
            a.put(albumJson(al, u == viewer || al.password == null, u, viewer));
        }
        return ok().put("albums", a);
    }

    /**
     * For each month, the second number is the day on which the next sign begins. For example, {3,
     * 21} means Aries starts on 21 March.
     */
    private static final int[][] ZODIAC = {{1, 20}, {2, 19}, {3, 21}, {4, 20}, {5, 21}, {6, 21}, {7, 23}, {8, 23}, {9, 23}, {10, 23}, {11, 22}, {12, 22}};

    /** 1 Aries … 12 Pisces. */
    static int zodiac(int day, int month) {
        // The day itself is not checked, so day 0 simply counts as before the change date.
        if (month < 1 || month > 12) {
            return 0;
        }
        // sign that starts in this month (Aries starts in March)
        int sign = ((month + 9) % 12) + 1;
        // sign is the sign that begins this month, and (sign + 10) % 12 + 1 is the one before it.
        // For March, sign is 1: day 21 or later gives 1, Aries, and earlier gives 12, Pisces. For
        // January, sign is 11: day 19 gives (21 % 12) + 1 = 10, Capricorn.
        return day >= ZODIAC[month - 1][1] ? sign : (sign + 10) % 12 + 1;
    }

    private JSONObject location(int code) {
        // Countries, regions and cities share one code space in the "geo" list. The level is told
        // by the fields present: code_region marks a city, code_country alone a region, and
        // neither a country. A code that is not found, or a missing list, gives null.
        JSONArray geo = catalogue.optJSONArray("geo");
        for (int i = 0; geo != null && i < geo.length(); i++) {
            if (geo.optJSONObject(i).optInt("code") == code) {
                return geo.optJSONObject(i);
            }
        }
        return null;
    }

    private String locName(int code) {
        JSONObject o = location(code);
        return o == null ? "" : o.optString("name", "");
    }

    /** Distance in metres between two a-mappos points (world pixels at zoom 20). */
    static long distance(long x1, long y1, long x2, long y2) {
        // The world is 256 × 2^20 = 268435456 pixels wide. The latitude is taken from the mean y
        // by the inverse Mercator formula, and the scale there is the equator length over the
        // world width times cos(latitude). At the equator that is about 0.1493 m per pixel, so
        // points 1000 pixels apart come out at 149 m. The whole distance uses the scale of the
        // mean latitude only.
        double world = 256.0 * (1 << 20);
        double lat = 2 * Math.atan(Math.exp(Math.PI * (1 - 2 * ((y1 + y2) / 2.0) / world))) - Math.PI / 2;
        double metresPerPixel = 40075016.686 / world * Math.cos(lat);
        return Math.round(Math.hypot(x1 - x2, y1 - y2) * metresPerPixel);
    }

    private boolean liked(int from, int to) {
        for (Like l : likes) {
            // Only kind 1 counts as a like. like() stores every other vote as kind 2.
            if (l.from == from && l.to == to && l.kind == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without premium or a mutual like, only someone the other person is looking for, or has already
     * written to, may write to them: block_code 1 with block_msg (what they look for, then why).
     */
    private String restriction(Account viewer, Account u) {
        // null means writing is allowed. That holds for premium accounts, for a mutual like, when
        // the other person looks for any sex (lookSex other than 1 or 2), and when they look for
        // the writer's sex.
        if (viewer.elite() || liked(viewer.id, u.id) && liked(u.id, viewer.id) || u.lookSex != 1 && u.lookSex != 2 || u.lookSex == viewer.sex) {
            return null;
        }
        for (Message m : messages) {
            // An earlier message from u to viewer also lifts the restriction, so a reply is always
            // possible.
            if (m.from == u.id && m.to == viewer.id) {
                return null;
            }
        }
        return "Looking for " + (u.lookSex == 1 ? "men" : "women") + "\nOnly premium members can write to people who are not looking for them";
    }

    private Like vote(int from, int to) {
        for (Like l : likes) {
            // Returns the vote of either kind, or null. like() reuses this record, so each ordered
            // pair has at most one.
            if (l.from == from && l.to == to) {
                return l;
            }
        }
        return null;
    }

    private int folder(Account owner, Account other) {
        // Folders are set through a-mapi: 2 for fav and 3 for blk; res removes the entry, which
        // reads as 0.
        Integer f = owner.folders.get(other.id);
        return f == null ? 0 : f;
    }

    /** The U object of user u as seen by viewer (viewer null: own profile). */
    JSONObject user(Account u, Account viewer) throws JSONException {
        // A null viewer is treated as the owner for photo visibility. It also leaves out lastvisit
        // and all of the per-pair fields below. "photo" counts the main photos this viewer can
        // see. "birth" is empty while byear is 0.
        JSONObject o = new JSONObject();
        o.put("login", u.login).put("foto", photoUrl(u.avatarId)).put("photos", photosJson(u, viewer == null ? u : viewer))
                .put("ava_idx", avaIdx(u, viewer == null ? u : viewer)).put("photo", visible(u, viewer == null ? u : viewer, u.main.photos).size())
                .put("name", u.name).put("nick", u.nick).put("status", u.status).put("sex", u.sex).put("orient", u.orient)
                .put("age", u.age()).put("zodiac", zodiac(u.bday, u.bmonth))
                .put("birth", u.byear == 0 ? "" : String.format(Locale.US, "%02d.%02d.%04d", u.bday, u.bmonth, u.byear))
                .put("client", 2).put("country", u.country).put("region", u.region).put("city", u.city)
                .put("country_n", locName(u.country)).put("region_n", locName(u.region)).put("city_n", locName(u.city))
                .put("intim", 0).put("elite", u.elite() ? 1 : 0).put("karma", u.karma).put("subscribers", 0)
                .put("avaurl", photoUrl(u.geoAvaId)).put("purp", u.purp).put("looksex", u.lookSex);
        boolean hasGifts = false;
        for (Gift g : gifts) {
            // gifts is a flag, 1 when any gift was sent to u, not a count.
            hasGifts |= g.to == u.id;
        }
        o.put("gifts", hasGifts ? 1 : 0);
        if (u.hasPos) {
            o.put("map_x", u.mapX).put("map_y", u.mapY);
        }
        JSONObject blocks = new JSONObject();
        for (Map.Entry<String, Map<String, String>> b : u.blocks.entrySet()) {
            blocks.put(b.getKey(), new JSONObject(b.getValue()));
        }
        o.put("blocks", blocks);
        // lastvisit is sent only for an offline account and only when some viewer is given. The
        // owner viewing their own page through a-page also gets it.
        if (!u.online() && !(viewer == null)) {
            o.put("lastvisit", u.lastSeen);
        }
        if (u.deleted) {
            o.put("deleted", 1);
        }
        if (viewer != null && viewer != u) {
            if (u.hasPos && viewer.hasPos) {
                o.put("distance", distance(u.mapX, u.mapY, viewer.mapX, viewer.mapY));
            }
            // in and out count the messages in each direction between the two, and unread counts
            // only incoming messages that viewer has not read yet.
            int in = 0, out = 0, unread = 0;
            for (Message m : messages) {
                if (m.from == u.id && m.to == viewer.id) {
                    in++;
                    unread += m.read ? 0 : 1;
                } else if (m.from == viewer.id && m.to == u.id) {
                    out++;
                }
            }
            int fid = folder(viewer, u);
            o.put("own_like", liked(viewer.id, u.id) ? 1 : 0).put("usr_like", liked(u.id, viewer.id) ? 1 : 0)
                    .put("newmess", unread).put("inmess", in).put("outmess", out).put("fid", fid)
                    .put("favor", fid == 2 ? 1 : 0).put("anonim", 0).put("block_code", restriction(viewer, u) == null ? 0 : 1);
            // restriction runs again here, and each call rescans messages, so its answer is the
            // same as for block_code.
            if (restriction(viewer, u) != null) {
                o.put("block_msg", restriction(viewer, u));
            }
        }
        return o;
    }

    private JSONObject counts(Account me) throws JSONException {
        // Seconds are used here, since the look windows subtract 86400 per day from Model.now().
        long now = Model.now();
        int newmess = 0, chatmess = 0, likeNew = 0, likeSelf = 0, likeMe = 0, mutual = 0, mutualNew = 0;
        for (Message m : messages) {
            newmess += m.to == me.id && !m.read ? 1 : 0;
        }
        for (GeoChat c : chats.values()) {
            if (c.members.contains(me.id)) {
                chatmess += unread(c, me);
            }
        }
        for (Like l : likes) {
            if (l.kind != 1) {
                continue;
            }
            if (l.to == me.id) {
                likeMe++;
                // A like counts as new when it is later than the last time the account opened the
                // "liked me" list (look time 4).
                likeNew += l.time > me.lastLikeSeen ? 1 : 0;
                if (liked(me.id, l.from)) {
                    mutual++;
                    // liked(me.id, l.from) was just true, so vote finds a record here and back is
                    // never null. A mutual pair counts as new when the later of the two like times
                    // is after the last time the mutual list was opened (look time 6).
                    Like back = vote(me.id, l.from);
                    mutualNew += Math.max(l.time, back.time) > me.lastMutualSeen ? 1 : 0;
                }
            } else if (l.from == me.id) {
                likeSelf++;
            }
        }
        // look_new starts one second after lastLookSeen, because viewers() counts views at or
        // after since. A view made in the same second the list was opened is therefore not new.
        // Both pstn_site and pstn_city carry pstnSite.
        return new JSONObject().put("newmess", newmess).put("chatmess", chatmess)
                .put("look_new", viewers(me, me.lastLookSeen + 1).size()).put("look_day", viewers(me, now - 86400).size())
                .put("look_week", viewers(me, now - 7 * 86400).size()).put("look_month", viewers(me, now - 30 * 86400).size())
                .put("like_new", likeNew).put("like_self", likeSelf).put("like_me", likeMe)
                .put("mutual", mutual).put("mutual_new", mutualNew).put("pstn_site", me.pstnSite).put("pstn_city", me.pstnSite);
    }

    /** Distinct accounts that viewed me since the given time, latest view first. */
    private List<Account> viewers(Account me, long since) {
        // A later view of the same viewer overwrites the earlier time. views is appended in time
        // order, so the map ends with each viewer's latest visit. For example, views by 5 at 100,
        // 7 at 150 and 5 at 200 give [5, 7].
        Map<Integer, Long> last = new HashMap<>();
        for (View v : views) {
            if (v.viewed == me.id && v.time >= since) {
                last.put(v.viewer, v.time);
            }
        }
        List<Integer> ids = new ArrayList<>(last.keySet());
        ids.sort((a, b) -> Long.compare(last.get(b), last.get(a)));
        List<Account> out = new ArrayList<>();
        for (Integer id : ids) {
            Account a = accounts.get(id);
            // Viewers whose accounts are deleted are dropped after sorting, so the counts in
            // counts() leave them out too.
            if (a != null && !a.deleted) {
                out.add(a);
            }
        }
        return out;
    }

    private JSONObject myProfile(Account me) throws JSONException {
        JSONObject o = user(me, null);
        // elite_trial is 1 only while eliteUntil is 0, an account that has never had premium.
        // likesblocked is 1 for every non-premium account.
        o.put("errno", 0).put("live", me.live ? 1 : 0).put("phone", me.phone.isEmpty() ? 0 : 1).put("invisible", me.invisible ? 1 : 0)
                .put("elite_trial", me.eliteUntil == 0 ? 1 : 0).put("elite_t", me.eliteUntil).put("regdate", me.regTime).put("rank", 0).put("campaign", me.campaign)
                .put("design_avatar", 0).put("free_karma", me.freeKarma).put("avaurl_moder", 0)
                .put("likesblocked", me.elite() ? 0 : 1).put("counts", counts(me)).put("card_mask", "");
        JSONObject settings = new JSONObject();
        for (String k : new String[]{"keeponline", "pushbegin", "pushend", "pushnotify", "pushsound", "emailnotify", "emailscribe"}) {
            // A setting never saved reads as 0. edit's "settings" block fills these keys.
            settings.put(k, me.settings.containsKey(k) ? me.settings.get(k) : 0);
        }
        o.put("settings", settings);
        // The balance goes inside the blocks object that user() built, under
        // blocks.balance.balance.
        o.getJSONObject("blocks").put("balance", new JSONObject().put("balance", me.balance));
        o.put("mysticks", new JSONArray(new ArrayList<>(me.sticks)));
        o.put("events", new JSONArray(me.events));
        return o;
    }

    // ---------------------------------------------------------------------------------------------
    // long poll and events

    private void push(Account a, JSONObject update) {
        // seq is shared by all accounts and only grows, so a poller's ts stays comparable with any
        // later update. Only the newest 300 updates are kept, so a poll with a very old ts misses
        // the dropped ones. notifyAll wakes every waiting poll, and each one rechecks its own
        // account.
        a.updates.add(new Object[]{++seq, update});
        if (a.updates.size() > 300) {
            a.updates.remove(0);
        }
        notifyAll();
    }

    private void pushCounts(Account a) throws JSONException {
        JSONObject c = counts(a);
        // Only the four counters the client shows as badges are pushed, not the whole counts
        // object.
        push(a, new JSONObject().put("count", new JSONObject().put("newmess", c.get("newmess")).put("chatmess", c.get("chatmess"))
                .put("like_new", c.get("like_new")).put("look_new", c.get("look_new"))));
    }

    private JSONObject event(Account to, Account from, JSONObject attach) throws JSONException {
        // Event ids come from one counter shared by all accounts, so a-events can remove an event
        // by id alone.
        JSONObject ev = new JSONObject().put("id", nextEvent++).put("time", Model.now());
        if (from != null) {
            // prof describes the sender and is left out when there is none, as for user_ava and
            // addEvent.
            ev.put("prof", new JSONObject().put("uid", from.id).put("foto", photoUrl(from.avatarId)).put("login", from.login)
                    .put("name", from.name).put("sex", from.sex).put("elite", from.elite() ? 1 : 0).put("avatarURL", photoUrl(from.avatarId)));
        }
        if (attach != null) {
            ev.put("attach", attach);
        }
        // The event stays in the account's list, which myProfile reports, until a-events removes
        // it by id. It is also pushed to a waiting poll.
        to.events.add(ev);
        push(to, new JSONObject().put("event", ev));
        return ev;
    }

    private JSONObject lpoolInit(Req r) throws JSONException {
        String key = token();
        // The key remembers the session, so a logout of that session, or deleting the account,
        // drops this poller. The returned ts is the current seq, so the first poll only gets
        // updates pushed after this call.
        pollers.put(key, new Object[]{r.me.id, r.session});
        return ok().put("id", key).put("ts", seq).put("url", base + "/lp");
    }

    /** The poll URL handed out by a-lpool_init: held up to holdMillis, answering ts and updates. */
    synchronized JSONObject poll(String key, String ts) throws JSONException {
        // Example: with ts "41" and updates at seq 40, 42 and 43, the answer holds 42 and 43 and
        // ts "43"; the client sends that ts next.
        Object[] p = pollers.get(key);
        if (p == null || accounts.get((Integer) p[0]) == null) {
            // An unknown key, including one dropped by logout or account deletion, answers errno 2
            // at once, echoing the ts with no updates.
            return err(2, "Unknown key").put("ts", ts).put("updates", new JSONArray());
        }
        Account a = accounts.get((Integer) p[0]);
        long since;
        try {
            since = Long.parseLong(ts);
        } catch (NumberFormatException e) {
            // A ts that cannot be parsed counts as now, so only updates pushed while waiting are
            // returned.
            since = seq;
        }
        long deadline = java.time.Instant.now().toEpochMilli() + holdMillis;
        JSONArray out = new JSONArray();
        while (true) {
            for (Object[] u : a.updates) {
                if ((Long) u[0] > since) {
                    out.put(u[1]);
                }
            }
            long left = deadline - java.time.Instant.now().toEpochMilli();
            // The wait ends as soon as something newer than since is found, at the deadline, or
            // once the key is gone.
            if (out.length() > 0 || left <= 0 || !pollers.containsKey(key)) {
                break;
            }
            try {
                // wait releases the monitor, so other requests, and the pushes that end this wait,
                // can run meanwhile. Each wakeup scans the updates again.
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
        }
        a.lastSeen = Model.now();
        return ok().put("ts", String.valueOf(seq)).put("updates", out);
    }

    private JSONObject events(Req r) throws JSONException {
        // A missing or unparsable id reads as 0, and the search goes on with that id.
        long id = r.l("id", 0);
        for (JSONObject ev : r.me.events) {
            if (ev.optLong("id") == id) {
                // Removing inside the loop is followed at once by return, so the iteration never
                // continues after the change.
                r.me.events.remove(ev);
                return ok();
            }
        }
        return err(2, "No such event");
    }

    // ---------------------------------------------------------------------------------------------
    // accounts and sessions

    private JSONObject logon(Req r, boolean checkSum) throws JSONException {
        // The code branch comes first: a code from a-reminder signs in without a password and is
        // used up on success. A code that was never issued, because the stored code is null,
        // always fails.
        String login = r.p("login", "");
        Account a = live(login);
        if (r.p("code") != null) {
            if (a == null || a.code == null || !a.code.equals(r.p("code"))) {
                return err(1, "Wrong code");
            }
            a.code = null;
            startSession(r, a);
            return ok().put("login", a.login);
        }
        String password = r.p("password", "");
        // The checksum is checked only when the client sends iphone. It must equal the decimal CRC
        // of the typed login, the password and a fixed suffix, joined by dots. a-mountprof passes
        // checkSum false and skips it.
        if (checkSum && r.p("iphone") != null && !r.p("iphone").equals(String.valueOf(crc(login + "." + password + ".reg-mediaphone")))) {
            return err(3, "Checksum mismatch").put("field", "iphonecrc");
        }
        if (a == null || !a.password.equals(password)) {
            // An unknown login always reports attempt 1. A known one counts up. max_fail 5 is only
            // reported, and success below resets the count to 0.
            int attempt = a == null ? 1 : ++a.failedLogons;
            return err(1, "Wrong login or password").put("attempt", attempt).put("max_fail", 5);
        }
        a.failedLogons = 0;
        startSession(r, a);
        return ok().put("login", a.login);
    }

    private JSONObject register(Req r) throws JSONException {
        // Without a login this is a registration after an unregistered oauth call: the login and
        // password checks are skipped, and a login and password are generated below.
        String login = r.p("login");
        String password = r.p("password");
        String email = null;
        if (login != null) {
            // A value with an @ that is not its first character, and no longer than 64, is taken
            // as an e-mail. The account then gets the login "u" plus its id.
            if (login.contains("@") && login.length() <= 64 && login.indexOf('@') > 0) {
                email = login;
                login = null;
            } else if (!LOGIN.matcher(login).matches()) {
                return err(3, "Invalid login").put("field", "login");
            }
            if (byLogin(email != null ? email : login) != null) {
                return err(4, "User exists");
            }
            if (password == null || password.length() < 4) {
                return err(5, "Invalid password").put("field", "password");
            }
        }
        String name = r.p("name", "").trim();
        if (name.isEmpty() || name.length() > 40) {
            return err(5, "Invalid name").put("field", "name");
        }
        int sex = r.i("pol", 0);
        if (sex != 1 && sex != 2) {
            return err(3, "Invalid sex").put("field", "pol");
        }
        // A missing part reads as 0 and fails the range check. The day is only checked against 1
        // to 31, whatever the month.
        int bday = r.i("bday", 0), bmonth = r.i("bmonth", 0), byear = r.i("byear", 0);
        // A temporary account is used only so that Account.age() can be applied to the given birth
        // date. An age from 18 to 100 passes.
        Account probe = new Account();
        probe.bday = bday;
        probe.bmonth = bmonth;
        probe.byear = byear;
        if (bday < 1 || bday > 31 || bmonth < 1 || bmonth > 12 || probe.age() < 18 || probe.age() > 100) {
            return err(3, "Invalid birth year").put("field", "byear");
        }
        // Like in logon, the checksum is checked only when iphone is sent. Here it uses the login
        // as sent, even when it was taken as an e-mail.
        if (r.p("login") != null && password != null && r.p("iphone") != null
                && !r.p("iphone").equals(String.valueOf(crc(r.p("login") + "." + password + ".reg-mediaphone")))) {
            return err(3, "Checksum mismatch").put("field", "iphonecrc");
        }
        int country = r.i("country", 0), region = r.i("region", 0), city = r.i("city", 0);
        JSONObject c = location(city);
        // The three places must form a chain. The country entry has no code_country. The region's
        // code_country is the country and it has no code_region. The city's code_region is the
        // region. For example: country 1, region 10 with code_country 1, city 100 with code_region
        // 10.
        if (location(country) == null || location(country).has("code_country")) {
            return err(3, "Choose your country").put("field", "country");
        }
        JSONObject reg = location(region);
        if (reg == null || reg.optInt("code_country") != country || reg.has("code_region")) {
            return err(3, "Choose your region").put("field", "region");
        }
        if (c == null || c.optInt("code_region") != region) {
            return err(3, "Choose your city").put("field", "city");
        }
        Account a = new Account();
        a.id = nextAccount++;
        a.login = login != null ? login : "u" + a.id;
        a.email = email;
        // An account without a password gets a random one that is never returned, so it signs in
        // through oauth with the bound key.
        a.password = password != null ? password : token();
        a.name = name;
        a.sex = sex;
        a.lookSex = r.i("looksex", 0);
        a.purp = r.i("purp", 0);
        a.bday = bday;
        a.bmonth = bmonth;
        a.byear = byear;
        a.country = country;
        a.region = region;
        a.city = city;
        // the "meet" block the registration form fills (the app reads its m_pol, m_bage, m_tage)
        Map<String, String> meet = new LinkedHashMap<>();
        // The wanted age range starts at the person's own age and ends three years above it. For
        // example, age 25 gives m_bage 25 and m_tage 28.
        meet.put("m_pol", String.valueOf(a.lookSex));
        meet.put("m_bage", String.valueOf(a.age()));
        meet.put("m_tage", String.valueOf(a.age() + 3));
        meet.put("m_purp_new", String.valueOf(a.purp));
        a.blocks.put("meet", meet);
        a.main.id = 0;
        a.main.name = "Main";
        // The pending oauth key of this session binds to the new account, so the next oauth call
        // with the same system and token signs it in. The entry is removed so that it binds only
        // once.
        if (r.session != null && pendingSocial.containsKey(r.session)) {
            a.socialKey = pendingSocial.remove(r.session);
        }
        accounts.put(a.id, a);
        startSession(r, a);
        return ok().put("login", a.login);
    }

    private JSONObject oauth(Req r) throws JSONException {
        // The key joins the system name and the token with a colon, for example "ok:abc". Only an
        // exact match with a stored socialKey signs in.
        String key = r.p("osys", "") + ":" + r.p("access_token", "");
        for (Account a : accounts.values()) {
            if (!a.deleted && key.equals(a.socialKey)) {
                String s = startSession(r, a);
                return ok().put("sess", s).put("login", a.login);
            }
        }
        // not registered: the registration that follows binds this token to the new account
        String s = token();
        // The new session token is only a holder for the pending key. It maps to no account until
        // register, sent with it as the cookie, consumes it.
        pendingSocial.put(s, key);
        r.setCookie = s;
        return err(2, "Not registered").put("sess", s);
    }

    private JSONObject reminder(Req r) throws JSONException {
        Account a = live(r.p("login"));
        if (a == null) {
            return err(2, "User not found");
        }
        // The code is four digits, 1000 to 9999, and is printed on standard output. The same code
        // field also holds SMS and captcha codes, so a later one of those replaces it.
        a.code = String.valueOf(1000 + random.nextInt(9000));
        System.out.println("ApiServer: reminder code for " + a.login + ": " + a.code);
        return ok().put("login", a.login);
    }

    private JSONObject editPass(Req r) throws JSONException {
        String p1 = r.p("passnew1", ""), p2 = r.p("passnew2", "");
        // Both copies must match and be at least 4 characters long. The old password is not asked
        // for.
        if (p1.length() < 4 || !p1.equals(p2)) {
            return err(5, "Invalid password").put("field", "password");
        }
        r.me.password = p1;
        // The new session is returned as sid. Sessions made earlier stay valid.
        return ok().put("sid", startSession(r, r.me));
    }

    private JSONObject liveSms(Req r) throws JSONException {
        String phone = r.p("phone", "");
        // The phone must be 7 to 15 digits with nothing else, in both steps.
        if (!phone.matches("\\d{7,15}")) {
            return err(3, "Invalid phone number");
        }
        // The first step, without a pin, stores the phone and sends a code. The second step must
        // repeat the same phone with that code as the pin.
        if (r.p("pin") == null) {
            r.me.phone = phone;
            r.me.code = String.valueOf(1000 + random.nextInt(9000));
            System.out.println("ApiServer: SMS code for " + r.me.login + ": " + r.me.code);
            return ok();
        }
        if (!r.p("pin").equals(r.me.code) || !phone.equals(r.me.phone)) {
            return err(3, "Wrong code");
        }
        // live is what a-mapi's snd checks before any private message is sent.
        r.me.live = true;
        r.me.code = null;
        return ok();
    }

    private JSONObject logout(Req r) throws JSONException {
        if (r.session != null) {
            sessions.remove(r.session);
            // Only this session and its pollers go. notifyAll wakes a poll waiting on one of those
            // keys, and it returns at once because its key is gone.
            pollers.values().removeIf(p -> r.session.equals(p[1]));
            notifyAll();
        }
        return ok();
    }

    private JSONObject deleteAccount(Req r) throws JSONException {
        Account a = r.me;
        // Without a session the account is found by the CRC of its login plus a fixed suffix.
        // Without a break, the last matching account in order wins.
        String sum = r.p("iphone", "");
        if (a == null) {
            for (Account b : accounts.values()) {
                if (!b.deleted && sum.equals(String.valueOf(crc(b.login + ".reg-mediaphone")))) {
                    a = b;
                }
            }
        }
        if (a == null) {
            return err(1, "Authorization required");
        }
        // The account stays in the map flagged deleted, so byLogin still finds it, while live and
        // the lists skip it. Every session and poller of it is dropped.
        a.deleted = true;
        final int id = a.id;
        sessions.values().removeIf(v -> v == id);
        pollers.values().removeIf(p -> (Integer) p[0] == id);
        notifyAll();
        return ok();
    }

    // ---------------------------------------------------------------------------------------------
    // profile

    private JSONObject edit(Req r) throws JSONException {
        // sub may carry a "prof-" prefix, so "prof-main" and "main" name the same block.
        Account me = r.me;
        String block = r.sub.startsWith("prof-") ? r.sub.substring(5) : r.sub;
        switch (block) {
            case "main": {
                // Only the fields sent change; any field left out keeps its stored value. The
                // birth date here gets no range check.
                String name = r.p("name", me.name).trim();
                if (name.isEmpty()) {
                    return err(5, "Invalid name").put("field", "name");
                }
                me.name = name;
                me.nick = r.p("nick", me.nick);
                me.sex = r.i("pol", me.sex);
                me.orient = r.i("orient", me.orient);
                // The place changes only when a known city code is sent. The country and region
                // are then taken as sent, without the chain check that register does.
                if (r.i("city", 0) != 0 && location(r.i("city", 0)) != null) {
                    me.country = r.i("country", me.country);
                    me.region = r.i("region", me.region);
                    me.city = r.i("city", me.city);
                }
                me.bday = r.i("bday", me.bday);
                me.bmonth = r.i("bmonth", me.bmonth);
                me.byear = r.i("byear", me.byear);
                return ok();
            }
            case "settings":
                for (String k : new String[]{"pushnotify", "pushsound", "emailnotify", "emailscribe"}) {
                    int mask = 0;
                    for (int n = 1; n <= 16; n++) {
                        // Each key1 to key16 sent sets bit n-1, whatever its value. For example,
                        // pushnotify1 and pushnotify3 give 1 + 4 = 5, and sending none gives 0.
                        mask |= r.q.containsKey(k + n) ? 1 << (n - 1) : 0;
                    }
                    me.settings.put(k, mask);
                }
                for (String k : new String[]{"keeponline", "pushbegin", "pushend"}) {
                    me.settings.put(k, r.i(k, 0));
                }
                return ok();
            case "view":
                me.campaign = r.i("campaign", me.campaign);
                return ok();
        }
        // a questionnaire block: key=value pairs; a set is key=on&key1=on&key3=on (a bit mask);
        // keyo=text is the "other" text of key
        Map<String, Integer> sets = new LinkedHashMap<>();
        // Walked in the order sent. A key sent as "on" starts a set at 0. Each later key of the
        // form head + digits sent as "on" ORs in bit digits-1. Example: hobby=on, hobby1=on,
        // hobby3=on gives hobby = 5. A numbered key whose head was not sent as "on" first becomes
        // a set of its own with the value 0.
        Map<String, String> values = new LinkedHashMap<>();
        for (String k : r.q.keySet()) {
            if (k.equals("api_token") || k.isEmpty()) {
                continue;
            }
            String v = r.p(k);
            boolean bit = false;
            for (String head : sets.keySet()) {
                // A key can match more than one head, and then each of those sets gets the bit.
                if ("on".equals(v) && k.length() > head.length() && k.startsWith(head) && k.substring(head.length()).matches("\\d+")) {
                    sets.put(head, sets.get(head) | 1 << (Integer.parseInt(k.substring(head.length())) - 1));
                    bit = true;
                }
            }
            if (!bit && "on".equals(v)) {
                sets.put(k, 0);
            } else if (!bit) {
                values.put(k, v);
            }
        }
        // Sets are added after all plain values, so they come last and a plain value sent under
        // the same key is replaced.
        for (Map.Entry<String, Integer> s : sets.entrySet()) {
            values.put(s.getKey(), String.valueOf(s.getValue()));
        }
        Map<String, String> stored = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : values.entrySet()) {
            String k = e.getKey();
            // A key ending in "o" whose stem is also present is that stem's "other" text. It is
            // folded into the stem below rather than stored alone.
            if (k.endsWith("o") && values.containsKey(k.substring(0, k.length() - 1))) {
                continue;
            }
            String other = values.get(k + "o");
            Object value = e.getValue().matches("-?\\d+") ? (Object) Integer.valueOf(e.getValue()) : e.getValue();
            // Example: height=180 stays "180". hobby=5 with hobbyo=chess is stored as the JSON
            // text {"value":5,"other":"chess"}, numeric values kept as numbers. The whole block
            // replaces the one stored before.
            stored.put(k, other == null || other.trim().isEmpty() ? e.getValue()
                    : new JSONObject().put("value", value).put("other", other).toString());
        }
        me.blocks.put(block, stored);
        return ok();
    }

    private JSONObject mapPos(Req r) throws JSONException {
        // The position may sit anywhere in sub, for example "x-123/y--45"; both numbers may be
        // negative.
        Matcher m = Pattern.compile("x-(-?\\d+)/y-(-?\\d+)").matcher(r.sub);
        if (!m.find()) {
            return err(3, "Invalid position");
        }
        r.me.mapX = Long.parseLong(m.group(1));
        r.me.mapY = Long.parseLong(m.group(2));
        r.me.hasPos = true;
        return ok();
    }

    private JSONObject page(Req r) throws JSONException {
        Account u = live(r.p("login"));
        if (u == null) {
            return err(2, "User not found");
        }
        // Viewing one's own page, and viewing while invisible, leaves no View and sends no count
        // update.
        if (u != r.me && !r.me.invisible) {
            View v = new View();
            v.viewer = r.me.id;
            v.viewed = u.id;
            v.time = Model.now();
            views.add(v);
            // The viewed account is told at once, so its look_new badge rises.
            pushCounts(u);
        }
        return user(u, r.me).put("errno", 0);
    }

    // ---------------------------------------------------------------------------------------------
    // photos and albums

    private Album album(Account me, Req r) {
        // A sys number names a system album that is made on first use under that number. Otherwise
        // num picks an album from albums, and an unknown num gives null.
        if (r.p("sys") != null) {
            int sys = r.i("sys", 0);
            Album al = me.sysAlbums.get(sys);
            if (al == null) {
                al = new Album();
                al.id = sys;
                me.sysAlbums.put(sys, al);
            }
            return al;
        }
        return me.albums.get(r.i("num", -1));
    }

    private static boolean isImage(byte[] d) {
        // Only the first two bytes are checked, and more than 4 bytes are needed: FF D8 for JPEG,
        // 0x89 'P' for PNG, "GI" for GIF and "RI" for a RIFF container.
        return d != null && d.length > 4 && ((d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8 || (d[0] & 0xff) == 0x89 && d[1] == 'P'
                || d[0] == 'G' && d[1] == 'I' || d[0] == 'R' && d[1] == 'I');
    }

    private JSONObject upload(Req r, boolean main) throws JSONException {
        byte[] data = r.files.get(main ? "addfile" : "addfoto");
        if (data == null) {
            // If the expected field is missing, whichever file the HashMap yields first is taken.
            data = r.files.isEmpty() ? null : r.files.values().iterator().next();
        }
        if (!isImage(data)) {
            return err(11, "Bad photo data");
        }
        Album al = main ? r.me.main : album(r.me, r);
        if (al == null) {
            return err(3, "No such album");
        }
        Photo p = new Photo();
        p.id = nextPhoto++;
        p.owner = r.me.id;
        p.name = r.p("name", "");
        p.data = data;
        photos.put(p.id, p);
        al.photos.add(p);
        // The first main photo becomes the avatar. Later uploads leave a chosen avatar alone.
        if (main && r.me.avatarId == 0) {
            r.me.avatarId = p.id;
        }
        return ok().put("id", p.id).put("url", photoUrl(p.id)).put("name", p.name).put("intim", 0);
    }

    synchronized byte[] photoData(int id) {
        // Serves the stored bytes of any photo by id, including hidden ones, and gives null for an
        // unknown id. It is synchronized because handle changes the photos map.
        Photo p = photos.get(id);
        return p == null ? null : p.data;
    }

    private Photo own(Account me, long id) {
        // The id is narrowed to int by a cast. A photo owned by someone else gives null just like
        // a missing one.
        Photo p = photos.get((int) id);
        return p != null && p.owner == me.id ? p : null;
    }

    private JSONObject deletePhoto(Req r) throws JSONException {
        Account me = r.me;
        // With foto the photo is looked for in the main album. Otherwise num picks an album,
        // custom albums first and then system ones, and nf gives the photo id.
        Album al = r.p("foto") != null ? me.main : me.albums.containsKey(r.i("num", -1)) ? me.albums.get(r.i("num", -1)) : me.sysAlbums.get(r.i("num", -1));
        Photo p = own(me, r.p("foto") != null ? r.l("foto", 0) : r.l("nf", 0));
        if (al == null || p == null || !al.photos.remove(p)) {
            return err(3, "No such photo");
        }
        photos.remove(p.id);
        if (me.avatarId == p.id) {
            // The avatar moves to the first remaining main photo, even a hidden one, or to 0 when
            // none is left.
            me.avatarId = me.main.photos.isEmpty() ? 0 : me.main.photos.get(0).id;
        }
        if (me.geoAvaId == p.id) {
            me.geoAvaId = 0;
        }
        if (al.coverId == p.id) {
            al.coverId = 0;
        }
        return ok();
    }

    private JSONObject albumCover(Req r) throws JSONException {
        // Only albums from the albums map get covers; system albums are not looked in.
        Album al = r.me.albums.get(r.i("num", -1));
        Photo p = own(r.me, r.l("nf", 0));
        if (al == null || p == null || !al.photos.contains(p)) {
            return err(3, "No such photo");
        }
        al.coverId = p.id;
        return ok();
    }

    private JSONObject mainPhoto(Req r) throws JSONException {
        Photo p = own(r.me, r.l("foto", 0));
        // The avatar must come from the main album.
        if (p == null || !r.me.main.photos.contains(p)) {
            return err(3, "No such photo");
        }
        r.me.avatarId = p.id;
        return ok();
    }

    private JSONObject hidePhoto(Req r) throws JSONException {
        Photo p = own(r.me, r.l("foto", 0));
        if (p == null) {
            return err(3, "No such photo");
        }
        // Any nonzero hide value stores state 2, and 0 shows the photo again. Any photo of the
        // owner can be hidden, in any album.
        p.state = r.i("hide", 0) != 0 ? 2 : 0;
        return ok();
    }

    private JSONObject photo(Req r) throws JSONException {
        Account u = live(r.p("login"));
        if (u == null) {
            return err(2, "User not found");
        }
        if (r.p("num") == null) {
            return albums(u, r.me);
        }
        Album al = u.albums.get(r.i("num", -1));
        if (al == null) {
            return err(3, "No such album");
        }
        // The password of album N comes as apN, either plain or as the decimal CRC of the password
        // followed by a fixed suffix. The owner needs neither.
        String given = r.p("ap" + al.id);
        // When the album stays closed, its entry is still returned, with locked 1 and no photos.
        boolean open = al.password == null || u == r.me
                || given != null && (given.equals(al.password) || given.equals(String.valueOf(crc(al.password + "Ixp6kdzh"))));
        return ok().put("albums", new JSONArray().put(albumJson(al, open, u, r.me)));
    }

    /** For tests: an album of the account's own (the app has no call that makes one). */
    synchronized int addAlbum(String login, String name, String password) {
        // Albums made here are the only entries of albums, so num in a-photo, a-tumb and
        // a-addfoto_s refers to these ids.
        Account a = byLogin(login);
        Album al = new Album();
        al.id = nextAlbum++;
        al.name = name;
        al.password = password;
        a.albums.put(al.id, al);
        return al.id;
    }

    // ---------------------------------------------------------------------------------------------
    // search, likes, views, gifts, geo

    private List<Account> sorted(List<Account> list) {
        // Online accounts come first. Within each group the more recent lastSeen comes first, and
        // then the higher, more recently created, id. The list is sorted in place and returned.
        list.sort((a, b) -> a.online() != b.online() ? (a.online() ? -1 : 1)
                : a.lastSeen != b.lastSeen ? Long.compare(b.lastSeen, a.lastSeen) : Integer.compare(b.id, a.id));
        return list;
    }

    private JSONObject page(List<Account> list, int page, int size, Account viewer, String key) throws JSONException {
        JSONArray data = new JSONArray();
        // Example: 45 accounts, page 1, size 20, give items 20 to 39 and more 1, since 45 > 40.
        // Page 2 gives 40 to 44 and more 0.
        for (int i = page * size; i < Math.min(list.size(), (page + 1) * size); i++) {
            data.put(user(list.get(i), viewer));
        }
        return ok().put(key, data).put("more", list.size() > (page + 1) * size ? 1 : 0);
    }

    private JSONObject search(Req r) throws JSONException {
        Account me = r.me;
        int spol = r.i("spol", 0), bage = r.i("bage", 0), tage = r.i("tage", 0);
        int country = r.i("country", 0), region = r.i("region", 0), city = r.i("city", 0), purp = r.i("purp", 0);
        boolean online = r.i("online", 0) == 1, foto = r.i("foto", 0) == 1, elite = r.i("elite", 0) == 1;
        boolean newface = r.i("newface", 0) == 1, gmap = r.i("gmap", 0) == 1, cards = r.p("item") != null;
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            // A filter of 0 means any. Blocked accounts (folder 3) are always left out. newface
            // keeps accounts registered within the last 7 days. With item, the card mode, everyone
            // already voted on is left out.
            if (a == me || a.deleted || spol != 0 && a.sex != spol || bage > 0 && a.age() < bage || tage > 0 && a.age() > tage
                    || country != 0 && a.country != country || region != 0 && a.region != region || city != 0 && a.city != city
                    || purp != 0 && a.purp != purp || online && !a.online() || foto && a.avatarId == 0 || elite && !a.elite()
                    || newface && Model.now() - a.regTime > 7 * 86400 || gmap && !a.hasPos || folder(me, a) == 3
                    || cards && vote(me.id, a.id) != null) {
                continue;
            }
            list.add(a);
        }
        sorted(list);
        if (gmap && me.hasPos) {
            // The sort by distance runs after sorted(). List.sort is stable, so accounts at equal
            // distance keep the online and last-seen order.
            list.sort((a, b) -> Long.compare(distance(a.mapX, a.mapY, me.mapX, me.mapY), distance(b.mapX, b.mapY, me.mapX, me.mapY)));
        }
        return page(list, r.i("p", 0), 20, me, "data");
    }

    private JSONObject gallery(Req r) throws JSONException {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            // lookSex 0 or 3 shows both sexes. Only accounts with an avatar appear, and only the
            // first 50 after sorting.
            if (a != r.me && !a.deleted && a.avatarId != 0 && (r.me.lookSex == 0 || r.me.lookSex == 3 || a.sex == r.me.lookSex)) {
                list.add(a);
            }
        }
        JSONObject o = page(sorted(list), 0, 50, r.me, "gallery");
        // The gallery is a single page, so the more flag is removed.
        o.remove("more");
        return o;
    }

    private JSONObject look(Req r) throws JSONException {
        Account me = r.me;
        int time = r.i("time", 1);
        long now = Model.now();
        List<Account> list;
        if (time <= 3) {
            list = viewers(me, now - (time == 1 ? 86400 : time == 2 ? 7 * 86400 : 30 * 86400));
            // Opening any viewer list resets look_new in counts.
            me.lastLookSeen = now;
        } else {
            // 4 liked me, 5 I liked, 6 mutual (SympathyFragment: likedMeCount, iLikeCount, matchesLikesCount)
            List<Like> sortedLikes = new ArrayList<>(likes);
            // Reversed, so the newest vote changes come first; like() moves each changed vote to
            // the end of the list.
            Collections.reverse(sortedLikes);
            list = new ArrayList<>();
            for (Like l : sortedLikes) {
                Account other = accounts.get(time == 5 ? l.to : l.from);
                boolean match = l.kind == 1 && (time == 5 ? l.from == me.id : l.to == me.id) && (time != 6 || liked(me.id, l.from));
                if (match && other != null && !other.deleted && !list.contains(other)) {
                    list.add(other);
                }
            }
            // These stamps are what like_new and mutual_new in counts() compare against.
            if (time == 4) {
                me.lastLikeSeen = now;
            } else if (time == 6) {
                me.lastMutualSeen = now;
            }
        }
        return page(list, r.i("p", 0), 20, me, "data");
    }

    private JSONObject like(Req r) throws JSONException {
        Account u = live(r.p("login"));
        if (u == null || u == r.me) {
            return err(2, "User not found");
        }
        // A likes value of 1, or none at all, is a like. Any other value is stored as kind 2.
        int kind = r.i("likes", 1) == 1 ? 1 : 2;
        Like l = vote(r.me.id, u.id);
        if (l == null) {
            l = new Like();
            l.from = r.me.id;
            l.to = u.id;
            likes.add(l);
        }
        // Repeating the same vote changes nothing, not even its time. A change refreshes the time
        // and moves the vote to the end, which keeps likes in last-change order for look.
        boolean changed = l.kind != kind;
        l.kind = kind;
        if (changed) {
            l.time = Model.now();
            likes.remove(l);
            likes.add(l);
            // Only a new like, not any other vote, updates the other person's badges.
            if (kind == 1) {
                pushCounts(u);
            }
        }
        return ok().put("own_like", kind == 1 ? 1 : 0).put("usr_like", liked(u.id, r.me.id) ? 1 : 0);
    }

    private JSONObject giftCat(Req r) throws JSONException {
        Account u = live(r.p("login"));
        if (u == null) {
            return err(2, "User not found");
        }
        List<Gift> list = new ArrayList<>();
        for (Gift g : gifts) {
            if (g.to == u.id) {
                // Inserting at the front lists the newest gifts first. Deleted senders are still
                // shown, because accounts keeps them.
                list.add(0, g);
            }
        }
        int offset = r.i("offset", 0), limit = r.i("limit", 50);
        JSONArray a = new JSONArray();
        for (int i = offset; i < Math.min(list.size(), offset + limit); i++) {
            Gift g = list.get(i);
            a.put(new JSONObject().put("user", user(accounts.get(g.from), r.me)).put("id_gift", g.giftId).put("date", g.time)
                    .put("text", g.text).put("private", g.priv ? 1 : 0));
        }
        return ok().put("gifts", a).put("more", list.size() > offset + limit ? 1 : 0);
    }

    private JSONObject geo(Req r) throws JSONException {
        String name = r.p("name", "").trim().toLowerCase(Locale.ROOT);
        JSONArray out = new JSONArray();
        JSONArray geo = catalogue.optJSONArray("geo");
        // Names shorter than 3 characters give an empty list. Matching is a case-insensitive
        // substring test.
        if (name.length() >= 3) {
            // cities first, then regions, then countries
            for (int level = 2; level >= 0; level--) {
                for (int i = 0; geo != null && i < geo.length(); i++) {
                    JSONObject o = geo.getJSONObject(i);
                    // The level is the same one location() relies on: 2 for a city, 1 for a
                    // region, 0 for a country.
                    int l = o.has("code_region") ? 2 : o.has("code_country") ? 1 : 0;
                    if (l == level && o.optString("name").toLowerCase(Locale.ROOT).contains(name)) {
                        out.put(o);
                    }
                }
            }
        }
        return ok().put("geo", out);
    }

    // ---------------------------------------------------------------------------------------------
    // private messages: a-mapi/?snd|gmh|gcl|gui|srd|fav|blk|res

    private JSONObject pm(Message m, Account me) throws JSONException {
        return new JSONObject().put("muid", m.muid).put("mid", m.muid).put("time", m.time).put("type", m.from == me.id ? 1 : 0)
                .put("msg", m.msg).put("status", m.read ? 0 : 1).put("attach", m.attach);
    }

    private JSONObject attachments(Req r, Account me, JSONArray out) throws JSONException {
        // Attachments are ordered by their index. An image and a stick with the same index
        // overwrite each other, and the one sent later wins.
        TreeMap<Integer, String[]> found = new TreeMap<>();
        for (String k : r.q.keySet()) {
            Matcher m = ATTACH.matcher(k);
            if (m.matches()) {
                found.put(Integer.parseInt(m.group(2)), new String[]{m.group(1), r.p(k)});
            }
        }
        // The first bad attachment returns its error object, and null means all were accepted. out
        // may already hold the earlier ones when an error returns.
        for (String[] a : found.values()) {
            long id;
            try {
                id = Long.parseLong(a[1]);
            } catch (NumberFormatException e) {
                return err(11, "Bad attachment");
            }
            if (a[0].equals("image")) {
                Photo p = own(me, id);
                if (p == null) {
                    return err(11, "Bad photo data");
                }
                out.put(new JSONObject().put("type", "image").put("url", photoUrl(p.id)).put("photoId", p.id));
            } else {
                if (!stickerUsable(me, (int) id)) {
                    return err(9, "This sticker set is not yours");
                }
                out.put(new JSONObject().put("type", "stick").put("id", id));
            }
        }
        return null;
    }

    private boolean stickerUsable(Account me, int stickerId) {
        // The sticker's set is looked up in the catalogue. A free set (cost 0) is open to all, and
        // a paid one only to accounts that bought it through payment. An unknown sticker id gives
        // false.
        JSONArray sets = catalogue.optJSONObject("const").optJSONObject("sticks").optJSONArray("sets");
        for (int i = 0; i < sets.length(); i++) {
            JSONObject set = sets.optJSONObject(i);
            JSONArray items = set.optJSONArray("set");
            for (int j = 0; items != null && j < items.length(); j++) {
                if (items.optJSONObject(j).optInt("id") == stickerId) {
                    return set.optInt("cost", 0) == 0 || me.sticks.contains(set.optInt("id"));
                }
            }
        }
        return false;
    }

    private Message deliver(Account me, Account to, String text, JSONArray attach) throws JSONException {
        Message m = new Message();
        m.muid = nextMuid++;
        m.from = me.id;
        m.to = to.id;
        m.time = Model.now();
        m.msg = text;
        m.attach = attach;
        messages.add(m);
        // The recipient gets the message itself and then fresh counts. The sender is not pushed
        // anything.
        push(to, new JSONObject().put("mess", new JSONObject().put("prof", new JSONObject().put("login", me.login).put("name", me.name)
                .put("foto", photoUrl(me.avatarId))).put("muid", m.muid).put("msg", m.msg).put("time", m.time).put("attach", m.attach)));
        pushCounts(to);
        return m;
    }

    private JSONObject mapi(Req r) throws JSONException {
        Account me = r.me;
        // The mode is picked by which parameter is present, checked in this order: snd, gmh, gcl,
        // gui, srd, then fav, blk and res. The first one found wins.
        if (r.p("snd") != null) {
            if (!me.live) {
                return err(6, "Phone verification required");
            }
            Account to = live(r.p("snd"));
            if (to == null || to == me) {
                return err(2, "Recipient not found");
            }
            // A recipient who put the sender in folder 3 refuses the message, whatever
            // restriction() says.
            if (folder(to, me) == 3) {
                return err(8, "This user does not accept your messages").put("detail", new JSONObject().put("disable_ad", 1));
            }
            if (restriction(me, to) != null) {
                return err(8, restriction(me, to).replace("\n", ". ")).put("detail", new JSONObject().put("disable_ad", 1));
            }
            long mid = r.l("mid", 0);
            for (Message m : messages) {
                // A resend with the same positive client mid answers with the stored message, so
                // retries do not send it twice. A mid of 0 always sends.
                if (mid > 0 && m.from == me.id && m.to == to.id && m.clientMid == mid) {
                    return ok().put("time", m.time).put("mid", m.muid).put("muid", m.muid);
                }
            }
            // more than 10 messages within a minute need the code from a captcha picture
            int recent = 0;
            // Only this account's messages from the last 60 seconds with a muid above floodFrom
            // count. At 10 the next send needs the captcha.
            for (Message m : messages) {
                recent += m.from == me.id && m.muid > me.floodFrom && m.time > Model.now() - 60 ? 1 : 0;
            }
            if (recent >= 10) {
                // A wrong or missing answer makes a new captcha id and code each time. The right
                // one sets floodFrom to the last muid given, so the count starts again from zero.
                // For example, the 11th message in a minute gets errno 16, and after the right
                // code the earlier 10 no longer count.
                if (me.captchaId == null || !me.captchaId.equals(r.p("capserv")) || !me.code.equals(r.p("cappic"))) {
                    me.captchaId = token();
                    me.code = String.valueOf(1000 + random.nextInt(9000));
                    return err(16, "Enter the code from the picture").put("detail", new JSONObject()
                            .put("cappic", base + "/img/captcha_" + me.captchaId + ".png").put("capserv", me.captchaId));
                }
                me.captchaId = null;
                me.floodFrom = nextMuid - 1;
            }
            JSONArray attach = new JSONArray();
            JSONObject bad = attachments(r, me, attach);
            if (bad != null) {
                return bad;
            }
            Message m = deliver(me, to, r.p("msg", ""), attach);
            // The client mid is stored after delivery, so the resend check above finds this
            // message next time.
            m.clientMid = mid;
            return ok().put("time", m.time).put("mid", m.muid).put("muid", m.muid);
        }
        if (r.p("gmh") != null) {
            // History is open for any account, deleted or not. Inserting at the front lists the
            // newest messages first.
            Account peer = byLogin(r.p("gmh"));
            if (peer == null) {
                return err(2, "User not found");
            }
            List<Message> list = new ArrayList<>();
            for (Message m : messages) {
                if (m.from == me.id && m.to == peer.id || m.from == peer.id && m.to == me.id) {
                    list.add(0, m);
                }
            }
            int offset = r.i("offset", 0), limit = r.i("limit", 50);
            JSONArray a = new JSONArray();
            for (int i = offset; i < Math.min(list.size(), offset + limit); i++) {
                a.put(pm(list.get(i), me));
            }
            return ok().put("messages", a).put("has_more", list.size() > offset + limit ? 1 : 0);
        }
        if (r.p("gcl") != null) {
            int kind = r.i("gcl", 0);
            Map<Integer, Message> last = new LinkedHashMap<>();
            for (Message m : messages) {
                if (m.from == me.id || m.to == me.id) {
                    int peer = m.from == me.id ? m.to : m.from;
                    // Removing before put moves the peer to the end, so the map ends ordered by
                    // each conversation's latest message. After the reverse below, the newest
                    // comes first.
                    last.remove(peer);
                    last.put(peer, m);
                }
            }
            List<Integer> peers = new ArrayList<>(last.keySet());
            Collections.reverse(peers);
            // Kind 3 also lists favourites with no messages at all. Their entries have no
            // "message" field.
            if (kind == 3) {
                for (Map.Entry<Integer, Integer> f : me.folders.entrySet()) {
                    if (f.getValue() == 2 && !peers.contains(f.getKey())) {
                        peers.add(f.getKey());
                    }
                }
            }
            List<JSONObject> list = new ArrayList<>();
            for (Integer id : peers) {
                Account u = accounts.get(id);
                JSONObject o = user(u, me);
                Message m = last.get(id);
                if (m != null) {
                    o.put("message", new JSONObject().put("msg", m.msg).put("time", m.time).put("type", m.from == me.id ? 1 : 0));
                }
                int fid = folder(me, u);
                // Folder 4 is always left out. Kind 1 keeps online peers, kind 2 peers with unread
                // messages, and kind 3 favourites. Other kinds keep everything else.
                if (fid != 4 && (kind != 1 || u.online()) && (kind != 2 || o.getInt("newmess") > 0) && (kind != 3 || fid == 2)) {
                    list.add(o);
                }
            }
            // Unlike the other lists here, the page size defaults to 10.
            int offset = r.i("offset", 0), limit = r.i("limit", 10);
            JSONArray a = new JSONArray();
            for (int i = offset; i < Math.min(list.size(), offset + limit); i++) {
                a.put(list.get(i));
            }
            return ok().put("user", a).put("has_more", list.size() > offset + limit ? 1 : 0);
        }
        if (r.p("gui") != null) {
            Account u = byLogin(r.p("gui"));
            return u == null ? err(2, "User not found") : ok().put("user", new JSONArray().put(user(u, me)));
        }
        if (r.p("srd") != null) {
            Account peer = byLogin(r.p("srd"));
            if (peer == null) {
                return err(2, "User not found");
            }
            boolean changed = false;
            for (Message m : messages) {
                // Every unread message from the peer becomes read at once, not only the ones
                // shown.
                if (m.from == peer.id && m.to == me.id && !m.read) {
                    m.read = true;
                    changed = true;
                }
            }
            // Nothing is pushed when there was nothing to mark. Otherwise the peer learns the
            // messages were read, and the reader's own badges are refreshed.
            if (changed) {
                push(peer, new JSONObject().put("isread", new JSONObject().put("prof", new JSONObject().put("login", me.login)).put("time", Model.now())));
                pushCounts(me);
            }
            return ok();
        }
        for (String mode : new String[]{"fav", "blk", "res"}) {
            if (r.p(mode) != null) {
                Account u = byLogin(r.p(mode));
                if (u == null || u == me) {
                    return err(2, "User not found");
                }
                if (mode.equals("res")) {
                    me.folders.remove(u.id);
                } else {
                    me.folders.put(u.id, mode.equals("fav") ? 2 : 3);
                }
                return ok();
            }
        }
        return err(3, "Unknown mode");
    }

    // ---------------------------------------------------------------------------------------------
    // geo chats: a-gchat?act=…

    private int unread(GeoChat c, Account me) {
        // seen is the index of the first message the member has not seen, and no entry means none
        // seen. For example, with 10 messages, seen 7, and one of messages 7 to 9 being mine, this
        // gives 2.
        Integer seen = c.seen.get(me.id);
        int n = 0;
        for (int i = seen == null ? 0 : seen; i < c.messages.size(); i++) {
            n += c.messages.get(i).userId != me.id ? 1 : 0;
        }
        return n;
    }

    private int minKarmaPicPost() {
        // The catalogue's limit is used, with 200 as the default.
        return catalogue.optJSONObject("const").optJSONObject("rulezconst").optInt("min_karma_pic_post", 200);
    }

    private boolean moder(GeoChat c, Account a) {
        return c.ownerId == a.id || c.moders.contains(a.id);
    }

    private JSONObject gc(GeoChat c, Account me) throws JSONException {
        long dist = 0;
        if (c.hasPos && me.hasPos) {
            // The distance is at least 1 when both sides have a position, so 0 means it is
            // unknown.
            dist = Math.max(1, distance(c.x, c.y, me.mapX, me.mapY));
        }
        return new JSONObject().put("chat_id", c.id).put("title", c.title).put("msgtotal", c.messages.size())
                .put("participants", c.members.size()).put("unread", c.members.contains(me.id) ? unread(c, me) : 0)
                .put("color_id", c.colorId).put("cover_url", c.coverId > 0 ? photoUrl(c.coverId) : "").put("background_id", c.backgroundId)
                .put("lastdate", c.lastDate).put("dist", dist).put("user_id", me.id).put("subscr", c.members.contains(me.id) ? 1 : 0)
                .put("ban", c.banned.contains(me.id) ? 1 : 0).put("owner_id", c.ownerId).put("is_moder", moder(c, me) ? 1 : 0)
                .put("can_pic_post", moder(c, me) || me.karma >= minKarmaPicPost() ? 1 : 0).put("avaurl", photoUrl(me.geoAvaId))
                .put("avaurl_moder", 0).put("origin", c.members.size() >= 3 ? 2 : 1);
    }

    private JSONObject gm(GeoMessage m, GeoChat c) throws JSONException {
        // accounts never loses entries, so the author of a chat message is always found, even
        // after deletion.
        Account a = accounts.get(m.userId);
        return new JSONObject().put("muid", m.muid).put("user_id", m.userId).put("user_id_to", m.userIdTo).put("msg", m.msg)
                .put("time", m.time).put("blamed", m.blamed ? 1 : 0).put("avaurl", photoUrl(a.geoAvaId)).put("adv", 0)
                .put("is_moder", moder(c, a) ? 1 : 0).put("subscr", c.members.contains(a.id) ? 1 : 0)
                .put("name", a.nick.isEmpty() ? a.name : a.nick).put("attach", m.attach);
    }

    private boolean mayRead(GeoChat c, Account me) {
        // A private chat is readable only by its members and by accounts that were invited.
        return !c.priv || c.members.contains(me.id) || c.invited.contains(me.id);
    }

    private JSONObject gchat(Req r) throws JSONException {
        Account me = r.me;
        String act = r.p("act", "");
        // The act picks the action. chat_list, user_improve, chat_create, user_invite with a
        // login, and user_ava need no chat. The rest use the chat given below.
        if (act.equals("chat_list")) {
            int type = r.i("type", 2);
            long x = r.p("x") != null ? r.l("x", 0) : me.mapX, y = r.p("y") != null ? r.l("y", 0) : me.mapY;
            List<GeoChat> list = new ArrayList<>();
            for (GeoChat c : chats.values()) {
                // a chat made for one sex or an age range is listed to others only once they are in it
                boolean audience = (c.pol != 1 && c.pol != 2 || me.sex == c.pol)
                        && (c.bage <= 0 || me.age() >= c.bage) && (c.tage <= 0 || me.age() <= c.tage);
                if (type == 1 ? c.members.contains(me.id) : mayRead(c, me) && (audience || c.members.contains(me.id))) {
                    list.add(c);
                }
            }
            boolean pos = r.p("x") != null || me.hasPos;
            // When a position is known and both chats have one, they compare by distance from it.
            // Otherwise the most recently active comes first.
            list.sort((a, b) -> pos && a.hasPos && b.hasPos ? Long.compare(distance(a.x, a.y, x, y), distance(b.x, b.y, x, y))
                    : Long.compare(b.lastDate, a.lastDate));
            JSONArray a = new JSONArray();
            for (GeoChat c : list) {
                a.put(gc(c, me));
            }
            return ok().put("chats", a).put("may_create", 1);
        }
        if (act.equals("user_improve")) {
            // free karma is given for a store review, which can't be checked here: it stays "on checking"
            if (me.freeKarma == 0) {
                // Only the first call changes freeKarma, from 0 to 1. Later calls just return the
                // profile.
                me.freeKarma = 1;
            }
            return ok().put("profile", myProfile(me));
        }
        if (act.equals("chat_create")) {
            String title = r.p("title", "").trim();
            if (title.isEmpty()) {
                return err(4, "A chat needs a title");
            }
            GeoChat c = new GeoChat();
            c.id = nextChat++;
            c.title = title;
            c.ownerId = me.id;
            // The color is clamped to 1 to 8, so 0 gives 1 and 12 gives 8.
            c.colorId = Math.max(1, Math.min(8, r.i("color_id", 1)));
            // A cover is accepted only from the creator's own photos; anything else leaves no
            // cover.
            c.coverId = own(me, r.l("cover_id", 0)) != null ? r.i("cover_id", 0) : 0;
            c.backgroundId = r.i("background_id", 0);
            c.priv = r.i("private", 0) == 1;
            c.pol = r.i("pol", 0);
            c.bage = r.i("bage", 0);
            c.tage = r.i("tage", 0);
            c.hasPos = r.p("x") != null || me.hasPos;
            c.x = r.p("x") != null ? r.l("x", 0) : me.mapX;
            c.y = r.p("y") != null ? r.l("y", 0) : me.mapY;
            // csum is the CRC of a random token. Invitations carry it, and chat_subscr accepts it
            // in place of an invitation to a private chat.
            c.csum = String.valueOf(crc(token()));
            c.members.add(me.id);
            // The creator is the first member and owner, with nothing unread.
            c.seen.put(me.id, 0);
            chats.put(c.id, c);
            return ok().put("chat_id", c.id).put("needpay", 0).put("chat", gc(c, me));
        }
        if (act.equals("user_invite") && r.p("login") != null) {
            // invitation sent as a private message with a gcinvite attachment
            GeoChat c = chats.get(r.l("chat_id_to", 0));
            // The inviter must belong to the chat the invitation is for. The invitee is also added
            // to invited, so they can read the chat before joining.
            Account to = live(r.p("login"));
            if (c == null || to == null || !c.members.contains(me.id)) {
                return err(2, "Chat or user not found");
            }
            c.invited.add(to.id);
            deliver(me, to, "", new JSONArray().put(new JSONObject().put("type", "gcinvite").put("id", c.id).put("chat_id_to", c.id)
                    .put("avaurl", photoUrl(me.geoAvaId)).put("title", c.title).put("csum", c.csum)));
            return ok();
        }
        // chat_id is used, or chat_id_to when chat_id is missing.
        GeoChat c = chats.get(r.l("chat_id", r.l("chat_id_to", 0)));
        if (act.equals("user_ava")) {
            Photo p = own(me, r.l("ava_id", 0));
            if (p == null) {
                return err(11, "Bad photo data");
            }
            me.geoAvaId = p.id;
            // A geo avatar takes effect at once. The gcava event tells the client it was accepted.
            event(me, null, new JSONObject().put("type", "gcava").put("accept", 1));
            return ok().put("needpay_karma", 0).put("karmacost", 0).put("karma", me.karma);
        }
        // A private chat the caller cannot read looks missing, except for chat_subscr, which makes
        // its own check below.
        if (c == null || !mayRead(c, me) && !act.equals("chat_subscr")) {
            return err(2, "Chat not found");
        }
        Account other = accounts.get(r.i("user_id", 0));
        switch (act) {
            case "chat_edit": {
                if (!moder(c, me)) {
                    return err(3, "Only the owner or a moderator may edit the chat");
                }
                // A blank title leaves the old one. A cover must again be one of the editor's own
                // photos.
                if (!r.p("title", "").trim().isEmpty()) {
                    c.title = r.p("title").trim();
                }
                if (r.p("cover_id") != null && own(me, r.l("cover_id", 0)) != null) {
                    c.coverId = r.i("cover_id", 0);
                }
                if (r.p("background_id") != null) {
                    c.backgroundId = r.i("background_id", 0);
                }
                return ok().put("needpay_karma", 0).put("karmacost", 0);
            }
            case "msg_get": {
                // Newest first, so offset 0 gives the latest messages.
                List<GeoMessage> list = new ArrayList<>(c.messages);
                Collections.reverse(list);
                int offset = r.i("offset", 0), limit = r.i("limit", 50);
                JSONArray a = new JSONArray();
                for (int i = offset; i < Math.min(list.size(), offset + limit); i++) {
                    a.put(gm(list.get(i), c));
                }
                return ok().put("messages", a).put("has_more", list.size() > offset + limit ? 1 : 0).put("ban", c.banned.contains(me.id) ? 1 : 0)
                        .put("subscr", c.members.contains(me.id) ? 1 : 0).put("user_id", me.id).put("owner_id", c.ownerId)
                        .put("is_moder", moder(c, me) ? 1 : 0);
            }
            case "chat_seen":
                if (c.members.contains(me.id)) {
                    // Only members have a seen mark. For others the call does nothing and still
                    // answers ok.
                    c.seen.put(me.id, c.messages.size());
                }
                return ok();
            case "msg_new": {
                if (c.banned.contains(me.id)) {
                    return err(8, "You are banned in this chat");
                }
                JSONArray attach = new JSONArray();
                JSONObject bad = attachments(r, me, attach);
                if (bad != null) {
                    return bad;
                }
                // Image attachments need moderator rights or enough karma, while stickers do not.
                if (attach.toString().contains("\"image\"") && !moder(c, me) && me.karma < minKarmaPicPost()) {
                    return err(12, "Not enough karma to post pictures");
                }
                GeoMessage m = new GeoMessage();
                m.muid = nextMuid++;
                m.userId = me.id;
                m.time = Model.now();
                m.msg = r.p("msg", "");
                m.attach = attach;
                // Posting makes the poster a member and marks the chat as seen by them, new
                // message included.
                c.members.add(me.id);
                c.messages.add(m);
                c.lastDate = m.time;
                c.seen.put(me.id, c.messages.size());
                for (Integer id : c.members) {
                    Account a = accounts.get(id);
                    if (id != me.id && a != null && !a.deleted) {
                        // Each other member that is not deleted gets the message, with the chat as
                        // it looks to that member, and fresh counts.
                        push(a, new JSONObject().put("mess", gm(m, c).put("chat", gc(c, a))));
                        pushCounts(a);
                    }
                }
                JSONObject mess = new JSONObject().put("msg", m.msg).put("time", m.time).put("muid", m.muid).put("user_id", me.id)
                        .put("avaurl", photoUrl(me.geoAvaId));
                return ok().put("mess", mess).put("needpay_karma", 0).put("karmacost", 0);
            }
            case "chat_subscr": {
                if (c.members.contains(me.id)) {
                    return err(4, "Already subscribed").put("chat", gc(c, me));
                }
                // A private chat needs an invitation or the matching csum.
                if (c.priv && !c.invited.contains(me.id) && !r.p("csum", "").equals(c.csum)) {
                    return err(3, "This chat is private");
                }
                c.members.add(me.id);
                c.seen.put(me.id, c.messages.size());
                return ok().put("chat", gc(c, me));
            }
            case "chat_leave":
                // Leaving also ends moderator rights. The owner stays owner even after leaving.
                c.members.remove(me.id);
                c.moders.remove(me.id);
                return ok();
            case "user_profile":
                return other == null ? err(2, "User not found") : ok().put("profile", user(other, me));
        }
        // The acts below need an existing, not deleted, user_id.
        if (other == null || other.deleted) {
            return err(2, "User not found");
        }
        JSONObject chat = new JSONObject().put("title", c.title).put("chat_id", c.id);
        switch (act) {
            case "user_blame":
                for (GeoMessage m : c.messages) {
                    // Every message of that user in this chat is marked blamed, whoever blames.
                    // Only a moderator's blame also bans, and the owner is never banned.
                    m.blamed |= m.userId == other.id;
                }
                if (moder(c, me) && other.id != c.ownerId) {
                    c.banned.add(other.id);
                }
                return ok();
            case "moder_set": {
                if (c.ownerId != me.id) {
                    return err(3, "Only the owner appoints moderators");
                }
                // permission 1 appoints and any other value removes. The user is told in both
                // cases through an event.
                boolean add = r.i("permission", 0) == 1;
                if (add) {
                    c.moders.add(other.id);
                } else {
                    c.moders.remove(other.id);
                }
                event(other, me, new JSONObject().put("type", add ? "gcmoderadd" : "gcmoderdel").put("avaurl", photoUrl(me.geoAvaId))
                        .put("user_id", me.id).put("chat", chat));
                return ok();
            }
            case "user_dating":
                // Only one dating request per sender can be pending. It lasts until the target
                // removes that event through a-events.
                for (JSONObject ev : other.events) {
                    JSONObject at = ev.optJSONObject("attach");
                    if (at != null && "dating".equals(at.optString("type")) && at.optInt("user_id") == me.id) {
                        return err(4, "You have already sent a request to this user");
                    }
                }
                event(other, me, new JSONObject().put("type", "dating").put("avaurl", photoUrl(me.geoAvaId)).put("user_id", me.id).put("chat", chat));
                return ok().put("needpay_karma", 0).put("karmacost", 0);
            case "user_invite": {
                // The invitation is for chat_id_to, which the inviter must belong to. c is the
                // chat it is sent from.
                GeoChat to = chats.get(r.l("chat_id_to", 0));
                if (to == null || !to.members.contains(me.id)) {
                    return err(2, "Chat not found");
                }
                to.invited.add(other.id);
                event(other, me, new JSONObject().put("type", "gcinvite").put("avaurl", photoUrl(me.geoAvaId)).put("user_id", me.id)
                        .put("chat", chat).put("chat_to", new JSONObject().put("title", to.title).put("chat_id", to.id)));
                return ok();
            }
        }
        return err(3, "Unknown act " + act);
    }

    // ---------------------------------------------------------------------------------------------
    // paid services: from the balance only; store, card and phone payments answer unpaid

    private JSONObject payment(Req r) throws JSONException {
        Account me = r.me;
        List<String> services = r.q.get("service");
        // The last service value wins when several are sent.
        String service = services == null ? "" : services.get(services.size() - 1);
        if (service.isEmpty() && r.p("login") != null && r.p("id") != null) {
            service = "gift";       // a gift confirmation may carry no service (confirmMapiPayment)
        }
        boolean approve = "1".equals(r.p("approve"));
        // Confirmations that carry a store token or product always fail, so only the balance can
        // pay.
        if (approve && (r.p("token") != null || r.p("product") != null)) {
            return err(14, "The purchase could not be confirmed");
        }
        int cost = -1;
        JSONObject cons = catalogue.getJSONObject("const");
        JSONObject prices = catalogue.optJSONObject("prices");
        Account to = null;
        // The cost comes from the catalogue: gifts by id inside giftcat, sticker sets by set id,
        // and up and crgchat from prices. Anything else keeps -1.
        switch (service) {
            case "gift": {
                to = live(r.p("login"));
                if (to == null || to == me) {
                    return err(2, "User not found");
                }
                JSONArray cats = cons.getJSONObject("gifts").getJSONArray("giftcat");
                for (int i = 0; i < cats.length(); i++) {
                    JSONArray g = cats.getJSONObject(i).getJSONArray("gifts");
                    for (int j = 0; j < g.length(); j++) {
                        if (g.getJSONObject(j).optInt("id") == r.i("id", -1)) {
                            cost = g.getJSONObject(j).optInt("cost", 0);
                        }
                    }
                }
                break;
            }
            case "sticks": {
                JSONArray sets = cons.getJSONObject("sticks").getJSONArray("sets");
                for (int i = 0; i < sets.length(); i++) {
                    if (sets.getJSONObject(i).optInt("id") == r.i("id", -1)) {
                        cost = sets.getJSONObject(i).optInt("cost", 0);
                    }
                }
                // Buying a set already owned is refused before anything is charged, even when only
                // asking for the price.
                if (me.sticks.contains(r.i("id", -1))) {
                    return err(4, "This sticker set is already yours");
                }
                break;
            }
            case "up":
            case "crgchat":
                cost = prices == null ? -1 : prices.optInt(service, -1);
                break;
        }
        if (cost < 0 && approve) {
            return err(3, "Pay for this in the store or by card");
        }
        // An unpriced service is only described with approve 0. An approve for it gets errno 3
        // instead.
        if (cost < 0) {
            // premium, wallet, karma and the rest are paid for in the store or by card or phone
            return ok().put("serv", service).put("cost", 0).put("approve", 0).put("balance", me.balance).put("bonus", 0)
                    .put("karma", me.karma).put("msg", "Pay in the store or by card");
        }
        // Without approve this is just a quote. For example, balance 100 and a cost of 30 give
        // approve 1, and confirming then leaves 70.
        JSONObject info = new JSONObject().put("errno", 0).put("serv", service).put("cost", cost).put("balance", me.balance)
                .put("bonus", 0).put("karma", me.karma).put("approve", me.balance >= cost ? 1 : 0)
                .put("msg", me.balance >= cost ? "" : "Not enough money in your wallet");
        if (!approve) {
            return info;
        }
        if (me.balance < cost) {
            return err(5, "Not enough money in your wallet").put("msg", "Not enough money in your wallet").put("balance", me.balance);
        }
        // The balance is charged before the service runs, and nothing below can fail.
        me.balance -= cost;
        switch (service) {
            case "gift": {
                Gift g = new Gift();
                g.from = me.id;
                g.to = to.id;
                g.giftId = r.i("id", 0);
                g.time = Model.now();
                g.text = r.p("comment", "");
                g.priv = r.i("private", 0) == 1;
                gifts.add(g);
                // A gift arrives as a private message with a gift attachment and as an event. It
                // skips the phone and restriction checks that snd makes.
                deliver(me, to, g.text, new JSONArray().put(new JSONObject().put("type", "gift").put("id_gift", g.giftId).put("text", g.text)));
                event(to, me, new JSONObject().put("type", "gift").put("id_gift", g.giftId).put("text", g.text));
                break;
            }
            case "sticks":
                me.sticks.add(r.i("id", 0));
                break;
            case "up":
                // up puts the buyer at position 1 and moves everyone else with a position down by
                // one. For example, 1 and 2 become 2 and 3. Accounts at 0 stay at 0.
                for (Account a : accounts.values()) {
                    if (a != me && a.pstnSite > 0) {
                        a.pstnSite++;
                    }
                }
                me.pstnSite = 1;
                break;
        }
        return ok().put("serv", service).put("cost", cost).put("balance", me.balance).put("pstn_site", me.pstnSite).put("karma", me.karma);
    }

    // ---------------------------------------------------------------------------------------------
    // for tests only (never reachable over HTTP)

    synchronized void setBalance(String login, int balance) {
        // These setters change the account that byLogin finds, deleted or not. Through
        // a-mapi_const and myProfile their effect shows to the client.
        byLogin(login).balance = balance;
    }

    synchronized void setPremium(String login, long untilUnixSeconds) {
        byLogin(login).eliteUntil = untilUnixSeconds;
    }

    synchronized void setRegTime(String login, long unixSeconds) {
        byLogin(login).regTime = unixSeconds;
    }

    synchronized void setCampaign(int id, String title, String ask) {
        try {
            // id 0 clears the campaign, and a-mapi_const then leaves the field out.
            campaign = id == 0 ? null : new JSONObject().put("id", id).put("title", title).put("ask", ask);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    synchronized void setKarma(String login, int karma) {
        byLogin(login).karma = karma;
    }

    synchronized String lastCode(String login) {
        Account a = byLogin(login);
        // This returns the one shared code field, so it holds whichever reminder, SMS or captcha
        // code was set last, or null once a code has been used.
        return a == null ? null : a.code;
    }

    synchronized long addEvent(String login, JSONObject attach) throws JSONException {
        return event(byLogin(login), null, attach).getLong("id");
    }

    synchronized JSONArray complaints() {
        // A new JSONArray over the recorded complaints, in the order they came.
        return new JSONArray(complaints);
    }
}

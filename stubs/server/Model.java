/*
 * Stand-in for the app's own API server (see ApiServer): the in-memory records it keeps. Accounts with
 * their passwords, profiles, questionnaire blocks, settings, albums and photos, likes, views, private
 * messages, geo chats and their messages, received gifts and pending events.
 */
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

class Model {

    /** Unix seconds. java.time, not System.currentTimeMillis, which Robolectric fakes in code it loads. */
    static long now() {
        return java.time.Instant.now().getEpochSecond();
    }

    static class Photo {
        int id;
        int owner;
        String name = "";
        int state;              // 0 shown, 2 hidden
        byte[] data;
    }

    static class Album {
        int id;
        String name = "";
        String password;        // null: open album
        int coverId;
        final List<Photo> photos = new ArrayList<>();
    }

    static class Account {
        int id;
        String login;
        String email;
        String password;
        String socialKey;
        String name = "";
        String nick = "";
        int sex;                // 1 male, 2 female
        int orient = 1;
        int lookSex;
        int purp;
        int bday, bmonth, byear;
        int country, region, city;
        String status = "";
        boolean deleted;
        boolean invisible;
        boolean live;
        String phone = "";
        int balance;            // only a test's own call sets it, or a balance payment lowers it
        long eliteUntil;        // unix s; only a test's own call sets it
        int karma;
        int freeKarma;          // 0 may be taken once (a-gchat user_improve), 1 taken
        int pstnSite;
        long regTime = now();
        long lastSeen;
        boolean hasPos;
        long mapX, mapY;
        int avatarId;           // main album photo id, 0 none
        int geoAvaId;           // sys album 6 photo id, 0 none
        int failedLogons;
        String code;            // last reminder or SMS code, or the code the last captcha picture shows
        String captchaId;       // the captcha last asked for on a-mapi snd
        long floodFrom;         // messages up to this muid no longer count towards the captcha
        int campaign;
        final Album main = new Album();
        final Map<Integer, Album> albums = new LinkedHashMap<>();     // own albums by num
        final Map<Integer, Album> sysAlbums = new HashMap<>();        // 4 chat photos, 6 avatars
        final Map<String, Map<String, String>> blocks = new LinkedHashMap<>();
        final Map<String, Integer> settings = new HashMap<>();
        final Map<String, String> notify = new HashMap<>();
        final Set<Integer> sticks = new HashSet<>();
        final Map<Integer, Integer> folders = new HashMap<>();        // other account id -> fid
        final List<JSONObject> events = new ArrayList<>();            // pending events
        // live updates for the long poll: (seq, update)
        final List<Object[]> updates = new ArrayList<>();
        long lastLookSeen, lastLikeSeen, lastMutualSeen;

        boolean elite() {
            return eliteUntil > now();
        }

        boolean online() {
            return !invisible && now() - lastSeen < 600;
        }

        int age() {
            if (byear == 0) {
                return 0;
            }
            java.time.LocalDate today = java.time.LocalDate.now();
            int age = today.getYear() - byear;
            if (today.getMonthValue() < bmonth || today.getMonthValue() == bmonth && today.getDayOfMonth() < bday) {
                age--;
            }
            return age;
        }
    }

    /** A private message between two accounts. */
    static class Message {
        long muid;
        int from, to;
        long time;
        String msg;             // as received (HTML-encoded by the client)
        org.json.JSONArray attach = new org.json.JSONArray();
        boolean read;
        long clientMid;
    }

    static class GeoMessage {
        long muid;
        int userId, userIdTo;
        long time;
        String msg;
        org.json.JSONArray attach = new org.json.JSONArray();
        boolean blamed;
    }

    static class GeoChat {
        long id;
        String title = "";
        int ownerId;
        int colorId = 1;
        int coverId, backgroundId;
        boolean priv;
        int pol, bage, tage;
        boolean hasPos;
        long x, y;
        String csum;
        final Set<Integer> members = new HashSet<>();
        final Set<Integer> moders = new HashSet<>();
        final Set<Integer> banned = new HashSet<>();
        final Set<Integer> invited = new HashSet<>();
        final Map<Integer, Integer> seen = new HashMap<>();          // member -> messages seen
        final List<GeoMessage> messages = new ArrayList<>();
        long lastDate = now();
    }

    static class Gift {
        int from, to;
        int giftId;
        long time;
        String text = "";
        boolean priv;
    }

    static class Like {
        int from, to;
        int kind;               // 1 like, 2 dislike
        long time;
    }

    static class View {
        int viewer, viewed;
        long time;
    }
}

/*
 * Holds one chat message tied to a parent GeoChat and persisted in the geo_chat_message table
 * through ActiveAndroid. Messages are filled from server JSON by parseJson or parseJsonPlain, and
 * both pass the attach array to parseAttach. The raw array is kept as text in attachData. The
 * attachments list is not a column, so it is rebuilt from that text by loadAttachments or, after a
 * database read, by reparseAttachments. Static helpers derive a colour and an index from a numeric
 * id, and two checks compare the sender with the chat's user and owner.
 */
package ru.zendavex.data;

import android.text.Html;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.data.attachment.Attachment;
import ru.zendavex.data.attachment.GiftAttachment;
import ru.zendavex.data.attachment.ImageAttachment;
import ru.zendavex.data.attachment.StickerAttachment;

@Table(id = "_id", name = "geo_chat_message")
public class GeoChatMessage extends Model {

    /**
     * There are twenty entries; getColor moves to the next one every 90 ids and wraps after the
     * last.
     */
    private static final int[] colorPalette = new int[]{
            -48716,
            -35978,
            -27392,
            -407808,
            -6596170,
            -826759,
            -2931170,
            -32720,
            -8962626,
            -16761743,
            -12747318,
            -10777931,
            -12732954,
            -8671532,
            -16738962,
            -11889565,
            -15024996,
            -9715637,
            -13350562,
            -7964555
    };

    // id 1 has its own fixed colour; the others cycle through the palette in groups of 90
    public static int getColor(long id) {
        if (id == 1L) {
            return -13995849;
        }
        // For example, id 181 gives (180 / 90) % 20 = 2, and id 1801 gives (1800 / 90) % 20 = 0,
        // which wraps back to the first entry.
        return colorPalette[((int) id - 1) / 90 % colorPalette.length];
    }

    // position of the id within its group of 90, starting at 1; 0 for id 1
    public static int getIndex(long id) {
        if (id == 1L) {
            return 0;
        }
        // For example, id 91 gives 90 % 90 + 1 = 1 and id 90 gives 89 % 90 + 1 = 90, so ids from 2
        // upward yield values from 1 to 90.
        return ((int) id - 1) % 90 + 1;
    }

    /**
     * muid, type and parentGeoChat form one unique group with REPLACE on conflict. Saving a
     * message whose three values match a stored one therefore replaces that row instead of adding
     * a second.
     */
    @Column(name = "muid", uniqueGroups = "geoChat_muid", onUniqueConflicts = Column.ConflictAction.REPLACE)
    public long muid = -1;
    @Column(name = "type", uniqueGroups = "geoChat_muid", onUniqueConflicts = Column.ConflictAction.REPLACE)
    public int type = 0;
    @Column(name = "user_id_to")
    public long userIdTo = -1;
    @Column(name = "msg")
    public String msg = "";
    @Column(name = "user_id")
    public long userId = -1;
    @Column(name = "isModerator")
    public boolean isModerator = false;
    @Column(name = "timestamp")
    public long timestamp = 0;
    @Column(name = "avaurl")
    public String avaUrl = "";
    @Column(name = "isPhotoComplained")
    public boolean isPhotoComplained = false;

    @Column(name = "blamed")
    public boolean blamed;

    /**
     * This column is indexed, and deleting the parent chat cascades to its messages.
     */
    @Column(index = true, name = "parentGeoChat", uniqueGroups = "geoChat_muid", onUniqueConflicts = Column.ConflictAction.REPLACE, onDelete = Column.ForeignKeyAction.CASCADE)
    public GeoChat geoChat;

    @Column(name = "sent")
    public boolean sent;
    @Column(name = "attachData")
    public String attachData;

    /**
     * This is not a column, so it is empty after a database load until reparseAttachments runs.
     * The copy-on-write list lets readers iterate while loadAttachments clears and refills it.
     */
    public CopyOnWriteArrayList<Attachment> attachments = new CopyOnWriteArrayList<>();

    @Column(name = "sendInProgress")
    public boolean sendInProgress;

    @Column(name = "adEnabled")
    public boolean adEnabled;

    @Column(name = "lastSendingTryTime")
    public long lastSendingTryTime;

    @Column(name = "userSubscribed")
    public boolean userSubscribed;

    private String userName;

    public GeoChatMessage() {
        super();
    }

    public ApiResponse parseJson(JSONObject json, GeoChat geoChat) throws JSONException {
        this.muid = json.optLong("muid", -1);
        this.userId = json.optLong("user_id", -1);
        this.userIdTo = json.optLong("user_id_to", -1);
        this.msg = json.optString("msg", "");
        this.timestamp = json.optLong("time", 0);

        int blamed = json.optInt("blamed", 0);
        this.blamed = blamed != 0;

        this.geoChat = geoChat;

        this.avaUrl = json.optString("avaurl", "");
        // A "foto" key overrides "avaurl" when present. When both keys are missing, the avatar
        // ends up empty.
        this.avaUrl = json.optString("foto", avaUrl);
        this.adEnabled = json.optInt("adv", 0) != 0;

        // Decodes twice, so entity-escaped markup is also stripped. For example,
        // "&lt;b&gt;hi&lt;/b&gt;" becomes "<b>hi</b>" and then "hi".
        this.msg = Html.fromHtml(Html.fromHtml(msg).toString()).toString();
        // Only the exact value 1 marks a moderator, while the other flags treat any non-zero value
        // as true.
        this.isModerator = json.optInt("is_moder", 0) == 1;

        int subscr = json.optInt("subscr", 0);
        this.userSubscribed = subscr != 0;

        String name = json.optString("name", null);
        this.userName = name;

        parseAttach(json);
        // Always returns a success response; missing keys just leave the defaults chosen above.
        return new ApiResponse();
    }

    public ApiResponse parseJsonPlain(JSONObject json, GeoChat geoChat) throws JSONException {
        this.muid = json.optLong("muid", -1);
        this.userId = json.optLong("user_id", -1);
        this.userIdTo = json.optLong("user_id_to", -1);
        // HTML is decoded only once here, unlike in parseJson, so entity-escaped markup such as
        // "&lt;b&gt;" survives as the literal tag "<b>".
        this.msg = Html.fromHtml(json.optString("msg", "")).toString();
        this.timestamp = json.optLong("time", 0);

        int blamed = json.optInt("blamed", 0);
        this.blamed = blamed != 0;

        this.geoChat = geoChat;

        // Keeps the current avatar when "avaurl" is missing, and "foto" is not consulted.
        this.avaUrl = json.optString("avaurl", this.avaUrl);
        this.adEnabled = json.optInt("adv", 0) != 0;

        this.isModerator = json.optInt("is_moder", 0) == 1;

        int subscr = json.optInt("subscr", 0);
        this.userSubscribed = subscr != 0;

        String name = json.optString("name", null);
        this.userName = name;

        parseAttach(json);
        return new ApiResponse();
    }

    private void parseAttach(JSONObject json) {
        JSONArray attach = json.optJSONArray("attach");
        // An absent or empty array leaves attachData and attachments as they were.
        if ((attach != null) && (attach.length() > 0)) {
            this.attachData = attach.toString();
            loadAttachments(attach);
        }
    }

    public void reparseAttachments() {
        if ((this.attachData != null) && (this.attachData.length() > 0)) {
            try {
                JSONArray attach = new JSONArray(this.attachData);
                loadAttachments(attach);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void loadAttachments(JSONArray array) {
        // The list is cleared first, so an array with no usable entries leaves it empty.
        this.attachments.clear();
        if ((array != null) && (array.length() > 0)) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    String type = object.optString("type");
                    Attachment attachment = null;
                    if (Attachment.parseType(type) == 1) {
                        int gift_id = object.optInt("id_gift", -1);
                        String text = object.optString("text");
                        if (gift_id >= 0) {
                            attachment = new GiftAttachment(gift_id, text);
                        }
                    } else if (Attachment.parseType(type) == 2) {
                        String url = object.optString("url", "");
                        if (url.length() > 0) {
                            // When photoId is present it must be positive, or the image is
                            // dropped. Without photoId, the image is kept with its url alone.
                            if (object.has("photoId")) {
                                int photoId = object.optInt("photoId", 0);
                                if (photoId > 0) {
                                    attachment = new ImageAttachment(url, photoId);
                                }
                            } else {
                                attachment = new ImageAttachment(url);
                            }
                        }
                    }
                    else if (Attachment.parseType(type) == 3) {
                        if (object.has("id")) {
                            int stickerId = object.optInt("id", 0);
                            attachment = new StickerAttachment(stickerId);
                        }
                    }
                    // Entries that are not objects, have an unrecognised type or fail their checks
                    // are skipped.
                    if (attachment != null) {
                        this.attachments.add(attachment);
                    }
                }
            }
        }
    }

    /**
     * Returns true when the sender is the chat's user and false when there is no parent chat.
     */
    public boolean isOwnMessage() {
        boolean result = false;
        if (geoChat != null) {
            result = (geoChat.userId == this.userId);
        }
        return result;
    }

    /**
     * Runs the same test against the chat's owner id instead.
     */
    public boolean isPartnerMessage() {
        boolean result = false;
        if (geoChat != null) {
            result = (geoChat.ownerId == this.userId);
        }
        return result;
    }
}

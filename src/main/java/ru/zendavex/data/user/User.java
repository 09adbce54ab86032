/*
 * Represents a user as a row of the "user" table, holding profile counters, notification settings,
 * payment data and a JSON array of events stored as a string. updateFromJson copies values from a
 * server JSON object into these fields and marks each listed sticker set as owned in its own
 * table. It then merges incoming events into the stored array through addEvents and finally passes
 * the object to the superclass. addEvents and computeLoginCrc both change the events string only
 * while holding LPApplication.lock. loadAlbumsAndBlocks refreshes the in-memory list of owned
 * sticker sets, and saveAlbumsAndBlocks writes this row before the superclass's own saving.
 */
package ru.zendavex.data.user;

import android.util.Log;

import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.activeandroid.sebbia.query.Select;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.ApiClient;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.sticker.StickerSet;

@Table(name = "user", id = "_id")
public class User extends AbstractUser {

    @Column(name = "positionOnSite")
    public long positionOnSite;

    @Column(name = "newMessagesCount")
    public int newMessagesCount;

    @Column(name = "newGeoMessagesCount")
    public int newGeoMessagesCount;

    @Column(name = "lookTotalCount")
    public int lookTotalCount;

    @Column(name = "lookPerTodayCount")
    public int lookPerTodayCount;

    @Column(name = "lookPerWeekCount")
    public int lookPerWeekCount;

    @Column(name = "freeKarmaState")
    public int freeKarmaState;

    @Column(name = "lookPerMonthCount")
    public int lookPerMonthCount;

    @Column(name = "newLikesCount")
    public int newLikesCount;

    @Column(name = "iLikeCount")
    public int iLikeCount;

    @Column(name = "likedMeCount")
    public int likedMeCount;

    @Column(name = "matchesLikesCount")
    public int matchesLikesCount;

    @Column(name = "newMatchesLikesCount")
    public int newMatchesLikesCount;

    @Column(name = "balance")
    public long balance;

    @Column(name = "cardMasked")
    public String cardMask;

    @Column(name = "keepOnlineInHours")
    public int keepOnlineInHours;

    @Column(name = "pushReceiveStartTime")
    public int pushReceiveStartTime;

    @Column(name = "pushReceiveEndTime")
    public int pushReceiveEndTime;

    @Column(name = "pushNotifyFlags")
    public int pushNotifyFlags;

    @Column(name = "pushSoundFlags")
    public int pushSoundFlags;

    @Column(name = "emailNotifyFlags")
    public int emailNotifyFlags;

    @Column(name = "emailSubscribeFlags")
    public int emailSubscribeFlags;

    @Column(name = "events")
    public String events;

    @Column(name = "isInvisible")
    public boolean isInvisible = false;

    @Column(name = "isLiveUser")
    public boolean isLiveUser;

    @Column(name = "hasPhoneNumber")
    public boolean hasPhoneNumber;

    @Column(name = "mainBlockIsChanged")
    public boolean mainBlockChanged = false;

    @Column(name = "settingsBlockIsChanged")
    public boolean settingsBlockChanged = false;

    /**
     * This starts as true, but updateFromJson sets it to false when "elite_trial" is absent,
     * because the JSON default used there is 0.
     */
    @Column(name = "isTrialSubscribeEnabled")
    public boolean isTrialSubscribeEnabled = true;

    @Column(name = "eliteExpireTime")
    public long eliteExpireTime;

    @Column(name = "isAdEnabled")
    public boolean isAdEnabled = true;

    @Column(name = "rank")
    public long rank;

    @Column(name = "campaign")
    public long campaign;

    @Column(name = "design_avatar")
    public long designAvatar;

    /**
     * This defaults to ApiClient.PAY_MODE_GOOGLE. updateFromJson never changes it, so only the
     * database or other code can replace that value.
     */
    @Column(name = "splitAvailablePaymentSystems")
    public int splitAvailablePaymentSystems = ApiClient.PAY_MODE_GOOGLE;

    /**
     * The home screen hides its premium row and the ads with a top package, and the angel guardian
     * popup shows its "owned" text with an angel guardian. The profile answer carries neither, so
     * both stay false (unpaid).
     */
    public boolean hasTopPackage;
    public boolean hasAngelGuardian;

    /**
     * Registration time in unix seconds (the profile's "regdate"), read by PromoHelper.
     */
    @Column(name = "regDate")
    public long regDate;

    public User()
    {
        super();
    }

    /**
     * Creates a user with only the login set, leaving every column at its field default.
     */
    public User(String login)
    {
        super();

        this.login = login;
    }

    @Column(name = "unsubscribeCardMask")
    public String unsubscribeCardMask = "";

    @Column(name = "unsubscribeStartDate")
    public long unsubscribeStartDate = 0;

    @Column(name = "unsubscribePeriod")
    public String unsubscribePeriod = "";

    @Column(name = "unsubscribeServiceType")
    public String unsubscribeServiceType = "";

    @Column(name = "position_in_city")
    public long positionInCity;

    /**
     * This always returns true, whatever the field values.
     */
    public boolean isActive() {
        return true;
    }

    /**
     * This is not a column, so the model filler never stores it. loadAlbumsAndBlocks fills it with
     * the owned sticker sets, and each call replaces the whole list.
     */
    public List<StickerSet> stickerSets = new ArrayList<StickerSet>();

    /**
     * This defaults to true, and updateFromJson also yields true when "likesblocked" is missing,
     * because its default there is 1.
     */
    @Column(name = "likesIsBlocked")
    public boolean likesBlocked = true;

    @Column(name = "avaOnModeration")
    public boolean avaOnModeration = false;

    @Override
    public synchronized void saveAlbumsAndBlocks()
    {
        // The user row is saved first, and then the superclass does its part of the saving.
        save();

        super.saveAlbumsAndBlocks();
    }

    @Override
    public synchronized ApiResponse updateFromJson(JSONObject jsUser)
    {
        Log.v("TEST", "jsUser:" + jsUser);

        synchronized (this)
        {

            // Fields read from the top level are overwritten on every call, and each one falls
            // back to a default when its key is missing. For example, a missing "live" gives true,
            // and a missing "invisible" gives false.
            isLiveUser = Boolean.valueOf(jsUser.optInt("live", 1) != 0);
            hasPhoneNumber = Boolean.valueOf(jsUser.optInt("phone", 1) != 0);
            isInvisible = Boolean.valueOf(jsUser.optInt("invisible", 0) != 0);
            isTrialSubscribeEnabled = Boolean.valueOf(jsUser.optInt("elite_trial", 0) != 0);
            regDate = jsUser.optLong("regdate", 0);
            // The value is read with optInt and widened to long. formatEliteExpire later treats it
            // as seconds.
            eliteExpireTime = jsUser.optInt("elite_t", 0);
            // The server's rank is stored inverted. For example, a rank of 3 becomes 97, and a
            // missing rank becomes 100.
            rank = 100 - jsUser.optInt("rank", 0);
            campaign = jsUser.optInt("campaign", 0);
            designAvatar = jsUser.optInt("design_avatar", 0);
            // A missing "free_karma" gives -1, which is distinct from every value the server sends
            // explicitly as 0.
            freeKarmaState = jsUser.optInt("free_karma", -1);
            avaOnModeration = jsUser.optInt("avaurl_moder", 0) != 0;

            likesBlocked = jsUser.optInt("likesblocked", 1) != 0;

            JSONObject js;

            // The counters change only when a "counts" object is present. Without it, the values
            // from the previous load or update stay as they were.
            js = jsUser.optJSONObject("counts");
            if (js != null)
            {
                newMessagesCount = js.optInt("newmess", 0);
                newGeoMessagesCount = js.optInt("chatmess", 0);
                lookTotalCount = js.optInt("look_new", 0);
                lookPerTodayCount = js.optInt("look_day", 0);
                lookPerWeekCount = js.optInt("look_week", 0);
                lookPerMonthCount = js.optInt("look_month", 0);
                newLikesCount = js.optInt("like_new", 0);
                iLikeCount = js.optInt("like_self", 0);
                likedMeCount = js.optInt("like_me", 0);
                matchesLikesCount = js.optInt("mutual", 0);
                newMatchesLikesCount = js.optInt("mutual_new", 0);
                positionOnSite = js.optInt("pstn_site", 0);
                positionInCity = js.optInt("pstn_city", 0);
            }

            // The notification settings follow the same rule: fields stay unchanged when
            // "settings" is absent.
            js = jsUser.optJSONObject("settings");
            if (js != null)
            {
                keepOnlineInHours = js.optInt("keeponline", 0);
                pushReceiveStartTime = js.optInt("pushbegin", 0);
                pushReceiveEndTime = js.optInt("pushend", 0);
                pushNotifyFlags = js.optInt("pushnotify", 0);
                pushSoundFlags = js.optInt("pushsound", 0);
                emailNotifyFlags = js.optInt("emailnotify", 0);
                emailSubscribeFlags = js.optInt("emailscribe", 0);

                Log.v("TEST", "keepOnlineInHours:" + keepOnlineInHours + " pushReceiveStartTime:" + pushReceiveStartTime + " pushReceiveEndTime:" + pushReceiveEndTime + " pushNotifyFlags:" + pushNotifyFlags + " pushSoundFlags:" + pushSoundFlags + " emailNotifyFlags:" + emailNotifyFlags);
            }

            js = jsUser.optJSONObject("blocks");
            if (js != null)
            {
                JSONObject jsSub;

                // The balance is read from blocks.balance.balance. It changes only when both
                // nested objects exist.
                jsSub = js.optJSONObject("balance");
                if (jsSub != null)
                    balance = jsSub.optInt("balance", 0);
            }

            // Unlike the nested groups, cardMask is always reset, and it becomes "" when
            // "card_mask" is missing.
            cardMask = jsUser.optString("card_mask", "");

            // The four subscription fields are replaced together only when "card_subscr" is
            // present.
            js = jsUser.optJSONObject("card_subscr");
            if (js != null)
            {
                unsubscribeCardMask = js.optString("card_mask", "");
                unsubscribePeriod = js.optString("period", "");
                unsubscribeServiceType = js.optString("srv", "");
                unsubscribeStartDate = js.optLong("date_create", 0);
            }

            JSONArray mySticks =  jsUser.optJSONArray("mysticks");
            StickerSet stickersSet;

            if (mySticks != null)
            {
                // Each id in "mysticks" marks that sticker set as owned and saves it. A set with
                // no stored row is created first.
                for (int nIndex = 0; nIndex < mySticks.length(); nIndex++)
                {
                    int setId = mySticks.optInt(nIndex);

                    stickersSet = new Select().from(StickerSet.class).where("stickerSetId = ?", setId).executeSingle();

                    if(stickersSet == null)
                    {
                        stickersSet = new StickerSet(setId, "new", false, 80);
                        // A new set is placed after all sets that are currently owned. Because
                        // each set is saved before the next iteration, successive new sets get
                        // consecutive positions. For example, with 3 sets already owned, two new
                        // ids get positions 3 and 4.
                        stickersSet.sortPosition = new Select().from(StickerSet.class).where("isOwned = ?", new Boolean(true)).count();

                        Log.v("TEST", "sortposition:" + stickersSet.sortPosition);
                    }
                    stickersSet.owned = true;
                    stickersSet.save();
                }
            }

            // This runs while this object's monitor is held and takes LPApplication.lock
            // inside it, so here the two locks are acquired in that order.
            addEvents(jsUser.optJSONArray("events"));
        }

        // The superclass's update runs after this object's lock is released, and its result is
        // what this method returns.
        return super.updateFromJson(jsUser);
    }

    @Override
    public void loadAlbumsAndBlocks()
    {
        super.loadAlbumsAndBlocks();

        // Only sets with isOwned true are loaded, so this list matches the sets that
        // updateFromJson marked as owned.
        stickerSets = new Select().from(StickerSet.class).where("isOwned = ?", new Boolean(true)).execute();
    }

    /**
     * Merges an incoming JSON array of events into the stored array string and returns the array
     * that results. A null input changes nothing. An empty or null store takes the input as it is.
     * Any parse error is caught, and the input is returned with the store left as it was.
     */
    public JSONArray addEvents(JSONArray events)
    {
        synchronized (LPApplication.lock)
        {
            try
            {
                Log.v("TEST", "addEvents:" + events + " events:" + this.events);

                if(events == null)
                {
                    return events;
                }
                else if(this.events == null || this.events.isEmpty())
                {
                    this.events = events.toString();

                    Log.v("TEST", "addEvents events :" + this.events);
                    return events;
                }
                else
                {
                    // The stored array is parsed twice. One copy is a fixed snapshot to compare
                    // against, and the other is the array that grows as new events are added.
                    JSONArray currentEvents = new JSONArray(this.events);

                    JSONArray updatedEvents = new JSONArray(this.events);

                    JSONObject event;

                    Log.v("TEST", "-------------------------------addEvents:currentEvents:" + currentEvents + " -------------------------------");

                    boolean newEvent;
                    int eventId;
                    int nLen;

                    for (int i = 0; i < events.length(); i++) {
                        event = events.getJSONObject(i);
                        eventId = event.optInt("id");
                        newEvent = true;

                        for (int j = 0; j < currentEvents.length(); j++) {
                            nLen = currentEvents.getJSONObject(j).optInt("id");

                            // An incoming event is kept only if its id matches no stored id. Ids
                            // of 0 or less are also skipped, but only when the stored array has at
                            // least one entry. Incoming events are checked against the snapshot,
                            // not against each other, so two new events that share an id are both
                            // appended. For example, stored ids 1 and 2 with incoming ids 2, 3 and
                            // 0 give 1, 2, 3.
                            if(eventId == nLen || eventId <= 0)
                            {
                                newEvent = false;
                                break;
                            }
                        }

                        if(newEvent)
                        {
                            updatedEvents.put(event);
                        }

                        Log.v("TEST", "event:" + event.toString());
                    }

                    Log.v("TEST", "addEvents:updatedEvents:" + updatedEvents);

                    this.events = updatedEvents.toString();

                    return updatedEvents;
                }

            }
            catch(Exception e)
            {
                e.printStackTrace();

                return events;
            }
        }
    }

    /**
     * Removes the first event from the stored array and keeps the rest in order. For example,
     * events a, b, c become b, c. A null store is left as it is, and a store that cannot be parsed
     * becomes "".
     */
    public void computeLoginCrc()
    {
        synchronized (LPApplication.lock)
        {
            try
            {
                if(events != null)
                {
                    JSONArray jsEvents = new JSONArray(events);

                    JSONArray jsUpdatedEvents = new JSONArray();

                    // drops the first stored event
                    if(jsEvents.length() >= 1)
                    {
                        for (int i = 1; i < jsEvents.length(); i++) {
                            jsUpdatedEvents.put(jsEvents.get(i));
                        }
                    }
                    events = jsUpdatedEvents.toString();
                }
            }
            catch(Exception e)
            {
                events = "";
            }
        }
    }

    @Override
    public String toString()
    {
        return  "login: " + login;
    }

    public String formatEliteExpire()
    {
        // A date is produced only when isStar is set and an expiry time exists. In every other
        // case the method returns "".
        if(isStar && eliteExpireTime > 0)
        {
            try
            {
                Calendar c = Calendar.getInstance(LPApplication.locale);
                // The stored seconds are multiplied by 1000 to give the milliseconds that Calendar
                // expects. The date is then formatted in the short style of the app's locale.
                c.setTimeInMillis(eliteExpireTime * 1000);

                return DateFormat.getDateInstance(DateFormat.SHORT, LPApplication.locale).format(c.getTime());
            }
            catch (Exception e)
            {
                return "";
            }
        }
        else
        {
            return "";
        }
    }

    public boolean hasCoordinates()
    {
        // This is true only when both mapX and mapY are above 0. For example, mapX of 0 with any
        // mapY gives false.
        return !(mapX <= 0 || mapY <= 0);
    }
}

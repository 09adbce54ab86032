/*
 * Copies every column the User class declares between a User object and the database, in three
 * directions. loadFromCursor reads one row of a Cursor into the fields. fillContentValues builds a
 * ContentValues map from the fields. bindStatement binds the fields into a prepared
 * SQLiteStatement at positions given by a name-to-index map. Each of the three first hands the
 * entity to superModelFiller, when one is set, so inherited columns are handled there and only
 * User's own columns here. The column-name strings must match the @Column names in User, several
 * of which differ from the field names.
 */
package ru.zendavex.data.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class User$$ActiveAndroidModelFiller extends ModelFiller {
    @Override
    public void loadFromCursor(Model entity, Cursor cursor) {
        // The parent filler runs first, so fields of the superclass are set before this class's
        // own fields are read.
        if (this.superModelFiller != null) {
            this.superModelFiller.loadFromCursor(entity, cursor);
        }
        // The column names are copied into a list once, so each field can find its position with
        // indexOf. indexOf gives -1 for a name the cursor does not contain.
        List<String> columnNames = new ArrayList(Arrays.asList(cursor.getColumnNames()));
        ((User) entity).lookPerWeekCount = cursor.getInt(columnNames.indexOf("lookPerWeekCount"));
        ((User) entity).newLikesCount = cursor.getInt(columnNames.indexOf("newLikesCount"));
        ((User) entity).keepOnlineInHours = cursor.getInt(columnNames.indexOf("keepOnlineInHours"));
        // This flag starts false and becomes true only when the stored integer is non-zero. It is
        // the same test the other boolean columns apply inline.
        boolean mainBlockIsChanged = false;
        ((User) entity).isInvisible = cursor.getInt(columnNames.indexOf("isInvisible")) != 0;
        ((User) entity).positionOnSite = cursor.getLong(columnNames.indexOf("positionOnSite"));
        ((User) entity).hasPhoneNumber = cursor.getInt(columnNames.indexOf("hasPhoneNumber")) != 0;
        ((User) entity).likedMeCount = cursor.getInt(columnNames.indexOf("likedMeCount"));
        ((User) entity).designAvatar = cursor.getLong(columnNames.indexOf("design_avatar"));
        ((User) entity).campaign = cursor.getLong(columnNames.indexOf("campaign"));
        ((User) entity).unsubscribePeriod = cursor.getString(columnNames.indexOf("unsubscribePeriod"));
        ((User) entity).avaOnModeration = cursor.getInt(columnNames.indexOf("avaOnModeration")) != 0;
        ((User) entity).pushSoundFlags = cursor.getInt(columnNames.indexOf("pushSoundFlags"));
        ((User) entity).eliteExpireTime = cursor.getLong(columnNames.indexOf("eliteExpireTime"));
        ((User) entity).newMatchesLikesCount = cursor.getInt(columnNames.indexOf("newMatchesLikesCount"));
        ((User) entity).isLiveUser = cursor.getInt(columnNames.indexOf("isLiveUser")) != 0;
        ((User) entity).unsubscribeCardMask = cursor.getString(columnNames.indexOf("unsubscribeCardMask"));
        ((User) entity).matchesLikesCount = cursor.getInt(columnNames.indexOf("matchesLikesCount"));
        ((User) entity).pushReceiveStartTime = cursor.getInt(columnNames.indexOf("pushReceiveStartTime"));
        ((User) entity).likesBlocked = cursor.getInt(columnNames.indexOf("likesIsBlocked")) != 0;
        ((User) entity).unsubscribeStartDate = cursor.getLong(columnNames.indexOf("unsubscribeStartDate"));
        ((User) entity).rank = cursor.getLong(columnNames.indexOf("rank"));
        ((User) entity).emailNotifyFlags = cursor.getInt(columnNames.indexOf("emailNotifyFlags"));
        ((User) entity).emailSubscribeFlags = cursor.getInt(columnNames.indexOf("emailSubscribeFlags"));
        ((User) entity).unsubscribeServiceType = cursor.getString(columnNames.indexOf("unsubscribeServiceType"));
        ((User) entity).isAdEnabled = cursor.getInt(columnNames.indexOf("isAdEnabled")) != 0;
        ((User) entity).newMessagesCount = cursor.getInt(columnNames.indexOf("newMessagesCount"));
        ((User) entity).lookPerTodayCount = cursor.getInt(columnNames.indexOf("lookPerTodayCount"));
        ((User) entity).lookTotalCount = cursor.getInt(columnNames.indexOf("lookTotalCount"));
        ((User) entity).settingsBlockChanged = cursor.getInt(columnNames.indexOf("settingsBlockIsChanged")) != 0;
        ((User) entity).pushReceiveEndTime = cursor.getInt(columnNames.indexOf("pushReceiveEndTime"));
        ((User) entity).pushNotifyFlags = cursor.getInt(columnNames.indexOf("pushNotifyFlags"));
        ((User) entity).cardMask = cursor.getString(columnNames.indexOf("cardMasked"));
        ((User) entity).newGeoMessagesCount = cursor.getInt(columnNames.indexOf("newGeoMessagesCount"));
        ((User) entity).events = cursor.getString(columnNames.indexOf("events"));
        ((User) entity).freeKarmaState = cursor.getInt(columnNames.indexOf("freeKarmaState"));
        ((User) entity).balance = cursor.getLong(columnNames.indexOf("balance"));
        ((User) entity).isTrialSubscribeEnabled = cursor.getInt(columnNames.indexOf("isTrialSubscribeEnabled")) != 0;
        ((User) entity).regDate = cursor.getLong(columnNames.indexOf("regDate"));
        ((User) entity).splitAvailablePaymentSystems = cursor.getInt(columnNames.indexOf("splitAvailablePaymentSystems"));
        ((User) entity).positionInCity = cursor.getLong(columnNames.indexOf("position_in_city"));
        ((User) entity).iLikeCount = cursor.getInt(columnNames.indexOf("iLikeCount"));
        ((User) entity).lookPerMonthCount = cursor.getInt(columnNames.indexOf("lookPerMonthCount"));
        // The last column is read after all the others, through a typed local variable instead of
        // a cast on each line. The result is the same as an inline `!= 0` test.
        User user = (User) entity;
        if (cursor.getInt(columnNames.indexOf("mainBlockIsChanged")) != 0) {
            mainBlockIsChanged = true;
        }
        user.mainBlockChanged = mainBlockIsChanged;
    }

    @Override
    public void fillContentValues(Model entity, ContentValues entityAsContentValues) {
        if (this.superModelFiller != null) {
            this.superModelFiller.fillContentValues(entity, entityAsContentValues);
        }
        // ContentValues.put takes boxed values, so each int is wrapped with Integer.valueOf before
        // it is stored.
        entityAsContentValues.put("lookPerWeekCount", Integer.valueOf(((User) entity).lookPerWeekCount));
        entityAsContentValues.put("newLikesCount", Integer.valueOf(((User) entity).newLikesCount));
        entityAsContentValues.put("keepOnlineInHours", Integer.valueOf(((User) entity).keepOnlineInHours));
        // Booleans go into the map as Boolean objects. loadFromCursor reads them back as integers
        // compared with 0.
        entityAsContentValues.put("isInvisible", Boolean.valueOf(((User) entity).isInvisible));
        entityAsContentValues.put("positionOnSite", Long.valueOf(((User) entity).positionOnSite));
        entityAsContentValues.put("hasPhoneNumber", Boolean.valueOf(((User) entity).hasPhoneNumber));
        entityAsContentValues.put("likedMeCount", Integer.valueOf(((User) entity).likedMeCount));
        entityAsContentValues.put("design_avatar", Long.valueOf(((User) entity).designAvatar));
        entityAsContentValues.put("campaign", Long.valueOf(((User) entity).campaign));
        // A null string is written with putNull, so the key is still present and the column is set
        // to NULL. A null value is never simply left out of the map.
        if (((User) entity).unsubscribePeriod != null) {
            // toString on a String returns the same text. The stored value is the field's own
            // content.
            entityAsContentValues.put("unsubscribePeriod", ((User) entity).unsubscribePeriod.toString());
        } else {
            entityAsContentValues.putNull("unsubscribePeriod");
        }
        entityAsContentValues.put("avaOnModeration", Boolean.valueOf(((User) entity).avaOnModeration));
        entityAsContentValues.put("pushSoundFlags", Integer.valueOf(((User) entity).pushSoundFlags));
        entityAsContentValues.put("eliteExpireTime", Long.valueOf(((User) entity).eliteExpireTime));
        entityAsContentValues.put("newMatchesLikesCount", Integer.valueOf(((User) entity).newMatchesLikesCount));
        entityAsContentValues.put("isLiveUser", Boolean.valueOf(((User) entity).isLiveUser));
        if (((User) entity).unsubscribeCardMask != null) {
            entityAsContentValues.put("unsubscribeCardMask", ((User) entity).unsubscribeCardMask.toString());
        } else {
            entityAsContentValues.putNull("unsubscribeCardMask");
        }
        entityAsContentValues.put("matchesLikesCount", Integer.valueOf(((User) entity).matchesLikesCount));
        entityAsContentValues.put("pushReceiveStartTime", Integer.valueOf(((User) entity).pushReceiveStartTime));
        // The field likesBlocked is written under the column name "likesIsBlocked", the same name
        // loadFromCursor reads.
        entityAsContentValues.put("likesIsBlocked", Boolean.valueOf(((User) entity).likesBlocked));
        entityAsContentValues.put("unsubscribeStartDate", Long.valueOf(((User) entity).unsubscribeStartDate));
        entityAsContentValues.put("rank", Long.valueOf(((User) entity).rank));
        entityAsContentValues.put("emailNotifyFlags", Integer.valueOf(((User) entity).emailNotifyFlags));
        entityAsContentValues.put("emailSubscribeFlags", Integer.valueOf(((User) entity).emailSubscribeFlags));
        if (((User) entity).unsubscribeServiceType != null) {
            entityAsContentValues.put("unsubscribeServiceType", ((User) entity).unsubscribeServiceType.toString());
        } else {
            entityAsContentValues.putNull("unsubscribeServiceType");
        }
        entityAsContentValues.put("isAdEnabled", Boolean.valueOf(((User) entity).isAdEnabled));
        entityAsContentValues.put("newMessagesCount", Integer.valueOf(((User) entity).newMessagesCount));
        entityAsContentValues.put("lookPerTodayCount", Integer.valueOf(((User) entity).lookPerTodayCount));
        entityAsContentValues.put("lookTotalCount", Integer.valueOf(((User) entity).lookTotalCount));
        entityAsContentValues.put("settingsBlockIsChanged", Boolean.valueOf(((User) entity).settingsBlockChanged));
        entityAsContentValues.put("pushReceiveEndTime", Integer.valueOf(((User) entity).pushReceiveEndTime));
        entityAsContentValues.put("pushNotifyFlags", Integer.valueOf(((User) entity).pushNotifyFlags));
        if (((User) entity).cardMask != null) {
            // The field cardMask is written under the column name "cardMasked".
            entityAsContentValues.put("cardMasked", ((User) entity).cardMask.toString());
        } else {
            entityAsContentValues.putNull("cardMasked");
        }
        entityAsContentValues.put("newGeoMessagesCount", Integer.valueOf(((User) entity).newGeoMessagesCount));
        if (((User) entity).events != null) {
            entityAsContentValues.put("events", ((User) entity).events.toString());
        } else {
            entityAsContentValues.putNull("events");
        }
        entityAsContentValues.put("freeKarmaState", Integer.valueOf(((User) entity).freeKarmaState));
        entityAsContentValues.put("balance", Long.valueOf(((User) entity).balance));
        entityAsContentValues.put("isTrialSubscribeEnabled", Boolean.valueOf(((User) entity).isTrialSubscribeEnabled));
        entityAsContentValues.put("regDate", Long.valueOf(((User) entity).regDate));
        entityAsContentValues.put("splitAvailablePaymentSystems", Integer.valueOf(((User) entity).splitAvailablePaymentSystems));
        entityAsContentValues.put("position_in_city", Long.valueOf(((User) entity).positionInCity));
        entityAsContentValues.put("iLikeCount", Integer.valueOf(((User) entity).iLikeCount));
        entityAsContentValues.put("lookPerMonthCount", Integer.valueOf(((User) entity).lookPerMonthCount));
        // The flag is written last, in the same position it holds in loadFromCursor.
        entityAsContentValues.put("mainBlockIsChanged", Boolean.valueOf(((User) entity).mainBlockChanged));
    }

    @Override
    public void bindStatement(Model entity, SQLiteStatement sqliteStatement, Map<String, Integer> propertyMap) {
        // The parent filler binds its own columns first, using the same propertyMap.
        if (this.superModelFiller != null) {
            this.superModelFiller.bindStatement(entity, sqliteStatement, propertyMap);
        }
        // SQLite bind indices start at 1 and come from the map, not from the order of these lines.
        // Int fields are widened to long because bindLong is the only integer bind.
        sqliteStatement.bindLong(((Integer) propertyMap.get("lookPerWeekCount")).intValue(), (long) ((User) entity).lookPerWeekCount);
        sqliteStatement.bindLong(((Integer) propertyMap.get("newLikesCount")).intValue(), (long) ((User) entity).newLikesCount);
        sqliteStatement.bindLong(((Integer) propertyMap.get("keepOnlineInHours")).intValue(), (long) ((User) entity).keepOnlineInHours);
        // Booleans are bound as 1 or 0. For example, isInvisible true binds the long 1.
        sqliteStatement.bindLong(((Integer) propertyMap.get("isInvisible")).intValue(), (long) (((User) entity).isInvisible ? 1 : 0));
        // Long fields are bound directly, with no cast.
        sqliteStatement.bindLong(((Integer) propertyMap.get("positionOnSite")).intValue(), ((User) entity).positionOnSite);
        sqliteStatement.bindLong(((Integer) propertyMap.get("hasPhoneNumber")).intValue(), (long) (((User) entity).hasPhoneNumber ? 1 : 0));
        sqliteStatement.bindLong(((Integer) propertyMap.get("likedMeCount")).intValue(), (long) ((User) entity).likedMeCount);
        sqliteStatement.bindLong(((Integer) propertyMap.get("design_avatar")).intValue(), ((User) entity).designAvatar);
        sqliteStatement.bindLong(((Integer) propertyMap.get("campaign")).intValue(), ((User) entity).campaign);
        // When the string is null, no bind call is made at this index. fillContentValues, by
        // contrast, writes an explicit NULL for the same case.
        if (((User) entity).unsubscribePeriod != null) {
            sqliteStatement.bindString(((Integer) propertyMap.get("unsubscribePeriod")).intValue(), ((User) entity).unsubscribePeriod.toString());
        }
        sqliteStatement.bindLong(((Integer) propertyMap.get("avaOnModeration")).intValue(), (long) (((User) entity).avaOnModeration ? 1 : 0));
        sqliteStatement.bindLong(((Integer) propertyMap.get("pushSoundFlags")).intValue(), (long) ((User) entity).pushSoundFlags);
        sqliteStatement.bindLong(((Integer) propertyMap.get("eliteExpireTime")).intValue(), ((User) entity).eliteExpireTime);
        sqliteStatement.bindLong(((Integer) propertyMap.get("newMatchesLikesCount")).intValue(), (long) ((User) entity).newMatchesLikesCount);
        sqliteStatement.bindLong(((Integer) propertyMap.get("isLiveUser")).intValue(), (long) (((User) entity).isLiveUser ? 1 : 0));
        if (((User) entity).unsubscribeCardMask != null) {
            sqliteStatement.bindString(((Integer) propertyMap.get("unsubscribeCardMask")).intValue(), ((User) entity).unsubscribeCardMask.toString());
        }
        sqliteStatement.bindLong(((Integer) propertyMap.get("matchesLikesCount")).intValue(), (long) ((User) entity).matchesLikesCount);
        sqliteStatement.bindLong(((Integer) propertyMap.get("pushReceiveStartTime")).intValue(), (long) ((User) entity).pushReceiveStartTime);
        // The field likesBlocked is bound at the index for "likesIsBlocked".
        sqliteStatement.bindLong(((Integer) propertyMap.get("likesIsBlocked")).intValue(), (long) (((User) entity).likesBlocked ? 1 : 0));
        sqliteStatement.bindLong(((Integer) propertyMap.get("unsubscribeStartDate")).intValue(), ((User) entity).unsubscribeStartDate);
        sqliteStatement.bindLong(((Integer) propertyMap.get("rank")).intValue(), ((User) entity).rank);
        sqliteStatement.bindLong(((Integer) propertyMap.get("emailNotifyFlags")).intValue(), (long) ((User) entity).emailNotifyFlags);
        sqliteStatement.bindLong(((Integer) propertyMap.get("emailSubscribeFlags")).intValue(), (long) ((User) entity).emailSubscribeFlags);
        if (((User) entity).unsubscribeServiceType != null) {
            sqliteStatement.bindString(((Integer) propertyMap.get("unsubscribeServiceType")).intValue(), ((User) entity).unsubscribeServiceType.toString());
        }
        sqliteStatement.bindLong(((Integer) propertyMap.get("isAdEnabled")).intValue(), (long) (((User) entity).isAdEnabled ? 1 : 0));
        sqliteStatement.bindLong(((Integer) propertyMap.get("newMessagesCount")).intValue(), (long) ((User) entity).newMessagesCount);
        sqliteStatement.bindLong(((Integer) propertyMap.get("lookPerTodayCount")).intValue(), (long) ((User) entity).lookPerTodayCount);
        sqliteStatement.bindLong(((Integer) propertyMap.get("lookTotalCount")).intValue(), (long) ((User) entity).lookTotalCount);
        sqliteStatement.bindLong(((Integer) propertyMap.get("settingsBlockIsChanged")).intValue(), (long) (((User) entity).settingsBlockChanged ? 1 : 0));
        sqliteStatement.bindLong(((Integer) propertyMap.get("pushReceiveEndTime")).intValue(), (long) ((User) entity).pushReceiveEndTime);
        sqliteStatement.bindLong(((Integer) propertyMap.get("pushNotifyFlags")).intValue(), (long) ((User) entity).pushNotifyFlags);
        if (((User) entity).cardMask != null) {
            // The field cardMask is bound at the index for "cardMasked".
            sqliteStatement.bindString(((Integer) propertyMap.get("cardMasked")).intValue(), ((User) entity).cardMask.toString());
        }
        sqliteStatement.bindLong(((Integer) propertyMap.get("newGeoMessagesCount")).intValue(), (long) ((User) entity).newGeoMessagesCount);
        if (((User) entity).events != null) {
            sqliteStatement.bindString(((Integer) propertyMap.get("events")).intValue(), ((User) entity).events.toString());
        }
        sqliteStatement.bindLong(((Integer) propertyMap.get("freeKarmaState")).intValue(), (long) ((User) entity).freeKarmaState);
        sqliteStatement.bindLong(((Integer) propertyMap.get("balance")).intValue(), ((User) entity).balance);
        sqliteStatement.bindLong(((Integer) propertyMap.get("isTrialSubscribeEnabled")).intValue(), (long) (((User) entity).isTrialSubscribeEnabled ? 1 : 0));
        sqliteStatement.bindLong(((Integer) propertyMap.get("regDate")).intValue(), ((User) entity).regDate);
        sqliteStatement.bindLong(((Integer) propertyMap.get("splitAvailablePaymentSystems")).intValue(), (long) ((User) entity).splitAvailablePaymentSystems);
        sqliteStatement.bindLong(((Integer) propertyMap.get("position_in_city")).intValue(), ((User) entity).positionInCity);
        sqliteStatement.bindLong(((Integer) propertyMap.get("iLikeCount")).intValue(), (long) ((User) entity).iLikeCount);
        sqliteStatement.bindLong(((Integer) propertyMap.get("lookPerMonthCount")).intValue(), (long) ((User) entity).lookPerMonthCount);
        // The int result of the conditional is widened to long implicitly, where the other boolean
        // lines use an explicit cast.
        sqliteStatement.bindLong(((Integer) propertyMap.get("mainBlockIsChanged")).intValue(), ((User) entity).mainBlockChanged ? 1 : 0);
    }
}

/*
 * Maps GeoChatMessage fields to and from SQLite rows by column name in three ways: reading a
 * cursor row into an entity, filling ContentValues, and binding a prepared statement. Each method
 * first delegates to superModelFiller when one is set, so inherited columns are handled before
 * this class's own. Booleans are stored as integers, strings as text, and the parent chat as a
 * reference handled through ModelHelper. Several column names differ from field names: user_id_to,
 * user_id, avaurl and parentGeoChat.
 */
package ru.zendavex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;
import com.activeandroid.sebbia.internal.ModelHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GeoChatMessage$$ActiveAndroidModelFiller extends ModelFiller {
    @Override
    public void loadFromCursor(Model entity, Cursor cursor) {
        if (superModelFiller != null) {
            superModelFiller.loadFromCursor(entity, cursor);
        }

        // Column positions are looked up by name, so the cursor's column order does not matter.
        // For example, if "msg" is the fourth column, indexOf returns 3.
        List<String> columnsOrdered = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        GeoChatMessage typedEntity = ((GeoChatMessage) entity);
        typedEntity.lastSendingTryTime = (long) cursor.getLong(columnsOrdered.indexOf("lastSendingTryTime"));
        // Any non-zero integer reads as true; only 0 reads as false.
        typedEntity.userSubscribed = (boolean) (cursor.getInt(columnsOrdered.indexOf("userSubscribed")) != 0);
        typedEntity.sent = (boolean) (cursor.getInt(columnsOrdered.indexOf("sent")) != 0);
        typedEntity.attachData = cursor.getString(columnsOrdered.indexOf("attachData"));
        typedEntity.adEnabled = (boolean) (cursor.getInt(columnsOrdered.indexOf("adEnabled")) != 0);
        typedEntity.avaUrl = cursor.getString(columnsOrdered.indexOf("avaurl"));
        typedEntity.isPhotoComplained = (boolean) (cursor.getInt(columnsOrdered.indexOf("isPhotoComplained")) != 0);
        typedEntity.userIdTo = (long) cursor.getLong(columnsOrdered.indexOf("user_id_to"));
        typedEntity.isModerator = (boolean) (cursor.getInt(columnsOrdered.indexOf("isModerator")) != 0);
        typedEntity.sendInProgress = (boolean) (cursor.getInt(columnsOrdered.indexOf("sendInProgress")) != 0);
        typedEntity.blamed = (boolean) (cursor.getInt(columnsOrdered.indexOf("blamed")) != 0);
        typedEntity.muid = (long) cursor.getLong(columnsOrdered.indexOf("muid"));
        typedEntity.msg = cursor.getString(columnsOrdered.indexOf("msg"));
        typedEntity.timestamp = (long) cursor.getLong(columnsOrdered.indexOf("timestamp"));
        // The parent chat is read through ModelHelper. It is deserialized when ModelHelper reports
        // GeoChat as serializable; otherwise it is loaded as a model from the stored id.
        if (ModelHelper.isSerializable(ru.zendavex.data.GeoChat.class)) { typedEntity.geoChat = (ru.zendavex.data.GeoChat) ModelHelper.getSerializable(cursor, ru.zendavex.data.GeoChat.class, columnsOrdered.indexOf("parentGeoChat")); } else { typedEntity.geoChat = (ru.zendavex.data.GeoChat) ModelHelper.getModel(cursor, ru.zendavex.data.GeoChat.class, columnsOrdered.indexOf("parentGeoChat")); }
        typedEntity.type = (int) cursor.getInt(columnsOrdered.indexOf("type"));
        typedEntity.userId = (long) cursor.getLong(columnsOrdered.indexOf("user_id"));
    }

    @Override
    public void fillContentValues(Model entity, ContentValues values) {
        if (superModelFiller != null) {
            superModelFiller.fillContentValues(entity, values);
        }

        GeoChatMessage typedEntity = ((GeoChatMessage) entity);

        values.put("lastSendingTryTime", typedEntity.lastSendingTryTime);
        // ContentValues takes the boolean itself, and SQLite keeps it as an integer that
        // loadFromCursor turns back into a boolean through its != 0 test.
        values.put("userSubscribed", typedEntity.userSubscribed);
        values.put("sent", typedEntity.sent);
        // Here null strings and a null chat are written as explicit NULLs, unlike in
        // bindStatement, so an update through these values clears the stored column.
        if (typedEntity.attachData != null) { values.put("attachData", typedEntity.attachData.toString()); } else { values.putNull("attachData"); }
        values.put("adEnabled", typedEntity.adEnabled);
        if (typedEntity.avaUrl != null) { values.put("avaurl", typedEntity.avaUrl.toString()); } else { values.putNull("avaurl"); }
        values.put("isPhotoComplained", typedEntity.isPhotoComplained);
        values.put("user_id_to", typedEntity.userIdTo);
        values.put("isModerator", typedEntity.isModerator);
        values.put("sendInProgress", typedEntity.sendInProgress);
        values.put("blamed", typedEntity.blamed);
        values.put("muid", typedEntity.muid);
        if (typedEntity.msg != null) { values.put("msg", typedEntity.msg.toString()); } else { values.putNull("msg"); }
        values.put("timestamp", typedEntity.timestamp);
        // For a non-serializable GeoChat only its id is stored, so the column receives whatever
        // getId returns at this moment.
        if (typedEntity.geoChat != null) { if (ModelHelper.isSerializable(ru.zendavex.data.GeoChat.class)) { ModelHelper.setSerializable(values, ru.zendavex.data.GeoChat.class, typedEntity.geoChat, "parentGeoChat"); } else { values.put("parentGeoChat", typedEntity.geoChat.getId()); } } else { values.putNull("parentGeoChat"); }
        values.put("type", typedEntity.type);
        values.put("user_id", typedEntity.userId);
    }

    @Override
    public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columnsMap) {
        if (superModelFiller != null) {
            superModelFiller.bindStatement(entity, statement, columnsMap);
        }

        GeoChatMessage typedEntity = ((GeoChatMessage) entity);

        // Bind positions come from columnsMap, which must hold every column name used here,
        // because a missing name makes the unboxing cast throw. SQLiteStatement counts positions
        // from 1.
        statement.bindLong((int) columnsMap.get("lastSendingTryTime"), typedEntity.lastSendingTryTime);
        // Booleans are bound as 1 or 0, which matches the != 0 test in loadFromCursor.
        statement.bindLong((int) columnsMap.get("userSubscribed"), (typedEntity.userSubscribed) ? 1 : 0);
        statement.bindLong((int) columnsMap.get("sent"), (typedEntity.sent) ? 1 : 0);
        // A null string is not bound at all rather than bound as NULL, so its slot keeps whatever
        // the statement already holds for it.
        if (typedEntity.attachData != null) { statement.bindString((int) columnsMap.get("attachData"), typedEntity.attachData.toString()); }
        statement.bindLong((int) columnsMap.get("adEnabled"), (typedEntity.adEnabled) ? 1 : 0);
        if (typedEntity.avaUrl != null) { statement.bindString((int) columnsMap.get("avaurl"), typedEntity.avaUrl.toString()); }
        statement.bindLong((int) columnsMap.get("isPhotoComplained"), (typedEntity.isPhotoComplained) ? 1 : 0);
        statement.bindLong((int) columnsMap.get("user_id_to"), typedEntity.userIdTo);
        statement.bindLong((int) columnsMap.get("isModerator"), (typedEntity.isModerator) ? 1 : 0);
        statement.bindLong((int) columnsMap.get("sendInProgress"), (typedEntity.sendInProgress) ? 1 : 0);
        statement.bindLong((int) columnsMap.get("blamed"), (typedEntity.blamed) ? 1 : 0);
        statement.bindLong((int) columnsMap.get("muid"), typedEntity.muid);
        if (typedEntity.msg != null) { statement.bindString((int) columnsMap.get("msg"), typedEntity.msg.toString()); }
        statement.bindLong((int) columnsMap.get("timestamp"), typedEntity.timestamp);
        // The same rule applies as for the strings: a null chat leaves the parentGeoChat slot
        // unbound.
        if (typedEntity.geoChat != null) { if (ModelHelper.isSerializable(ru.zendavex.data.GeoChat.class)) { ModelHelper.setSerializable(statement, columnsMap, ru.zendavex.data.GeoChat.class, typedEntity.geoChat, "parentGeoChat"); } else { statement.bindLong((int) columnsMap.get("parentGeoChat"), typedEntity.geoChat.getId()); } }
        statement.bindLong((int) columnsMap.get("type"), typedEntity.type);
        statement.bindLong((int) columnsMap.get("user_id"), typedEntity.userId);
    }
}

/*
 * Copies the persisted fields of OtherUser between SQLite and the entity for the ActiveAndroid
 * ORM. loadFromCursor reads one query row into the object, fillContentValues builds a
 * ContentValues map for insert or update, and bindStatement fills a compiled statement by
 * parameter position. Each of the three first hands the entity to superModelFiller when one is
 * set, so inherited columns are handled before this class's own. Booleans are written as integers
 * 1/0, and any non-zero integer reads back as true. All three methods must use the same column
 * names as the @Column annotations on OtherUser.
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

public class OtherUser$$ActiveAndroidModelFiller extends ModelFiller {
    @Override
    public void loadFromCursor(Model entity, Cursor cursor) {
        if (superModelFiller != null) {
            superModelFiller.loadFromCursor(entity, cursor);
        }
        // Built once per row, but each indexOf below is a linear scan over all column names, so
        // the cost per row grows with the width of the result.
        List<String> columnsOrdered = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        OtherUser typedEntity = (OtherUser) entity;
        // Stored as an integer, so a stored 1 or 2 both read as true and only 0 reads as false.
        typedEntity.favourite = (cursor.getInt(columnsOrdered.indexOf("isFavourite")) != 0);
        typedEntity.customStringAttribute = cursor.getString(columnsOrdered.indexOf("customStringAttribute"));
        typedEntity.online = (cursor.getInt(columnsOrdered.indexOf("online")) != 0);
        typedEntity.lastMessage = cursor.getString(columnsOrdered.indexOf("lastMessage"));
        typedEntity.blocked = (cursor.getInt(columnsOrdered.indexOf("isBlocked")) != 0);
        // Several column names differ from their field names: inMessageCount matches, but
        // isDeleted feeds userDeleted, deleted feeds deletedStatus, usrLike feeds userLike,
        // photoNum feeds photoCount and folderID feeds folderId.
        typedEntity.inMessageCount = cursor.getInt(columnsOrdered.indexOf("inMessageCount"));
        typedEntity.adSupported = (cursor.getInt(columnsOrdered.indexOf("adSupported")) != 0);
        typedEntity.userDeleted = (cursor.getInt(columnsOrdered.indexOf("isDeleted")) != 0);
        typedEntity.ownLike = cursor.getInt(columnsOrdered.indexOf("ownLike"));
        typedEntity.anonymousUser = (cursor.getInt(columnsOrdered.indexOf("isAnonymousUser")) != 0);
        typedEntity.folderId = cursor.getInt(columnsOrdered.indexOf("folderID"));
        typedEntity.fakeType = cursor.getInt(columnsOrdered.indexOf("fakeType"));
        typedEntity.deletedStatus = cursor.getInt(columnsOrdered.indexOf("deleted"));
        typedEntity.fakeUser = (cursor.getInt(columnsOrdered.indexOf("isFakeUser")) != 0);
        // Read with getLong because lastMessageTime is a long; getInt would truncate large values.
        typedEntity.lastMessageTime = cursor.getLong(columnsOrdered.indexOf("lastMessageTime"));
        typedEntity.familiar = cursor.getInt(columnsOrdered.indexOf("familiar"));
        typedEntity.lastMessageType = cursor.getInt(columnsOrdered.indexOf("lastMessageType"));
        typedEntity.userLike = cursor.getInt(columnsOrdered.indexOf("usrLike"));
        typedEntity.track = cursor.getString(columnsOrdered.indexOf("track"));
        typedEntity.photoCount = cursor.getInt(columnsOrdered.indexOf("photoNum"));
        typedEntity.outMessageCount = cursor.getInt(columnsOrdered.indexOf("outMessageCount"));
    }

    @Override
    public void fillContentValues(Model entity, ContentValues values) {
        if (superModelFiller != null) {
            superModelFiller.fillContentValues(entity, values);
        }
        OtherUser typedEntity = (OtherUser) entity;
        // ContentValues keeps the Boolean, and SQLite stores it as the integer the cursor reader
        // above expects.
        values.put("isFavourite", typedEntity.favourite);
        if (typedEntity.customStringAttribute != null) {
            values.put("customStringAttribute", typedEntity.customStringAttribute.toString());
        } else {
            values.putNull("customStringAttribute");
        }
        values.put("online", typedEntity.online);
        if (typedEntity.lastMessage != null) {
            values.put("lastMessage", typedEntity.lastMessage.toString());
        } else {
            values.putNull("lastMessage");
        }
        values.put("isBlocked", typedEntity.blocked);
        values.put("inMessageCount", typedEntity.inMessageCount);
        values.put("adSupported", typedEntity.adSupported);
        values.put("isDeleted", typedEntity.userDeleted);
        values.put("ownLike", typedEntity.ownLike);
        values.put("isAnonymousUser", typedEntity.anonymousUser);
        values.put("folderID", typedEntity.folderId);
        values.put("fakeType", typedEntity.fakeType);
        values.put("deleted", typedEntity.deletedStatus);
        values.put("isFakeUser", typedEntity.fakeUser);
        values.put("lastMessageTime", typedEntity.lastMessageTime);
        values.put("familiar", typedEntity.familiar);
        values.put("lastMessageType", typedEntity.lastMessageType);
        values.put("usrLike", typedEntity.userLike);
        if (typedEntity.track != null) {
            values.put("track", typedEntity.track.toString());
        } else {
            values.putNull("track");
        }
        values.put("photoNum", typedEntity.photoCount);
        values.put("outMessageCount", typedEntity.outMessageCount);
    }

    @Override
    public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columnsMap) {
        if (superModelFiller != null) {
            superModelFiller.bindStatement(entity, statement, columnsMap);
        }
        OtherUser typedEntity = (OtherUser) entity;
        statement.bindLong(columnsMap.get("isFavourite"), typedEntity.favourite ? 1 : 0);
        // When the string is null nothing is bound for this parameter, unlike fillContentValues,
        // which writes NULL explicitly.
        if (typedEntity.customStringAttribute != null) {
            statement.bindString(columnsMap.get("customStringAttribute"), typedEntity.customStringAttribute.toString());
        }
        statement.bindLong(columnsMap.get("online"), typedEntity.online ? 1 : 0);
        if (typedEntity.lastMessage != null) {
            statement.bindString(columnsMap.get("lastMessage"), typedEntity.lastMessage.toString());
        }
        statement.bindLong(columnsMap.get("isBlocked"), typedEntity.blocked ? 1 : 0);
        statement.bindLong(columnsMap.get("inMessageCount"), typedEntity.inMessageCount);
        statement.bindLong(columnsMap.get("adSupported"), typedEntity.adSupported ? 1 : 0);
        statement.bindLong(columnsMap.get("isDeleted"), typedEntity.userDeleted ? 1 : 0);
        statement.bindLong(columnsMap.get("ownLike"), typedEntity.ownLike);
        statement.bindLong(columnsMap.get("isAnonymousUser"), typedEntity.anonymousUser ? 1 : 0);
        statement.bindLong(columnsMap.get("folderID"), typedEntity.folderId);
        statement.bindLong(columnsMap.get("fakeType"), typedEntity.fakeType);
        statement.bindLong(columnsMap.get("deleted"), typedEntity.deletedStatus);
        statement.bindLong(columnsMap.get("isFakeUser"), typedEntity.fakeUser ? 1 : 0);
        // Bound as the full long, matching the getLong read in loadFromCursor.
        statement.bindLong(columnsMap.get("lastMessageTime"), typedEntity.lastMessageTime);
        statement.bindLong(columnsMap.get("familiar"), typedEntity.familiar);
        statement.bindLong(columnsMap.get("lastMessageType"), typedEntity.lastMessageType);
        statement.bindLong(columnsMap.get("usrLike"), typedEntity.userLike);
        if (typedEntity.track != null) {
            statement.bindString(columnsMap.get("track"), typedEntity.track.toString());
        }
        statement.bindLong(columnsMap.get("photoNum"), typedEntity.photoCount);
        statement.bindLong(columnsMap.get("outMessageCount"), typedEntity.outMessageCount);
    }
}

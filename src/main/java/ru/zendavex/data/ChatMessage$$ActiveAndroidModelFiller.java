/*
 * Moves ChatMessage fields between SQLite rows and entities for the ActiveAndroid ORM:
 * loadFromCursor fills a message from a query row, fillContentValues writes each column into
 * ContentValues, and bindStatement binds the same values into a prepared SQLiteStatement. Each
 * first delegates to superModelFiller when one is set. The text field maps to the "message" column
 * and readStatus to "isRead", and the three methods must agree on every such pair. Only columns
 * are touched, so a loaded message holds its attachments only as the attachData JSON text until
 * ChatMessage.reloadAttachments rebuilds the list.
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

import ru.zendavex.data.user.OtherUser;

public class ChatMessage$$ActiveAndroidModelFiller extends ModelFiller
{
	@Override
	public void loadFromCursor(Model entity, Cursor cursor)
	{
		if (superModelFiller != null) {	superModelFiller.loadFromCursor(entity, cursor); }
		// Columns are found by name, so the select order does not matter; a name the cursor lacks
		// gives index -1.
		List<String> columnsList = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
		int columnIndex;
		ChatMessage targetEntity = (ChatMessage) entity;
		columnIndex = columnsList.indexOf("muid");
		// muid, mid, timestamp and lastSendingTryTime are long fields, so they are read with
		// getLong to keep their full 64-bit range.
		targetEntity.muid = (java.lang.Long) cursor.getLong(columnIndex);
		columnIndex = columnsList.indexOf("sendInProgress");
		// Booleans are stored as integers and any non-zero value reads as true, matching the 1 or
		// 0 that bindStatement writes.
		targetEntity.sendInProgress = (java.lang.Boolean) (cursor.getInt(columnIndex) != 0);
		columnIndex = columnsList.indexOf("timestamp");
		targetEntity.timestamp = (java.lang.Long) cursor.getLong(columnIndex);
		columnIndex = columnsList.indexOf("mid");
		targetEntity.mid = (java.lang.Long) cursor.getLong(columnIndex);
		columnIndex = columnsList.indexOf("showRestrictions");
		targetEntity.showRestrictions = (java.lang.Boolean) (cursor.getInt(columnIndex) != 0);
		columnIndex = columnsList.indexOf("type");
		targetEntity.type = (java.lang.Integer) cursor.getInt(columnIndex);
		columnIndex = columnsList.indexOf("attachData");
		targetEntity.attachData = (java.lang.String) cursor.getString(columnIndex);
		columnIndex = columnsList.indexOf("sent");
		targetEntity.sent = (java.lang.Boolean) (cursor.getInt(columnIndex) != 0);
		columnIndex = columnsList.indexOf("message");
		targetEntity.text = (java.lang.String) cursor.getString(columnIndex);
		columnIndex = columnsList.indexOf("otherUser");
		// The otherUser link is read as a serialized value when ModelHelper reports OtherUser as
		// serializable, otherwise through ModelHelper.getModel on the stored value, which the
		// writers below set to otherUser.getId().
		if (ModelHelper.isSerializable(OtherUser.class))
			targetEntity.otherUser = (OtherUser) ModelHelper.getSerializable(cursor, OtherUser.class, columnIndex);
		else
			targetEntity.otherUser = (OtherUser) ModelHelper.getModel(cursor, OtherUser.class, columnIndex);
		columnIndex = columnsList.indexOf("adSupported");
		targetEntity.adSupported = (java.lang.Boolean) (cursor.getInt(columnIndex) != 0);
		columnIndex = columnsList.indexOf("time");
		targetEntity.time = (java.lang.String) cursor.getString(columnIndex);
		columnIndex = columnsList.indexOf("isRead");
		// isRead holds readStatus as a plain int, not as a boolean.
		targetEntity.readStatus = (java.lang.Integer) cursor.getInt(columnIndex);
		columnIndex = columnsList.indexOf("date");
		targetEntity.date = (java.lang.String) cursor.getString(columnIndex);
		columnIndex = columnsList.indexOf("lastSendingTryTime");
		targetEntity.lastSendingTryTime = (java.lang.Long) cursor.getLong(columnIndex);

	}
	@Override
	public void fillContentValues(Model entity, ContentValues entityContentValues)
	{
		if (superModelFiller != null) { superModelFiller.fillContentValues(entity, entityContentValues); }
		ChatMessage sourceEntity = (ChatMessage) entity;
		entityContentValues.put("muid", sourceEntity.muid);
		entityContentValues.put("sendInProgress", sourceEntity.sendInProgress);
		entityContentValues.put("timestamp", sourceEntity.timestamp);
		entityContentValues.put("mid", sourceEntity.mid);
		entityContentValues.put("showRestrictions", sourceEntity.showRestrictions);
		entityContentValues.put("type", sourceEntity.type);
		// Null strings are written as an explicit NULL, so an update clears the stored value;
		// time, date, message and otherUser follow the same rule.
		if (sourceEntity.attachData != null)
			entityContentValues.put("attachData", sourceEntity.attachData.toString());
		else
			entityContentValues.putNull("attachData");
		entityContentValues.put("sent", sourceEntity.sent);
		if (sourceEntity.text != null)
			entityContentValues.put("message", sourceEntity.text.toString());
		else
			entityContentValues.putNull("message");
		if (sourceEntity.otherUser != null)
		{
			if (ModelHelper.isSerializable(OtherUser.class))
				ModelHelper.setSerializable(entityContentValues, OtherUser.class, sourceEntity.otherUser, "otherUser");
			else
				entityContentValues.put("otherUser", sourceEntity.otherUser.getId());
		}
		else
			entityContentValues.putNull("otherUser");
		entityContentValues.put("adSupported", sourceEntity.adSupported);
		if (sourceEntity.time != null)
			entityContentValues.put("time", sourceEntity.time.toString());
		else
			entityContentValues.putNull("time");
		entityContentValues.put("isRead", sourceEntity.readStatus);
		if (sourceEntity.date != null)
			entityContentValues.put("date", sourceEntity.date.toString());
		else
			entityContentValues.putNull("date");
		entityContentValues.put("lastSendingTryTime", sourceEntity.lastSendingTryTime);

	}
	@Override
	public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columnMap)
	{
		// Each columnMap lookup is unboxed to an int, so the map must hold every column name used
		// below; a missing name throws NullPointerException.
		if (superModelFiller != null) { superModelFiller.bindStatement(entity, statement, columnMap); }
		ChatMessage sourceEntity = (ChatMessage) entity;
		statement.bindLong(columnMap.get("muid"), sourceEntity.muid);
		statement.bindLong(columnMap.get("sendInProgress"), (sourceEntity.sendInProgress ? 1L : 0L));
		statement.bindLong(columnMap.get("timestamp"), sourceEntity.timestamp);
		statement.bindLong(columnMap.get("mid"), sourceEntity.mid);
		statement.bindLong(columnMap.get("showRestrictions"), (sourceEntity.showRestrictions ? 1L : 0L));
		statement.bindLong(columnMap.get("type"), sourceEntity.type);
		// Null strings and a null otherUser bind nothing here, unlike fillContentValues, so those
		// parameters keep whatever the statement held before this call.
		if (sourceEntity.attachData != null)
			statement.bindString(columnMap.get("attachData"), sourceEntity.attachData.toString());
		statement.bindLong(columnMap.get("sent"), (sourceEntity.sent ? 1L : 0L));
		if (sourceEntity.text != null)
			statement.bindString(columnMap.get("message"), sourceEntity.text.toString());
		if (sourceEntity.otherUser != null)
		{
			if (ModelHelper.isSerializable(OtherUser.class))
				ModelHelper.setSerializable(statement, columnMap, OtherUser.class, sourceEntity.otherUser, "otherUser");
			else
				statement.bindLong(columnMap.get("otherUser"), sourceEntity.otherUser.getId());
		}
		statement.bindLong(columnMap.get("adSupported"), (sourceEntity.adSupported ? 1L : 0L));
		if (sourceEntity.time != null)
			statement.bindString(columnMap.get("time"), sourceEntity.time.toString());
		statement.bindLong(columnMap.get("isRead"), sourceEntity.readStatus);
		if (sourceEntity.date != null)
			statement.bindString(columnMap.get("date"), sourceEntity.date.toString());
		statement.bindLong(columnMap.get("lastSendingTryTime"), sourceEntity.lastSendingTryTime);

	}

}

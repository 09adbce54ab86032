/*
 * Maps each stored GeoChat field to and from its geo_chat column in three ways. loadFromCursor
 * fills a GeoChat from a query row, fillContentValues builds a ContentValues map, and
 * bindStatement binds values into a prepared SQLiteStatement through a map from column name to
 * parameter index. Each method begins by passing the entity to superModelFiller when one is set,
 * so inherited columns come first. Booleans are kept as integers: written as true/false or bound
 * as 1/0, and read back as true for any nonzero value. Several column names differ from their
 * field names, for example canPostPictures uses "canPstPictures" and banned uses "isBanned", so
 * all three methods must use the same spelling.
 */
package ru.zendavex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GeoChat$$ActiveAndroidModelFiller extends ModelFiller
{
	@SuppressWarnings("unchecked")
	@Override
	public void loadFromCursor(Model entity, Cursor cursor)
	{
		// The parent filler runs before any GeoChat column is touched, so it fills inherited state
		// first.
		if(superModelFiller != null)superModelFiller.loadFromCursor(entity, cursor);
		// Positions are looked up by column name, not by a fixed order. indexOf returns -1 for a
		// name the query did not select, so the cursor must include every column read below.
		List<String> columnsOrdered = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
		((GeoChat) entity).avaUrl = cursor.getString(columnsOrdered.indexOf("avaurl"));
		((GeoChat) entity).ban = cursor.getInt(columnsOrdered.indexOf("ban"));
		((GeoChat) entity).colorId = cursor.getInt(columnsOrdered.indexOf("color_id"));
		((GeoChat) entity).banned = cursor.getInt(columnsOrdered.indexOf("isBanned")) != 0;
		((GeoChat) entity).ownerId = cursor.getLong(columnsOrdered.indexOf("owner_id"));
		((GeoChat) entity).moderator = cursor.getInt(columnsOrdered.indexOf("isModerator")) != 0;
		((GeoChat) entity).subscribed = cursor.getInt(columnsOrdered.indexOf("subscr")) != 0;
		((GeoChat) entity).chatId = cursor.getLong(columnsOrdered.indexOf("chat_id"));
		((GeoChat) entity).userId = cursor.getLong(columnsOrdered.indexOf("user_id"));
		((GeoChat) entity).own = cursor.getInt(columnsOrdered.indexOf("isOwn")) != 0;
		((GeoChat) entity).coverUrl = cursor.getString(columnsOrdered.indexOf("coverUrl"));
		((GeoChat) entity).status = cursor.getInt(columnsOrdered.indexOf("status"));
		((GeoChat) entity).avaOnModeration = cursor.getInt(columnsOrdered.indexOf("avaOnModeration")) != 0;
		((GeoChat) entity).unread = cursor.getInt(columnsOrdered.indexOf("unread"));
		((GeoChat) entity).topIsReached = cursor.getInt(columnsOrdered.indexOf("topIsReached")) != 0;
		((GeoChat) entity).canPostPictures = cursor.getInt(columnsOrdered.indexOf("canPstPictures")) != 0;
		((GeoChat) entity).title = cursor.getString(columnsOrdered.indexOf("title"));
		((GeoChat) entity).lastDate = cursor.getLong(columnsOrdered.indexOf("lastdate"));
		((GeoChat) entity).msgTotal = cursor.getInt(columnsOrdered.indexOf("msgtotal"));
		((GeoChat) entity).participants = cursor.getInt(columnsOrdered.indexOf("participants"));
		((GeoChat) entity).coverId = cursor.getInt(columnsOrdered.indexOf("coverId"));
		((GeoChat) entity).distance = cursor.getInt(columnsOrdered.indexOf("distance"));
	}

	@Override
	public void fillContentValues(Model entity, ContentValues values)
	{
		if(superModelFiller != null)superModelFiller.fillContentValues(entity, values);
		// avaUrl, coverUrl and title are the only reference fields. A null one is written as an
		// explicit SQL NULL, so an update clears whatever value the row held before.
		if(((GeoChat) entity).avaUrl != null)
		{
			values.put("avaurl", ((GeoChat) entity).avaUrl.toString());
		}
		else
		{
			values.putNull("avaurl");
		}
		// ban, status and the other numeric fields are stored as plain numbers with no conversion.
		values.put("ban", ((GeoChat) entity).ban);
		values.put("color_id", ((GeoChat) entity).colorId);
		// ContentValues takes the boolean directly, and Android's SQLite layer stores it as 1 or
		// 0. These are the same values that bindStatement binds explicitly.
		values.put("isBanned", ((GeoChat) entity).banned);
		values.put("owner_id", ((GeoChat) entity).ownerId);
		values.put("isModerator", ((GeoChat) entity).moderator);
		values.put("subscr", ((GeoChat) entity).subscribed);
		// chat_id is written like any other column. Its unique REPLACE rule, declared on GeoChat,
		// decides what happens when a row with the same chat_id already exists.
		values.put("chat_id", ((GeoChat) entity).chatId);
		values.put("user_id", ((GeoChat) entity).userId);
		values.put("isOwn", ((GeoChat) entity).own);
		if(((GeoChat) entity).coverUrl != null)
		{
			values.put("coverUrl", ((GeoChat) entity).coverUrl.toString());
		}
		else
		{
			values.putNull("coverUrl");
		}
		values.put("status", ((GeoChat) entity).status);
		values.put("avaOnModeration", ((GeoChat) entity).avaOnModeration);
		values.put("unread", ((GeoChat) entity).unread);
		values.put("topIsReached", ((GeoChat) entity).topIsReached);
		values.put("canPstPictures", ((GeoChat) entity).canPostPictures);
		if(((GeoChat) entity).title != null)
		{
			values.put("title", ((GeoChat) entity).title.toString());
		}
		else
		{
			values.putNull("title");
		}
		values.put("lastdate", ((GeoChat) entity).lastDate);
		values.put("msgtotal", ((GeoChat) entity).msgTotal);
		values.put("participants", ((GeoChat) entity).participants);
		values.put("coverId", ((GeoChat) entity).coverId);
		values.put("distance", ((GeoChat) entity).distance);
	}

	/**
	 * Parameter slots come from fieldNameToIndexId, keyed by column name. A name missing from the
	 * map makes get return null, and unboxing that null into an index fails.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> fieldNameToIndexId)
	{
		if(superModelFiller != null)superModelFiller.bindStatement(entity, statement, fieldNameToIndexId);
		// When avaUrl, coverUrl or title is null, no bind call is made. fillContentValues writes
		// NULL instead.
		if(((GeoChat) entity).avaUrl != null)
		{
			statement.bindString(fieldNameToIndexId.get("avaurl"), ((GeoChat) entity).avaUrl.toString());
		}
		statement.bindLong(fieldNameToIndexId.get("ban"), ((GeoChat) entity).ban);
		statement.bindLong(fieldNameToIndexId.get("color_id"), ((GeoChat) entity).colorId);
		// Flags are bound as 1 or 0, which matches the nonzero test that loadFromCursor uses when
		// reading them back.
		statement.bindLong(fieldNameToIndexId.get("isBanned"), ((GeoChat) entity).banned ? 1 : 0);
		statement.bindLong(fieldNameToIndexId.get("owner_id"), ((GeoChat) entity).ownerId);
		statement.bindLong(fieldNameToIndexId.get("isModerator"), ((GeoChat) entity).moderator ? 1 : 0);
		statement.bindLong(fieldNameToIndexId.get("subscr"), ((GeoChat) entity).subscribed ? 1 : 0);
		statement.bindLong(fieldNameToIndexId.get("chat_id"), ((GeoChat) entity).chatId);
		statement.bindLong(fieldNameToIndexId.get("user_id"), ((GeoChat) entity).userId);
		statement.bindLong(fieldNameToIndexId.get("isOwn"), ((GeoChat) entity).own ? 1 : 0);
		if(((GeoChat) entity).coverUrl != null)
		{
			statement.bindString(fieldNameToIndexId.get("coverUrl"), ((GeoChat) entity).coverUrl.toString());
		}
		statement.bindLong(fieldNameToIndexId.get("status"), ((GeoChat) entity).status);
		statement.bindLong(fieldNameToIndexId.get("avaOnModeration"), ((GeoChat) entity).avaOnModeration ? 1 : 0);
		statement.bindLong(fieldNameToIndexId.get("unread"), ((GeoChat) entity).unread);
		statement.bindLong(fieldNameToIndexId.get("topIsReached"), ((GeoChat) entity).topIsReached ? 1 : 0);
		statement.bindLong(fieldNameToIndexId.get("canPstPictures"), ((GeoChat) entity).canPostPictures ? 1 : 0);
		if(((GeoChat) entity).title != null)
		{
			statement.bindString(fieldNameToIndexId.get("title"), ((GeoChat) entity).title.toString());
		}
		statement.bindLong(fieldNameToIndexId.get("lastdate"), ((GeoChat) entity).lastDate);
		statement.bindLong(fieldNameToIndexId.get("msgtotal"), ((GeoChat) entity).msgTotal);
		statement.bindLong(fieldNameToIndexId.get("participants"), ((GeoChat) entity).participants);
		statement.bindLong(fieldNameToIndexId.get("coverId"), ((GeoChat) entity).coverId);
		statement.bindLong(fieldNameToIndexId.get("distance"), ((GeoChat) entity).distance);
	}
}

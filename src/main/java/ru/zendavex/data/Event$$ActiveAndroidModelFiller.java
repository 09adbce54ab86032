/*
 * Copies Event's stored fields between the database and an Event object. loadFromCursor fills the
 * fields from a query row, fillContentValues builds a ContentValues map for insert or update, and
 * bindStatement binds the same fields to a prepared SQLiteStatement. Each method first passes the
 * entity to superModelFiller when one is set, so parent columns are handled before Event's own.
 * The user reference is stored either as serialized data or as the User's model id. Which one is
 * chosen by ModelHelper.isSerializable(User.class), and all three methods branch on that same
 * check so reads match writes.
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

import ru.zendavex.data.user.User;

public class Event$$ActiveAndroidModelFiller extends ModelFiller
{
	@SuppressWarnings("unchecked")
	@Override
	public void loadFromCursor(Model entity, Cursor cursor)
	{
		if(superModelFiller != null)superModelFiller.loadFromCursor(entity, cursor);
		// Columns are found by name in this list. indexOf returns -1 for a name the query did not
		// select, so every column read below must be in the cursor.
		List<String> columnsOrdered = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
		((Event) entity).time = cursor.getLong(columnsOrdered.indexOf("time"));
		((Event) entity).type = cursor.getString(columnsOrdered.indexOf("type"));
		((Event) entity).attach = cursor.getString(columnsOrdered.indexOf("attach"));
		((Event) entity).eventId = cursor.getInt(columnsOrdered.indexOf("id"));
		// This repeats the check used when writing. If it passes, the column holds serialized User
		// data. Otherwise it holds the id stored by fillContentValues, and ModelHelper.getModel
		// turns that id into a User.
		if(ModelHelper.isSerializable(User.class))
		{
			((Event) entity).user = (User) ModelHelper.getSerializable(cursor, User.class, columnsOrdered.indexOf("user"));
		}
		else
		{
			((Event) entity).user = (User) ModelHelper.getModel(cursor, User.class, columnsOrdered.indexOf("user"));
		}
	}

	@Override
	public void fillContentValues(Model entity, ContentValues values)
	{
		if(superModelFiller != null)superModelFiller.fillContentValues(entity, values);
		values.put("time", ((Event) entity).time);
		if(((Event) entity).type != null)
		{
			values.put("type", ((Event) entity).type.toString());
		}
		else
		{
			values.putNull("type");
		}
		if(((Event) entity).attach != null)
		{
			values.put("attach", ((Event) entity).attach.toString());
		}
		else
		{
			values.putNull("attach");
		}
		// eventId goes to the column named "id", which is separate from the table's own "_id" key
		// declared on Event.
		values.put("id", ((Event) entity).eventId);
		if(((Event) entity).user != null)
		{
			if(ModelHelper.isSerializable(User.class))
			{
				ModelHelper.setSerializable(values, User.class, ((Event) entity).user, "user");
			}
			else
			{
				// Only the User's model id is stored here, not its fields.
				values.put("user", ((Event) entity).user.getId());
			}
		}
		else
		{
			values.putNull("user");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> fieldNameToIndexId)
	{
		if(superModelFiller != null)superModelFiller.bindStatement(entity, statement, fieldNameToIndexId);
		statement.bindLong(fieldNameToIndexId.get("time"), ((Event) entity).time);
		// Unlike fillContentValues, this method makes no bind call for a null type, attach or
		// user.
		if(((Event) entity).type != null)
		{
			statement.bindString(fieldNameToIndexId.get("type"), ((Event) entity).type.toString());
		}
		if(((Event) entity).attach != null)
		{
			statement.bindString(fieldNameToIndexId.get("attach"), ((Event) entity).attach.toString());
		}
		statement.bindLong(fieldNameToIndexId.get("id"), ((Event) entity).eventId);
		if(((Event) entity).user != null)
		{
			if(ModelHelper.isSerializable(User.class))
			{
				ModelHelper.setSerializable(statement, fieldNameToIndexId, User.class, ((Event) entity).user, "user");
			}
			else
			{
				statement.bindLong(fieldNameToIndexId.get("user"), ((Event) entity).user.getId());
			}
		}
	}
}

/*
 * Copies Album fields between SQLite and the entity for the ActiveAndroid ORM: loadFromCursor
 * reads a query row into an Album, fillContentValues writes each column into ContentValues, and
 * bindStatement binds the same values into a prepared SQLiteStatement. Each method first hands the
 * entity to superModelFiller when one is set, so a parent filler's fields are handled before
 * Album's own. Some column names differ from the field names (isSystem to system, isMain to main,
 * id to albumId, passCRC to passCrc), and all three methods must keep the same pairs so a saved
 * row reads back into the same fields.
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
import ru.zendavex.data.user.User;

public class Album$$ActiveAndroidModelFiller extends ModelFiller
{
	@Override
	public void loadFromCursor(Model entity, Cursor cursor)
	{
		if (superModelFiller != null) {	superModelFiller.loadFromCursor(entity, cursor); }
		// Column positions are looked up by name in this list rather than assumed, so the select
		// order does not matter; indexOf gives -1 for a column the cursor lacks.
		List<String> columnsList = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
		int columnIndex;
		Album targetEntity = (Album) entity;
		columnIndex = columnsList.indexOf("type");
		targetEntity.type = (java.lang.Integer) cursor.getInt(columnIndex);
		columnIndex = columnsList.indexOf("user");
		// The user reference is read one of two ways: as a serialized value when ModelHelper
		// reports User as serializable, otherwise through ModelHelper.getModel on the stored
		// value, which fillContentValues writes as the user's getId().
		if (ModelHelper.isSerializable(User.class))
			targetEntity.user = (User) ModelHelper.getSerializable(cursor, User.class, columnIndex);
		else
			targetEntity.user = (User) ModelHelper.getModel(cursor, User.class, columnIndex);
		columnIndex = columnsList.indexOf("isSystem");
		// Booleans are stored as integers; any non-zero value reads as true, matching the 1 or 0
		// that bindStatement writes.
		targetEntity.system = (java.lang.Boolean) (cursor.getInt(columnIndex) != 0);
		columnIndex = columnsList.indexOf("otherUser");
		if (ModelHelper.isSerializable(OtherUser.class))
			targetEntity.otherUser = (OtherUser) ModelHelper.getSerializable(cursor, OtherUser.class, columnIndex);
		else
			targetEntity.otherUser = (OtherUser) ModelHelper.getModel(cursor, OtherUser.class, columnIndex);
		columnIndex = columnsList.indexOf("name");
		targetEntity.name = (java.lang.String) cursor.getString(columnIndex);
		columnIndex = columnsList.indexOf("cover_id");
		targetEntity.coverId = (java.lang.Integer) cursor.getInt(columnIndex);
		columnIndex = columnsList.indexOf("intim");
		targetEntity.intim = (java.lang.Integer) cursor.getInt(columnIndex);
		columnIndex = columnsList.indexOf("passCRC");
		targetEntity.passCrc = (java.lang.String) cursor.getString(columnIndex);
		columnIndex = columnsList.indexOf("cover");
		targetEntity.cover = (java.lang.String) cursor.getString(columnIndex);
		columnIndex = columnsList.indexOf("isMain");
		targetEntity.main = (java.lang.Boolean) (cursor.getInt(columnIndex) != 0);
		// The "id" column holds the album number from the server, separate from the "_id" row key
		// named in Album's @Table annotation.
		columnIndex = columnsList.indexOf("id");
		targetEntity.albumId = (java.lang.Integer) cursor.getInt(columnIndex);
		columnIndex = columnsList.indexOf("locked");
		targetEntity.locked = (java.lang.Integer) cursor.getInt(columnIndex);

	}
	@Override
	public void fillContentValues(Model entity, ContentValues entityContentValues)
	{
		if (superModelFiller != null) { superModelFiller.fillContentValues(entity, entityContentValues); }
		Album sourceEntity = (Album) entity;
		entityContentValues.put("type", sourceEntity.type);
		// A null reference is written as an explicit NULL, so an update clears the stored link
		// instead of keeping the old one; the string columns below follow the same rule.
		if (sourceEntity.user != null)
		{
			if (ModelHelper.isSerializable(User.class))
				ModelHelper.setSerializable(entityContentValues, User.class, sourceEntity.user, "user");
			else
				entityContentValues.put("user", sourceEntity.user.getId());
		}
		else
			entityContentValues.putNull("user");
		entityContentValues.put("isSystem", sourceEntity.system);
		if (sourceEntity.otherUser != null)
		{
			if (ModelHelper.isSerializable(OtherUser.class))
				ModelHelper.setSerializable(entityContentValues, OtherUser.class, sourceEntity.otherUser, "otherUser");
			else
				entityContentValues.put("otherUser", sourceEntity.otherUser.getId());
		}
		else
			entityContentValues.putNull("otherUser");
		if (sourceEntity.name != null)
			entityContentValues.put("name", sourceEntity.name.toString());
		else
			entityContentValues.putNull("name");
		entityContentValues.put("cover_id", sourceEntity.coverId);
		entityContentValues.put("intim", sourceEntity.intim);
		if (sourceEntity.passCrc != null)
			entityContentValues.put("passCRC", sourceEntity.passCrc.toString());
		else
			entityContentValues.putNull("passCRC");
		if (sourceEntity.cover != null)
			entityContentValues.put("cover", sourceEntity.cover.toString());
		else
			entityContentValues.putNull("cover");
		entityContentValues.put("isMain", sourceEntity.main);
		entityContentValues.put("id", sourceEntity.albumId);
		entityContentValues.put("locked", sourceEntity.locked);

	}
	@Override
	public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columnMap)
	{
		// Each columnMap lookup is unboxed to an int, so the map must hold every column name used
		// below; a missing name throws NullPointerException.
		if (superModelFiller != null) { superModelFiller.bindStatement(entity, statement, columnMap); }
		Album sourceEntity = (Album) entity;
		statement.bindLong(columnMap.get("type"), sourceEntity.type);
		// Unlike fillContentValues, a null reference or null string binds nothing here, so that
		// parameter keeps whatever the statement held before this call.
		if (sourceEntity.user != null)
		{
			if (ModelHelper.isSerializable(User.class))
				ModelHelper.setSerializable(statement, columnMap, User.class, sourceEntity.user, "user");
			else
				statement.bindLong(columnMap.get("user"), sourceEntity.user.getId());
		}
		// true binds as 1 and false as 0, the form loadFromCursor turns back into a boolean.
		statement.bindLong(columnMap.get("isSystem"), (sourceEntity.system ? 1L : 0L));
		if (sourceEntity.otherUser != null)
		{
			if (ModelHelper.isSerializable(OtherUser.class))
				ModelHelper.setSerializable(statement, columnMap, OtherUser.class, sourceEntity.otherUser, "otherUser");
			else
				statement.bindLong(columnMap.get("otherUser"), sourceEntity.otherUser.getId());
		}
		if (sourceEntity.name != null)
			statement.bindString(columnMap.get("name"), sourceEntity.name.toString());
		statement.bindLong(columnMap.get("cover_id"), sourceEntity.coverId);
		statement.bindLong(columnMap.get("intim"), sourceEntity.intim);
		if (sourceEntity.passCrc != null)
			statement.bindString(columnMap.get("passCRC"), sourceEntity.passCrc.toString());
		if (sourceEntity.cover != null)
			statement.bindString(columnMap.get("cover"), sourceEntity.cover.toString());
		statement.bindLong(columnMap.get("isMain"), (sourceEntity.main ? 1L : 0L));
		statement.bindLong(columnMap.get("id"), sourceEntity.albumId);
		statement.bindLong(columnMap.get("locked"), sourceEntity.locked);

	}

}

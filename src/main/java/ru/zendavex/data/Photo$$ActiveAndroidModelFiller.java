/*
 * Maps Photo fields to and from SQLite rows by column name: reading a cursor row, filling
 * ContentValues and binding a prepared statement, each after any superModelFiller has handled
 * inherited columns. Column names differ from the fields: name holds photoName, mUrl holds url, id
 * holds photoId and intim holds intimFlag. This id column is separate from the _id row key.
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

public class Photo$$ActiveAndroidModelFiller extends ModelFiller {
    @Override
    public void loadFromCursor(Model entity, Cursor cursor) {
        if (superModelFiller != null) {
            superModelFiller.loadFromCursor(entity, cursor);
        }

        // Positions are looked up by name, so the cursor's column order does not matter.
        List<String> columnsOrdered = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        Photo typedEntity = ((Photo) entity);
        typedEntity.photoName = cursor.getString(columnsOrdered.indexOf("name"));
        typedEntity.url = cursor.getString(columnsOrdered.indexOf("mUrl"));
        typedEntity.photoId = (int) cursor.getInt(columnsOrdered.indexOf("id"));
        // The album comes back through ModelHelper. It is deserialized or loaded as a model from
        // the stored id, depending on whether ModelHelper reports Album as serializable.
        if (ModelHelper.isSerializable(ru.zendavex.data.Album.class)) { typedEntity.album = (ru.zendavex.data.Album) ModelHelper.getSerializable(cursor, ru.zendavex.data.Album.class, columnsOrdered.indexOf("album")); } else { typedEntity.album = (ru.zendavex.data.Album) ModelHelper.getModel(cursor, ru.zendavex.data.Album.class, columnsOrdered.indexOf("album")); }
        typedEntity.intimFlag = (int) cursor.getInt(columnsOrdered.indexOf("intim"));
        typedEntity.state = (int) cursor.getInt(columnsOrdered.indexOf("state"));
    }

    @Override
    public void fillContentValues(Model entity, ContentValues values) {
        if (superModelFiller != null) {
            superModelFiller.fillContentValues(entity, values);
        }

        Photo typedEntity = ((Photo) entity);

        // Null strings and a null album become explicit NULLs here, so an update clears those
        // columns.
        if (typedEntity.photoName != null) { values.put("name", typedEntity.photoName.toString()); } else { values.putNull("name"); }
        if (typedEntity.url != null) { values.put("mUrl", typedEntity.url.toString()); } else { values.putNull("mUrl"); }
        values.put("id", typedEntity.photoId);
        // For a non-serializable album only its current getId value is stored.
        if (typedEntity.album != null) { if (ModelHelper.isSerializable(ru.zendavex.data.Album.class)) { ModelHelper.setSerializable(values, ru.zendavex.data.Album.class, typedEntity.album, "album"); } else { values.put("album", typedEntity.album.getId()); } } else { values.putNull("album"); }
        values.put("intim", typedEntity.intimFlag);
        values.put("state", typedEntity.state);
    }

    @Override
    public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columnsMap) {
        if (superModelFiller != null) {
            superModelFiller.bindStatement(entity, statement, columnsMap);
        }

        Photo typedEntity = ((Photo) entity);

        // Here a null string or album is skipped rather than bound as NULL. Positions come from
        // columnsMap, which must contain every column name used.
        if (typedEntity.photoName != null) { statement.bindString((int) columnsMap.get("name"), typedEntity.photoName.toString()); }
        if (typedEntity.url != null) { statement.bindString((int) columnsMap.get("mUrl"), typedEntity.url.toString()); }
        statement.bindLong((int) columnsMap.get("id"), typedEntity.photoId);
        if (typedEntity.album != null) { if (ModelHelper.isSerializable(ru.zendavex.data.Album.class)) { ModelHelper.setSerializable(statement, columnsMap, ru.zendavex.data.Album.class, typedEntity.album, "album"); } else { statement.bindLong((int) columnsMap.get("album"), typedEntity.album.getId()); } }
        statement.bindLong((int) columnsMap.get("intim"), typedEntity.intimFlag);
        statement.bindLong((int) columnsMap.get("state"), typedEntity.state);
    }
}

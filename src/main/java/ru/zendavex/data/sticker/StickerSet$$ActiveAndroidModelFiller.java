package ru.zendavex.data.sticker;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the columns of {@link StickerSet} without reflection.
 */
public class StickerSet$$ActiveAndroidModelFiller extends ModelFiller {

    /**
     * Fill in the primitive model properties from cursor
     *
     * @param entity Model object (StickerSet in this case) to be filled in
     * @param cursor Cursor with the row to read.
     */
    @Override
    public void loadFromCursor(Model entity, Cursor cursor) {

        // Parent columns are read before this model's own columns.
        if (superModelFiller != null)
            superModelFiller.loadFromCursor(entity, cursor);

        // Columns are looked up by name, so their order in the cursor does not matter.
        List<String> columnsList = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));

        StickerSet model = ((StickerSet) entity);

        // Booleans are stored as integers. Any nonzero value reads as true.
        model.visibleOnPanel = (cursor.getInt(columnsList.indexOf("isVisibleOnPanel")) != 0);

        model.name = cursor.getString(columnsList.indexOf("stickerSetName"));

        model.owned = (cursor.getInt(columnsList.indexOf("isOwned")) != 0);

        model.cost = cursor.getInt(columnsList.indexOf("cost"));

        model.isNew = (cursor.getInt(columnsList.indexOf("isNew")) != 0);

        model.sortPosition = cursor.getInt(columnsList.indexOf("sortPosition"));

        model.setId = cursor.getInt(columnsList.indexOf("stickerSetId"));

    }

    /**
     * Helper method that fills-in ContentValues object with model from {@link com.activeandroid.sebbia.Model}
     *
     * @param entity        Model object (StickerSet in this case) that is to be filled into ContentValues
     * @param contentValues ContentValues object to be filled in
     */
    @Override
    public void fillContentValues(Model entity, ContentValues contentValues) {
        if (superModelFiller != null)
            superModelFiller.fillContentValues(entity, contentValues);

        StickerSet model = ((StickerSet) entity);

        contentValues.put("isVisibleOnPanel", model.visibleOnPanel);

        // A null name is written as SQL NULL.
        if (model.name != null)
            contentValues.put("stickerSetName", model.name.toString());
        else
            contentValues.putNull("stickerSetName");

        contentValues.put("isOwned", model.owned);

        contentValues.put("cost", model.cost);

        contentValues.put("isNew", model.isNew);

        contentValues.put("sortPosition", model.sortPosition);

        // stickerSetId is unique and replaces on conflict, so saving a set whose id already exists
        // overwrites that row.
        contentValues.put("stickerSetId", model.setId);

    }

    @Override
    public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> nameToPosition) {
        if (superModelFiller != null)
            superModelFiller.bindStatement(entity, statement, nameToPosition);

        StickerSet model = ((StickerSet) entity);

        // Booleans are bound as 1 or 0, matching the nonzero test in loadFromCursor.
        statement.bindLong(nameToPosition.get("isVisibleOnPanel"), model.visibleOnPanel ? 1 : 0);

        // A null name binds nothing at its position.
        if (model.name != null)
            statement.bindString(nameToPosition.get("stickerSetName"), model.name.toString());

        statement.bindLong(nameToPosition.get("isOwned"), model.owned ? 1 : 0);

        statement.bindLong(nameToPosition.get("cost"), model.cost);

        statement.bindLong(nameToPosition.get("isNew"), model.isNew ? 1 : 0);

        statement.bindLong(nameToPosition.get("sortPosition"), model.sortPosition);

        statement.bindLong(nameToPosition.get("stickerSetId"), model.setId);

    }
}

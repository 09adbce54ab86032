/*
 * Maps UserBlockAttr to and from its row. The key field goes to column "name", value goes to
 * "mValue", and block goes to "userBlock". Rows are read through loadFromCursor and written
 * through fillContentValues or bindStatement. Each of these first delegates to superModelFiller
 * when it is set. The block link is stored either serialized or as the UserBlock row id, chosen by
 * ModelHelper.isSerializable.
 */
package ru.zendavex.data.user;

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

public class UserBlockAttr$$ActiveAndroidModelFiller extends ModelFiller {

    @Override
    public void loadFromCursor(Model model, Cursor cursor) {
        if (superModelFiller != null) superModelFiller.loadFromCursor(model, cursor);
        List<String> cols = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        UserBlockAttr object = (UserBlockAttr) model;

        // Field and column names differ here, as set by the @Column annotations: value is read
        // from "mValue" and key from "name".
        object.value = cursor.getString(cols.indexOf("mValue"));
        object.key = cursor.getString(cols.indexOf("name"));

        if (ModelHelper.isSerializable(UserBlock.class)) {
            object.block = (UserBlock) ModelHelper.getSerializable(cursor, UserBlock.class, cols.indexOf("userBlock"));
        } else {
            // Without serialization, the stored row id is turned back into a UserBlock by
            // getModel.
            object.block = (UserBlock) ModelHelper.getModel(cursor, UserBlock.class, cols.indexOf("userBlock"));
        }
    }

    @Override
    public void fillContentValues(Model model, ContentValues values) {
        if (superModelFiller != null) superModelFiller.fillContentValues(model, values);
        UserBlockAttr object = (UserBlockAttr) model;
        if (object.value != null) {
            values.put("mValue", object.value.toString());
        } else {
            // Nulls are written explicitly, so saving an attribute with no value clears the stored
            // one.
            values.putNull("mValue");
        }

        if (object.key != null) {
            values.put("name", object.key.toString());
        } else {
            values.putNull("name");
        }

        if (object.block != null) {
            if (ModelHelper.isSerializable(UserBlock.class)) {
                ModelHelper.setSerializable(values, UserBlock.class, object.block, "userBlock");
            } else {
                // The block is linked through its row id, and that column cascades deletes from
                // user_block to this row.
                values.put("userBlock", object.block.getId());
            }
        } else {
            values.putNull("userBlock");
        }
    }

    @Override
    public void bindStatement(Model model, SQLiteStatement statement, Map<String, Integer> mColumnIndexes) {
        if (superModelFiller != null) superModelFiller.bindStatement(model, statement, mColumnIndexes);
        UserBlockAttr object = (UserBlockAttr) model;
        // Null fields bind nothing here, unlike fillContentValues, which writes explicit nulls.
        if (object.value != null) {
            statement.bindString(mColumnIndexes.get("mValue"), object.value.toString());
        }

        if (object.key != null) {
            statement.bindString(mColumnIndexes.get("name"), object.key.toString());
        }

        if (object.block != null) {
            if (ModelHelper.isSerializable(UserBlock.class)) {
                ModelHelper.setSerializable(statement, mColumnIndexes, UserBlock.class, object.block, "userBlock");
            } else {
                // The "userBlock" entry must exist in mColumnIndexes, because its Integer is
                // unboxed for bindLong.
                statement.bindLong(mColumnIndexes.get("userBlock"), object.block.getId());
            }
        }
    }
}

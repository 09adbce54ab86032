/*
 * Maps a UserBlock to and from its table row for the ActiveAndroid ORM. loadFromCursor reads the
 * name, user and otherUser columns from a query cursor, fillContentValues writes them into
 * ContentValues, and bindStatement binds them to a prepared SQLite statement. Each method first
 * hands the model to superModelFiller when one is set, so inherited columns are handled before
 * this class's own. Each of the two related models is stored either as a serialized value or as
 * its row id, chosen by ModelHelper.isSerializable for the related class.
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

public class UserBlock$$ActiveAndroidModelFiller extends ModelFiller {

    @Override
    public void loadFromCursor(Model model, Cursor cursor) {
        if (superModelFiller != null) superModelFiller.loadFromCursor(model, cursor);
        // The column names are copied into a list so that indexOf can turn a column name into its
        // cursor position. A column absent from the query gives -1.
        List<String> cols = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        UserBlock object = (UserBlock) model;

        object.name = cursor.getString(cols.indexOf("name"));

        if (ModelHelper.isSerializable(User.class)) {
            object.user = (User) ModelHelper.getSerializable(cursor, User.class, cols.indexOf("user"));
        } else {
            // When User is not serializable, the column holds a row id, and getModel turns that id
            // back into a User.
            object.user = (User) ModelHelper.getModel(cursor, User.class, cols.indexOf("user"));
        }

        if (ModelHelper.isSerializable(OtherUser.class)) {
            object.otherUser = (OtherUser) ModelHelper.getSerializable(cursor, OtherUser.class, cols.indexOf("otherUser"));
        } else {
            object.otherUser = (OtherUser) ModelHelper.getModel(cursor, OtherUser.class, cols.indexOf("otherUser"));
        }
    }

    @Override
    public void fillContentValues(Model model, ContentValues values) {
        if (superModelFiller != null) superModelFiller.fillContentValues(model, values);
        UserBlock object = (UserBlock) model;
        if (object.name != null) {
            values.put("name", object.name.toString());
        } else {
            // A null field is written as an explicit SQL null, so an update clears the column
            // instead of leaving the old value.
            values.putNull("name");
        }

        if (object.user != null) {
            if (ModelHelper.isSerializable(User.class)) {
                ModelHelper.setSerializable(values, User.class, object.user, "user");
            } else {
                // Only the related row's id is stored here, which is what the indexed foreign key
                // with cascade delete refers to.
                values.put("user", object.user.getId());
            }
        } else {
            values.putNull("user");
        }

        if (object.otherUser != null) {
            if (ModelHelper.isSerializable(OtherUser.class)) {
                ModelHelper.setSerializable(values, OtherUser.class, object.otherUser, "otherUser");
            } else {
                values.put("otherUser", object.otherUser.getId());
            }
        } else {
            values.putNull("otherUser");
        }
    }

    @Override
    public void bindStatement(Model model, SQLiteStatement statement, Map<String, Integer> mColumnIndexes) {
        if (superModelFiller != null) superModelFiller.bindStatement(model, statement, mColumnIndexes);
        UserBlock object = (UserBlock) model;
        // Here a null field is skipped and no parameter is bound, whereas fillContentValues writes
        // an explicit null for it.
        if (object.name != null) {
            statement.bindString(mColumnIndexes.get("name"), object.name.toString());
        }

        if (object.user != null) {
            if (ModelHelper.isSerializable(User.class)) {
                ModelHelper.setSerializable(statement, mColumnIndexes, User.class, object.user, "user");
            } else {
                // mColumnIndexes.get returns an Integer that is unboxed for bindLong, so the map
                // must contain the key "user".
                statement.bindLong(mColumnIndexes.get("user"), object.user.getId());
            }
        }

        if (object.otherUser != null) {
            if (ModelHelper.isSerializable(OtherUser.class)) {
                ModelHelper.setSerializable(statement, mColumnIndexes, OtherUser.class, object.otherUser, "otherUser");
            } else {
                statement.bindLong(mColumnIndexes.get("otherUser"), object.otherUser.getId());
            }
        }
    }
}

// Stands in for the Sebbia fork of ActiveAndroid: the base of every stored class. A model is one row of
// its @Table; its X$$ActiveAndroidModelFiller moves the columns.
package com.activeandroid.sebbia;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.activeandroid.sebbia.query.Select;

import java.util.List;

public abstract class Model {
    /** Row id; null until the model is saved or when it was built in code. */
    Long mId;

    public final Long getId() {
        return mId;
    }

    /** Inserts the model as a new row (taking its row id) or, once it has an id, updates its row. */
    public final void save() {
        TableInfo table = TableInfo.get(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase(table);
        if (mId == null) {
            ActiveAndroid.log(table.insertSql);
            SQLiteStatement insert = db.compileStatement(table.insertSql);
            try {
                table.filler.bindStatement(this, insert, table.columnIndexes);
                mId = insert.executeInsert();
            } catch (SQLException e) {
                // As SQLiteDatabase.insert: a failed insert is logged and gives the row id -1.
                Log.e("ActiveAndroid", "Error inserting into " + table.name, e);
                mId = -1L;
            } finally {
                insert.close();
            }
        } else {
            ContentValues values = new ContentValues();
            table.filler.fillContentValues(this, values);
            db.update("\"" + table.name + "\"", values, "\"" + table.idName + "\" = ?", new String[] {mId.toString()});
        }
    }

    public final void delete() {
        TableInfo table = TableInfo.get(getClass());
        ActiveAndroid.getDatabase(table).delete("\"" + table.name + "\"", "\"" + table.idName + "\" = ?",
                new String[] {String.valueOf(mId)});
    }

    /** The model with the given row id, or null. */
    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where("\"" + TableInfo.get(type).idName + "\" = ?", id).executeSingle();
    }

    /** The models of the given class whose column foreignKey references this model. */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where("\"" + TableInfo.get(type).name + "\".\"" + foreignKey + "\" = ?", getId())
                .execute();
    }
}

// Stands in for the Sebbia fork of ActiveAndroid: opens the app's SQLite database and creates each
// model's table (and the tables it references) the first time the model is used.
package com.activeandroid.sebbia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {
    private static final String DATABASE_NAME = "Application.db";
    private static SQLiteOpenHelper helper;
    private static final Set<String> createdTables = new HashSet<String>();
    private static boolean loggingEnabled;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        if (helper != null) {
            helper.close();
        }
        createdTables.clear();
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                // Needed for the ON DELETE CASCADE of the model references.
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created on first use, see getDatabase.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    /** The open database, with the table of the given model (and of the models it references) created. */
    public static synchronized SQLiteDatabase getDatabase(TableInfo table) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (createdTables.add(table.name)) {
            for (Class<? extends Model> referenced : table.references) {
                getDatabase(TableInfo.get(referenced));
            }
            for (String sql : table.createSql) {
                log(sql);
                db.execSQL(sql);
            }
        }
        return db;
    }

    public static void log(String sql) {
        if (loggingEnabled) {
            Log.v("ActiveAndroid", sql);
        }
    }
}

// Stands in for the Sebbia fork of ActiveAndroid: the base of the generated X$$ActiveAndroidModelFiller
// classes, which move one model's own columns between the model and the database.
package com.activeandroid.sebbia.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;

import java.util.Map;

public abstract class ModelFiller {
    /** Filler of the nearest model superclass that has one (e.g. AbstractUser's for User), or null. */
    public ModelFiller superModelFiller;

    /** Reads the current row of the cursor (all columns of the table) into the model. */
    public abstract void loadFromCursor(Model model, Cursor cursor);

    /** Puts every column of the model into values (used for UPDATE). */
    public abstract void fillContentValues(Model model, ContentValues values);

    /** Binds every non-null column to a fresh INSERT statement; columns maps column name to bind index. */
    public abstract void bindStatement(Model model, SQLiteStatement statement, Map<String, Integer> columns);
}

// Stands in for the Sebbia fork of ActiveAndroid: helpers the model fillers call for columns holding
// another model. No type serializers are registered in this stand-in, so a model reference is always
// stored as the referenced row's id.
package com.activeandroid.sebbia.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;

import java.util.Map;

public final class ModelHelper {
    private ModelHelper() {
    }

    public static boolean isSerializable(Class<?> type) {
        return false;
    }

    /** Loads the model whose id is stored in the column, or null for a NULL column. */
    @SuppressWarnings("unchecked")
    public static Model getModel(Cursor cursor, Class<?> type, int index) {
        return cursor.isNull(index) ? null : Model.load((Class<? extends Model>) type, cursor.getLong(index));
    }

    public static Object getSerializable(Cursor cursor, Class<?> type, int index) {
        throw new IllegalStateException("No type serializer for " + type.getName());
    }

    public static void setSerializable(ContentValues values, Class<?> type, Object value, String column) {
        throw new IllegalStateException("No type serializer for " + type.getName());
    }

    public static void setSerializable(SQLiteStatement statement, Map<String, Integer> columns, Class<?> type,
                                       Object value, String column) {
        throw new IllegalStateException("No type serializer for " + type.getName());
    }
}

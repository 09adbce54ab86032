// Stands in for the Sebbia fork of ActiveAndroid: a SELECT or DELETE on one model's table, with the
// WHERE clause as the app gives it and its "?" values bound as parameters.
package com.activeandroid.sebbia.query;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.sebbia.ActiveAndroid;
import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class From {
    private final TableInfo table;
    private final boolean delete;
    private String where;
    private Object[] whereArgs = new Object[0];
    private String orderBy;
    private Integer limit;

    From(Class<? extends Model> type, boolean delete) {
        this.table = TableInfo.get(type);
        this.delete = delete;
    }

    public From where(String where, Object... args) {
        this.where = where;
        this.whereArgs = args;
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = limit;
        return this;
    }

    /** The selected models; for a DELETE, runs it and returns an empty list. */
    public <T extends Model> List<T> execute() {
        SQLiteDatabase db = ActiveAndroid.getDatabase(table);
        if (delete) {
            String sql = "DELETE FROM \"" + table.name + "\"" + whereSql();
            ActiveAndroid.log(sql);
            db.execSQL(sql, bindArgs(whereArgs));
            return new ArrayList<T>();
        }
        String sql = "SELECT * FROM \"" + table.name + "\"" + whereSql() + (orderBy != null ? " ORDER BY " + orderBy : "")
                + (limit != null ? " LIMIT ?" : "");
        String[] args = queryArgs();
        if (limit != null) {
            args = Arrays.copyOf(args, args.length + 1);
            args[args.length - 1] = limit.toString();
        }
        ActiveAndroid.log(sql);
        return table.load(db.rawQuery(sql, args));
    }

    /** The first selected model, or null. */
    public <T extends Model> T executeSingle() {
        limit = 1;
        List<T> models = execute();
        return models.isEmpty() ? null : models.get(0);
    }

    public int count() {
        String sql = "SELECT COUNT(*) FROM \"" + table.name + "\"" + whereSql();
        ActiveAndroid.log(sql);
        return (int) DatabaseUtils.longForQuery(ActiveAndroid.getDatabase(table), sql, queryArgs());
    }

    private String whereSql() {
        return where != null ? " WHERE " + where : "";
    }

    private String[] queryArgs() {
        Object[] args = bindArgs(whereArgs);
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = String.valueOf(args[i]);
        }
        return strings;
    }

    /** Values as SQLite stores them: a model as its row id, a boolean as 1 or 0. */
    static Object[] bindArgs(Object[] args) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Model) {
                values[i] = ((Model) arg).getId();
            } else if (arg instanceof Boolean) {
                values[i] = (Boolean) arg ? 1 : 0;
            } else {
                values[i] = arg;
            }
        }
        return values;
    }
}

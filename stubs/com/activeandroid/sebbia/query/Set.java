// Stands in for the Sebbia fork of ActiveAndroid: an UPDATE statement with its SET clause.
package com.activeandroid.sebbia.query;

import com.activeandroid.sebbia.ActiveAndroid;
import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.TableInfo;

public final class Set {
    private final TableInfo table;
    private final String set;
    private final Object[] setArgs;
    private String where;
    private Object[] whereArgs = new Object[0];

    Set(Class<? extends Model> type, String set, Object[] setArgs) {
        this.table = TableInfo.get(type);
        this.set = set;
        this.setArgs = setArgs;
    }

    public Set where(String where, Object... args) {
        this.where = where;
        this.whereArgs = args;
        return this;
    }

    public void execute() {
        String sql = "UPDATE \"" + table.name + "\" SET " + set + (where != null ? " WHERE " + where : "");
        Object[] args = new Object[setArgs.length + whereArgs.length];
        System.arraycopy(setArgs, 0, args, 0, setArgs.length);
        System.arraycopy(whereArgs, 0, args, setArgs.length, whereArgs.length);
        ActiveAndroid.log(sql);
        ActiveAndroid.getDatabase(table).execSQL(sql, From.bindArgs(args));
    }
}

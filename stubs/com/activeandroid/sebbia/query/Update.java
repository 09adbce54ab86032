// Stands in for the Sebbia fork of ActiveAndroid: start of an UPDATE statement.
package com.activeandroid.sebbia.query;

import com.activeandroid.sebbia.Model;

public final class Update {
    private final Class<? extends Model> type;

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    /** The SET clause as given (e.g. "avaurl = ?"), with the values of its "?". */
    public Set set(String set, Object... args) {
        return new Set(type, set, args);
    }
}

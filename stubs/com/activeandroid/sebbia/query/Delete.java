// Stands in for the Sebbia fork of ActiveAndroid: start of a DELETE statement.
package com.activeandroid.sebbia.query;

import com.activeandroid.sebbia.Model;

public final class Delete {
    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}

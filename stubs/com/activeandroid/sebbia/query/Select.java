// Stands in for the Sebbia fork of ActiveAndroid: start of a "SELECT *" query.
package com.activeandroid.sebbia.query;

import com.activeandroid.sebbia.Model;

public final class Select {
    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}

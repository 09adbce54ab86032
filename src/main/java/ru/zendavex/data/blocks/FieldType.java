/*
 * Kinds of profile field, each with its name in the API. matches compares against that name
 * exactly and case-sensitively, and returns false for null.
 */
package ru.zendavex.data.blocks;

import java.io.Serializable;

public enum FieldType implements Serializable {

    INT("int"),
    STRING("string"),
    DATE("date"),
    OPTION_SINGLE("option"),
    OPTION_SINGLE_GENDER("option_g"),
    OPTION_MULTI("set");

    public final String apiName;

    private FieldType(String apiName) {
        this.apiName = apiName;
    }
    public boolean matches(String value) {
        return apiName.equals(value);
    }
}

// Stand-in for Firebase App Indexing's Indexable: a document (type and properties) kept in memory.
package com.google.firebase.appindexing;

import java.util.Map;

public class Indexable {
    private final String type;
    private final Map<String, Object> properties;

    public Indexable(String type, Map<String, Object> properties) {
        this.type = type;
        this.properties = properties;
    }

    @Override
    public String toString() {
        return "Indexable{" + type + ", " + properties.keySet() + "}";
    }
}

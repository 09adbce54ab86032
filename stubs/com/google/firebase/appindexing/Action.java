// Stand-in for Firebase App Indexing's Action: a user action (type, title, url) kept in memory.
package com.google.firebase.appindexing;

public class Action {
    private final String type, name, url;

    public Action(String type, String name, String url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }

    @Override
    public String toString() {
        return "Action{" + type + ", " + name + ", " + url + "}";
    }
}

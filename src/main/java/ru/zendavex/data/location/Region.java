/*
 * Serializable region with a fixed numeric id and a changeable name that starts as an empty
 * string. toString returns the name, so a region displays as its name.
 */
package ru.zendavex.data.location;

import java.io.Serializable;

public class Region implements Serializable {

    public final int id;
    private String name = "";

    public Region(int id) {
        this.id = id;
    }

    public Region(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

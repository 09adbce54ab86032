/*
 * Serializable country with a fixed numeric id and a changeable name that starts as an empty
 * string. toString returns the name, so a country displays as its name.
 */
package ru.zendavex.data.location;

import java.io.Serializable;

public class Country implements Serializable {

    public final int id;
    private String name = "";

    public Country(int id) {
        this.id = id;
    }

    public Country(int id, String name) {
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

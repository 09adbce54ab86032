/*
 * Serializable city with a fixed numeric id and a changeable name. toString returns the name,
 * which is null after the one-argument constructor.
 */
package ru.zendavex.data.location;

import java.io.Serializable;

public class City implements Serializable {

    public final int id;
    private String name;

    public City(int id) {
        this.id = id;
    }

    public City(int id, String name) {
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

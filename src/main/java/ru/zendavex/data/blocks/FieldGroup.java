/*
 * Named group of profile fields kept in insertion order, with an optional title, subtitle and
 * icon. name is fixed at construction and is also what toString returns.
 */
package ru.zendavex.data.blocks;

import java.util.LinkedHashMap;
import java.util.Map;

public class FieldGroup {

    /**
     * Keyed by field title. The LinkedHashMap keeps the order in which fields were first added.
     */
    private final Map<String, ProfileField> fields = new LinkedHashMap<>();

    public final String name;
    public String title;
    public String subtitle;
    private String icon;


    public FieldGroup(String name) {
        this.name = name;
    }

    public void addField(ProfileField field) {
        // Null fields are ignored. A field whose title is already present replaces the old one but
        // keeps its original position.
        if (field != null) {
            fields.put(field.title, field);
        }
    }

    /**
     * Returns the group's own map, so changes made through it change the group.
     */
    public Map<String, ProfileField> getFields() {
        return fields;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }

    public void setSubtitle(String str) {
        subtitle = str;
    }

    public void setTitle(String str) {
        title = str;
    }

    /**
     * A null title and an empty title both count as having no title.
     */
    public boolean hasTitle() {
        return title!=null && title.length()>0;
    }

    public String getTitle() {
        return title;
    }

    public String toString() {
        return name;
    }

}

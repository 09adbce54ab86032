/*
 * Holds a named block stored in table user_block. Each block is linked to a User and an OtherUser,
 * and deleting either of them deletes the block. It also keeps an in-memory map of UserBlockAttr
 * entries keyed by their key. loadAttrs merges the attribute rows that point at this block into
 * that map, and addAttr adds entries one at a time. The attributes, active and hidden fields carry
 * no @Column annotation, so the generated filler never stores them.
 */
package ru.zendavex.data.user;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Table(name = "user_block", id = "_id")
public class UserBlock extends Model implements Serializable {

    @Column(name = "name")
    public String name;

    @Column(name = "user", onDelete = Column.ForeignKeyAction.CASCADE, index = true)
    public User user;

    @Column(name = "otherUser", onDelete = Column.ForeignKeyAction.CASCADE, index = true)
    public OtherUser otherUser;

    /**
     * A LinkedHashMap keeps insertion order, so getAttrs lists attributes in the order their keys
     * were first added. A repeated key replaces the entry but keeps its original position.
     */
    private Map<String, UserBlockAttr> attributes = new LinkedHashMap<>();
    private boolean active = true;
    private boolean hidden = false;
    public boolean dirty = false; // грязный или нет

    public UserBlock() {
        super();
    }

    public UserBlock(String name) {
        super();
        this.name = name;
    }

    public void loadAttrs() {
        // This queries UserBlockAttr rows whose userBlock column refers to this block. Loaded rows
        // overwrite in-memory entries with the same key, and entries that exist only in memory are
        // kept.
        List<UserBlockAttr> userBlockAttrs = getMany(UserBlockAttr.class, "userBlock");
        if (userBlockAttrs != null && userBlockAttrs.size() > 0) {
            for (UserBlockAttr attr : userBlockAttrs) {
                attributes.put(attr.key, attr);
            }
        }
    }

    public void addAttr(UserBlockAttr userBlockAttr) {
        attributes.put(userBlockAttr.key, userBlockAttr);
    }

    public List<UserBlockAttr> getAttrs() {
        // This returns a new list, so the caller can change it without touching the map.
        return new ArrayList(attributes.values());
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public UserBlockAttr getAttr(String key) {
        return attributes.get(key);
    }

    public Map<String, UserBlockAttr> getAttrMap() {
        // This returns the live map, so a caller's puts and removes change this block's attributes
        // directly.
        return attributes;
    }

    @Override
    public String toString() {
        return name;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}

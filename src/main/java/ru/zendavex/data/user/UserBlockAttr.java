/*
 * Holds one key/value attribute of a UserBlock, stored in user_block_attr. The row is deleted
 * together with its block through the cascading userBlock foreign key. The key field is stored in
 * the column "name" and value in "mValue".
 */
package ru.zendavex.data.user;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.io.Serializable;

@Table(name = "user_block_attr", id = "_id")
public class UserBlockAttr extends Model implements Serializable {

    @Column(name = "name")
    public String key;

    @Column(name = "mValue")
    public String value;

    @Column(name = "userBlock", onDelete = Column.ForeignKeyAction.CASCADE, index = true)
    public UserBlock block;

    public boolean dirty = false; // грязный или нет

    public UserBlockAttr() {
        super();
    }

    public UserBlockAttr(String key, String value) {
        super();
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // For example, key "age" and value "30" give "age : 30", and a null part prints as "null".
        return key + " : " + value;
    }

}

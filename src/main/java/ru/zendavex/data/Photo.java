/*
 * Represents a row of the photo table linked to an Album whose deletion cascades to its photos. It
 * carries a url, flags and a thumbnail url derived from the main one.
 */
package ru.zendavex.data;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.io.Serializable;

import ru.zendavex.app.LPApplication;

@Table(id = "_id", name = "photo")
public class Photo extends Model implements Serializable {
    @Column(name = "name")
    public String photoName;
    @Column(name = "mUrl")
    public String url;
    @Column(name = "id")
    public int photoId;
    @Column(index = true, onDelete = Column.ForeignKeyAction.CASCADE, name = "album")
    public Album album;
    @Column(name = "intim")
    public int intimFlag;
    @Column(name = "state")
    public int state;
    /**
     * This is not a column, so it is not stored in the database and reads false after a load.
     */
    public boolean checked = false;

    public Photo() {
        super();
    }

    public String getThumbUrl() {
        String thumbUrl = "";
        if ((url != null) && (url.length() > 0)) {
            // Empty when url is null or empty; otherwise the "@" and "b_" pair is handed to
            // replaceLast.
            thumbUrl = LPApplication.replaceLast(url, "@", "b_");
        }
        return thumbUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Photo asPhoto() {
        return this;
    }
}

/*
 * Gift attachment whose picture is looked up in LPApplication.giftsById by gift id when the object
 * is built, with an optional caption kept alongside. URLs come from that Photo2.
 */
package ru.zendavex.data.attachment;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.photo.Photo2;

public class GiftAttachment extends Attachment {

    private String caption;
    private Photo2 photo;

    public GiftAttachment(int id) {
        super("gift");
        // An id missing from the map leaves photo null, so getUrlBySize returns an empty string
        // and so does getUrl.
        photo = LPApplication.giftsById.get(id);
    }

    public GiftAttachment(int id, String caption) {
        this(id);
        this.caption = caption;
    }

    @Override
    public String getUrl() {
        return getUrlBySize(Photo2.SIZE_LARGE);
    }

    public String getUrlBySize(int size) {
        if (photo != null) {
            return photo.getUrl(size);
        }
        return "";
    }

    public String getCaption() {
        return caption;
    }
}

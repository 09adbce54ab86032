/*
 * Image attachment identified by a file name, with an optional size that stays 0 when the
 * one-argument constructor is used.
 */
package ru.zendavex.data.attachment;

import ru.zendavex.app.LPApplication;

public class ImageAttachment extends Attachment {

    private String fileName;
    private int size;

    public ImageAttachment(String fileName) {
        super("image");
        this.fileName = fileName;
    }

    /**
     * size is only returned by getSize and plays no part in getUrl.
     */
    public ImageAttachment(String fileName, int size) {
        super("image");
        this.fileName = fileName;
        this.size = size;
    }

    @Override
    public String getUrl() {
        // The URL comes from fileName through replaceLast with "@" and "b_".
        return LPApplication.replaceLast(fileName, "@", "b_");
    }

    public int getSize() {
        return size;
    }
}

/*
 * Base for message attachments that maps a short type string ("gift", "image", "stick",
 * "gcinvite", "anim") to an integer code held in the public type field, and maps it back.
 * Subclasses pass their type string to the constructor and supply getUrl. parseType and
 * getTypeName are inverse mappings over the same five codes.
 */
package ru.zendavex.data.attachment;

public abstract class Attachment {

    Attachment() {
    }

    /**
     * An unknown or null string leaves type at 0, which matches none of the constants, so
     * getTypeName then returns null.
     */
    Attachment(String type) {
        if ("gift".equals(type)) {
            this.type = TYPE_GIFT;
        } else if ("image".equals(type)) {
            this.type = TYPE_IMAGE;
        } else if ("stick".equals(type)) {
            this.type = TYPE_STICKER;
        } else if ("gcinvite".equals(type)) {
            this.type = TYPE_GROUP_CALL;
        } else if ("anim".equals(type)) {
            this.type = TYPE_ANIMOJI;
        }
    }

    /**
     * Returns -1 for an unknown string. equals is called on the literals, so null input gives -1
     * instead of throwing.
     */
    public static int parseType(String type) {
        if ("gift".equals(type)) {
            return TYPE_GIFT;
        }
        if ("image".equals(type)) {
            return TYPE_IMAGE;
        }
        if ("stick".equals(type)) {
            return TYPE_STICKER;
        }
        if ("gcinvite".equals(type)) {
            return TYPE_GROUP_CALL;
        }
        if ("anim".equals(type)) {
            return TYPE_ANIMOJI;
        }
        return -1;
    }

    public String getTypeName() {
        if (type == TYPE_GIFT) {
            return "gift";
        }
        if (type == TYPE_IMAGE) {
            return "image";
        }
        if (type == TYPE_STICKER) {
            return "stick";
        }
        if (type == TYPE_GROUP_CALL) {
            return "gcinvite";
        }
        if (type == TYPE_ANIMOJI) {
            return "anim";
        }
        return null;
    }

    /**
     * Public and mutable. It is 0 after the no-argument constructor or an unrecognised type
     * string.
     */
    public int type;

    public static final int TYPE_GIFT = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_STICKER = 3;
    public static final int TYPE_GROUP_CALL = 4;
    public static final int TYPE_ANIMOJI = 5;

    public abstract String getUrl();
}

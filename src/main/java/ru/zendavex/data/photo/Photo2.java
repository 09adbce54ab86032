/*
 * Photo record whose URLs come from three class-wide templates, one per size code. setBaseUrl
 * fills the templates, and every Photo2 and subclass instance shares them. getUrl picks the
 * template for a size and passes it to replaceLast with "@" and the photo id, so the matching
 * setBaseUrl call has to come first.
 */
package ru.zendavex.data.photo;

import ru.zendavex.app.LPApplication;

public class Photo2 {

    public int id;
    public String suffix;
    protected boolean primary;
    public int sortOrder;

    /**
     * These are static, so setting a template changes the URLs of all photos at once. Each is null
     * until setBaseUrl is called for its size.
     */
    protected static String urlBaseDefault;
    protected static String urlBaseSmall;
    protected static String urlBaseLarge;

    public Photo2(int id, String suffix, int primary, int sortOrder) {
        this.id = id;
        this.suffix = suffix;
        // Only 1 means primary; any other int gives false.
        this.primary = primary == 1;
        this.sortOrder = sortOrder;
    }

    public boolean isPrimary() {
        return primary;
    }

    public String getUrl(int size) {
        String baseUrl;
        // Unknown size codes fall back to the default template, in this method and in setBaseUrl
        // alike.
        switch (size) {
            case SIZE_SMALL : baseUrl = urlBaseSmall; break;
            case SIZE_LARGE : baseUrl = urlBaseLarge; break;
            case SIZE_DEFAULT :
            default : baseUrl = urlBaseDefault;

        }
        return LPApplication.replaceLast(baseUrl, "@", String.valueOf(id));
    }

    public static void setBaseUrl(int size, String url) {
        switch (size) {
            case SIZE_SMALL : urlBaseSmall = url; break;
            case SIZE_LARGE : urlBaseLarge = url; break;
            case SIZE_DEFAULT :
            default : urlBaseDefault = url;

        }
    }

    public static final int SIZE_DEFAULT = 0;
    public static final int SIZE_SMALL = 1;
    public static final int SIZE_LARGE = 2;

}

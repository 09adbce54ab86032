/*
 * Holds one sticker's ids and size and builds its thumbnail url from the shared StickerSet base.
 */
package ru.zendavex.data.sticker;

import java.io.Serializable;

import ru.zendavex.app.LPApplication;

/**
 * Стикер, грубо говоря - картинка.
 */
public class Sticker implements Serializable {

    public int stickerId;

    public int width;

    public int setId;

    public int height;

    public Sticker(int stickerId, int setId, int width, int height) {
        this.stickerId = stickerId;
        this.setId = setId;
        this.width = width;
        this.height = height;
    }

    /**
     * Возвращает url иконки стикрета
     */
    public String getImageUrl() {
        int columns = StickerSet.computeColumnCount();
        // The column count becomes an id suffix: id 42 gives "42x3" on a 1080-pixel-wide screen
        // and "42" when the count drops to 1.
        return LPApplication.replaceLast(StickerSet.thumbUrlBase, "@", String.valueOf(stickerId) + (columns > 1 ? "x" + columns : ""));
    }

}

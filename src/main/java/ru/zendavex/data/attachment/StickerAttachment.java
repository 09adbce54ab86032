/*
 * Sticker attachment identified by a sticker id, with its URL built from the shared
 * StickerSet.thumbUrlBase template.
 */
package ru.zendavex.data.attachment;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.sticker.StickerSet;

public class StickerAttachment extends Attachment {

    private int stickerId;
    private int scale = 1;

    public StickerAttachment(int stickerId) {
        super("stick");
        this.stickerId = stickerId;
    }

    @Override
    public String getUrl() {
        int columns = StickerSet.computeColumnCount();
        // The id, followed by "x" and the column count when that count exceeds 1, is passed to
        // replaceLast for "@". For example, id 42 with 2 columns gives "42x2", and with 1 column
        // just "42".
        return LPApplication.replaceLast(StickerSet.thumbUrlBase, "@", String.valueOf(stickerId) + (columns>1? "x" + columns : ""));
    }

    public int getStickerId() {
        return stickerId;
    }
}

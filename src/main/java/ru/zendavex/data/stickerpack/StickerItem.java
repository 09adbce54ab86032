/*
 * One sticker in a pack, identified by sticker id and variant, with its URL built from the shared
 * StickerPack.baseUrl template.
 */
package ru.zendavex.data.stickerpack;

import ru.zendavex.app.LPApplication;

public class StickerItem {

    public int stickerId;
    public int variant;

    public StickerItem(int stickerId, int variant) {
        this.stickerId = stickerId;
        this.variant = variant;
    }

    public String getUrl() {
        int scale = StickerPack.getScale();
        // The id, followed by "x" and the scale when the scale exceeds 1, is passed to replaceLast
        // for "@". For example, id 7 at scale 2 gives "7x2".
        return LPApplication.replaceLast(StickerPack.baseUrl, "@", String.valueOf(stickerId) + (scale>1? "x" + scale : ""));

    }
}

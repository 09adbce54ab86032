/*
 * Sticker pack that keys its items by sticker id in a TreeMap, so iteration runs in ascending id
 * order. It also holds a shared URL template and a scale chosen from the screen width.
 */
package ru.zendavex.data.stickerpack;

import java.util.Map;
import java.util.TreeMap;

import ru.zendavex.app.LPApplication;

public class StickerPack {

    public int packId;
    private static int baseWidth = 480;

    public static String baseUrl;
    public Map<Integer, StickerItem> items = new TreeMap<>();

    public StickerPack() {
    }

    public StickerPack(int id) {
        this.packId = id;
    }

    public void addItem(StickerItem item) {
        // An item whose id is already present replaces the earlier one.
        items.put(item.stickerId, item);
    }

    public static int getScale() {
        int scale = 1;
        int width = baseWidth;
        // Doubles a width that starts at 480 for as long as it fits the screen, with scale capped
        // at 3. A 1080-pixel screen goes to scale 2 at 960 and then to scale 3. A 900-pixel screen
        // stops at scale 2, and a screen narrower than 480 keeps scale 1.
        while (scale <= 3 && (width <= LPApplication.displayMetrics.widthPixels) && scale!=3) {
            scale++;
            width *= 2;
        }
        return scale;
    }
}

package ru.zendavex.data.sticker;

/**
 * Общий интерфейс для слушателей стикеров.
 */
public interface StickerListener {
    /**
     * Receives a position, which Sticker keeps separate from stickerId.
     */
    public void onStickerSelected(int stikerPosition);
}

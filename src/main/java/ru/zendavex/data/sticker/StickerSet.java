package ru.zendavex.data.sticker;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import ru.zendavex.app.LPApplication;

/**
 * Сет стикеров.
 * В локальной базе данных называется stickerset. Содержит
 * стикеры {@link Sticker}.
 */
@Table(id = "_id", name = "stickerset")
public class StickerSet extends Model implements Serializable {

    /**
     * Sets created in code are shown on the panel unless this is changed.
     */
    @Column(name = "isVisibleOnPanel")
    public boolean visibleOnPanel = true;

    // Id сета
    @Column(name = "stickerSetId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int setId;

    @Column(name = "stickerSetName")
    public String name;

    @Column(name = "isOwned")
    public boolean owned;

    @Column(name = "cost")
    public int cost;

    @Column(name = "isNew")
    public boolean isNew;

    @Column(name = "sortPosition")
    public int sortPosition;

    // Основной адрес для стикеров
    public static String thumbUrlBase;

    // Основной адрес для preview сэтов
    public static String previewUrlBase;

    // Основной адрес для сэтов в полноценном размере
    public static String fullUrlBase;

    /**
     * Набор stickers в данном сэте.
     * Сортируется по id стикера.
     */
    public Map<Integer, Sticker> stickers = new TreeMap<Integer, Sticker>();

    /** Размер иконки стикера.*/
    private static int iconWidth = 150;

    public StickerSet() {
        // требуется блок с указанием конструктора по умолчанию
    }

    public StickerSet(int id, String p_name, boolean p_isNew, int p_cost) {
        setId = id;
        name = p_name;
        isNew = p_isNew;
        cost = p_cost;
    }

    /**
     * Возвращает url стикрета для превью (то есть уменьшенной версии)
     */
    public String getPreviewUrl() {
        // "@" becomes the set id, plus "x" and the column count when that count is above 1. For
        // example, set 12 with 3 columns gives "12x3", and with 1 column gives "12".
        int columns = computeColumnCount();
        return LPApplication.replaceLast(previewUrlBase, "@", String.valueOf(setId) + (columns > 1 ? "x" + columns : ""));
    }

    /**
     * Возвращает url стикрета в полном размере
     */
    public String getFullUrl() {
        int columns = computeColumnCount();
        return LPApplication.replaceLast(fullUrlBase, "@", String.valueOf(setId) + (columns > 1 ? "x" + columns : ""));
    }

    /** Добавляет новый стикер в {@link #stickers}.*/
    public void addSticker(Sticker stiker) {
        // A sticker with an existing stickerId replaces the earlier one.
        stickers.put(stiker.stickerId, stiker);
    }

    /** Подбирает множитель от 3 до 1 по ширине экрана.*/
    public static int computeColumnCount() {
        // Keeps the largest count from 3 down to 2 where the width is over twice the icon row, and
        // returns 1 otherwise. For example, 1080 px gives 1080/450 = 2.4, so 3. 720 px gives 1.6
        // for 3 and 2.4 for 2, so 2. 480 px gives 1.
        int columns = 3;
        while (columns > 1) {
            float columnRatio = (float) LPApplication.displayMetrics.widthPixels / (iconWidth * columns);
            if (columnRatio > 2) {
                break;
            }
            --columns;
        }
        return columns;
    }
}

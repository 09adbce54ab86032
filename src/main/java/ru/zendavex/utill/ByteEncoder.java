package ru.zendavex.utill;

import android.util.Base64;

/**
 * Кодирует байты в текст для вставки в адреса картинок.
 */
public class ByteEncoder {

    /**
     * Base64 in one line, without line breaks.
     */
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}

/*
 * Checked exception holding only an optional message, with no code or result attached.
 */
package ru.zendavex.utill.error;

public class MessageException extends Exception {

    public MessageException() {
    }

    public MessageException(String message) {
        super(message);
    }
}

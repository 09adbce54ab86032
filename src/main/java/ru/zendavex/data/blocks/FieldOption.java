/*
 * Immutable pair of an option's stored value and its display label, used by the option fields.
 */
package ru.zendavex.data.blocks;

public class FieldOption {

    public final String value;
    public final String label;

    public FieldOption(String value, String label) {
        this.value = value;
        this.label = label;
    }
}

/*
 * Integer profile field that carries minimum and maximum values for callers, 18 and 99 by default.
 * The format methods pass the stored string through and do not check it against those bounds.
 */
package ru.zendavex.data.blocks;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

public class IntField extends ProfileField {

    public int minValue = 18;
    public int maxValue = 99;

    public IntField(String code, String title, String subtitle, String unit, String placeholder, int minValue, int maxValue) {
        super(code, title, subtitle, unit, placeholder);
        // -1 means "not given" and keeps the default. For example, (-1, 120) results in 18 and
        // 120.
        if (minValue!=-1) {
            this.minValue = minValue;
        }
        if (maxValue!=-1) {
            this.maxValue = maxValue;
        }
    }

    @Override
    public FieldType getType() {
        return FieldType.INT;
    }

    @Override
    public String formatValue(AbstractUser user, UserBlockAttr attr) {
        return attr.getValue();
    }

    @Override
    public String formatForQuery(AbstractUser user, UserBlockAttr attr) {
        // A null attr or a blank value yields "0". Otherwise the untrimmed value is sent without
        // URL encoding.
        return attr!=null && attr.getValue().trim().length() > 0 ? attr.getValue() : "0";
    }
}

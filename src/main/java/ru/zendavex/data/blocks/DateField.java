/*
 * Profile field of type DATE whose display and query values are both the attribute's raw string,
 * with no formatting or encoding.
 */
package ru.zendavex.data.blocks;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

public class DateField extends ProfileField {
    public DateField(String code, String title, String subtitle, String unit, String placeholder) {
        super(code, title, subtitle, unit, placeholder);
    }

    @Override
    public FieldType getType() {
        return FieldType.DATE;
    }

    @Override
    public String formatValue(AbstractUser user, UserBlockAttr attr) {
        // attr must not be null here. Whatever getValue holds is returned, including null, and
        // formatForQuery does the same.
        return attr.getValue();
    }

    @Override
    public String formatForQuery(AbstractUser user, UserBlockAttr attr) {
        return attr.getValue();
    }
}

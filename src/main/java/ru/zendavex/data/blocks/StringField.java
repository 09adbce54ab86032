/*
 * Free-text profile field that shows the stored string as is and sends it URL-encoded in queries.
 */
package ru.zendavex.data.blocks;

import java.net.URLEncoder;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

public class StringField extends ProfileField {
    public StringField(String code, String title, String subtitle, String unit, String placeholder) {
        super(code, title, subtitle, unit, placeholder);
    }

    @Override
    public FieldType getType() {
        return FieldType.STRING;
    }

    @Override
    public String formatValue(AbstractUser user, UserBlockAttr attr) {
        return attr.getValue();
    }

    @Override
    public String formatForQuery(AbstractUser user, UserBlockAttr attr) {
        // A null attr or a blank value yields an empty string, not "0". Only the check trims, so
        // surrounding spaces are encoded along with the text.
        return attr!=null && attr.getValue().trim().length() > 0 ? URLEncoder.encode(attr.getValue()) : "";
    }
}

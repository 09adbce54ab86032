/*
 * Abstract base for profile form fields. It holds the immutable descriptive strings and a required
 * flag. Each subtype reports its FieldType and turns a stored UserBlockAttr into display text
 * through formatValue and into a query-string fragment through formatForQuery. The user argument
 * lets a subtype depend on the profile owner, as the gender field does with sexId.
 */
package ru.zendavex.data.blocks;

import java.io.Serializable;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

public abstract class ProfileField implements Serializable {

    public final String code;
    /**
     * title is also the FieldGroup map key and the prefix of the query parameter names built by
     * the option fields.
     */
    public final String title;
    public final String subtitle;
    public final String unit;
    public final String placeholder;
    public boolean required;

    public ProfileField(String code, String title, String subtitle, String unit, String placeholder) {
        this.code = code;
        this.title = title;
        this.subtitle = subtitle;
        this.unit = unit;
        this.placeholder = placeholder;
        required = false;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public abstract String formatValue(AbstractUser user, UserBlockAttr attr);
    public abstract String formatForQuery(AbstractUser user, UserBlockAttr attr);

    public abstract FieldType getType();

    public String toString() {
        return title + " : " + subtitle;
    }
}

/*
 * Single-choice profile field whose option list depends on gender: sexId 1 selects the male
 * options and any other value selects the female ones. When the "other" extension is on, the
 * stored attribute is a JSON object with "value" and "other" keys; otherwise it is the plain
 * option value. formatValue turns the stored value into a display label, and formatForQuery turns
 * it into a URL query fragment.
 */
package ru.zendavex.data.blocks;

import java.net.URLEncoder;

import org.json.JSONObject;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

public class GenderOptionField extends ProfileField {

    private FieldOption[] maleOptions;
    private FieldOption[] femaleOptions;
    /**
     * isOtherEnabled and formatForQuery need exactly 1, but formatValue treats any non-zero value
     * as enabled.
     */
    private int otherEnabled = 0;
    private static final String tag = "g";

    public GenderOptionField(String code, String title, String subtitle, String unit, String placeholder) {
        super(code, title, subtitle, unit, placeholder);
    }

    @Override
    public FieldType getType() {
        return FieldType.OPTION_SINGLE_GENDER;
    }

    public void setMaleOptions(FieldOption[] options) {
        this.maleOptions = options;
    }

    public void setFemaleOptions(FieldOption[] options) {
        this.femaleOptions = options;
    }

    public void setOtherEnabled(int otherEnabled) {
        this.otherEnabled = otherEnabled;
    }

    public boolean isOtherEnabled() {
        return otherEnabled==1;
    }

    public FieldOption[] getMaleOptions() {
        return maleOptions;
    }

    public FieldOption[] getFemaleOptions() {
        return femaleOptions;
    }

    @Override
    public String formatValue(AbstractUser user, UserBlockAttr attr) {
        // The option array for the chosen gender must have been set before this is called, since
        // the loop below iterates it.
        FieldOption[] options = 1 == user.sexId? maleOptions : femaleOptions;

        String strValue = attr.getValue()==null ? "" : attr.getValue();
        String strOther = "";

        // If the value is not JSON or lacks a key, the exception is printed and the values read so
        // far are kept, so a plain value can still match an option.
        if (otherEnabled!=0) {
            try {
                JSONObject obj = new JSONObject(attr.getValue());
                strValue = obj.get("value").toString();
                strOther = obj.get("other").toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (FieldOption opt : options) {
            if (strValue.equals(opt.value)) {
                // Example: value "2" with label "Single" and other "text" gives "Single, text".
                // When nothing matches, the other text alone is returned, which is empty by
                // default.
                return strOther!=null && strOther.length()>0 ? opt.label + ", " + strOther : opt.label;
            }
        }
        return strOther;
    }

    @Override
    public String formatForQuery(AbstractUser user, UserBlockAttr attr) {
        // A null attr is treated as an empty value.
        String attrValue = attr!=null? attr.getValue() : "";
        // Example: {"value":"2","other":"a b"} with title "g7" gives "2&g7o=a+b". An empty value
        // becomes "0", and the "o=" parameter is added even when the other text is empty. The
        // result starts with the bare value, without a parameter name.
        if (otherEnabled==1 && attrValue.length()>0) {
            StringBuilder sb = new StringBuilder(256);
            try {
                JSONObject obj = new JSONObject(attrValue);
                String strObj = obj.get("value").toString();

                sb.append(strObj==null||strObj.length()==0? "0" : strObj );

                strObj = obj.has("other") ? obj.get("other").toString() : "";
                sb.append("&").append(title).append("o=").append(strObj==null||strObj.length()==0? "" : URLEncoder.encode(strObj));
                return sb.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached when other is not enabled, when the value is empty, or after a JSON failure. An
        // empty value gives "0"; otherwise the whole raw string is URL-encoded.
        return attrValue.length()==0? "0" : URLEncoder.encode(attrValue);
    }
}

/*
 * Single-choice profile field with one fixed option list. The stored attribute is the chosen
 * option value or, when the "other" extension is on, a JSON object with "value" and "other" keys.
 * formatValue maps it to the option's label for display, and formatForQuery maps it to a URL query
 * fragment.
 */
package ru.zendavex.data.blocks;

import java.net.URLEncoder;

import org.json.JSONObject;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

public class SingleOptionField extends ProfileField {

    private FieldOption[] options;
    /**
     * formatValue parses JSON for any non-zero value, while isOtherEnabled and formatForQuery
     * require exactly 1.
     */
    private int otherEnabled = 0;
    private static final String tag = "f";

    public SingleOptionField(String code, String title, String subtitle, String unit, String placeholder) {
        super(code, title, subtitle, unit, placeholder);
    }

    @Override
    public FieldType getType() {
        return FieldType.OPTION_SINGLE;
    }

    public void setOptions(FieldOption[] options) {
        this.options = options;
    }

    public FieldOption[] getOptions() {
        return options;
    }

    public boolean isOtherEnabled() {
        return otherEnabled==1;
    }

    public void setOtherEnabled(int otherEnabled) {
        this.otherEnabled = otherEnabled;
    }

    @Override
    public String formatValue(AbstractUser user, UserBlockAttr attr) {
        // A null value becomes empty so the equals calls below get a string. options must be set
        // before this is called.
        String strValue = attr.getValue()==null ? "" : attr.getValue();
        String strOther = "";

        // A parse failure or a missing key is printed and the values read so far are kept, so a
        // plain value can still match an option.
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
                // Example: value "3" with label "Married" and other "text" gives "Married, text".
                // An unmatched value returns the other text alone, which is empty by default.
                return strOther!=null && strOther.length()>0 ? opt.label + ", " + strOther : opt.label;
            }
        }
        return strOther;
    }

    @Override
    public String formatForQuery(AbstractUser user, UserBlockAttr attr) {
        String strValue = null;
        String strOther = null;
        String attrValue = attr!=null?attr.getValue() : "";

        // Example: {"value":"1","other":"a&b"} with title "f2" gives "1&f2o=a%26b". An empty or
        // missing other text adds no parameter, and an empty value becomes "0".
        if (otherEnabled==1 && attrValue.length()>0) {
            StringBuilder sb = new StringBuilder(256);
            try {

                if (attrValue.length() > 0) {
                    JSONObject obj = new JSONObject(attrValue);
                    strValue = obj.get("value").toString();
                    strOther = obj.has("other") ? obj.get("other").toString() : null;
                }

                sb.append(strValue==null||strValue.length()==0? "0" : strValue );

                if (strOther!=null && strOther.length()>0){
                    sb.append("&").append(title).append("o=").append(URLEncoder.encode(strOther));
                }

                return sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached when other is not enabled, when the value is empty, or after a parse failure. An
        // empty value gives "0"; otherwise the whole raw string is URL-encoded.
        return attrValue==null||attrValue.length()==0? "0" : URLEncoder.encode(attrValue);
    }
}

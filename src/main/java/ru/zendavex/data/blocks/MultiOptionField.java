/*
 * Multiple-choice profile field whose stored value is a bit mask in which option value n stands
 * for bit n-1. With the "other" extension on, the attribute may instead be a JSON object holding
 * the mask under "value" and free text under "other". formatValue lists the labels of the set bits
 * for display. formatForQuery turns the same mask into one query parameter per selected option.
 */
package ru.zendavex.data.blocks;

import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

public class MultiOptionField extends ProfileField {

    private FieldOption[] options;
    /**
     * Any non-zero value makes both methods try JSON first. Only 1 adds the "o=" parameter in
     * formatForQuery, and only 1 counts for isOtherEnabled.
     */
    private int otherEnabled = 0;
    private static final String tag = "h";

    public MultiOptionField(String code, String title, String subtitle, String unit, String placeholder) {
        super(code, title, subtitle, unit, placeholder);
    }

    public void setOptions(FieldOption[] options) {
        this.options = options;
    }

    public FieldOption[] getOptions() {
        return options;
    }

    public void setOtherEnabled(int otherEnabled) {
        this.otherEnabled = otherEnabled;
    }

    public boolean isOtherEnabled() {
        return otherEnabled==1;
    }

    @Override
    public FieldType getType() {
        return FieldType.OPTION_MULTI;
    }

    @Override
    public String formatValue(AbstractUser user, UserBlockAttr attr) {
        String result = "";
        String strOther = "";
        Integer attrValue = Integer.valueOf(0);
        try {
            // If the value is not JSON, the raw string is parsed as the decimal mask instead. An
            // empty or null value gives mask 0.
            if (otherEnabled!=0) {
                try {
                    JSONObject obj = new JSONObject(attr.getValue());
                    attrValue = obj.optInt("value");
                    strOther = obj.get("other").toString().trim();

                } catch (JSONException e) {
                    attrValue = attr.getValue()!=null && attr.getValue().length()>0? Integer.parseInt(attr.getValue()) : Integer.valueOf(0);
                }
            } else {
                attrValue = attr.getValue()!=null && attr.getValue().length()>0? Integer.parseInt(attr.getValue()) : Integer.valueOf(0);
            }
            StringBuilder sb = new StringBuilder();
            boolean firstOne = true;
            for (FieldOption opt : options) {
                // option values are 1-based bit positions in the mask
                Integer curValue = Integer.valueOf(Integer.parseInt(opt.value)-1);
                // Example: mask 5 (binary 101) with options "1", "2" and "3" labelled A, B and C
                // selects bits 0 and 2, giving "A, C".
                boolean included = ((1<<curValue)&attrValue) != 0;
                if (included) {
                    if (!firstOne) {
                        sb.append(", ");
                    }
                    sb.append(opt.label);
                    firstOne = false;
                }
            }
            // The other text goes last, preceded by a comma only if some option label was written.
            if (strOther!=null && strOther.length() > 0) {
                if (!firstOne) {
                    sb.append(", ");
                }
                sb.append(strOther);
            }
            result = sb.toString();
        } catch (Exception e) {
            Log.e(tag, "", e);
            result = strOther;
        }
        return result;
    }

    @Override
    public String formatForQuery(AbstractUser user, UserBlockAttr attr) {
        Integer attrValue = Integer.valueOf(0);
        String strOther = null;
        try {

            // Here "value" is read with getInt, which throws if the key is missing. A non-JSON
            // value falls back to parsing the raw string as the mask.
            if (otherEnabled!=0) {
                try {
                    JSONObject obj = new JSONObject(attr.getValue());
                    attrValue = obj.getInt("value");
                    strOther = obj.has("other") ? obj.get("other").toString().trim() : null;

                } catch (JSONException e) {
                    e.printStackTrace();
                    attrValue = attr!=null && attr.getValue().length()>0? Integer.parseInt(attr.getValue()) : Integer.valueOf(0);
                }
            } else {
                attrValue = attr!=null && attr.getValue().length()>0 ? Integer.parseInt(attr.getValue()) : Integer.valueOf(0);
            }


            // Example: title "h3" and mask 6 (binary 110) with options "1" to "3" give
            // "on&h32=on&h33=on". With other enabled and text "x y", "&h3o=x+y" follows. The
            // fragment starts with a bare "on" that has no name of its own.
            StringBuilder result = new StringBuilder(128);
            result.append("on");
            for (FieldOption opt : options) {
                Integer curValue = Integer.parseInt(opt.value); // 1-based
                boolean included = ((1<<(curValue-1))&attrValue) != 0;
                if (included) {
                    result.append("&");
                    result.append(title).append(curValue).append("=on");
                }
            }
            // Added even when the text is empty, in the form "<title>o=" with no value.
            if (otherEnabled==1) {
                result.append("&");
                result.append(title).append("o=");
                result.append(strOther==null || strOther.length()==0? "" : URLEncoder.encode(strOther));
            }
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}

package ru.zendavex.utill.error;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: item type ("inapp" or "subs") and the store's JSON.
 */
public class Purchase {
    String itemType;
    String sku;
    String token;

    public Purchase(String itemType, String json) throws JSONException {
        this.itemType = itemType;
        JSONObject o = new JSONObject(json);
        this.sku = o.optString("productId");
        this.token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}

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
    String originalJson;
    String signature;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = json;
        this.signature = signature;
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

/*
 * Parses one entry of the store's product details list into fields that are only read afterwards.
 * price is the display text; priceAmountMicros is the amount in millionths, so 1.99 arrives as
 * 1990000.
 */
package ru.zendavex.utill.error;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them (price, price in micros, currency, title).
 */
public class SkuDetails {
    String sku;
    String type;
    String price;
    long priceAmountMicros;
    String priceCurrencyCode;
    String title;

    public SkuDetails(String itemType, String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        // Falls back to the type that was queried when the JSON has no type field.
        type = o.optString("type", itemType);
        price = o.optString("price");
        // optLong gives 0 when the field is absent or not a number.
        priceAmountMicros = o.optLong("price_amount_micros");
        priceCurrencyCode = o.optString("price_currency_code");
        title = o.optString("title");
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        return title;
    }
}

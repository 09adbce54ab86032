// Stand-in for the Cloudipsp SDK's Order: amount (in minor units), currency, id, description, email.
package com.cloudipsp.android;

public class Order {
    public final int amount;
    public final Currency currency;
    public final String id;
    public final String description;
    public final String email;
    private String serverCallbackUrl;
    private boolean requiredRecToken;

    public Order(int amount, Currency currency, String id, String description, String email) {
        this.amount = amount;
        this.currency = currency;
        this.id = id;
        this.description = description;
        this.email = email;
    }

    /**
     * Stored but never sent here, unlike in the real SDK.
     */
    public void setServerCallbackUrl(String serverCallbackUrl) {
        this.serverCallbackUrl = serverCallbackUrl;
    }

    public void setRequiredRecToken(boolean requiredRecToken) {
        this.requiredRecToken = requiredRecToken;
    }
}

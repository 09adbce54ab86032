// Stand-in for the Cloudipsp SDK's Receipt: the fields the app reads (the stand-in never makes one).
package com.cloudipsp.android;

public class Receipt {
    public enum Status {
        created, processing, declined, approved, expired, reversed
    }

    public final String maskedCard;
    public final int paymentId;
    public final Status status;
    public final String cardType;
    public final String paymentSystem;
    public final String signature;

    Receipt(String maskedCard, int paymentId, Status status, String cardType, String paymentSystem, String signature) {
        this.maskedCard = maskedCard;
        this.paymentId = paymentId;
        this.status = status;
        this.cardType = cardType;
        this.paymentSystem = paymentSystem;
        this.signature = signature;
    }
}

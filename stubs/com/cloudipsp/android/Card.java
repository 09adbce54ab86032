// Stand-in for the Cloudipsp SDK's Card: what CardInputView.confirm hands to Cloudipsp.pay.
package com.cloudipsp.android;

public final class Card {
    Card() {}
}

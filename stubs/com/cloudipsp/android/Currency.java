// Stand-in for the Cloudipsp SDK's Currency.
package com.cloudipsp.android;

public enum Currency {
    RUB
}

// Stand-in for Yandex Mobile Ads' AdRequestError: a code and a description.
package com.yandex.mobile.ads;

public final class AdRequestError {
    public static final int ERROR_CODE_INTERNAL_ERROR = 1;

    private final int code;
    private final String description;

    public AdRequestError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}

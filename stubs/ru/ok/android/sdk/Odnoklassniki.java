// Stand-in for the Odnoklassniki SDK: keeps the app's ids and its token listener; it never gets a token
// (the app signs in to OK through its own web flow).
package ru.ok.android.sdk;

import android.content.Context;

public class Odnoklassniki {
    private static Odnoklassniki instance;

    private OkTokenRequestListener tokenRequestListener;

    private Odnoklassniki() {}

    public static synchronized Odnoklassniki createInstance(Context context, String appId, String appSecret, String appKey) {
        if (instance == null) {
            instance = new Odnoklassniki();
        }
        return instance;
    }

    public void setTokenRequestListener(OkTokenRequestListener listener) {
        tokenRequestListener = listener;
    }

    public void removeTokenRequestListener() {
        tokenRequestListener = null;
    }
}

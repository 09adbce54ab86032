// Stand-in for the Cloudipsp (Fondy) card payment SDK: every payment answers unpaid, through
// PayCallback.onPaidFailure with a Failure, on the main thread. Nothing is charged.
package com.cloudipsp.android;

import android.os.Handler;
import android.os.Looper;

public final class Cloudipsp {

    public interface PayCallback {
        void onPaidProcessed(Receipt receipt);

        void onPaidFailure(Exception e);
    }

    public static class Exception extends java.lang.Exception {
        Exception(String message) {
            super(message);
        }

        public static final class Failure extends Exception {
            public final String errorCode;
            public final String requestId;

            Failure(String message, String errorCode, String requestId) {
                super(message);
                this.errorCode = errorCode;
                this.requestId = requestId;
            }
        }

        public static final class NetworkSecurity extends Exception {
            NetworkSecurity(String message) {
                super(message);
            }
        }

        public static final class ServerInternalError extends Exception {
            ServerInternalError(String message) {
                super(message);
            }
        }

        public static final class NetworkAccess extends Exception {
            NetworkAccess(String message) {
                super(message);
            }
        }
    }

    private final int merchantId;
    private final CloudipspWebView webView;

    public Cloudipsp(int merchantId, CloudipspWebView webView) {
        this.merchantId = merchantId;
        this.webView = webView;
    }

    /**
     * The card, the order, the merchant id and the web view are all ignored here. The real SDK
     * sends the order to the payment gateway and can show 3-D Secure pages in the web view; it
     * reports onPaidProcessed or onPaidFailure only after that.
     */
    public void pay(Card card, Order order, final PayCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onPaidFailure(new Exception.Failure("Card payments are not available", "unavailable", null));
            }
        });
    }
}

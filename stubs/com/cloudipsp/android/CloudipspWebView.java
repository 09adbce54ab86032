// Stand-in for the Cloudipsp SDK's CloudipspWebView: the web view the SDK would use for 3-D Secure pages.
package com.cloudipsp.android;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CloudipspWebView extends WebView {
    public CloudipspWebView(Context context) {
        super(context);
    }

    public CloudipspWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

// Stand-in for myTarget's ChatListAdView: an empty list-row view (there is never an ad to show in it).
package com.my.target.nativeads.views;

import android.content.Context;
import android.widget.RelativeLayout;

public class ChatListAdView extends RelativeLayout {
    public ChatListAdView(Context context) {
        super(context);
    }

    public void loadImages() {}
}

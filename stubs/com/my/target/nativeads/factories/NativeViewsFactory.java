// Stand-in for myTarget's NativeViewsFactory: makes the (empty) chat-list ad view.
package com.my.target.nativeads.factories;

import android.content.Context;

import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.views.ChatListAdView;

public class NativeViewsFactory {
    public static ChatListAdView getChatListView(NativeAd ad, Context context) {
        return new ChatListAdView(context);
    }
}

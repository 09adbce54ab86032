// Stand-in for myTarget's (itself obfuscated) ad facade type, passed to NativeAd.NativeAdListener callbacks
// and cast to NativeAd by the app; the name is kept as the app writes it.
package com.my.target.core.facades;

public interface b_2 {}

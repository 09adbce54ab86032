// Stand-in for AppsFlyer's AFInAppEventType: the event name the app uses.
package com.appsflyer;

public interface AFInAppEventType {
    String PURCHASE = "af_purchase";
}

// Stand-in for AppsFlyer's AFInAppEventParameterName: the parameter names the app uses.
package com.appsflyer;

public interface AFInAppEventParameterName {
    String REVENUE = "af_revenue";
    String CURRENCY = "af_currency";
    String CONTENT_TYPE = "af_content_type";
    String CONTENT_ID = "af_content_id";
}

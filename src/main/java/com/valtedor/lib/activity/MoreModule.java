/*
 * Defines the "more" JS module. Each static method receives the hosting WebActivity and the page's
 * string parameter, then delegates to the activity's more-apps data, market launch or finish.
 */
package com.valtedor.lib.activity;

import com.valtedor.lib.utils.jsbridge.JsModule;

public class MoreModule implements JsModule {

    @Override
    public String getModuleName() {
        return "more";
    }


    public static String getMoreDatas(WebActivity activity, String param) {
        return activity.getMoreDatas().toString();
    }


    public static void gotoMarket(final WebActivity activity, String param) {
        // param must be a decimal index. A non-numeric string throws NumberFormatException here.
        int index = Integer.parseInt(param);
        activity.gotoMarketByMore(index);
    }


    public static void exit(WebActivity activity, String param) {
        activity.finish();
    }
}

/*
 * Defines the "offer" JS module used by the offer wall and task detail pages. Each static method
 * gets the hosting WebActivity and the page's string parameter and delegates to it. The data
 * getters return the activity's JSON as text for the page.
 */
package com.valtedor.lib.activity;

import com.valtedor.lib.utils.jsbridge.JsModule;

public class OfferModule implements JsModule {

    @Override
    public String getModuleName() {
        return "offer";
    }


    public static String getOfferDatas(WebActivity activity, String param) {
        return activity.getOfferDatas().toString();
    }


    public static void gotoMarket(WebActivity activity, String param) {
        // Integer.parseInt throws on a non-numeric param. Indexes at or beyond the list size are
        // ignored by the activity.
        int index = Integer.parseInt(param);
        activity.gotoMarketByOffer(index);
    }


    public static void exit(WebActivity activity, String param) {
        activity.finish();
    }


    public static void gotoTaskDetial(WebActivity activity, String param) {
        int index = Integer.parseInt(param);
        activity.gotoTaskDetial(index);
    }


    public static String getTaskDetailData(WebActivity activity, String param) {
        return activity.getTaskDetailData().toString();
    }


    public static void gotoFollow(WebActivity activity, String param) {
        activity.gotoFollow();
    }


    public static void gotoOffer(WebActivity activity, String param) {
        // In task mode the detail page is the activity's only page, so going back to the offers
        // closes it. Otherwise the offer wall is loaded in the same WebView.
        if (activity.isTask) {
            activity.finish();
        } else {
            activity.gotoOffer();
        }
    }
}

/*
 * Stand-in for the Adjust SDK's Adjust: tracking writes a Log.d line (tag "Adjust") with the
 * event token, callback parameters, revenue and order id, or the ad revenue's fields, in place
 * of sending them to Adjust.
 */
package com.adjust.sdk;

import android.util.Log;

public class Adjust {

    public static void trackEvent(AdjustEvent event) {
        Log.d("Adjust", "trackEvent " + event.eventToken + " " + event.callbackParameters
                + (event.revenue == null ? "" : " revenue=" + event.revenue + " " + event.currency)
                + (event.orderId == null ? "" : " orderId=" + event.orderId));
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        Log.d("Adjust", "trackAdRevenue " + adRevenue.source + " revenue=" + adRevenue.revenue + " "
                + adRevenue.currency + " network=" + adRevenue.adRevenueNetwork + " unit="
                + adRevenue.adRevenueUnit + " placement=" + adRevenue.adRevenuePlacement);
    }
}

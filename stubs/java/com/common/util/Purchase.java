/*
 * Stand-in for the Google Play billing sample's Purchase: one paid, not yet consumed purchase.
 */
package com.common.util;

public class Purchase {

    private final String orderId;
    private final String sku;
    private final String token;

    Purchase(String orderId, String sku, String token) {
        this.orderId = orderId;
        this.sku = sku;
        this.token = token;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    /**
     * The value is fixed here, unlike the sample, which returns the payload stored in the purchase
     * data.
     */
    public String getDeveloperPayload() {
        return "";
    }

    @Override
    public String toString() {
        return "Purchase{orderId=" + orderId + ", sku=" + sku + "}";
    }
}

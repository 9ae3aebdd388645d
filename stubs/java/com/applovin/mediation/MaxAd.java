/*
 * Stand-in for AppLovin MAX's MaxAd: the ad that the plain MAX stand-in shows, carrying its ad
 * unit id; the network is the stand-in itself, which earns no revenue.
 */
package com.applovin.mediation;

public class MaxAd {

    private final String adUnitId;

    public MaxAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    public String getNetworkPlacement() {
        return adUnitId;
    }

    /**
     * Always null, unlike MAX, which reports the placement given to showAd.
     */
    public String getPlacement() {
        return null;
    }

    public double getRevenue() {
        return 0.0;
    }

    @Override
    public String toString() {
        return "MaxAd{adUnitId=" + adUnitId + ", network=" + getNetworkName() + "}";
    }
}

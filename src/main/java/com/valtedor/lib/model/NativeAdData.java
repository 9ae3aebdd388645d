/*
 * Wraps one SelfAdData for native display. setSelfAdData stores the ad and its type, then picks
 * one landscape ("l") image at random, starting preloads for uncached ones. A click and a show
 * each report a stat with that type, and first write the involved image URL into the ad's res
 * field. Then the click handler or the image loader runs. The text getters return null while no ad
 * is set. setSelfAdData with a non-null ad must come before getCoins.
 */
package com.valtedor.lib.model;

import android.content.Context;
import android.widget.ImageView;

import c.m.AdClickHandler;
import c.m.AdSdk;
import c.m.CommonUtils;
import c.m.StatsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NativeAdData {

    private SelfImageInfo imageInfo;
    private SelfAdData selfAdData;
    private String adtype;

    /**
     * 获取换算后的云币数
     */
    public float getCoins() {
        // Scales the ad's coin count by CommonUtils.COIN_MULTIPLIER. With the default of 1 coin,
        // the result equals the multiplier.
        return selfAdData.coins * CommonUtils.COIN_MULTIPLIER;
    }

    public void adClick(Context context) {
        //上报点击统计
        StatsManager.getInstance().report(null, adtype, "click", selfAdData);
        if (selfAdData != null && imageInfo != null) {
            // res gets the relative imgurl as stored, not the URL joined with IMAGE_BASE_URL.
            selfAdData.res = imageInfo.imgurl;
        }
        //执行跳转逻辑
        AdClickHandler.open(context, selfAdData, AdSdk.AD_TYPE_NATIVE);
    }

    public void loadImage(ImageView imageView, String url) {
        if (selfAdData != null) {
            // res is set before the report so that the show stat carries the displayed URL.
            selfAdData.res = url;
        }
        //上报展示统计
        StatsManager.getInstance().report(null, adtype, "show", selfAdData);
        AdSdk.getImageLoader().display(url, imageView);
    }

    public String getImageUrl() {
        // Null when setSelfAdData found no landscape image.
        return imageInfo != null ? CommonUtils.joinUrl(AdSdk.IMAGE_BASE_URL, imageInfo.imgurl) : null;
    }

    public String getTitle() {
        return selfAdData != null ? selfAdData.title : null;
    }

    public String getLDesc() {
        return selfAdData != null ? selfAdData.ldesc : null;
    }

    public String getSDesc() {
        return selfAdData != null ? selfAdData.sdesc : null;
    }

    public String getIconUrl() {
        return selfAdData != null ? selfAdData.iconurl : null;
    }

    public void setSelfAdData(SelfAdData selfAdData, String adtype) {
        this.selfAdData = selfAdData;
        this.adtype = adtype;
        // The image is chosen once per call, so calling again with the same ad can pick a
        // different one.
        imageInfo = getRandomImageByNative();
    }

    /**
     * Keeps every "l" image, cached or not, and preloads those not yet cached. It then picks one
     * uniformly: with three landscape images out of five, each has a 1/3 chance. Returns null for
     * a null ad or when no image qualifies.
     */
    private SelfImageInfo getRandomImageByNative() {
        if (selfAdData == null) {
            return null;
        }

        List<SelfImageInfo> images = new ArrayList<SelfImageInfo>();

        if (selfAdData.img != null && selfAdData.img.size() > 0) {
            // img is a raw List; any element that is not a SelfImageInfo throws ClassCastException
            // here.
            for (SelfImageInfo image : (List<SelfImageInfo>) selfAdData.img) {
                if ("l".equals(image.imgtype)) {
                    images.add(image);

                    String url = CommonUtils.joinUrl(AdSdk.IMAGE_BASE_URL, image.imgurl);
                    if (!AdSdk.getImageLoader().isCached(url)) {
                        AdSdk.getImageLoader().preload(url);
                    }
                }
            }
        }

        if (images.size() > 0) {
            Random random = new Random();
            return images.get(random.nextInt(images.size()));
        } else {
            return null;
        }
    }

}

/*
 * Loads native ads whose fields the app draws itself. The response from the base loader's request
 * reaches handleResponse, parseAds turns its JSON into a queue of NativeAdInfo, and the head of
 * that queue becomes currentAd, which the getters and the click handler read. Events go through
 * eventRelay, which fires the ad's impression or click tracking URLs on TaskExecutor before
 * telling the app's listener. registerActionView ties impression and click reporting to a view.
 * destroy drops the context and listener, so later clicks do nothing.
 */
package com.evlara.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.evlara.android.mediation.ProviderInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAd extends BaseAdLoader {
    private Context mContext;
    /**
     * The ad whose fields the getters expose. It stays null until a response parses, so until then
     * the getters fall back to "" or null.
     */
    private NativeAdInfo currentAd;
    private NativeAdListener listener;
    /**
     * Queue of parsed ads, replaced on each response. It is null before the first response
     * arrives.
     */
    private LinkedList pendingAds;

    public NativeAd(Context context) {
        super(context);
        mContext = context;
    }

    // Forwards events to the listener and fires the ad's tracking URLs.
    private NativeAdListener eventRelay = new NativeAdListener() {
        @Override
        public void onError(int errorCode, String msg) {
            if (listener != null) {
                listener.onError(errorCode, msg);
            }
        }

        // Moves the head of the queue into currentAd. handleResponse has already read that same
        // head with getFirst, so currentAd ends up as that ad and the queue shrinks by one. With
        // an empty queue nothing is reported.
        @Override
        public void onLoaded(NativeAd nativeAd) {
            if (!pendingAds.isEmpty()) {
                currentAd = (NativeAdInfo) pendingAds.poll();
                if (listener != null) {
                    listener.onLoaded(nativeAd);
                }
            }
        }

        @Override
        public void onClick() {
            // Tracking fires before the app is told, and only when the ad has a non-empty click
            // URL list.
            if (currentAd != null &&
                    currentAd.getClickUrls() != null &&
                    currentAd.getClickUrls().size() > 0) {
                sendTrackingUrls(currentAd.getClickUrls());
            }
            if (listener != null) {
                listener.onClick();
            }
        }
        @Override
        public void onImpress() {
            // As with clicks, impression tracking is sent only for a non-empty list, and the app
            // is told either way.
            if (currentAd != null &&
                    currentAd.getImpressionUrls() != null &&
                    currentAd.getImpressionUrls().size() > 0) {
                sendTrackingUrls(currentAd.getImpressionUrls());
            }
            if (listener != null) {
                listener.onImpress();
            }
        }
    };

    /**
     * Each URL becomes its own TrackingTask on TaskExecutor, so requests go out independently and
     * this method returns without waiting for them.
     */
    private void sendTrackingUrls(List urls) {
        for (String url : (List<String>) urls) {
            TaskExecutor.execute(new TrackingTask(mContext, url));
        }
    }

    /**
     * Parses a response of the form {platform, ads:[...]} into NativeAdInfo objects in array
     * order. A missing "ads" array, or any missing required field (banners, icon, click URL,
     * action, name, description, id), throws JSONException, which is logged and ends parsing. Ads
     * added before the bad entry are still returned, so three entries with a broken second one
     * yield a list of one.
     */
    public static LinkedList parseAds(String ads) {
        LinkedList nativeAds = new LinkedList();
        try {
            JSONObject obj = new JSONObject(ads);
            // The top-level platform applies to every ad in this response.
            String platform = JsonUtils.getString(obj, AdKeys.PLATFORM, "");
            JSONArray adsArray = obj.getJSONArray(AdKeys.ADS);
            if (adsArray == null || adsArray.length() == 0) {
                return nativeAds;
            }
            int len = adsArray.length();
            for (int i = 0; i < len; ++i) {
                JSONObject adObj = adsArray.getJSONObject(i);
                // Banners arrive as a JSON string holding an array, so it is parsed a second time.
                // Only the first banner is kept, and the image stays null when the array is empty.
                JSONArray bannerArray = new JSONArray(adObj.getString(AdKeys.BANNERS));
                AdImage bannerImg = null;
                if (bannerArray.length() != 0) {
                    JSONObject bannerImgObj = bannerArray.getJSONObject(0);
                    bannerImg = new AdImage(
                            bannerImgObj.getInt(AdKeys.WIDTH),
                            bannerImgObj.getInt(AdKeys.HEIGHT),
                            bannerImgObj.getString(AdKeys.URL));
                }
                // The icon is likewise a JSON string and, unlike the banner, is required.
                JSONObject iconObj = new JSONObject(adObj.getString(AdKeys.ICON));
                AdImage icon = new AdImage(
                        iconObj.getInt(AdKeys.WIDTH),
                        iconObj.getInt(AdKeys.HEIGHT),
                        iconObj.getString(AdKeys.URL));

                String clickUrl = adObj.getString(AdKeys.CLICK_URL);
                String actionName = adObj.getString(AdKeys.ACTION);
                String title = adObj.getString(AdKeys.NAME);
                String desc = adObj.getString(AdKeys.DESCRIPTION);
                String linkId = adObj.getString(AdKeys.AD_ID);
                String sizeName = adObj.optString(AdKeys.SIZE);
                // Optional fields fall back to 0 or an empty string when absent.
                float rating = (float) adObj.optDouble(AdKeys.RATING, 0);
                int category = adObj.optInt(AdKeys.CATEGORY);
                int apiVersion = adObj.optInt("api");
                String packageName = adObj.optString(AdKeys.PACKAGE_NAME);
                List impList = new ArrayList();
                // Tracking lists also arrive as JSON strings; a missing key defaults to "[]",
                // which gives an empty list.
                String impListJson = adObj.optString(AdKeys.IMPRESSION_URLS, "[]");
                JSONArray impressionTrackingUrlJsonArray = new JSONArray(impListJson);
                if (impressionTrackingUrlJsonArray != null && impListJson.length() > 0) {
                    for (int j = 0; j < impressionTrackingUrlJsonArray.length(); ++j) {
                        impList.add(impressionTrackingUrlJsonArray.getString(j));
                    }
                }
                List clickList = new ArrayList();
                JSONArray ctListJsonArray = new JSONArray(adObj.optString(AdKeys.CLICK_URLS, "[]"));
                if (ctListJsonArray != null && ctListJsonArray.length() > 0) {
                    for (int k = 0; k < ctListJsonArray.length(); ++k) {
                        clickList.add(ctListJsonArray.getString(k));
                    }
                }

                nativeAds.add(new NativeAdInfo(icon, bannerImg, title, desc, clickUrl,
                        linkId, actionName, sizeName, rating, category,
                        impList, clickList, platform, packageName, apiVersion));
            }

        } catch (JSONException e) {
            Logger.logException(e);
        }
        return nativeAds;
    }

    @Override
    public void requestAd(ProviderInfo providerInfo) {
        super.requestAd(providerInfo);
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    @Override
    protected void handleResponse(Map headers, String response) {
        // An empty or null response is reported as 901 without touching the queue.
        if (TextUtils.isEmpty(response)) {
            eventRelay.onError(901, "Internal Native NativeAd Error: response content empty.");
            return;
        }
        pendingAds = parseAds(response);
        // 914 covers both unparseable JSON and a response with no ads, since parseAds returns an
        // empty list in both cases.
        if (pendingAds.isEmpty()) {
            eventRelay.onError(914, "native ad error");
        } else {
            this.currentAd = (NativeAdInfo) pendingAds.getFirst();
            // Writes the chosen ad's id into the headers map supplied by the caller before the
            // load is reported.
            headers.put(AdKeys.AD_ID, this.currentAd.getId());
            eventRelay.onLoaded(this);
        }
    }

    @Override
    public void destroy() {
        // Once mContext is null the click handler returns early, and with listener null no further
        // events reach the app.
        this.mContext = null;
        this.listener = null;
    }

    @Override
    protected void handleError(int errorCode, String msg) {
        if (listener != null) {
            // Whatever code the request failed with, the app receives 914. This goes straight to
            // the listener rather than through eventRelay.
            listener.onError(914, "evlara didn't has ad");
        }
    }

    public void onPause() {

    }

    public void onResume() {

    }

    public String getActionName() {
        // Text getters return "" and image getters return null while no ad is loaded.
        return currentAd != null ? currentAd.actionName : "";
    }

    public String getDescription() {
        return currentAd != null ? currentAd.description : "";
    }

    public String getTitle() {
        return currentAd != null ? currentAd.title : "";
    }

    public AdImage getIcon() {
        return currentAd != null ? currentAd.icon : null;
    }

    public AdImage getImage() {
        return currentAd != null ? currentAd.image : null;
    }

    public void registerActionView(View actionView) {
        // The impression is reported, with its tracking, as soon as the view is registered, once
        // per call. A null view registers nothing.
        if (actionView != null) {
            eventRelay.onImpress();
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (currentAd == null || mContext == null) {
                            return;
                        }

                        // Opens the ad's click URL in whatever app handles ACTION_VIEW.
                        // FLAG_ACTIVITY_NEW_TASK lets mContext be a non-Activity context.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentAd.clickUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);

                    } catch (Exception e) {
                        Logger.error("cannot start browser", e);
                        // On failure the click is not reported, so click tracking fires only after
                        // the browser has started.
                        return;
                    }
                    eventRelay.onClick();
                }
            });
        }
    }


    /**
     * Width and height are package-private with no getters; only the URL is exposed.
     */
    public static class AdImage {
        int width;
        int height;

        public String getUrl() {
            return url;
        }

        String url;

        public AdImage(int width, int height, String url) {
            this.width = width;
            this.height = height;
            this.url = url;
        }
    }

    /**
     * Plain holder for one parsed ad. NativeAd's getters read its fields directly.
     */
    public static class NativeAdInfo {
        AdImage image;
        AdImage icon;
        String title;
        String description;
        String actionName;
        String clickUrl;
        String adId;
        int category;
        String sizeName;
        float rating;
        List impressionUrls;
        List clickUrls;
        String platform;
        String packageName;
        int apiVersion;

        public String getClickUrl() {
            return clickUrl;
        }

        public List getImpressionUrls() {
            return impressionUrls;
        }

        public List getClickUrls() {
            return clickUrls;
        }

        /**
         * Copies field values only, so the copy shares the same AdImage objects and URL lists with
         * the source.
         */
        public NativeAdInfo(final NativeAdInfo ad) {
            image = ad.image;
            icon = ad.icon;
            title = ad.title;
            description = ad.description;
            adId = ad.adId;
            actionName = ad.actionName;
            clickUrl = ad.clickUrl;
            rating = ad.rating;
            category = ad.category;
            sizeName = ad.sizeName;
            impressionUrls = ad.impressionUrls;
            clickUrls = ad.clickUrls;
            platform = ad.platform;
            packageName = ad.packageName;
            apiVersion = ad.apiVersion;
        }

        public NativeAdInfo(AdImage icon, AdImage image, String title, String description,
                            String clickUrl, String adId, String actionName, String sizeName,
                            float rating, int category, List impressionUrls, List clickUrls,
                            String platform, String packageName, int apiVersion) {
            this.icon = icon;
            this.image = image;
            this.title = title;
            this.description = description;
            this.clickUrl = clickUrl;
            this.adId = adId;
            this.actionName = actionName;
            this.rating = rating;
            this.sizeName = sizeName;
            this.category = category;
            this.impressionUrls = impressionUrls;
            this.clickUrls = clickUrls;
            this.platform = platform;
            this.packageName = packageName;
            this.apiVersion = apiVersion;
        }

        public String getId() {
            return adId;
        }

        public String getPlatform() {
            return platform;
        }

        public AdImage getImage() {
            return image;
        }

    }
}

/*
 * Holds three ad lists filled from one server answer, plus a single pending task kept serialized
 * in preferences. load resets the lists and sends the request. parse runs from the response
 * callback: it applies the user, template and reward settings, then fills the lists and hands
 * video ads to AdManager. The lists are always replaced whole and never changed in place.
 * MarketUtils and MonitorHandler drive the pending task through recordTask, getPendingTask and
 * savePendingTask. SdkEnv.init must run first, because the preferences and the video ads use
 * SdkEnv.INSTANCE.
 */
package core.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.remoteconfig.HttpClient;
import app.remoteconfig.HttpRequest;
import app.remoteconfig.HttpResponse;
import app.remoteconfig.ResponseCallback;
import app.remoteconfig.SdkConfig;
import c.m.AdSdk;

import com.duapps.ad.v.AdManager;
import com.duapps.ad.v.NativeAd;

import com.valtedor.lib.SDKAgent;
import com.valtedor.lib.model.SelfAdData;
import com.valtedor.lib.model.SelfImageInfo;
import com.valtedor.lib.model.SelfMarketInfo;
import com.valtedor.lib.model.TaskAdData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The ad config, loaded at start from the SDK server (GET v3/ads/{app key}): offers, more apps,
 * self ads, templates, page titles and reward settings. It also keeps the pending task, the offer
 * the user has started, in preferences.
 */
public class OfferManager {

    private static final OfferManager instance = new OfferManager();
    /** getOffers' types: 0 all, else the task type at that index. */
    private static final String[] TASK_TYPES = {null, "install", "follow"};

    /**
     * volatile makes each new list, assigned whole in load or parse, visible to readers on other
     * threads.
     */
    private volatile List<SelfAdData> offers = new ArrayList<SelfAdData>();
    private volatile List<SelfAdData> moreApps = new ArrayList<SelfAdData>();
    private volatile List<SelfAdData> selfAds = new ArrayList<SelfAdData>();
    /**
     * Numbers the loads so that parse applies only the answer to the most recent one.
     */
    private volatile int loadCount;

    public static OfferManager getInstance() {
        return instance;
    }

    /**
     * Starts the ad config load; the lists stay empty until it answers, and when it fails. Only
     * the answer to the latest load is kept.
     */
    public void load() {
        offers = new ArrayList<SelfAdData>();
        moreApps = new ArrayList<SelfAdData>();
        selfAds = new ArrayList<SelfAdData>();
        // For example, two quick loads get the numbers 1 and 2; if the first answer arrives last,
        // its 1 no longer equals loadCount 2 and it is dropped.
        final int load = ++loadCount;
        String url = SdkConfig.buildPathUrl(SdkConfig.serverDomain, "v3/ads/" + SdkConfig.appKey);
        HttpClient.send(url, new ResponseCallback() {
            @Override
            public void onFailure(HttpRequest request, IOException exception) {
                // The failure path does not compare load numbers because it changes nothing.
                LogUtils.logError(exception);
            }

            @Override
            public void onResponse(HttpResponse response) {
                if (load == loadCount) {
                    parse(new String(response.body, StandardCharsets.UTF_8));
                }
            }
        });
    }

    private void parse(String body) {
        try {
            // If the body is not a JSON object, the exception skips everything below: the settings
            // keep their old values and the lists stay empty as load left them.
            JSONObject root = new JSONObject(body);
            // Missing keys are tolerated: optString gives an empty string, and optJSONObject or
            // optJSONArray gives null, which each loader below accepts.
            SdkEnv.getUserConfig().userType = root.optString("usertype");
            TemplateManager.getInstance().load(root.optJSONObject("templates"), root.optJSONObject("pages"));
            RewardConfig.load(root.optJSONObject("reward"));
            // The banner check just below reads selfAds, so this assignment has to come first.
            selfAds = parseAds(root.optJSONArray("selfads"));
            // A banner asked for before the self ads were loaded shows now.
            Activity bannerActivity = SDKAgent.pendingBanner;
            if (bannerActivity != null && !selfAds.isEmpty()) {
                SDKAgent.showBanner(bannerActivity);
            }
            moreApps = parseAds(root.optJSONArray("more"));
            offers = parseAds(root.optJSONArray("offers"));
            // The video ads go to the video screen's AdManager, which has their videos cached.
            JSONArray videoAds = root.optJSONArray("videoads");
            // A missing videoads array makes this loop run zero times.
            for (int i = 0; videoAds != null && i < videoAds.length(); i++) {
                AdManager.getInstance().add(SdkEnv.INSTANCE, new NativeAd(videoAds.optJSONObject(i)));
            }
        } catch (JSONException e) {
            LogUtils.logError(e);
        }
    }

    private static List<SelfAdData> parseAds(JSONArray array) {
        // A null array gives an empty list; each ad's iconurl is passed to the image loader's
        // preload as the ad is parsed.
        List<SelfAdData> ads = new ArrayList<SelfAdData>();
        for (int i = 0; array != null && i < array.length(); i++) {
            SelfAdData ad = parseAd(array.optJSONObject(i));
            AdSdk.getImageLoader().preload(ad.iconurl);
            ads.add(ad);
        }
        return ads;
    }

    /**
     * Missing string keys become empty strings; weight and coins default to 1, duration to 0, and
     * img to an empty list.
     */
    private static SelfAdData parseAd(JSONObject json) {
        SelfAdData ad = new SelfAdData();
        ad.action = json.optString("action");
        ad.uri = json.optString("uri");
        ad.name = json.optString("name");
        ad.title = json.optString("title");
        ad.sdesc = json.optString("sdesc");
        ad.ldesc = json.optString("ldesc");
        ad.icon = json.optString("icon");
        ad.iconurl = ad.getIconUrl();
        ad.pkgname = json.optString("pkgname");
        ad.weight = json.optInt("weight", 1);
        ad.weburl = json.optString("weburl");
        ad.tasktype = json.optString("tasktype");
        ad.socialid = json.optString("socialid");
        ad.coins = json.optInt("coins", 1);
        ad.duration = json.optInt("duration");
        ad.offer_title = json.optString("offer_title");
        ad.offer_sdesc = json.optString("offer_sdesc");
        ad.offer_ldesc = json.optString("offer_ldesc");
        ad.img = new ArrayList<SelfImageInfo>();
        JSONArray images = json.optJSONArray("img");
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.optJSONObject(i);
            SelfImageInfo imageInfo = new SelfImageInfo();
            imageInfo.width = image.optInt("width");
            imageInfo.height = image.optInt("height");
            imageInfo.imgurl = image.optString("imgurl");
            imageInfo.imgtype = image.optString("imgtype");
            imageInfo.language = image.optString("language");
            ad.img.add(imageInfo);
        }
        JSONObject market = json.optJSONObject("market");
        // Without a market object, ad.market is not set here; MarketUtils handles a null market by
        // opening the package's market page.
        if (market != null) {
            ad.market = new SelfMarketInfo();
            ad.market.marketUrl = market.optString("marketUrl");
            JSONArray tags = market.optJSONArray("marketTags");
            // With no marketTags the array has length 0, so the loop never reads the null tags.
            ad.market.marketTags = new String[tags != null ? tags.length() : 0];
            for (int i = 0; i < ad.market.marketTags.length; i++) {
                ad.market.marketTags[i] = tags.optString(i);
            }
        }
        return ad;
    }

    /**
     * The offers of one task type: 0 all, 1 install, 2 follow.
     */
    public List<SelfAdData> getOffers(int type) {
        List<SelfAdData> list = new ArrayList<SelfAdData>();
        for (SelfAdData ad : offers) {
            // Any type outside 1 to 2, negative or too large, also returns every offer, and
            // TASK_TYPES[0] is never read; for example, getOffers(1) keeps only offers whose
            // tasktype is install. A new list is returned, so callers may change it.
            if (type <= 0 || type >= TASK_TYPES.length || TASK_TYPES[type].equals(ad.tasktype)) {
                list.add(ad);
            }
        }
        return list;
    }

    /**
     * Returns the current list object itself; load and parse swap in new lists rather than
     * clearing this one.
     */
    public List<SelfAdData> getMoreApps() {
        return moreApps;
    }

    public List<SelfAdData> getSelfAds() {
        return selfAds;
    }

    /**
     * The pending task's ad while its six hours run, else null.
     */
    public SelfAdData getTaskAd() {
        TaskAdData task = getPendingTask();
        // Reads and deserializes the stored task on every call.
        return task != null && task.hasTaskTime() ? task.adData : null;
    }

    /**
     * A follow is stored like any other offer: it takes the single pending slot, carrying its own
     * tasktype.
     */
    public void recordFollow(SelfAdData ad) {
        recordTask(ad);
    }

    /**
     * Keeps the offer as the pending task of its task type, started now.
     */
    public void recordTask(SelfAdData ad) {
        // There is only one pending_task key, so a new task replaces any earlier one.
        TaskAdData task = new TaskAdData();
        // taskTime is stored in seconds, not milliseconds.
        task.taskTime = System.currentTimeMillis() / 1000;
        task.type = ad.tasktype;
        // page is always the offer wall, and MonitorHandler later reports the install under it.
        task.page = SdkEnv.OFFER_WALL_TYPE;
        task.adData = ad;
        savePendingTask(task);
    }

    /**
     * Each call returns a newly deserialized object, so changes to it last only once passed to
     * savePendingTask, as MonitorHandler does. A missing key gives null, and a stored value that
     * cannot be read is logged and also gives null.
     */
    public TaskAdData getPendingTask() {
        String stored = getPreferences().getString("pending_task", null);
        if (stored == null) {
            return null;
        }
        try {
            // Base64 with NO_WRAP matches the encoding that savePendingTask uses.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
            return (TaskAdData) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            LogUtils.logError(e);
            return null;
        }
    }

    public void savePendingTask(TaskAdData task) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(task);
            // close flushes the object stream's buffer into bytes; reading toByteArray before
            // closing could miss data.
            out.close();
            // apply updates the in-memory preferences at once and writes to disk later, so a
            // getPendingTask call right after this sees the task.
            getPreferences().edit().putString("pending_task", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (IOException e) {
            LogUtils.logError(e);
        }
    }

    private static SharedPreferences getPreferences() {
        // A private preferences file opened through SdkEnv.INSTANCE, so it cannot be reached
        // before SdkEnv.init.
        return SdkEnv.INSTANCE.getSharedPreferences("cosmo_offer", Context.MODE_PRIVATE);
    }
}

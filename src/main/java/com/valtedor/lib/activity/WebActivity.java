/*
 * Hosts a WebView that shows either an arbitrary page named by the intent or one of the local HTML
 * pages under SdkEnv.DIR_AD_UI: offer wall, more-apps wall or task detail. On local pages, JS
 * prompts go to JSBridge, which dispatches them to the static methods of the registered modules.
 * Those modules call back here for JSON data (getOfferDatas, getMoreDatas, getTaskDetailData) and
 * for actions such as opening the market. The lists built by the data getters are kept so later
 * index-based calls can find items. taskAdData carries the chosen offer through the detail page,
 * the market launch and the reward check in TaskModule.
 */
package com.valtedor.lib.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import core.internal.DeviceUtils;
import core.internal.EventTracker;
import core.internal.FileNameUtils;
import core.internal.JsonUtils;
import core.internal.LocaleUtils;
import core.internal.LogUtils;
import core.internal.MarketUtils;
import core.internal.OfferManager;
import core.internal.PageConfig;
import core.internal.ResUtils;
import core.internal.RewardConfig;
import core.internal.SdkEnv;
import core.internal.TemplateManager;

import com.valtedor.lib.model.SelfAdData;
import com.valtedor.lib.utils.jsbridge.JSBridge;

import java.io.File;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends Activity {

    private WebView webView;
    private String adType;
    private String adUrl;

    /**
     * Intent extra keys. AD_TYPE picks the page set ("offer", "more" or "task"). AD_TASK_TYPE is
     * passed to OfferManager.getOffers. A non-empty AD_URL overrides both.
     */
    public static final String AD_TYPE = "ad_type";
    public static final String AD_TASK_TYPE = "ad_task_type";
    public static final String AD_URL = "ad_url";

    /**
     * Filled by getOfferDatas and getMoreDatas. Index-based calls from the page do nothing until
     * the matching getter has run.
     */
    private List<SelfAdData> offerList;
    private List<SelfAdData> moreList;
    /**
     * Offer the user opened. TaskModule.success reads its start time, duration and coins, and it
     * is saved across recreation.
     */
    public SelfAdData taskAdData;
    /**
     * True while the task detail page is shown, so Back returns to the offer wall instead of
     * closing.
     */
    public boolean isDetailPage;
    /**
     * Set only for the "task" type. The detail page is then the root page, and Back and the
     * module's gotoOffer close the activity.
     */
    public boolean isTask;
    /**
     * String resource names. getMoreDatas picks one at random for the install button text.
     */
    String[] buttonTexts = new String[]{"cosmo_play_now", "cosmo_start_now"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.getLayoutId("cosmo_web_activity"));

        // Puts back the offer saved by onSaveInstanceState, so taskAdData survives recreation of
        // the activity.
        if (null != savedInstanceState) {
            SelfAdData selfAdData = (SelfAdData) savedInstanceState.getSerializable("taskAdData");
            if (null != selfAdData) {
                this.taskAdData = selfAdData;
            }
        }

        webView = (WebView) findViewById(ResUtils.getViewId("webView"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true); // the cached icons are files
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // Only local file pages, and only when no AD_URL was given, reach the bridge.
                // Other pages get the default prompt handling.
                if (!isLocalPage(url)) {
                    return super.onJsPrompt(view, url, message, defaultValue, result);
                }
                // The string returned by JSBridge.callJsPrompt becomes the prompt's result, which
                // is the value the page receives.
                result.confirm(JSBridge.callJsPrompt(WebActivity.this, view, message));
                return true;
            }


        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (isLocalPage(url)) {
                    // The bridge script is injected after every local page load, because each new
                    // page starts without it.
                    JSBridge.injectJs(view);
                }
            }
        });

        adUrl = getIntent().getStringExtra(AD_URL);
        // An external page gets no modules registered and no local page, and isLocalPage stays
        // false for it.
        if (!TextUtils.isEmpty(adUrl)) { //打开指定网页
            webView.loadUrl(adUrl);
            return;
        }

        adType = getIntent().getStringExtra(AD_TYPE);
        if (TextUtils.isEmpty(adType)) {
            adType = "offer";
        }
        // The "offer" and "more" types load their page in onResume, which runs after onCreate, so
        // they reload each time the activity comes back. "task" loads its detail page once here.
        // An unknown type loads nothing.
        switch (adType) {
            case "offer":
                EventTracker.getInstance().track(null, SdkEnv.OFFER_WALL_TYPE, "show", null);

                JSBridge.getConfig()
                        .setProtocol("OfferBridge")
                        .registerModule(
                                TaskModule.class,
                                OfferModule.class
                        );

                break;
            case "more":
                EventTracker.getInstance().track(null, SdkEnv.MORE_WALL_TYPE, "show", null);
                JSBridge.getConfig()
                        .setProtocol("MoreBridge")
                        .registerModule(MoreModule.class);
                break;
            case "task":
                // Makes getTaskDetailData take the ad from OfferManager.getTaskAd and makes Back
                // close the activity.
                isTask = true;
                JSBridge.getConfig()
                        .setProtocol("OfferBridge")
                        .registerModule(
                                TaskModule.class,
                                OfferModule.class
                        );
                webView.loadUrl(buildLocalUrl("taskdetail.htm"));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The offer is saved only when one was chosen, so a restore without it leaves taskAdData
        // null.
        if (taskAdData != null) {
            outState.putSerializable("taskAdData", taskAdData);
        }
    }

    public JSONObject getOfferDatas() {
        // Fetches the offers again on every call and replaces offerList. Indexes the page sends
        // later therefore refer to this latest list.
        int taskType = getIntent().getIntExtra(AD_TASK_TYPE, 0);
        offerList = OfferManager.getInstance().getOffers(taskType);

        String tip = getString(ResUtils.getStringId("cosmo_offer_tip"));
        String tipFree = getString(ResUtils.getStringId("cosmo_offer_tip_free"));
        String tipEarn = getString(ResUtils.getStringId("cosmo_offer_tip_earn"));
        String complete = getString(ResUtils.getStringId("cosmo_offer_complete_action"));
        String tipTitle = getString(ResUtils.getStringId("cosmo_offer_tip_title"));
        String started = getString(ResUtils.getStringId("cosmo_offer_start"));

        int installTemplate = TemplateManager.getInstance().getTemplate("install");
        int followTemplate = TemplateManager.getInstance().getTemplate("follow");

        JSONObject dataJson = new JSONObject();
        try {
            // Without coins, the page gets a tip title, and each item's "coins" holds the start
            // label instead of a number.
            if (!RewardConfig.coinsEnabled) {
                dataJson.putOpt("offerTipTitle", tipTitle);
            }
            dataJson.putOpt("offerCoins", SdkEnv.OFFER_COINS);
            dataJson.putOpt("offerTip", tip);
            dataJson.putOpt("offerTipFree", tipFree);
            dataJson.putOpt("offerTipEarn", tipEarn);
            dataJson.putOpt("offerTipComplete", complete);

            dataJson.putOpt("model", DeviceUtils.getModel());
            dataJson.putOpt("osv", "Android " + DeviceUtils.getOsVersion());
            dataJson.putOpt("lang", SdkEnv.getUserConfig().getLanguage());
            dataJson.putOpt("reg", LocaleUtils.getRegion());
            dataJson.putOpt("dpi", DeviceUtils.getDpi(SdkEnv.INSTANCE));
            dataJson.putOpt("host", SdkEnv.getUserConfig().getHost());
            dataJson.putOpt("utype", SdkEnv.getUserConfig().getUserType());

            dataJson.putOpt("template_install", installTemplate);
            dataJson.putOpt("template_follow", followTemplate);

            JSONArray jsonArray = new JSONArray();
            for (SelfAdData selfAdData : offerList) {
                // Each ad is serialized whole, then its icon and coins fields are overwritten. A
                // JSONException from this parse goes to the outer catch, and the returned object
                // then has no "list".
                JSONObject jsonObject = new JSONObject(JsonUtils.toJson(selfAdData));
                try {
                    if (SdkEnv.getIconCache().isCached(selfAdData.iconurl)) {
                        int index = selfAdData.iconurl.lastIndexOf("/") == -1 ? 0 : selfAdData.iconurl.lastIndexOf("/") + 1;
                        String url = selfAdData.iconurl.substring(index);
                        jsonObject.putOpt("icon", "file:///" + SdkEnv.DIR_AD_CACHE + FileNameUtils.toFileName(url));
                    } else {
                        jsonObject.putOpt("icon", selfAdData.iconurl);
                    }

                    if (RewardConfig.coinsEnabled) {
                        jsonObject.putOpt("coins", selfAdData.coins);
                        jsonObject.putOpt("exchange", RewardConfig.exchangeRate);
                    } else {
                        jsonObject.putOpt("coins", started);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject);
            }
            dataJson.putOpt("list", jsonArray);
        } catch (JSONException e) {
            LogUtils.logError(e);
        }
        return dataJson;
    }

    public JSONObject getMoreDatas() {
        // Fetched again on every call, replacing the list that gotoMarketByMore indexes into.
        moreList = OfferManager.getInstance().getMoreApps();

        String title = getString(ResUtils.getStringId("cosmo_more_classic_apps"));
        // nextInt(2) returns 0 or 1, choosing one of the two buttonTexts entries.
        String tipAction = getString(ResUtils.getStringId(buttonTexts[new Random().nextInt(2)]));
        String tipFree = getString(ResUtils.getStringId("cosmo_offer_tip_free"));

        JSONObject dataJson = new JSONObject();
        PageConfig pageConfig = TemplateManager.getInstance().getPageConfig("more");
        // A non-empty title from the "more" page config replaces the resource title.
        if (pageConfig != null && !TextUtils.isEmpty(pageConfig.title)) {
            title = pageConfig.title;
        }
        try {
            dataJson.putOpt("moreTitle", title);
            dataJson.putOpt("installTitle", tipAction);
            dataJson.putOpt("moreTipFree", tipFree);

            JSONArray jsonArray = new JSONArray();
            for (SelfAdData selfAdData : moreList) {
                JSONObject jsonObject = new JSONObject(JsonUtils.toJson(selfAdData));
                try {
                    if (SdkEnv.getIconCache().isCached(selfAdData.iconurl)) {
                        int index = selfAdData.iconurl.lastIndexOf("/") == -1 ? 0 : selfAdData.iconurl.lastIndexOf("/") + 1;
                        String url = selfAdData.iconurl.substring(index);
                        jsonObject.putOpt("icon", "file://" + SdkEnv.DIR_AD_CACHE + FileNameUtils.toFileName(url));
                    } else {
                        jsonObject.putOpt("icon", selfAdData.iconurl);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject);
            }
            dataJson.putOpt("list", jsonArray);
        } catch (JSONException e) {
            LogUtils.logError(e);
        }
        return dataJson;
    }

    public void gotoMarketByOffer(int index) {
        // Indexes at or past the list size, and calls made before getOfferDatas filled the list,
        // do nothing.
        if (offerList != null && offerList.size() > index) {
            taskAdData = offerList.get(index);
            taskAdData.res = taskAdData.icon;

            EventTracker.getInstance().track(null, SdkEnv.OFFER_WALL_TYPE, "show", taskAdData);
            // Launching from the list goes through gotoFollow, which stamps the start time and
            // opens the market or follow target.
            gotoFollow();
        }
    }

    public void gotoFollow() {
        if (taskAdData != null) {
            taskAdData.res = taskAdData.icon;
            // The start time is reset at every launch, and TaskModule.success measures the task
            // duration from it.
            taskAdData.taskStartTime = System.currentTimeMillis();
            EventTracker.getInstance().track(null, SdkEnv.OFFER_WALL_TYPE, "click", taskAdData);
            // Task types other than "install" and "follow" are tracked as clicks but open nothing.
            if ("install".equals(taskAdData.tasktype)) {
                LogUtils.logDebug("offer gotoMarket install");
                MarketUtils.openMarket(this, taskAdData, SdkEnv.OFFER_WALL_TYPE);
            } else if ("follow".equals(taskAdData.tasktype)) {
                // The follow is recorded with OfferManager before the follow target is opened.
                OfferManager.getInstance().recordFollow(taskAdData);
                MarketUtils.openFollow(this, taskAdData, taskAdData.coins);
            }
        }
    }

    public void gotoMarketByMore(int index) {
        if (moreList != null && moreList.size() > index) {
            SelfAdData ad = moreList.get(index);
            ad.res = ad.icon;
            EventTracker.getInstance().track(null, SdkEnv.MORE_WALL_TYPE, "show", ad);
            EventTracker.getInstance().track(null, SdkEnv.MORE_WALL_TYPE, "click", ad);
            MarketUtils.openMarket(this, ad, SdkEnv.MORE_WALL_TYPE);
        }
    }

    /**
     * Only selects the offer and loads the detail page. That page then asks getTaskDetailData for
     * its content.
     */
    public void gotoTaskDetial(int index) {
        if (offerList != null && offerList.size() > index) {
            taskAdData = offerList.get(index);
            webView.loadUrl(buildLocalUrl("taskdetail.htm"));
        }
    }

    public void gotoOffer() {
        webView.loadUrl(buildLocalUrl("offerwall.htm"));
        isDetailPage = false;
    }

    public JSONObject getTaskDetailData() {

        JSONObject dataJson = new JSONObject();
        // In task mode the ad comes from OfferManager on every call. If none is available, an
        // earlier taskAdData is kept. With neither, the page gets an empty object.
        if (isTask) {
            SelfAdData selfAdData = OfferManager.getInstance().getTaskAd();
            if (selfAdData != null) {
                taskAdData = selfAdData;
            }
        }
        if (taskAdData != null) {
            try {
                isDetailPage = true;
                taskAdData.res = taskAdData.icon;
                EventTracker.getInstance().track(null, SdkEnv.OFFER_WALL_TYPE, "show", taskAdData);

                String tipEarn = getString(ResUtils.getStringId("cosmo_offer_tip_earn"));
                String followTitle = getString(ResUtils.getStringId("cosmo_offer_next"));

                dataJson.putOpt("showTaskTitle", isTask ? 1 : 0);

                if (RewardConfig.coinsEnabled) {
                    // The earn tip shows coins times exchangeRate, truncated. For example, 10
                    // coins at rate 2.5 gives the tip text followed by " 25".
                    dataJson.putOpt("offerTipEarn", tipEarn + " " + (int) (taskAdData.coins * RewardConfig.exchangeRate));
                    dataJson.putOpt("offerCoins", SdkEnv.OFFER_COINS);
                } else {
                    dataJson.putOpt("offerTipEarn", followTitle);
                    dataJson.putOpt("offerCoins", "");
                }

                if (SdkEnv.getIconCache().isCached(taskAdData.iconurl)) {
                    int index = taskAdData.iconurl.lastIndexOf("/") == -1 ? 0 : taskAdData.iconurl.lastIndexOf("/") + 1;
                    String url = taskAdData.iconurl.substring(index);
                    dataJson.putOpt("icon", "file://" + SdkEnv.DIR_AD_CACHE + FileNameUtils.toFileName(url));
                } else {
                    dataJson.putOpt("icon", taskAdData.iconurl);
                }
                // Offer-specific texts win when non-empty. Otherwise the ad's general ldesc, sdesc
                // and title are used.
                if (!TextUtils.isEmpty(taskAdData.offer_ldesc)) {
                    dataJson.putOpt("ldesc", taskAdData.offer_ldesc);
                } else {
                    dataJson.putOpt("ldesc", taskAdData.ldesc);
                }
                if (!TextUtils.isEmpty(taskAdData.offer_sdesc)) {
                    dataJson.putOpt("sdesc", taskAdData.offer_sdesc);
                } else {
                    dataJson.putOpt("sdesc", taskAdData.sdesc);
                }
                if (!TextUtils.isEmpty(taskAdData.offer_title)) {
                    dataJson.putOpt("title", taskAdData.offer_title);
                } else {
                    dataJson.putOpt("title", taskAdData.title);
                }

            } catch (JSONException e) {
                LogUtils.logError(e);
            }
        }

        return dataJson;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // adType stays null when AD_URL was given, so the external page is never replaced here.
        // "task" falls to default, keeping its detail page.
        if (null != adType) {
            switch (adType) {
                case "offer":
                    webView.loadUrl(buildLocalUrl("offerwall.htm"));
                    isDetailPage = false;
                    break;
                case "more":
                    webView.loadUrl(buildLocalUrl("morewall.htm"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a file URL for a page in the local UI directory. isLocalPage accepts these by their
     * file scheme.
     */
    private String buildLocalUrl(String html) {
        return "file:///" + SdkEnv.DIR_AD_UI + File.separator + html;
    }

    /**
     * True only when there is no AD_URL and the URL has the file scheme. This one test decides
     * both bridge injection and prompt handling.
     */
    private boolean isLocalPage(String url) {
        return TextUtils.isEmpty(adUrl) && url != null
                && "file".equalsIgnoreCase(Uri.parse(url).getScheme());
    }

    @Override
    public void onBackPressed() {
        // In task mode the detail page is the root, so Back closes the activity instead of showing
        // the offer wall.
        if (isDetailPage && !isTask) {
            webView.loadUrl(buildLocalUrl("offerwall.htm"));
            isDetailPage = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after super.onDestroy, and the field is cleared so later
        // callbacks do not use it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }
}

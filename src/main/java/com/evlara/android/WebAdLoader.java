/*
 * Shows an HTML ad in a web container hosted by AdActivity. load builds the AdWebContainer from
 * the page URL, data, base URL and disabled features, starts loading and schedules a timeout on
 * the main thread. A page-loaded event or a JS callback cancels the timeout and reports load
 * success. launch registers this loader with AdActivity and starts that activity, and
 * showInActivity puts the container's view on screen. Messages from the page's JS bridge run an
 * action through jsCaller and may open a URL, each counted as a click. onDestroy reports close and
 * drops every view reference.
 */
package com.evlara.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAdLoader implements AdController {

    private String url;
    private String baseUrl;
    private String data;

    private JsCaller jsCaller;
    private AdActivity activity;
    private AdWebView adWebView;
    private AdWebContainer adContainer;
    private AdController.AdListener listener;

    /**
     * Feature names handed to AdWebContainer when initWebView builds it.
     */
    private String[] disabledFeatures = {
            "calendar", "inlineVideo", "sms", "storePicture", "tel"
    };

    private long timeoutSeconds;
    /**
     * Bound to the main looper, so the timeout runs on the UI thread whichever thread calls load.
     */
    private Handler mHandler;

    private JsBridge.BridgeListener bridgeListener = new JsBridge.BridgeListener() {
        @Override
        public void onJsMessage(String data) {
            handleJsMessage(data);
            if (listener != null) {
                listener.onClick();
            }
        }

        @Override
        public void onJsClose(String data) {
            if (activity != null) {
                activity.onClose();
            }
        }

        @Override
        public void onJsCallback(String data) {
            // Cancels the pending timeout before reporting success; the page-loaded path does the
            // same.
            mHandler.removeCallbacks(timeoutTask);
            handleJsCallback(data);
            if (listener != null) {
                listener.onLoadSuccess();
            }
        }
    };

    /**
     * Fires 912 if neither callback cancels it within timeoutSeconds. Once onDestroy has cleared
     * listener, it reports nothing.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onError(912, "timeout error");
            }
        }
    };

    /**
     * Every native feature request from the page is reported as a click. Only onTel also acts,
     * viewing the given URI through the activity set in showInActivity.
     */
    private NativeFeatureListener nativeFeatureListener = new NativeFeatureListener() {
        @Override
        public void onStorePicture(String url) {
            onClick();
        }

        @Override
        public void onOpenExternal(String url) {
            onClick();
        }

        @Override
        public void onCalendar(String desc) {
            onClick();
        }

        @Override
        public void onInlineVideo(String url) {
            onClick();
        }

        @Override
        public void onSms(String content) {
            onClick();
        }

        @Override
        public void onTel(String content) {
            onClick();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(content));
            activity.startActivity(intent);
        }
    };

    private int mApiType;

    private WebViewListener webViewListener = new WebViewListener() {
        @Override
        public boolean shouldHandle(AdWebContainer adContainer, int x, int y, int startX, int startY) {
            // Always accepts, so the container handles every touch position.
            return true;
        }

        @Override
        public void onPageStarted(AdWebContainer adContainer) {

        }

        @Override
        public void onPageError(AdWebContainer adContainer) {

        }

        @Override
        public void onPageLoaded(AdWebContainer adContainer) {
            mHandler.removeCallbacks(timeoutTask);
            if (listener != null) {
                listener.onLoadSuccess();
            }
        }

    };

    /**
     * timeoutSeconds is converted to milliseconds in load, so 5 gives a 5000 ms delay.
     */
    public WebAdLoader(String url, String data, String baseUrl, long timeoutSeconds, AdListener listener, int mApiType) {
        this.url = url;
        this.data = data;
        this.baseUrl = baseUrl;
        this.listener = listener;
        this.timeoutSeconds = timeoutSeconds;
        mHandler = new Handler(Looper.getMainLooper());
        this.mApiType = mApiType;
    }


    /**
     * Fills adContainer, adWebView and jsCaller, which showInActivity and the JS handlers depend
     * on, so load must run before them. The layout params fill the parent in both directions.
     */
    private void initWebView(Context mContext) {
        adContainer = new AdWebContainer(mContext, url, baseUrl,
                disabledFeatures, webViewListener, bridgeListener, mApiType);
        adContainer.setNativeFeatureListener(nativeFeatureListener);
        adWebView = (AdWebView) adContainer.getWebView();
        jsCaller = adContainer.getJsCaller();
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        adContainer.setLayoutParams(lp);
    }

    private void onClick() {
        if (listener != null) {
            listener.onClick();
        }
    }

    /**
     * Expects JSON like {"a": action, "b": url}. The action runs through jsCaller with an empty
     * parameter map, then the URL opens. A missing key throws; the exception is printed and both
     * steps are skipped.
     */
    private void handleJsMessage(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String action = jsonObject.getString("a");
            String url = jsonObject.getString("b");
            HashMap params = new HashMap();
            jsCaller.call(action, 0, params);
            if (url != null) {
                openUrl(url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleJsCallback(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String action = jsonObject.getString("a");
            HashMap params = new HashMap();
            jsCaller.call(action, 0, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs the activity from showInActivity. Before that, or with an empty URL, nothing opens,
     * and a missing handler app is silently ignored.
     */
    private void openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (activity != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {

            }
        }
    }


    @Override
    public void showInActivity(AdActivity activity) {
        // Stores the activity even when the container is missing, so openUrl and onTel can still
        // use it.
        this.activity = activity;
        if (this.activity != null && adContainer != null) {
            View content = adContainer.getContentView(activity);
            this.activity.setContentView(content,
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            // The listener hears onShowSuccess only after the view is set and the container has
            // been notified.
            adContainer.notifyShown();
            if (listener != null) {
                listener.onShowSuccess();
            }
        } else {
            Logger.log("error: cannot get activity or webview");
        }
    }

    @Override
    public void launch(Context mContext) {
        try {
            // The controller is handed to AdActivity before the activity starts. NEW_TASK allows
            // starting from a non-Activity context, and a missing manifest declaration is logged,
            // not thrown.
            AdActivity.setController(this);
            Intent intent = new Intent(mContext, AdActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("cannot start AdActivity, did you declare %s in AndroidManifest.xml file?",
                    AdActivity.class.getCanonicalName());
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void load(Context mContext) {
        initWebView(mContext);
        adContainer.loadContent(url, data);
        // The timeout is counted from the moment loading starts.
        mHandler.postDelayed(timeoutTask, TimeUnit.SECONDS.toMillis(timeoutSeconds));
    }

    @Override
    public void onDestroy() {
        // Close is reported first, because listener is cleared below.
        if (listener != null) {
            listener.onClose();
        }
        if (adWebView != null) {
            // Detaches the web view from its parent so it no longer sits in a view hierarchy.
            ViewGroup vg = (ViewGroup) adWebView.getParent();
            if (vg != null) {
                vg.removeView(adWebView);
            }
        }
        activity = null;
        listener = null;
        adWebView = null;
        adContainer = null;
    }
}

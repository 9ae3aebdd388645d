/*
 * Relays Appnext callbacks for one AppnextVideo to that video's listener, passing the video's
 * adData rather than an ad unit id, and logs each stage. Unlike the interstitial relay, it never
 * touches a loaded flag. It only clears the loading flag, on load, close and error. The end of the
 * video is forwarded here as its own callback.
 */
package com.valtedor.lib.events;

import c.m.AdLog;
import c.m.AdSdk;
import c.m.AppnextAdListener;
import c.m.AppnextVideo;

import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;

public class AppnextVideoClosure implements AppnextAdListener {
    final  AppnextVideo video;

    public AppnextVideoClosure(AppnextVideo video) {
        this.video = video;
    }

    @Override
    public void adLoaded() {
        AdLog.log("appnext", AdSdk.AD_TYPE_VIDEO, "cache success");
        AppnextVideo.setLoading(this.video, false);
        if (this.video.listener != null) {
            this.video.listener.onAdLoaded(this.video.adData);
        }

    }

    @Override
    public void adClicked() {
        AdLog.log("appnext", AdSdk.AD_TYPE_VIDEO, "click");
        if (this.video.listener != null) {
            this.video.listener.onAdClicked(this.video.adData);
        }
    }

    @Override
    public void videoEnded() {
        AdLog.log("appnext", AdSdk.AD_TYPE_VIDEO, "video show end");
        if (this.video.listener != null) {
            this.video.listener.onVideoEnded(this.video.adData);
        }

    }

    @Override
    public void onAdClosed() {
        // Logs the callback class name before the stage message.
        AdLog.log(OnAdClosed.class.getName());
        AdLog.log("appnext", AdSdk.AD_TYPE_VIDEO, "close");
        if (this.video.listener != null) {
            this.video.listener.onAdClosed(this.video.adData);
        }

        // The flag is cleared after the listener runs, so inside onAdClosed the listener still
        // sees the previous loading state.
        AppnextVideo.setLoading(this.video, false);
    }

    @Override
    public void adOpened() {
        AdLog.log("appnext", AdSdk.AD_TYPE_VIDEO, "video showing");
        if (this.video.listener != null) {
            this.video.listener.onAdShown(this.video.adData);
        }

    }

    @Override
    public void adError(String error) {
        AdLog.log(OnAdError.class.getName());
        // Here the flag is cleared before logging and before the listener is told, the reverse of
        // the order used on close.
        AppnextVideo.setLoading(this.video, false);
        AdLog.log("appnext", AdSdk.AD_TYPE_VIDEO, "cache failed\uff0c" + "errorCode=" + error);
        if (this.video.listener != null) {
            this.video.listener.onAdFailed(this.video.adData);
        }

    }
}

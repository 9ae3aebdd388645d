/*
 * Turns each ad event into a JSON body and posts it from one background thread, so the caller
 * never waits on the network and posts leave in the order report was called. The shared instance
 * owns that thread for the life of the process.
 */
package com.duapps.ad.v;

import app.remoteconfig.SdkConfig;

import c.m.StatsManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts the video ad's events to the SDK's stats path, one at a time in the order reported.
 */
public final class Reporter {
    private static final String STATS_PATH = "v3/stats";
    public static final Reporter instance = new Reporter();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** What the screen was like at the event; position, duration and threshold only for progress. */
    public static final class ReportParams {
        final boolean muted;
        final boolean portrait;
        final int position;
        final int duration;
        final float threshold;
        final NativeAd ad;

        /**
         * The short form sets position, duration and threshold to -1, which send takes as "no
         * progress" and leaves out of the body.
         */
        public ReportParams(boolean muted, boolean portrait, NativeAd ad) {
            this(muted, portrait, -1, -1, -1f, ad);
        }

        public ReportParams(boolean muted, boolean portrait, int position, int duration, float threshold,
                            NativeAd ad) {
            this.muted = muted;
            this.portrait = portrait;
            this.position = position;
            this.duration = duration;
            this.threshold = threshold;
            this.ad = ad;
        }
    }

    private Reporter() {
    }

    public void report(int id, String event, NativeAd ad) {
        send(id, event, ad, null);
    }

    public void report(int id, String event, ReportParams params) {
        send(id, event, params.ad, params);
    }

    private void send(int id, String event, NativeAd ad, ReportParams params) {
        final JSONObject body = new JSONObject();
        try {
            // ad.key is read here, so a null ad throws in the caller's thread.
            body.put("id", id).put("event", event).put("ad", ad.key);
            if (params != null) {
                body.put("muted", params.muted).put("portrait", params.portrait);
                // Progress fields go in only when the duration is positive, so a player without a
                // duration yet (-1) reports muted and portrait alone.
                if (params.duration > 0) {
                    body.put("position", params.position).put("duration", params.duration)
                            .put("threshold", (double) params.threshold);
                }
            }
        } catch (JSONException e) {
            // JSONObject.put rejects a NaN or infinite double, so a bad threshold ends up here as
            // an unchecked exception for the caller.
            throw new IllegalStateException(e);
        }
        // The address is built on the calling thread, so the server domain in effect at report
        // time is used even though the post runs later.
        final String url = SdkConfig.buildPathUrl(SdkConfig.serverDomain, STATS_PATH);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                StatsManager.post(url, body.toString());
            }
        });
    }
}

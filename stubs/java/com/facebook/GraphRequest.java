/*
 * Stand-in for the Facebook SDK's GraphRequest: executeAsync performs a real HTTP GET of
 * http://graph.facebook.com/<path>?<parameters>&access_token=<token> on a worker thread (the hosts
 * file points that name at the local stub server) and hands the JSON answer, or the error, to the
 * callback on the main thread.
 */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    /**
     * httpMethod is ignored and every request is a GET, unlike the SDK, which sends the method
     * given.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    public void executeAsync() {
        new Thread(new Runnable() {
            public void run() {
                GraphResponse response;
                try {
                    response = new GraphResponse(new JSONObject(get()), null);
                } catch (Exception e) {
                    response = new GraphResponse(null, new FacebookException("Graph request failed: " + graphPath, e));
                }
                final GraphResponse answer = response;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        callback.onCompleted(answer);
                    }
                });
            }
        }).start();
    }

    private String get() throws Exception {
        // graphPath is joined as given, so it needs its leading slash here, which the SDK does not
        // require.
        Uri.Builder uri = Uri.parse("http://graph.facebook.com" + graphPath).buildUpon();
        for (String key : parameters.keySet()) {
            uri.appendQueryParameter(key, String.valueOf(parameters.get(key)));
        }
        if (accessToken != null) {
            uri.appendQueryParameter("access_token", accessToken.getToken());
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}

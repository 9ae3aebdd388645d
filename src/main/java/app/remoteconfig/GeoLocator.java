/*
 * Runs the geo lookup on its own thread, trying weighted servers until one answers. Each failed
 * key is added to a local blacklist that pickWeightedKey receives, and an empty key ends the loop.
 * The first good JSON answer is written to SdkCore.prefs. The callback then runs on the worker
 * thread either way.
 */
package app.remoteconfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Asks the geo servers (SdkConfig.trafficWeights, picked by weight) for the country and address;
 * a server that fails is blacklisted and the next one tried. The answer goes to the prefs
 * geo_cty, ip and ipfeature; the callback is called when done, answered or not.
 */
public final class GeoLocator {

    private GeoLocator() {
    }

    public static void locate(final ReadyCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Holds the keys that failed in this run only; every call to locate starts with an
                // empty list.
                List<String> blacklist = new ArrayList<String>();
                // The loop ends when pickWeightedKey answers an empty key, which is taken as no
                // server left to try.
                for (String key = SdkConfig.pickWeightedKey(blacklist); !key.isEmpty();
                        key = SdkConfig.pickWeightedKey(blacklist)) {
                    try {
                        String url = SdkConfig.buildGeoUrl(key, SdkConfig.serverDomain);
                        // A network failure, a status outside 2xx or an answer that is not JSON
                        // all land in the catch below.
                        JSONObject geo = new JSONObject(
                                new String(HttpCaller.execute(new HttpRequestBuilder(url)).body, "utf-8"));
                        // optString gives "" for a missing field, so an absent field overwrites
                        // the stored value with an empty one.
                        SdkCore.prefs.putValue("geo_cty", geo.optString("cty"));
                        SdkCore.prefs.putValue("ip", geo.optString("ip"));
                        SdkCore.prefs.putValue("ipfeature", geo.optString("ipfeature"));
                        Logger.logDebug("geo==>" + geo);
                        // The first good answer ends the loop, and the remaining servers are not
                        // asked.
                        break;
                    } catch (Exception e) {
                        Logger.logError("geo error, blacklist " + key, e);
                        blacklist.add(key);
                    }
                }
                // The callback runs on this worker thread, not the main thread, after a success or
                // after every key has failed.
                if (callback != null) {
                    callback.onCall();
                }
            }
        }, "remoteconfig-geo").start();
    }
}

/*
 * Applies the test config requested by fetchTestConfig. The body is decrypted with the app key and
 * applied with no test-id or version check, and update_data_time is set in seconds. A request
 * failure is only logged at debug level.
 */
package app.remoteconfig;

import android.util.Log;

import java.io.IOException;

final class ConfigUpdateCallback implements ResponseCallback {

    ConfigUpdateCallback() {
    }

    @Override
    public void onFailure(HttpRequest request, IOException exception) {
        Log.d("SDK_3169", "update cfg data onFailure");
    }

    @Override
    public void onResponse(HttpResponse response) {
        try {
            String raw = new String(response.body, "utf-8");
            String plain = CryptoUtil.decrypt(raw, SdkConfig.appKey);
            // applyAppConfig catches its own errors, so the timestamp below is written even when
            // parsing failed.
            ConfigLoader.applyReceivedConfig(plain);

            long nowSeconds = System.currentTimeMillis() / 1000;
            SdkCore.prefs.putValue("update_data_time", Long.valueOf(nowSeconds));
        } catch (Exception e) {
            Logger.logError("update cfg data error", e);
        }
    }
}

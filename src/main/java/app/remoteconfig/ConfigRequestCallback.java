/*
 * Handles the main config response from refreshConfig. The body is decrypted with the app key and
 * parsed. A device listed as an enabled test id is sent to fetchTestConfig instead. Otherwise the
 * config is applied only when its "version" is non-empty and differs from appVersionName, and
 * update_data_time is then set in seconds for SdkLauncher's staleness checks.
 */
package app.remoteconfig;

import android.text.TextUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConfigRequestCallback implements ResponseCallback {

    ConfigRequestCallback() {
    }

    @Override
    public void onFailure(HttpRequest request, IOException exception) {
        Logger.logException(exception);
    }

    @Override
    public void onResponse(HttpResponse response) {
        try {
            String encoded = new String(response.body, "utf-8");
            String decoded = CryptoUtil.decrypt(encoded, SdkConfig.appKey);
            JSONObject json = new JSONObject(decoded);

            JSONObject cfg = json.optJSONObject("cfg");
            // A missing "cfg" gives a null array, which isTestDevice treats as not a test device.
            JSONArray testIdArr = cfg == null ? null : cfg.optJSONArray("testid");
            if (ConfigLoader.isTestDevice(testIdArr)) {
                ConfigLoader.fetchTestConfig();
                return;
            }

            String version = json.optString("version");
            // An unchanged or missing version returns before the timestamp is set, so a later
            // start or resume may request again.
            if (TextUtils.isEmpty(version) || version.equals(SdkConfig.appVersionName)) {
                return;
            }

            // The decoded text is passed on, and applyAppConfig parses it again and saves it as
            // last_app_data.
            ConfigLoader.applyReceivedConfig(decoded);
            long nowSeconds = System.currentTimeMillis() / 1000;
            SdkCore.prefs.putValue("update_data_time", Long.valueOf(nowSeconds));
        } catch (Exception e) {
            Logger.logError("Receive cfg data Error!!!", e);
        }
    }

}

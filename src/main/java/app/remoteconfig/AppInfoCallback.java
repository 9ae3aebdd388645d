/*
 * Handles the response to ConfigLoader.requestSynseedInfos. The body is read as UTF-8, decrypted
 * with a fixed key and applied to SdkConfig's demographic fields. It is then saved under
 * "last_app_info" so restoreCachedConfig can reapply it on the next start, and failures are only
 * logged.
 */
package app.remoteconfig;

import java.io.IOException;

final class AppInfoCallback implements ResponseCallback {

    AppInfoCallback() {
    }

    @Override
    public void onFailure(HttpRequest request, IOException exception) {
        Logger.logException(exception);
    }

    @Override
    public void onResponse(HttpResponse response) {
        try {
            String raw = new String(response.body, "utf-8");
            String plain = CryptoUtil.decrypt(raw, "synseed");
            ConfigLoader.applySynseedInfos(plain);
            // The text is saved after applying it; because applySynseedInfos catches its own parse
            // errors, a body that decrypts but does not parse is still saved.
            SdkCore.prefs.putValue("last_app_info", plain);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

}

/*
 * Passed to GeoLocator.locate when no country is cached; when it is called, it recomputes the
 * device id and requests the config.
 */
package app.remoteconfig;

final class GeoUpdateCallback implements ReadyCallback {

    GeoUpdateCallback() {
    }

    @Override
    public void onCall() {
        SdkConfig.deviceId = CryptoUtil.getDeviceId();
        ConfigLoader.refreshConfig();
    }
}

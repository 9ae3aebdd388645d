/*
 * applyAppConfig calls onCall after each applied config, and GeoLocator receives one as well.
 */
package app.remoteconfig;

public interface ReadyCallback {
    void onCall();
}

/*
 * Runs on a background thread started by SdkCore.initialize: it refills
 * SdkConfig.installedPackages with the installed package list and sets canUpdate from network
 * availability.
 */
package app.remoteconfig;

final class AppListLoader implements Runnable {

    @Override
    public void run() {
        Logger.logEvent("AppStart", "initialize", null, null, null,
                "Get the list of applications and network status of the phone installation");
        // The list field is final, so it is refilled in place rather than replaced.
        SdkConfig.installedPackages.clear();
        SdkConfig.installedPackages.addAll(MetaDataReader.getInstalledPackages(SdkCore.app));
        SdkConfig.canUpdate = MetaDataReader.isNetworkAvailable();
    }
}

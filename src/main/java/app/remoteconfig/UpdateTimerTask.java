/*
 * Scheduled every five seconds by SdkCore.startUpdateTimer; it updates canUpdate, which gates
 * refreshConfig and initOnce.
 */
package app.remoteconfig;

import java.util.TimerTask;

final class UpdateTimerTask extends TimerTask {

    @Override
    public void run() {
        SdkConfig.canUpdate = MetaDataReader.isNetworkAvailable();
    }
}

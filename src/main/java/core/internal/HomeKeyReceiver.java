/*
 * The watcher's listener is looked up again on every broadcast, so a listener set or cleared after
 * the receiver is registered takes effect on the next broadcast.
 */
package core.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valtedor.lib.HomeWatcher;

/**
 * Hands the system dialogs' close broadcast with reason "homekey" to the watcher's listener.
 */
public class HomeKeyReceiver extends BroadcastReceiver {

    private final HomeWatcher watcher;

    public HomeKeyReceiver(HomeWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        HomeWatcher.OnHomePressedListener listener = HomeWatcher.getOnHomePressedListener(watcher);
        // Calling equals on the constant copes with a missing reason extra, and a null listener is
        // skipped.
        if ("homekey".equals(intent.getStringExtra("reason")) && listener != null) {
            listener.onHomePressed();
        }
    }
}

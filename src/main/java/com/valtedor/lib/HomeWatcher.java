/*
 * Lets a caller learn of Home presses. A HomeKeyReceiver, built with this watcher, is registered
 * for the close-system-dialogs broadcast, and the caller's OnHomePressedListener is exposed
 * through a static accessor. startWatching and stopWatching must be called in pairs on the same
 * context.
 */
package com.valtedor.lib;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import core.internal.HomeKeyReceiver;

public class HomeWatcher {
    private Context context;
    private IntentFilter filter;
    private HomeKeyReceiver receiver;

    private OnHomePressedListener listener;

    public HomeWatcher(Context context){
        this.context = context;
        receiver = new HomeKeyReceiver(this);
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void startWatching(){
        if(receiver != null){
            context.registerReceiver(receiver, filter);
        }
    }

    public void stopWatching(){
        if(receiver != null){
            // unregisterReceiver throws if the receiver is not currently registered, so this must
            // follow a matching startWatching.
            context.unregisterReceiver(receiver);
        }
    }

    public void setOnHomePressedListener(OnHomePressedListener listener){
        this.listener = listener;
    }

    public interface OnHomePressedListener{
        public void onHomePressed();
    }

    /**
     * Returns null until setOnHomePressedListener has been called.
     */
    public static OnHomePressedListener getOnHomePressedListener(HomeWatcher watcher) {
        return watcher.listener;
    }
}

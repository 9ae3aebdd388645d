/*
 * Stand-in for Google Play services' GoogleApiClient (sign-in stand-in, no Google service): the
 * connection that GameHelper opens on sign-in and closes at onStop; it keeps the context whose
 * preferences hold the leaderboards.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    private final Context context;
    private boolean connected;

    public GoogleApiClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The client connects at once here, unlike the real client, which connects asynchronously and
     * reports through its callbacks.
     */
    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }
}

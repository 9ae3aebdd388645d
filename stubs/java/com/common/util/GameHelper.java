/*
 * Stand-in for the Google Play games sample's GameHelper (sign-in stand-in, no Google service):
 * the silent sign-in at onStart fails until the user has signed in once; a user-initiated sign-in
 * succeeds and is remembered in preferences. Outcomes reach the listener on the main looper.
 */
package com.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {

    private final GoogleApiClient apiClient;
    private final SharedPreferences prefs;
    private GameHelperListener listener;

    /**
     * clientsToUse is ignored here, unlike the sample's GameHelper, which adds the APIs it names
     * to its client.
     */
    public GameHelper(Activity activity, int clientsToUse) {
        apiClient = new GoogleApiClient(activity);
        prefs = activity.getSharedPreferences("GameHelper", Context.MODE_PRIVATE);
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public boolean isSignedIn() {
        return apiClient.isConnected();
    }

    public void onStart(Activity activity) {
        Log.d("GameHelper", "onStart: silent sign-in");
        signIn(prefs.getBoolean("signed_in_once", false));
    }

    public void onStop() {
        apiClient.disconnect();
    }

    public void beginUserInitiatedSignIn() {
        Log.d("GameHelper", "beginUserInitiatedSignIn");
        prefs.edit().putBoolean("signed_in_once", true).commit();
        signIn(true);
    }

    /** The sign-in stand-in takes no resolution results. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void signIn(final boolean succeeds) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (succeeds) {
                    apiClient.connect();
                    listener.onSignInSucceeded();
                } else {
                    listener.onSignInFailed();
                }
            }
        });
    }
}

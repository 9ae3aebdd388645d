/*
 * Stand-in for the Facebook SDK's FacebookSdk (sign-in stand-in, no Facebook service): keeps the
 * application context and restores the access token that the last login left in preferences.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        AccessToken.loadCurrentAccessToken();
    }
}

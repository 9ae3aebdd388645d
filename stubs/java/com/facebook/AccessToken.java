/*
 * Stand-in for the Facebook SDK's AccessToken: the local user's token that the login stand-in
 * makes; the current one is kept in preferences, as the real SDK caches it.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class AccessToken {

    public static final long LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;
    private static final String PREFS = "com.facebook.AccessTokenManager";
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final long expires;

    public AccessToken(String token, String userId, long expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Makes the token current and caches it; null logs out. */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
        SharedPreferences.Editor editor = FacebookSdk.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (accessToken == null) {
            editor.clear();
        } else {
            editor.putString("token", accessToken.token).putString("user_id", accessToken.userId)
                    .putLong("expires", accessToken.expires);
        }
        editor.commit();
    }

    static synchronized void loadCurrentAccessToken() {
        SharedPreferences cache = FacebookSdk.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = cache.getString("token", null);
        current = token == null ? null
                : new AccessToken(token, cache.getString("user_id", ""), cache.getLong("expires", 0));
    }

    /** Extends the current token's lifetime on the main looper, as a refresh from the server would. */
    public static void refreshCurrentAccessTokenAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AccessToken accessToken = getCurrentAccessToken();
                if (accessToken != null && !accessToken.isExpired()) {
                    setCurrentAccessToken(new AccessToken(accessToken.token, accessToken.userId,
                            System.currentTimeMillis() + LIFETIME_MILLIS));
                }
            }
        });
    }
}

/*
 * Stand-in for the Facebook SDK's LoginManager (sign-in stand-in, no Facebook service): a login
 * makes the current AccessToken for the device's local user (an id made once and kept in
 * preferences) and delivers onSuccess to the registered callback on the main looper; logOut
 * clears the current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * callbackManager is ignored here, unlike the SDK, which routes the login result through it
     * from onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Login always succeeds here and grants no particular permissions, unlike the SDK, where it
     * can also be cancelled or fail.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.d("LoginManager", "logInWithReadPermissions " + permissions);
        SharedPreferences users = activity.getSharedPreferences("com.facebook.login.LocalUser", Context.MODE_PRIVATE);
        String userId = users.getString("user_id", null);
        if (userId == null) {
            userId = String.valueOf(100000000000000L + new SecureRandom().nextInt(Integer.MAX_VALUE));
            users.edit().putString("user_id", userId).commit();
        }
        final AccessToken accessToken = new AccessToken(UUID.randomUUID().toString().replace("-", ""), userId,
                System.currentTimeMillis() + AccessToken.LIFETIME_MILLIS);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AccessToken.setCurrentAccessToken(accessToken);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}

/*
 * Boots the SDK when the process's Application is created: it stores itself in SdkCore.app, runs
 * SdkEnv.init and SdkCore.initialize, then hooks activity lifecycle events, and finally asks the
 * shared OfferManager to load. Of the lifecycle events, only created, started, resumed and stopped
 * are passed on to SdkLauncher.
 */
package com.valtedor.lib.base.plugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.remoteconfig.SdkCore;
import app.remoteconfig.SdkLauncher;
import core.internal.OfferManager;
import core.internal.SdkEnv;

/** The SDK's Application: starts the remote config, tells it of every activity's life, and loads the ad config. */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The static app reference and SdkEnv.init come before SdkCore.initialize, and the
        // callbacks are registered before the offer load starts.
        SdkCore.app = this;
        SdkEnv.init(this);
        SdkCore.initialize();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // A null is passed in place of the saved-state bundle.
                SdkLauncher.onActivityCreated(activity, null);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                SdkLauncher.onActivityStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                SdkLauncher.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                SdkLauncher.onActivityStopped(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        OfferManager.getInstance().load();
    }
}

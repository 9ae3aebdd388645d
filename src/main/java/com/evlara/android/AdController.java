/*
 * Contract for a full-screen ad: load prepares it, launch opens the hosting activity,
 * showInActivity renders it there, and onDestroy releases it. AdListener receives its lifecycle
 * events.
 */
package com.evlara.android;

import android.content.Context;

public interface AdController {

    void showInActivity(AdActivity activity);

    void launch(Context context);

    void load(Context context);

    void onDestroy();

    interface AdListener {
        void onError(int errorCode, String errorMsg);

        void onClick();

        void onClose();

        void onLoadSuccess();

        void onShowSuccess();
    }
}

/*
 * Stand-in for the Facebook SDK's CallbackManager. The login stand-in delivers its result straight
 * to the registered callback, so no activity result is ever the manager's to take.
 */
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}

/*
 * Stand-in for the Google Play games sample's GameHelper.GameHelperListener: the outcome of a
 * sign-in.
 */
package com.common.util;

public interface GameHelperListener {

    void onSignInFailed();

    void onSignInSucceeded();
}

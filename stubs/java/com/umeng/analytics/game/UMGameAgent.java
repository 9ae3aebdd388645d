/*
 * Stand-in for the Umeng game analytics SDK's UMGameAgent: each call writes a Log.d line (tag
 * "UMGameAgent") with its arguments in place of sending them to Umeng.
 */
package com.umeng.analytics.game;

import android.util.Log;

public class UMGameAgent {

    public static void startLevel(String level) {
        Log.d("UMGameAgent", "startLevel " + level);
    }

    public static void finishLevel(String level) {
        Log.d("UMGameAgent", "finishLevel " + level);
    }

    public static void failLevel(String level) {
        Log.d("UMGameAgent", "failLevel " + level);
    }

    public static void buy(String item, int amount, double price) {
        Log.d("UMGameAgent", "buy " + item + " " + amount + " " + price);
    }

    public static void pay(double money, double coin, int source) {
        Log.d("UMGameAgent", "pay " + money + " " + coin + " " + source);
    }
}

/*
 * The static values keep their defaults until load receives a reward object. A null object keeps
 * the current values, and missing keys fall back to true and 1; for example, {"exchange_rate":2}
 * gives coins enabled at rate 2.
 */
package core.internal;

import org.json.JSONObject;

/**
 * Reward settings from the ad config's "reward": whether offers pay coins, and the rate that
 * turns an offer's coins into the game's coins.
 */
public final class RewardConfig {

    public static boolean coinsEnabled = true;
    public static float exchangeRate = 1f;

    public static void load(JSONObject reward) {
        if (reward != null) {
            coinsEnabled = reward.optBoolean("coins_enabled", true);
            exchangeRate = (float) reward.optDouble("exchange_rate", 1);
        }
    }
}

/*
 * Opens market and social pages for ads through ACTION_VIEW intents. Both public methods end in
 * the private open method, which handles non-activity contexts and devices with no app for the
 * URL.
 */
package core.internal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.valtedor.lib.model.SelfAdData;

public final class MarketUtils {

    /**
     * Opens the ad's market URL, or its package's market page; an offer-wall ad becomes the
     * pending install task.
     */
    public static void openMarket(Context context, SelfAdData ad, String adType) {
        // Recording the task first means the pending task already exists before the user can
        // install, so the install broadcast that MonitorHandler handles can match it.
        if (SdkEnv.OFFER_WALL_TYPE.equals(adType)) {
            OfferManager.getInstance().recordTask(ad);
        }
        if (ad.market != null && !TextUtils.isEmpty(ad.market.marketUrl)) {
            open(context, ad.market.marketUrl);
        } else {
            open(context, "market://details?id=" + ad.pkgname);
        }
    }

    /**
     * Tells the coins the follow earns and opens the social page (the ad's weburl).
     */
    public static void openFollow(Context context, SelfAdData ad, int coins) {
        String tipEarn = context.getString(ResUtils.getStringId("cosmo_offer_tip_earn"));
        // The coins are scaled and then truncated by the int cast: 15 coins at rate 1.5 gives
        // 22.5, which is shown as 22.
        Toast.makeText(context, tipEarn + " " + (int) (coins * RewardConfig.exchangeRate), Toast.LENGTH_SHORT).show();
        open(context, ad.weburl);
    }

    private static void open(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the URL, nothing opens and the error is only logged.
            LogUtils.logError(e);
        }
    }
}

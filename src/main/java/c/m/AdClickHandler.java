/*
 * Routes a clicked ad by its action string: "web" opens a page, "download" starts a service and
 * any other action opens the market. A null ad does nothing.
 */
package c.m;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.valtedor.lib.DownloadService;
import com.valtedor.lib.activity.WebActivity;
import com.valtedor.lib.model.SelfAdData;

import core.internal.MarketUtils;

/**
 * Opens a clicked ad by its action: "web" shows its uri in WebActivity, "download" hands its uri
 * to DownloadService, any other opens the market.
 */
public final class AdClickHandler {

    public static void open(Context context, SelfAdData ad, String adType) {
        if (ad == null) {
            return;
        }
        if ("web".equals(ad.action)) {
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra(WebActivity.AD_URL, ad.uri);
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK, or Android throws.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } else if ("download".equals(ad.action)) {
            Intent intent = new Intent(context, DownloadService.class);
            // The uri goes under the extra key download_url.
            intent.putExtra("download_url", ad.uri);
            context.startService(intent);
        } else {
            MarketUtils.openMarket(context, ad, adType);
        }
    }
}

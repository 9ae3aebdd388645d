/*
 * onCreate places the pay, Facebook, leaderboard and Adjust helpers in DreamPub's static fields.
 * The lifecycle and result callbacks then forward to those helpers. Offer rewards arrive through
 * SDKAgent.activeListener and are passed on through buyItemOk. The activity also acts as the
 * leaderboard listener, supplying board ids and one score per board.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.common.util.PubGooglePay;
import com.valtedor.candybomb.free.R;
import com.valtedor.lib.SDKAgent;
import com.zenratra.sdk.dataacqu.YFDataAgent;

import org.cocos2dx.help.plugin.DreamPub;
import org.cocos2dx.help.plugin.MaxAdHelper;
import org.cocos2dx.help.plugin.PubAdjust;
import org.cocos2dx.help.plugin.PubFacebook;
import org.cocos2dx.help.plugin.PubGoogleLeaderboard;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The launcher activity. The cocos2d-x engine and the C++ game are not part of this build: a plain
 * view stands in for the engine's, buyItemOk / buyItemFail (the calls back into the game) write a
 * Log.d line, and the game's part is played by calling DreamPub's static commands.
 */
public class AppActivity extends Activity implements PubGoogleLeaderboard.LeaderListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(R.string.app_name);
        setContentView(view);

        // _activity is set before anything else, and the stored no-ad flag and max level are read
        // before any helper is built.
        DreamPub._activity = this;
        DreamPub.of_noad_read();
        DreamPub.of_read_max_level();
        DreamPub._adjust = new PubAdjust(this);
        DreamPub._pay = new PubGooglePay(this);
        DreamPub._facebook = new PubFacebook(this);
        // The activity is passed twice; the second argument is its LeaderListener role, served by
        // of_get_ids_list and of_get_score_list.
        DreamPub._google_leader = new PubGoogleLeaderboard(this, this);
        MaxAdHelper.init_max_ad(this);
        YFDataAgent.init(this);
        // Each reward becomes a buyItemOk call; for example, 30 coins gives OFFER_REWARD:30.
        SDKAgent.activeListener = new SDKAgent.ActiveListener() {
            public void onReward(Context context, int coins) {
                buyItemOk("OFFER_REWARD:" + coins);
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This relies on onCreate having already built _google_leader.
        DreamPub._google_leader.OnStart();
    }

    @Override
    protected void onStop() {
        // The leaderboard stops before super.onStop, the reverse of onStart's order.
        DreamPub._google_leader.OnStop();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pay helper sees the result first. When it returns true the result is consumed;
        // otherwise both Facebook and the leaderboard receive it.
        if (!DreamPub._pay.onActivityResult(requestCode, resultCode, data)) {
            DreamPub._facebook.onActivityResult(requestCode, resultCode, data);
            DreamPub._google_leader.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the pay helper before the activity is torn down.
        DreamPub._pay.onDestroy();
        super.onDestroy();
    }

    /** The boards, from the string-array leaderboard_ids. */
    public ArrayList<String> of_get_ids_list() {
        // Returns a new, modifiable list each call, copied from the fixed-size Arrays.asList view.
        return new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.leaderboard_ids)));
    }

    /** One score per board: the stored max level. */
    public ArrayList<Long> of_get_score_list() {
        ArrayList<Long> scores = new ArrayList<Long>();
        // The loop bound re-reads the ids on each pass; with 3 boards and il_max_level 12, the
        // result is [12, 12, 12].
        for (int i = 0; i < of_get_ids_list().size(); i++) {
            scores.add(DreamPub.il_max_level);
        }
        return scores;
    }

    /** The call into the game for a granted item, a reward or an ad event. */
    public static void buyItemOk(String sku) {
        Log.d("AppActivity", "buyItemOk " + sku);
    }

    /** The call into the game for a failed purchase. */
    public static void buyItemFail() {
        Log.d("AppActivity", "buyItemFail");
    }
}

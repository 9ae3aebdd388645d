/*
 * Maps game-side event names to Adjust event tokens and reports purchases, coin spending, social
 * events and daily play streaks to Adjust. The constructor fills list_events and then counts a
 * run, so each new instance reports one launch. Every report looks its name up through
 * of_get_by_id, and names missing from the list are dropped silently. This limits counters such as
 * money_pay_N and run_N to the registered range. Running totals and one-shot flags persist in the
 * private preferences file pub_adjust_count, which the payment, coin and run methods share.
 */
package org.cocos2dx.help.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import java.util.ArrayList;

public class PubAdjust {

    /**
     * One registered event: the game-side name, the Adjust token and, for store items, the price
     * in dollars (0.0 otherwise).
     */
    class PubAdjustEvent{
        public PubAdjustEvent(String as_name, String as_id, double a_money) {

            name = as_name;
            adjust_id  = as_id;
            money_dollar = a_money;

        }

        public String name;
        public String adjust_id;
        public double money_dollar;
    }

    ArrayList<PubAdjustEvent> list_events = new ArrayList<PubAdjustEvent>();
    Activity _activity;

    public PubAdjust( Activity activity ) {

        _activity = activity;

        // The list must be filled before of_track_run_game looks names up.
        of_init_data();

        of_track_run_game();
    }

    public void of_verify( String as_app_token, String as_secret, String as_store, String as_app_id ) {
    }

    public void of_track_moneypay( String as_orderid, String as_itemid ) {

        // An unknown item id reports nothing, not even the generic payment event.
        PubAdjustEvent pae = of_get_by_id( as_itemid );
        if( pae == null ) { return; }

        String orderId = as_orderid;

        // 确认的时候总的付钱事件
        PubAdjustEvent pae_pay = of_get_by_id( "money_pay" );
        // The generic payment event goes first, with the item's dollar price and the order id;
        // of_init_data always registers money_pay.
        AdjustEvent adjustEvent = new AdjustEvent(pae_pay.adjust_id);
        adjustEvent.setRevenue( pae.money_dollar, "USD");
        adjustEvent.setOrderId( orderId );
        Adjust.trackEvent(adjustEvent);

        // 付钱了
        DreamPub.of_umeng_pay_adjust( as_orderid,  as_itemid,    pae.money_dollar);

        // Then the item-specific event, with the same revenue and order id.
        adjustEvent = new AdjustEvent(pae.adjust_id);
        adjustEvent.setRevenue( pae.money_dollar, "USD");
        adjustEvent.setOrderId( orderId );
        Adjust.trackEvent(adjustEvent);

        // 付钱
        of_track( "money_pay_times" );
        SharedPreferences runData = _activity.getSharedPreferences("pub_adjust_count", Context.MODE_PRIVATE);
        // Persisted purchase ordinal: the third purchase stores 3 and reports money_pay_3. Past 8,
        // no event is registered, so of_track drops it.
        long l_money_count = runData.getLong("paymoney_count", 0) + 1;
        SharedPreferences.Editor editor = runData.edit();
        editor.putLong("paymoney_count", l_money_count );
        editor.commit();
        String as_id = "money_pay_" + l_money_count;
        of_track( as_id );

    }

    public void of_track( String as_id ) {

        PubAdjustEvent pae = of_get_by_id( as_id );
        if( pae == null ) { return; }

        AdjustEvent adjustEvent = new AdjustEvent(pae.adjust_id);
        Adjust.trackEvent(adjustEvent);

    }

    public void of_track_facebook( String as_id ) {

        // Only names that begin with facebook_ pass, because indexOf returns 0 only for a prefix
        // match.
        int index = as_id.indexOf("facebook_" );
        if ( index != 0 ) return;

        of_track( as_id );
    }

    /**
     * Streak logic: if the last run was yesterday the streak grows by one, a same-day run keeps
     * it, otherwise it restarts at 1.
     */
    public void of_track_run_game() {

        // run_times is reported on every call, before the streak logic runs.
        of_track( "run_times" );

        long l_today_day_number = DreamPub.of_get_today_number();
        long l_yesterday_day_number = DreamPub.of_get_yesterday_number();

        String as_id = "";
        SharedPreferences runData = _activity.getSharedPreferences("pub_adjust_count", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = runData.edit();

        long l_run_continue_days = runData.getLong("run_continue_days_count", 0);
        long l_run_continue_last_day = runData.getLong("run_continue_last_day", 0);
        long l_max_days = 1;

        // Example: last day yesterday with a count of 4 gives 5; last day today keeps 4; any other
        // last day, including 0 on first launch, gives 1.
        if ( l_run_continue_last_day == l_yesterday_day_number ) {
            l_max_days = 1 + l_run_continue_days;
        } else if ( l_run_continue_last_day == l_today_day_number ) {
            l_max_days = l_run_continue_days;
        }

        as_id = "run_" + l_max_days;
        // The body always ends at break, so it runs once with as_id fixed.
        for( int i = 2;  ; i++) {

            // A run_N flag is set once it fires, so each milestone reports at most once per
            // preferences file. A same-day call has l_max_days equal to the stored count and
            // reports nothing. On first launch run_1 is unregistered, so only its flag is set.
            if ( runData.getBoolean(as_id, false)==false ) {
                // 缓存 run_ day
                if ( l_max_days > l_run_continue_days) {
                    of_track(as_id);
                    editor.putBoolean(as_id, true);
                }
            }

            break;

        }

        // 记录今天
        editor.putLong("run_continue_days_count", l_max_days );
        // Today becomes the reference day for the next launch.
        editor.putLong("run_continue_last_day", l_today_day_number );

        editor.commit();

    }

    public void of_track_coinpay(String as_itemid, Double a_coin_count) {

        // Only coinuse_adjust is accepted, ignoring case.
        if ( as_itemid.equalsIgnoreCase( "coinuse_adjust") == false ) { return; }

        PubAdjustEvent pae = of_get_by_id( as_itemid );
        if( pae == null ) { return; }

        // coin 消耗
        AdjustEvent adjustEvent = new AdjustEvent(pae.adjust_id);
        // The coin amount goes out as revenue in a "coin" currency.
        adjustEvent.setRevenue( a_coin_count, "coin");
        Adjust.trackEvent(adjustEvent);

        // 统计金币消耗
        SharedPreferences runData = _activity.getSharedPreferences("pub_adjust_count", Context.MODE_PRIVATE);
        long l_coin_count = runData.getLong("coinused_count", 0);
        // The long cast truncates any fractional coins in the new total.
        long l_new_coin = (long)( l_coin_count + a_coin_count );
        SharedPreferences.Editor editor = runData.edit();
        editor.putLong("coinused_count", l_new_coin );
        editor.commit();

        // 获得相关金币消耗的其他事件。有可能同时消耗的金币有多个阈值。
        for ( int i = 0; i < list_events.size(); i++ ) {

            String as_name = list_events.get(i).name;
            if ( as_name.indexOf( "coinuse_" ) != 0 ) { continue; }

            // Strips the 8-character coinuse_ prefix. For coinuse_adjust what is left is not a
            // number, and the parse exception is printed and skipped.
            as_name = as_name.substring( 8 );
            try {

                long l_value = Long.parseLong( as_name );
                // Only the first threshold in list order with old < value <= new fires. Example:
                // an old total of 250 plus 300 spent gives 550. 100 is skipped as already passed,
                // 300 fires and the loop stops, so this call does not report 500.
                if( l_coin_count >= l_value ) { continue;}
                if ( l_value <= l_new_coin ) {
                    AdjustEvent adjustEvent2 = new AdjustEvent(list_events.get(i).adjust_id);
                    Adjust.trackEvent(adjustEvent2);
                    break;//有一个阈值超过就可以了
                }

            } catch ( Exception e ) {

                e.printStackTrace();
                continue;

            }

        }

    }

    /**
     * Case-insensitive linear scan that returns the first match, or null when nothing matches.
     */
    PubAdjustEvent of_get_by_id( String as_id ) {

        PubAdjustEvent pae = null;

        for ( int i = 0; i < list_events.size(); i++ ) {
            if ( list_events.get(i).name.equalsIgnoreCase(as_id) ) {
                pae = list_events.get(i);
                break;
            }
        }

        return pae;

    }

    /**
     * Every event name the class can report. The order matters for the coin threshold scan, which
     * meets 100, 300, 500, 1000 and 2000 in that order.
     */
    public void of_init_data() {

        list_events.add( new PubAdjustEvent( "coinuse_adjust", "ykxjrp", 0.0  ));
        list_events.add( new PubAdjustEvent( "coinuse_100", "uhvxkq", 0.0  ));
        list_events.add( new PubAdjustEvent( "coinuse_300", "bybfas", 0.0  ));
        list_events.add( new PubAdjustEvent( "coinuse_500", "qjpbj4", 0.0  ));
        list_events.add( new PubAdjustEvent( "coinuse_1000", "72hhqh", 0.0  ));
        list_events.add( new PubAdjustEvent( "coinuse_2000", "rk3w42", 0.0  ));
        list_events.add( new PubAdjustEvent( "money_pay", "l92exz", 0.0  ));
        list_events.add( new PubAdjustEvent( "money_pay_times", "hnlyo0", 0.0  ));
        list_events.add( new PubAdjustEvent( "money_pay_1", "esufav", 0.0  ));
        list_events.add( new PubAdjustEvent( "money_pay_2", "o30ond", 0.0  ));
        list_events.add( new PubAdjustEvent( "money_pay_3", "go8x3o", 0.0  ));
        list_events.add( new PubAdjustEvent( "money_pay_4", "nzthe6", 0.0  ));
        list_events.add( new PubAdjustEvent( "money_pay_5", "lltlwy", 0.0  ));
        list_events.add( new PubAdjustEvent( "money_pay_6", "tkan7o", 0.0  ));
        list_events.add( new PubAdjustEvent( "money_pay_7", "rhtxtx", 0.0  ));
        list_events.add( new PubAdjustEvent( "money_pay_8", "rli9oa", 0.0  ));
        list_events.add( new PubAdjustEvent( "com.gameone.candywitch.coin100", "z81r4h", 0.99  ));
        list_events.add( new PubAdjustEvent( "com.gameone.candywitch.coin525", "qynwpz", 4.99  ));
        list_events.add( new PubAdjustEvent( "com.gameone.candywitch.coin1100", "clcsbm", 9.99  ));
        list_events.add( new PubAdjustEvent( "com.gameone.candywitch.coin2300", "tqpr5t", 19.99  ));
        list_events.add( new PubAdjustEvent( "com.gameone.candywitch.coin6000", "p7xu7b", 49.99  ));
        list_events.add( new PubAdjustEvent( "com.gameone.candywitch.coin12500", "9u08wr", 99.99  ));
        list_events.add( new PubAdjustEvent( "com.gameone.candywitch.themea0199", "b6m5zy", 1.99  ));
        list_events.add( new PubAdjustEvent( "com.gameone.candywitch.themeb0199", "q6yk1u", 1.99  ));
        list_events.add( new PubAdjustEvent( "com.gameone.candywitch.gift", "49duu3", 4.99  ));
        list_events.add( new PubAdjustEvent( "com.gameone.candywitch.gift0099", "fgn57c", 0.99  ));
        list_events.add( new PubAdjustEvent( "com.gameone.candywitch.gift0999", "3vksjo", 9.99  ));
        list_events.add( new PubAdjustEvent( "com.gameone.candywitch.gift4999", "dta6um", 49.99  ));
        list_events.add( new PubAdjustEvent( "facebook_invite", "2rskfa", 0.0  ));
        list_events.add( new PubAdjustEvent( "facebook_login", "2n91cr", 0.0  ));
        list_events.add( new PubAdjustEvent( "facebook_logout", "2lvgbc", 0.0  ));
        list_events.add( new PubAdjustEvent( "run_times", "etxg2f", 0.0  ));

        // Streak milestones exist for 2 to 15 days; of_track drops any other run_N name.
        list_events.add( new PubAdjustEvent( "run_2", "dxxtby", 0.0  ));
        list_events.add( new PubAdjustEvent( "run_3", "ezx1bk", 0.0  ));
        list_events.add( new PubAdjustEvent( "run_4", "p2bg2h", 0.0  ));
        list_events.add( new PubAdjustEvent( "run_5", "o27775", 0.0  ));
        list_events.add( new PubAdjustEvent( "run_6", "8ejhii", 0.0  ));
        list_events.add( new PubAdjustEvent( "run_7", "visch7", 0.0  ));
        list_events.add( new PubAdjustEvent( "run_8", "1un8qs", 0.0  ));
        list_events.add( new PubAdjustEvent( "run_9", "t82e0j", 0.0  ));
        list_events.add( new PubAdjustEvent( "run_10", "yg9yy2", 0.0  ));
        list_events.add( new PubAdjustEvent( "run_11", "7eiek8", 0.0  ));
        list_events.add( new PubAdjustEvent( "run_12", "nzk21u", 0.0  ));
        list_events.add( new PubAdjustEvent( "run_13", "5vlfgu", 0.0  ));
        list_events.add( new PubAdjustEvent( "run_14", "74icg9", 0.0  ));
        list_events.add( new PubAdjustEvent( "run_15", "i64535", 0.0  ));
        // Within this class, level events are reported only when a caller passes their name to
        // of_track.
        list_events.add( new PubAdjustEvent( "start_level_20", "8u37co", 0.0  ));
        list_events.add( new PubAdjustEvent( "start_level_50", "dqrbnv", 0.0  ));
        list_events.add( new PubAdjustEvent( "start_level_70", "hvqaro", 0.0  ));
        list_events.add( new PubAdjustEvent( "start_level_90", "45fsn0", 0.0  ));
        list_events.add( new PubAdjustEvent( "start_level_110", "9q2dar", 0.0  ));
        list_events.add( new PubAdjustEvent( "start_level_130", "72h21x", 0.0  ));
        list_events.add( new PubAdjustEvent( "start_level_150", "582fns", 0.0  ));
        list_events.add( new PubAdjustEvent( "start_level_170", "2ohcei", 0.0  ));
        list_events.add( new PubAdjustEvent( "start_level_190", "gua8pl", 0.0  ));
        list_events.add( new PubAdjustEvent("succ_level_200", "yo00j0", 0.0));

    }

}

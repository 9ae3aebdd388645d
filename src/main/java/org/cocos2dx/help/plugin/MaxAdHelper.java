/*
 * Sets up one interstitial and one rewarded ad from the AppLovin MAX SDK on the given activity and
 * keeps both preloaded. It reports each shown ad to Adjust, to YFDataAgent and to the game through
 * AppActivity.buyItemOk messages. init_max_ad must run first: it stores the activity and creates
 * both ad objects and the listeners that the other static methods use. The game asks of_can_show_*
 * before calling of_show_*, and the show methods record the page and level that the listeners
 * later attach to their reports. All state is static and shared between the game's calls and the
 * SDK callbacks.
 */
package org.cocos2dx.help.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.zenratra.sdk.dataacqu.YFDataAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.cpp.AppActivity;

public class MaxAdHelper {

	/**
	 * Set by init_max_ad; the show, inter-check and save methods return early while it is null.
	 */
	public static Activity _activity;
	public static MaxInterstitialAd interObj;
	public static MaxRewardedAd rewardObj;
	/**
	 * Failure counts since the last successful load; the rewarded count also sets the retry delay.
	 */
	public static int m_reward_reload_count = 0;
	public static int m_inter_reload_count = 0;
	/**
	 * Set when a rewarded video plays to its end and cleared after each reward callback, so
	 * onUserRewarded can tell a finished view from an unfinished one.
	 */
	public static boolean b_video_rewarded = false;
	/**
	 * Page and level of the latest show request, copied into the reports of the ad that request
	 * shows.
	 */
	public static String m_current_video_page = "";
	public static long m_current_level = 0;
	public static String m_current_interstitial_page = "";
	/**
	 * Set to 1 when an interstitial show is requested; of_can_show_inter clears it when it refuses
	 * once.
	 */
	public static int m_inter_just_played = 0;
	public static final String CACHE_FILE_NAME = "cache_file_name";
	public static final String CACHE_FILE_KEY_INTERSTITIAL_PLAY_TIME = "cache_file_key_interstitial_play_time";
	/**
	 * Adjust event token used for every per-impression event in this class.
	 */
	public static final String ADJUST_LTV_TOKEN = "yz2dme";

	public static void init_max_ad(Activity activity) {

		_activity = activity;
		// Reset so the first interstitial check after start is not refused.
		m_inter_just_played = 0;

		Log.d("maxadlog", "init_max_ad");

		// Interstitial Ad
		interObj = new MaxInterstitialAd( "YOUR_INTERSTITIAL_AD_UNIT_ID", activity );
		// Each close or display failure loads the next interstitial at once, so one is normally
		// ready for the next check.
		MaxAdListener interstitialAdListener = new MaxAdListener()
		{
			@Override
			public void onAdLoaded(MaxAd maxAd)
			{
				Log.d("maxadlog", "[inter] onAdLoaded" );
				// A successful load lets the next failures retry again.
				m_inter_reload_count = 0;
			}

			@Override
			public void onAdDisplayed(MaxAd maxAd)
			{
				Log.d("maxadlog", "[inter] onAdDisplayed. maxAd=" + maxAd );
				try {

					String s_network = maxAd.getNetworkName();
					// Renames one network label for the event and the game message; the revenue
					// report below still uses the raw network name.
					if( "Liftoff+Monetize".equals(s_network) ){
						s_network = "vungle";
					}
					AdjustEvent adjustEvent = new AdjustEvent(ADJUST_LTV_TOKEN);
					adjustEvent.addCallbackParameter("ad_pid", maxAd.getNetworkPlacement());
					adjustEvent.addCallbackParameter("ad_adtype", "interstitial");
					adjustEvent.addCallbackParameter("ad_adnet", s_network);
					adjustEvent.addCallbackParameter("ad_page", m_current_interstitial_page);
					adjustEvent.addCallbackParameter("ad_event", "1");
					// Seconds since the epoch, cast to int and sent as text.
					adjustEvent.addCallbackParameter("ad_date", ((int)( System.currentTimeMillis() / 1000) ) + "" );
					adjustEvent.addCallbackParameter("level_model", "");
					adjustEvent.addCallbackParameter("level_id", m_current_level + "" );
					Adjust.trackEvent(adjustEvent);
					String as_ad_info = maxAd.getNetworkPlacement() + ":interstitial:" + s_network + ":" + m_current_interstitial_page;
					// Tells the game an ad was shown, formatted as
					// ON_AD_SHOW:placement:interstitial:network:page.
					AppActivity.buyItemOk( "ON_AD_SHOW:" + as_ad_info );

					Map<String, Object> parametersInter = new HashMap<>();
					parametersInter.put("ad_count_all", 1);
					parametersInter.put("ad_count_interstitial", 1);
					// Adds 1 to the user's total and interstitial ad counters.
					YFDataAgent.trackUserAdd(parametersInter);

					// 上报
					String s_adnet=maxAd.getNetworkName();

					if(s_adnet.equalsIgnoreCase("facebook")){s_adnet="facebook";}

					if(s_adnet.equalsIgnoreCase("admob")){
					}

					// Revenue for this impression as MAX reports it, sent to Adjust in USD with
					// the raw network, unit and placement.
					double revenue_value = maxAd.getRevenue();

					AdjustAdRevenue adJustRevenue = new AdjustAdRevenue("applovin_max_sdk");
					adJustRevenue.setRevenue(revenue_value, "USD");
					adJustRevenue.setAdRevenueNetwork(maxAd.getNetworkName());
					adJustRevenue.setAdRevenueUnit(maxAd.getAdUnitId());
					adJustRevenue.setAdRevenuePlacement(maxAd.getPlacement());
					Adjust.trackAdRevenue(adJustRevenue);

				} catch (Exception e) {
					// Any failure while reporting is printed and swallowed, so the callback still
					// returns normally.
					e.printStackTrace();
				}
			}

			@Override
			public void onAdHidden(MaxAd maxAd)
			{
				Log.d("maxadlog", "[inter] onAdHidden" );
				// Preload the next interstitial as soon as this one closes.
				interObj.loadAd();
			}

			@Override
			public void onAdClicked(MaxAd maxAd)
			{
				Log.d("maxadlog", "[inter] onAdClicked" );
			}

			@Override
			public void onAdLoadFailed(String s, MaxError maxError)
			{
				// s is the ad unit id
				Log.d("maxadlog", "[inter] onAdLoadFailed. s=" + s + ", maxError=" + maxError.toString()  );
				// Counts failures since the last successful load; after four in a row no further
				// reload is started from here.
				m_inter_reload_count++;
				// Example: failures one, two and three each reload at once; the fourth raises the
				// count to 4 and nothing reloads until onAdLoaded resets the count.
				if ( m_inter_reload_count <= 3 ) {
					interObj.loadAd();
				}
			}

			@Override
			public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError)
			{
				Log.d("maxadlog", "[inter] onAdDisplayFailed" );
				interObj.loadAd();
			}
		};
		interObj.setListener( interstitialAdListener );
		interObj.loadAd();

		//////////////
		rewardObj = MaxRewardedAd.getInstance( "YOUR_REWARDED_AD_UNIT_ID", activity);
		// The numbers in the log tags give the expected callback order: displayed, started,
		// completed, rewarded, hidden.
		MaxRewardedAdListener rewardAdListener = new MaxRewardedAdListener()
		{
			@Override
			public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {

				Log.d("maxadlog", "[reward] 4 onUserRewarded. maxAd=" + maxAd + ", maxReward=" + maxReward  );
				// The flag set by onRewardedVideoCompleted selects success (state 1,
				// VIDEO_PLAY_SUCC) or cancel (state 2, VIDEO_PLAY_CANCEL).
				if ( b_video_rewarded ) {
					AppActivity.buyItemOk( "VIDEO_PLAY_SUCC");//奖励成功
					DreamPub.il_vedio_state = 1 ;
				} else {
					AppActivity.buyItemOk( "VIDEO_PLAY_CANCEL");//奖励失败。
					DreamPub.il_vedio_state = 2 ;
				}
				// Cleared so that the next video starts out unrewarded.
				b_video_rewarded = false;
				rewardObj.loadAd();
			}

			@Override
			public void onRewardedVideoStarted(MaxAd maxAd) {
				Log.d("maxadlog", "[reward] 2 onRewardedVideoStarted" );
			}

			// 视频播放完成
			@Override
			public void onRewardedVideoCompleted(MaxAd maxAd) {
				Log.d("maxadlog", "[reward] 3 onRewardedVideoCompleted" );
				b_video_rewarded = true;
			}

			@Override
			public void onAdLoaded(MaxAd maxAd)
			{
				Log.d("maxadlog", "[reward] onAdLoaded" );
				m_reward_reload_count = 0;
			}

			@Override
			public void onAdDisplayed(MaxAd maxAd)
			{
				Log.d("maxadlog", "[reward] 1 onAdDisplayed" );
			}

			@Override
			public void onAdHidden(MaxAd maxAd)
			{
				Log.d("maxadlog", "[reward] 5 onAdHidden. maxAd=" + maxAd );
				// The reload runs before the reporting, so an exception in reporting cannot block
				// it.
				rewardObj.loadAd();
                try {
                    String s_network = maxAd.getNetworkName();
					if( "Liftoff+Monetize".equals(s_network) ){
						s_network = "vungle";
					}
                    AdjustEvent adjustEvent = new AdjustEvent(ADJUST_LTV_TOKEN);
					adjustEvent.addCallbackParameter("ad_pid", maxAd.getNetworkPlacement());
                    adjustEvent.addCallbackParameter("ad_adtype", "video");
                    adjustEvent.addCallbackParameter("ad_adnet", s_network);
                    adjustEvent.addCallbackParameter("ad_page", m_current_video_page);
                    adjustEvent.addCallbackParameter("ad_event", "1");
                    adjustEvent.addCallbackParameter("ad_date", ((int)( System.currentTimeMillis() / 1000) ) + "" );
                    adjustEvent.addCallbackParameter("level_model", "");
                    adjustEvent.addCallbackParameter("level_id", m_current_level + "" );
                    Adjust.trackEvent(adjustEvent);
                    // Unlike the interstitial message, this one uses the ad unit id and the raw
                    // network name.
                    String as_ad_info = maxAd.getAdUnitId() + ":video:" + maxAd.getNetworkName() + ":" + m_current_video_page;
                    AppActivity.buyItemOk( "ON_AD_SHOW:" + as_ad_info );

                    Map<String, Object> parametersVideo = new HashMap<>();
                    parametersVideo.put("ad_count_all", 1);
                    parametersVideo.put("ad_count_video", 1);
                    YFDataAgent.trackUserAdd(parametersVideo);

					double revenue_value = maxAd.getRevenue();
					AdjustAdRevenue adJustRevenue = new AdjustAdRevenue("applovin_max_sdk");
					adJustRevenue.setRevenue(revenue_value, "USD");
					adJustRevenue.setAdRevenueNetwork(maxAd.getNetworkName());
					adJustRevenue.setAdRevenueUnit(maxAd.getAdUnitId());
					adJustRevenue.setAdRevenuePlacement(maxAd.getPlacement());
					Adjust.trackAdRevenue(adJustRevenue);
					String s_adnet=maxAd.getNetworkName();
					if(s_adnet.equalsIgnoreCase("facebook")){s_adnet="facebook";}
					if(s_adnet.equalsIgnoreCase("admob")){
					}

                } catch (Exception e) {
                    e.printStackTrace();
                }
			}

			@Override
			public void onAdClicked(MaxAd maxAd)
			{
				Log.d("maxadlog", "[reward] onAdClicked" );
			}

			@Override
			public void onAdLoadFailed(String s, MaxError maxError)
			{
				Log.d("maxadlog", "[reward] onAdLoadFailed. s=" + s + ", maxError=" + maxError.toString() + ". retryAttempt=" + m_reward_reload_count );
				m_reward_reload_count++;

//				Now retry after exponentially longer delays.
				long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min( 6, m_reward_reload_count ) ) );
				// A no-argument Handler posts to the looper of the thread that runs this callback.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run()
					{
						rewardObj.loadAd();
					}
				}, delayMillis);
			}

			@Override
			public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError)
			{
				Log.d("maxadlog", "[reward] onAdDisplayFailed maxAd=" + maxAd + ", maxError=" + maxError );
				// A failed display still reloads and tells the game that no reward was earned.
				rewardObj.loadAd();
				AppActivity.buyItemOk( "VIDEO_PLAY_CANCEL");//奖励失败。
				DreamPub.il_vedio_state = 2 ;
			}

		};
		rewardObj.setListener( rewardAdListener );
		rewardObj.loadAd();

	}

    public static boolean of_can_show_video(String as_page) {

        // Only the loaded state decides; the page is logged but not used.
        if ( rewardObj.isReady() ) {
            Log.d("maxadlog", "of_can_show_video as_page=" + as_page + " [true] " );
            return true;
        }

		Log.d("maxadlog", "of_can_show_video as_page=" + as_page + " [false]" );
        return false;
    }

    public static void of_show_video(String as_page, long a_level) {
		if ( _activity==null) { return;}

		m_current_video_page = as_page;
		m_current_level =a_level;
		// The page and level are stored before showAd is posted to the UI thread, so the display
		// and hide callbacks report them.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				rewardObj.showAd();
			}
		});

	}

    public static boolean of_can_show_inter(String as_page, long a_level) {

		boolean b_can_show = false;
		// Checks run in order: setup, ad loaded, level bypass, then the just-played flag.
		if ( _activity==null) { return b_can_show;}
		if ( interObj == null) { return b_can_show;}
		if ( interObj.isReady() == false ) {
			Log.d("maxadlog", "of can show inter isReady()=false. page=" + as_page );
			return false;
		}

		// 等级大于某一值了，就不限制了
		if( a_level >= 50 ) {
			// From level 50 up, a ready ad is always allowed, whatever the flag says.
			Log.d("maxadlog", "of can show inter return true. isReady()=true, page=" + as_page + ", level=" + a_level  );
			return true;
		}
		// 上次是播放了的，这次就不了了。避免连续播放。
		if ( m_inter_just_played==1 ) {

			// Example below level 50: show, then a check is refused and clears the flag, then the
			// next check is allowed. So after each show, only every other check passes.
			Log.d("maxadlog", "of can show inter return false. isReady()=true, page=" + as_page + ", level=" + a_level + ", m_inter_just_played=" + m_inter_just_played  );

			m_inter_just_played = 0;
			return false;

		}

		Log.d("maxadlog", "of can show inter return true. isReady()=true, page=" + as_page + ", level=" + a_level + ", m_inter_just_played=" + m_inter_just_played  );

		return true;
    }

    public static void of_show_inter(String as_page, long a_level) {
		if ( _activity==null) { return;}

		m_current_interstitial_page = as_page;
		m_current_level = a_level;

		// Set before the show is posted, so the next check below level 50 refuses once.
		m_inter_just_played = 1;

		// Interstitial Ad
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				interObj.showAd();
			}
		});

	}

	/**
	 * Stores the current time under CACHE_FILE_KEY_INTERSTITIAL_PLAY_TIME in a private preferences
	 * file named by as_id.
	 */
	public static void of_save_file( String as_id, String as_page) {
		if ( _activity==null) { return;}

		Log.d("maxadlog", "save file. filename=" + as_id + " page=" + as_page );

		long l_time = System.currentTimeMillis();

        SharedPreferences preferences = _activity.getSharedPreferences(as_id, Context.MODE_PRIVATE);

        // 历史时间
        long l_saved_time = preferences.getLong(CACHE_FILE_KEY_INTERSTITIAL_PLAY_TIME, 0);

        // 存储
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(CACHE_FILE_KEY_INTERSTITIAL_PLAY_TIME, l_time );
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

}

/*
 * Connects game code to Android services and to ad, analytics, payment and leaderboard SDKs
 * through static methods. These methods share the Activity in _activity and a few static flags. Ad
 * queries return 1 or 0 as long, and most return 0 while ib_noad is set. Ad display calls either
 * post to the UI thread or start a new thread that prepares its own Looper. The no-ads flag,
 * highest level, push times and reported order ids are saved in SharedPreferences, and each write
 * uses commit. _activity and the helper objects (_pay, _facebook, _adjust, _google_leader) must be
 * assigned before the methods that use them. of_umeng_start must run before of_oriad_play shows
 * anything, and of_read_max_level should run before of_set_max_level.
 */
package org.cocos2dx.help.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.common.util.PubGooglePay;
import com.valtedor.lib.ExitListener;
import com.valtedor.lib.SDKAgent;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DreamPub {
	/**
	 * Nearly every method uses this Activity for contexts, SharedPreferences and UI-thread
	 * posting. Many methods return early when it is null, but the preference, language, device id
	 * and analytics methods use it without a check.
	 */
	public static Activity _activity = null;
    public static PubGoogleLeaderboard _google_leader = null;
    public static PubGooglePay _pay = null;
    public static PubFacebook _facebook = null;
    public static PubAdjust _adjust = null;
    
	
    
	public static String _string_unlock_all = "false";

	/**
	 * Placement name that of_oriad_play passes to SDKAgent.showNative.
	 */
	public static String pub_page_oriad=null;
	/**
	 * Placement name used by the native availability check and by video checking and playback.
	 */
	public static String pub_page_all=null;
	/**
	 * Set by of_umeng_start; until then of_oriad_play returns without showing anything.
	 */
	public static boolean ib_started = false;
	/**
	 * Latches true on the first banner request, so while it stays true of_banner asks the SDK no
	 * more than once. of_oriad_hide shows the banner again directly, without going through this
	 * flag.
	 */
	public static boolean ib_show_banner = false;
	
	
    
	
    ////////////////////////////common/////////////////////////////////////
			public static void of_banner()
    		{
    			// Returns early both when ads are switched off and when a banner has already been
    			// requested.
    			if(ib_noad || ib_show_banner)
    			{
    				return ;
    			}
    			try
    			{
    				if(!ib_noad)
    				{
    					// The flag is set before the SDK call, so if showBanner throws, later
    					// calls still stop at the guard above and do not retry.
    					ib_show_banner = true;
    					SDKAgent.showBanner(_activity);
    				}
        		}
        		catch(Exception e)
        		{
    				e.printStackTrace();					
        		}
    			
    			
    		}
		
		/**
		 * Delegates to CPier; of_encode_long below is its counterpart.
		 */
		public static long of_decode_long(String as_input)
		{
			return CPier.of_decode_long(as_input);
		}
		public static String of_encode_long(long ll_data)
		{
			return CPier.of_encode_long(ll_data);
		}
		public static void of_exit()
		{
			if(_activity==null){return;}
			else
			{
				// Looper.prepare gives this new thread a message queue before the SDK call.
				// Looper.loop afterwards keeps the thread running and processing that queue.
				new Thread(){        
					public void run() {
						Looper.prepare();
						SDKAgent.showExit(
								_activity,
								new ExitListener() {
								// Declining does nothing here; only onExit hands control to
								// SDKAgent.exit.
								public void onNo() {
								}

								public void onExit() {
									SDKAgent.exit(_activity);
											}
								}
							);
						Looper.loop();
					}}.start();
				}
		}
		/**
		 * These Facebook wrappers forward to _facebook, which must be assigned first. Invite,
		 * login and logout also log a usage event through of_umeng_use.
		 */
		public static String of_facebook_get_user_pic()
		{
			return _facebook.of_get_user_pic();
		}
		public static void of_facebook_invite()
		{
			_facebook.of_invite();
            DreamPub.of_umeng_use("facebook_invite",1,1);
		}
		public static void of_facebook_invite_do()
		{
			_facebook.of_invite_do();
		}
		public static long of_facebook_is_logined()
		{
			return _facebook.of_is_logining();			
		}
		public static void of_facebook_login()
		{
			_facebook.of_login();
            DreamPub.of_umeng_use("facebook_login",1,1);
		}
		public static void of_facebook_logout()
		{
			_facebook.of_logout();
            DreamPub.of_umeng_use("facebook_logout", 1, 1);
		}
		public static long of_game_unlock_all()
		{
			   // Result is 1 when the application meta-data in the manifest holds GameUnlockAll as
			   // true, and 0 when the activity or meta-data is missing.
			   long ll_ret = 0;
			   if(_activity==null){ll_ret = 0;}
			   else
			   {
				   try{
					   	Context mContext = _activity.getApplication() ;
					    PackageManager pm = mContext.getPackageManager() ;
					    ApplicationInfo ai = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA) ;
					    Bundle bundle = null;
					    if (ai != null)
					    {
					    	bundle = ai.metaData;
					    }
					    
					    if(bundle !=null)
					    {
			              	// Bundle.getBoolean yields false for an absent key, so an unset flag
			              	// counts as 0.
			              	if(bundle.getBoolean("GameUnlockAll") ==true)
			              	{
			              		ll_ret = 1;
			              	}
			              	else
			              	{
			              		ll_ret = 0;
			              	}
			              	
			              	// getString returns null when APP_KEY is absent, and equalsIgnoreCase
			              	// on it then throws. The catch only logs this, so ll_ret keeps the
			              	// value set just above.
			              	String string_app_key = bundle.getString("APP_KEY");
			              	if(string_app_key.equalsIgnoreCase(""))
			              	{
			              		ll_ret ++;
			              		ll_ret --;
			              	}
			              	
					    }
					    else
					    {
					    	ll_ret = 0;
					    }

				   }
				   catch(Exception e)
				   {
					   e.printStackTrace();
				   }
			   }
			   return ll_ret;
		}
		
		public static Activity of_get_activity()
		{
			return _activity;
		}
		public static long of_get_current_time_seconds()
		{
            // Whole seconds since the Unix epoch, truncated by the integer division;
            // of_save_push_time builds its absolute times from this value.
            long vl_begin = System.currentTimeMillis()/1000L;
            return vl_begin;
		}
		/**
		 * "000000" serves both as the marker for an unfilled cache and as the fallback value.
		 */
		private static String device_id="000000";
		
		public static String of_get_device_id()
		{
			// Only a cached real id skips the telephony lookup. When the lookup gives null or
			// fewer than six characters, the sentinel is stored again, so each later call repeats
			// the lookup. Example: an id of "1234" fails the length test and "000000" is returned.
			if(device_id.equals("000000"))
			{
				TelephonyManager TelephonyMgr = (TelephonyManager)_activity.getSystemService(Context.TELEPHONY_SERVICE);
				device_id = TelephonyMgr.getDeviceId();
				if(device_id==null)
				{
					device_id = "000000";
				}
				if(device_id.length()<6)
				{
					device_id = "000000";
				}
			}
			return device_id;
		}
		public static long of_get_full_ad_radio()
		{
			// Constant result with no input.
			return 3;
		}
		
		public static String of_get_language()
		{
			Locale mLocale = _activity.getResources().getConfiguration().locale;
			
			String sysLanguage = mLocale.getLanguage();
			String sysLocale = mLocale.toString();
			// Full locale strings are tested first so the two Chinese variants are told apart.
			// Other Chinese locales, such as zh_HK, match none of the language tests below and end
			// up as "en".
			if(sysLocale.equalsIgnoreCase("zh_CN"))
			{
				return "zh";
			}
			else if(sysLocale.equalsIgnoreCase("zh_TW"))
			{
				return "fq";
			}
			else if(sysLanguage.equalsIgnoreCase("ja"))
			{
				return "ja";
			}
			else if(sysLanguage.equalsIgnoreCase("de"))
			{
				return "de";
			}
			else if(sysLanguage.equalsIgnoreCase("ko"))
			{
				return "ko";
			}
			else if(sysLanguage.equalsIgnoreCase("fr"))
			{
				return "fr";
			}
			else if(sysLanguage.equalsIgnoreCase("th"))
			{
				return "th";
			}
			else if(sysLanguage.equalsIgnoreCase("es"))
			{
				return "es";
			}
			else if(sysLanguage.equalsIgnoreCase("pt"))
			{
				return "pt";
			}
			else if(sysLanguage.equalsIgnoreCase("ru"))
			{
				return "ru";
			}
			else
			{
				return "en";
			}
		}
		public static long of_get_today_number()
		{
			// Time.month counts from 0, hence the 1+. The result packs the date as yyyyMMdd digits
			// in one number; for example, month index 2 and day 5 add 305 to year*10000.
			Time vt=new Time();
	        vt.setToNow();
			return  vt.year*10000+
					(1+vt.month)*100+
					vt.monthDay;
			
			
		}
		public static long of_get_yesterday_number()
		{
            Date dt=new Date();
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(dt);
            calendar.add(Calendar.DATE,-1);//整数往后推,负数往前移动
            dt=calendar.getTime();   //这个时间就是日期往前推一天的结果
            // Uses the same yyyyMMdd digits as of_get_today_number, so the two results compare
            // directly. Calendar.add handles month and year rollover, so on the first of a month
            // the result is the last day of the previous month.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            long ldt = Long.parseLong(sdf.format(dt));

            return ldt;

		}
		
		/**
		 * In-memory no-ads switch, loaded by of_noad_read and set by of_noad_set. When true, most
		 * availability checks return 0 and the banner and full-screen ad calls return early.
		 */
		public static boolean ib_noad = false;
	    /**
	     * Reports 1 when the SDK has a gift interstitial ready. It reports 0 otherwise, including
	     * when ads are off or the SDK call throws.
	     */
	    public static long of_gift_ad_can_play()
	    {
	    	if(ib_noad)
	    	{
	    		return 0;
	    	}

	        try
            {
                int li_ret = 0;
                // Asks about the same "gift" placement that of_gift_ad_play shows.
                boolean lb_ret = SDKAgent.hasInterstitialGift("gift");
                if(lb_ret)
                {
                    li_ret = 1;
                }
                else
                {
                    li_ret = 0;
                }
                Log.d("ori_ad_facebook", "ori_ad_facebook  AGENT.of_gift_ad_can_play(); ret = " + li_ret);
                return li_ret;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return 0;
            }
	    }

	    public static void of_gift_ad_play()
	    {
			if(_activity==null){return;}
			// The SDK call is posted to the UI thread, so this method can be called from any
			// thread; it does not test ib_noad.
			_activity.runOnUiThread(new Runnable(){
				public void run()
				{
					Log.d("ori_ad_facebook", "ori_ad_facebook AGENT.showGiftAd(_activity );  begin;");
					SDKAgent.showInterstitialGift("gift");
					Log.d("ori_ad_facebook", "ori_ad_facebook AGENT.showGiftAd(_activity );  end;");
				}
			});
	    }

		
		/**
		 * Same 1/0 contract as of_gift_ad_can_play, here for the SDK's "more" content.
		 */
		public static long of_more_can_play()
		{
			if(ib_noad)
			{
	    		return 0;
	    	}
			try{
				int li_ret = 0;
				boolean lb_ret = SDKAgent.hasMore();
                if(lb_ret)
                {
                    li_ret = 1;
                    Log.d("ori_ad_facebook", "ori_ad_facebook  AGENT.hasMore() = true");
                }
                else {
                    Log.d("ori_ad_facebook", "ori_ad_facebook  AGENT.hasMore() = false");
                    li_ret = 0;
                }

                return li_ret;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return 0;
            }

		}	
		/**
		 * Same 1/0 contract, for offers; of_offer_show displays them.
		 */
		public static long of_offer_has()
		{
	    	if(ib_noad)
	    	{
	    		return 0;
	    	}
	    	try{
	    		int li_ret = 0;
	    		boolean lb_ret = SDKAgent.hasOffer();
	    		if(lb_ret)
	    		{
	    			li_ret = 1;
					Log.d("ori_ad_facebook", "ori_ad_facebook  SDKAgent.hasOffer() = true");
	    		}
	    		else {
					Log.d("ori_ad_facebook", "ori_ad_facebook  SDKAgent.hasOffer() = false");
					li_ret = 0;
	    		}
	    		return li_ret;
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    		return 0;
	    	}	    	
		}

		/**
		 * Checks native availability under pub_page_all, while of_oriad_play shows under
		 * pub_page_oriad. If the placement is still null, null is passed to the SDK as is.
		 */
		public static long of_oriad_can_play()
		{
	    	if(ib_noad)
	    	{
	    		return 0;
	    	}
	    	try{
	    		int li_ret = 0;
	    		boolean lb_ret = SDKAgent.hasNative(pub_page_all);
	    		if(lb_ret)
	    		{
	    			li_ret = 1;
	    		}
	    		else {
	    			li_ret = 0;
	    		}
	    		Log.d("ori_ad_facebook", "ori_ad_facebook  AGENT.getNativeLoaded(); ret = "+li_ret);
	    		return li_ret;
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    		return 0;
	    	}

		}	 
		
	    /**
	     * Returns 1 on every call; nothing in the try block throws.
	     */
	    public static long of_oriad_can_play_with_full()
	    {
	    	try{
	    		int li_ret = 1;
	    		Log.d("ori_ad_facebook", "ori_ad_facebook  AGENT.getNativeWithNgs(); ret = "+li_ret);
	    		return li_ret;
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    		return 1;
	    	}
	    }
	    
	    /**
	     * Same 1/0 contract, for the icon ad.
	     */
	    public static long of_iconad_can_play()
	    {
	    	if(ib_noad)
	    	{
	    		return 0;
	    	}
	    	try{
	    		int li_ret = 0;
	    		boolean lb_ret =SDKAgent.hasIcon();
	    		if(lb_ret)
	    		{
					li_ret = 1;
					Log.d("ori_ad_facebook", "ori_ad_facebook  AGENT.getDevAdSwitch() = true");
	    		}
	    		else {
					li_ret = 0;
					Log.d("ori_ad_facebook", "ori_ad_facebook  AGENT.getDevAdSwitch() = false");
	    		}
	    		return li_ret;
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    		return 0;
	    	}
	    }
	    /**
	     * Hides the icon ad on the UI thread; SDK exceptions are logged and swallowed.
	     */
	    public static void of_iconad_hide()
		{
			if(_activity==null){return;}
			_activity.runOnUiThread(new Runnable(){
				public void run()
				{

					try
					{
						Log.d("ori_ad_facebook", "ori_ad_facebook  AGENT.hideIcon_begin  ");
						SDKAgent.hideIcon(_activity);
						Log.d("ori_ad_facebook", "ori_ad_facebook  AGENT.hideIcon_end ");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			});
		}
	    /**
	     * Forwards a click on the icon ad to the SDK on the UI thread, catching any exception.
	     */
	    public static void of_iconad_play()
	    {
			if(_activity==null){return;}
			_activity.runOnUiThread(new Runnable(){
				public void run()
				{

					try
					{
						Log.d("ori_ad_facebook", "ori_ad_facebook AGENT.devAdClick() begin;");
						SDKAgent.iconClick();
						Log.d("ori_ad_facebook", "ori_ad_facebook AGENT.devAdClick() end;");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			});

	    }
	    
	    
	
	    public static void of_iconad_show(long x,long y,long w,long h)
	    {
	    }
			public static void of_mail()
			{
				if(_activity==null){return;}
				else
				{
					new Thread(){        
						public void run() {
							Looper.prepare();

				            // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to apps
				            // that handle mailto; recipient, subject and body come from the
				            // extras.
				            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
				            emailIntent.setData(Uri.parse("mailto:"));
				            emailIntent.putExtra(Intent.EXTRA_EMAIL ,  new String[]{"support@mail.example"});
				            emailIntent.putExtra(Intent.EXTRA_SUBJECT, _activity.getApplicationInfo().name);
				            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				            _activity.startActivity(Intent.createChooser(emailIntent, "Choose Email Client"));  
							Looper.loop();
						}}.start();		
				}       
			}
			/**
			 * Purchases go through _pay, which must be assigned first; this method returns nothing
			 * about the outcome.
			 */
			public static void of_money_buy1(String product)
			{
				_pay.of_buy(product);
			}
			
			public static void of_more()
			{
				if(_activity==null){return;}
				else
				{
					new Thread(){        
						public void run() {
							Looper.prepare();
							// Shows the "more" content only when the SDK reports it ready; ib_noad
							// is not consulted.
							boolean lb_ret = SDKAgent.hasMore();
							if(lb_ret)
							{
								SDKAgent.showMore();
							}
							Looper.loop();
			            	
						}}.start();		
				}       
			}


			
			/**
			 * Copies the saved no-ads flag into ib_noad. ib_noad starts false, so this must run
			 * before the ad methods for a bought no-ads state to take effect.
			 */
			public static void of_noad_read()
			{
		        SharedPreferences settings=_activity.getSharedPreferences("pub_config_1",Context.MODE_PRIVATE);
		        boolean lb_noad = settings.getBoolean("pub_noad", false);
		        ib_noad = lb_noad;
			}
			/**
			 * Sets the flag in memory at once and saves it with commit, which writes
			 * synchronously. A banner already on screen stays, because nothing here hides it.
			 */
			public static void of_noad_set()
			{
				ib_noad = true;
		        SharedPreferences settings=_activity.getSharedPreferences("pub_config_1",Context.MODE_PRIVATE);
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putBoolean("pub_noad", true); 
		        editor.commit();
		        of_toast("It will no ads when open game again.");
			}
			
			public static void of_offer_show()
			{
				if(_activity==null){return;}
				// Shows offers on the UI thread, catching and logging any SDK exception; ib_noad
				// is not tested.
				_activity.runOnUiThread(new Runnable(){
					public void run()
					{

						try
						{
							Log.d("ori_ad_facebook", "ori_ad_facebook SDKAgent.showOffer(_activity); begin;");
							SDKAgent.showOffer();
							Log.d("ori_ad_facebook", "ori_ad_facebook SDKAgent.showOffer(_activity); end;");
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

					}
				});

			}	    
			/**
			 * Reverses of_oriad_play: it hides the native ad, shows the banner again unless ads
			 * are off, then clears ib_oriad_playing. If the SDK throws before that last step, the
			 * flag stays true.
			 */
			public static void of_oriad_hide()
			{
				if(_activity==null){return;}
				_activity.runOnUiThread(new Runnable(){
					public void run()
					{

						try
						{
							Log.d("ori_ad_facebook", "ori_ad_facebook  AGENT.nativeAdHide()  begin;");							
							SDKAgent.hideNative(_activity);
							if (!ib_noad) {
								SDKAgent.showBanner(_activity);
							}
							Log.d("ori_ad_facebook", "ori_ad_facebook  AGENT.nativeAdHide()  end;");
							ib_oriad_playing = false;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

					}
				});

			}
			/**
			 * Set true after of_oriad_play's SDK call returns, and back to false after
			 * of_oriad_hide's.
			 */
			static boolean ib_oriad_playing = false;
			/**
			 * Coordinates arrive as long and are narrowed by int casts, which keep the low 32
			 * bits; ordinary pixel values pass unchanged.
			 */
			public static void of_oriad_play(final long x1,final long y1,final long w1,final long h1)
			{
				if(!ib_started){return;}
				if(_activity==null){return;}
				_activity.runOnUiThread(new Runnable(){
					public void run()
					{

						try
						{
			        		int w = (int)w1;
							int h = (int)h1;
							int x = (int)x1;
							int y = (int)y1;
			        		Display d = _activity.getWindowManager().getDefaultDisplay(); 
			        		// lb_hide_fat compares the display's pixel width-to-height ratio with
			        		// a fixed threshold and is only written to the log. The banner is
			        		// hidden in every case before the native ad is shown.
			        		boolean lb_hide_fat = (float)d.getWidth()/d.getHeight()>0.600125;
							SDKAgent.hideBanner(_activity);
			        		
							Log.d("ori_ad_facebook", "ori_ad_facebook AGENT.hideBanner(_activity); lb_hide_fat = "+lb_hide_fat);							
							
							Log.d("ori_ad_facebook", "ori_ad_facebook  AGENT.nativeAdShow_begin( "+w+" , "+h+" , "+x+" , "+y+" );");
							// The SDK receives width, height, x, y, while this method takes x, y,
							// width, height.
							SDKAgent.showNative(_activity,w,h,x,y, pub_page_oriad);
							Log.d("ori_ad_facebook", "ori_ad_facebook  AGENT.nativeAdShow_end( "+w+" , "+h+" , "+x+" , "+y+" );");
							ib_oriad_playing = true;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

					}
				});

			}
			public static void of_pause_game()
			{

			}
			public static void of_rate()
			{
				if(_activity==null){return;}
				else
				{
					new Thread(){        
						public void run() {
							Looper.prepare();

				            // The market URI points at this app's own package. When no app handles
				            // it, the ActivityNotFoundException is caught and only logged.
				            final Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+_activity.getPackageName()));

				            try {
				            	_activity.startActivity(intent);
				            } catch (ActivityNotFoundException e) {
				            	e.printStackTrace();
				            }

							Looper.loop();
						}}.start();		
				}

			}
			/**
			 * In-memory copy of the "max_level" preference; it stays 0 until of_read_max_level
			 * runs.
			 */
			public static long il_max_level = 0;
			
			public static void of_read_max_level()
			{
				
		        SharedPreferences settings=_activity.getSharedPreferences("pub_config_1",Context.MODE_PRIVATE);
		        long ll_max_level = settings.getLong("max_level", 0);
		        il_max_level = ll_max_level;
		        
			}
			public static void of_resume_game()
			{

			}
			
			public static void of_save_push_time(long pushTime0,long pushTime1,long pushTime2)
			{
	           // Each push delay is in seconds from now and becomes an absolute epoch second; a
	           // delay of 0 or less stores 0. Example: with now at 1000, pushTime0 of 3600 gives
	           // time_life 4600, and pushTime1 of -1 gives time_tiger 0.
	           long vl_begin = of_get_current_time_seconds();
	           
	           long vl_time_life = 0;
	           if(pushTime0>0)
	           {
	        	   vl_time_life = vl_begin + pushTime0;
	           }
	           else
	           {
	        	   vl_time_life = 0;
	           }
	           
	           long vl_time_tiger = 0;
	           if(pushTime1>0)
	           {
	        	   vl_time_tiger = vl_begin + pushTime1;
	           }
	           else
	           {
	        	   vl_time_tiger = 0;
	           }
	           
	           long vl_time_discount = 0;
	           if(pushTime2>0)
	           {
	        	   vl_time_discount = vl_begin + pushTime2;
	           }
	           else
	           {
	        	   vl_time_discount = 0;
	           }
	           
				// The three values go to the separate "push_config" file, not pub_config_1, and
				// are written together in one commit.
				SharedPreferences vs_config = _activity.getSharedPreferences("push_config", Context.MODE_PRIVATE);
				SharedPreferences.Editor s_editor = vs_config.edit();
				s_editor.putLong("time_life", vl_time_life);
				s_editor.putLong("time_tiger", vl_time_tiger);
				s_editor.putLong("time_discount", vl_time_discount);
				s_editor.commit();				
			}
			
			
			public static void of_set_max_level(long al_max_level)
			{
				// Only a higher level is stored, compared against the in-memory copy, so the value
				// only grows. Example: with il_max_level at 7, a call with 7 does nothing and a
				// call with 9 writes 9. If of_read_max_level has not run, il_max_level is 0, and a
				// level 5 overwrites a saved 10.
				if(al_max_level>il_max_level)
				{
			        SharedPreferences settings=_activity.getSharedPreferences("pub_config_1",Context.MODE_PRIVATE);
			        SharedPreferences.Editor editor = settings.edit();
			        editor.putLong("max_level", al_max_level);
			        editor.commit();
			        il_max_level = al_max_level;
				}
			}

		    public static void of_show_full_ad()
		    {
		    	if(ib_noad){return;}
		    	// of_show_full_ad_0 tests ib_noad again, along with the activity.
		    	of_show_full_ad_0();

		    }

			public static void of_show_full_ad_0()
			{
				if(_activity==null){return;}
				if(ib_noad){return;}
				
				new Thread(){        
					public void run() {
						// Each full-screen ad call runs on a new thread with its own Looper.
						// quitSafely before loop means the loop handles only messages already due
						// and then returns, so the thread ends.
						Looper.prepare();
						        
						Log.d("ori_ad_facebook", "SDKAgent.showInterstitial(_activity, false ,SDKAgent.SHOW_BEFORE,SDKAgent.PAGE_PAUSE,null );  begin;");
						// The six interstitial methods differ only in the numeric second argument
						// (1 in the _0 family, 2 in the _1 family) and in the page name ("pause",
						// "failed" or "success").
						SDKAgent.showInterstitial(true, 1,"pause");
						Log.d("ori_ad_facebook", "SDKAgent.showInterstitial(_activity, false ,SDKAgent.SHOW_BEFORE,SDKAgent.PAGE_PAUSE,null );  end;");
						Looper.myLooper().quitSafely();
						Looper.loop();
					}}.start();		



			}

		    
			public static void of_show_full_ad_0_fail()
			{
				if(_activity==null){return;}
				if(ib_noad){return;}
				new Thread(){        
					public void run() {
						Looper.prepare();
						
						Log.d("ori_ad_facebook", "SDKAgent.showInterstitial(_activity, false ,SDKAgent.SHOW_BEFORE,SDKAgent.PAGE_FAIL,null );  begin;");
						// Like of_show_full_ad_0, but with the "failed" page.
						SDKAgent.showInterstitial(true, 1,"failed");
						Log.d("ori_ad_facebook", "SDKAgent.showInterstitial(_activity, false ,SDKAgent.SHOW_BEFORE,SDKAgent.PAGE_FAIL,null );  end;");
						Looper.myLooper().quitSafely();
						Looper.loop();
					}}.start();		
			}

			public static void of_show_full_ad_0_succ()
			{
				if(_activity==null){return;}
				if(ib_noad){return;}
				new Thread(){        
					public void run() {
						Looper.prepare();
						
						Log.d("ori_ad_facebook", "SDKAgent.showInterstitial(_activity, false ,SDKAgent.SHOW_BEFORE,SDKAgent.PAGE_SUCCESS,null );  begin;");
						// Like of_show_full_ad_0, but with the "success" page.
						SDKAgent.showInterstitial(true, 1,"success");
						Log.d("ori_ad_facebook", "SDKAgent.showInterstitial(_activity, false ,SDKAgent.SHOW_BEFORE,SDKAgent.PAGE_SUCCESS,null );  end;");
						Looper.myLooper().quitSafely();
						Looper.loop();
					}}.start();		
			}
	
			public static void of_show_full_ad_1()
			{
				if(_activity==null){return;}
				if(ib_noad){return;}
				
				new Thread(){        
					public void run() {
						Looper.prepare();
						
						Log.d("ori_ad_facebook", "SDKAgent.showInterstitial(_activity, false ,SDKAgent.SHOW_AFTER,SDKAgent.PAGE_PAUSE,null );  begin;");
						// Second argument 2 with the "pause" page.
						SDKAgent.showInterstitial(true, 2,"pause");
						Log.d("ori_ad_facebook", "SDKAgent.showInterstitial(_activity, false ,SDKAgent.SHOW_AFTER,SDKAgent.PAGE_PAUSE,null );  end;");
						Looper.myLooper().quitSafely();
						Looper.loop();
					}}.start();		
			}
			public static void of_show_full_ad_1_fail()
			{
				if(_activity==null){return;}
				if(ib_noad){return;}
				new Thread(){        
					public void run() {
						Looper.prepare();
						
						Log.d("ori_ad_facebook", "SDKAgent.showInterstitial(_activity, false ,SDKAgent.SHOW_AFTER,SDKAgent.PAGE_FAIL,null );  begin;");
						// Second argument 2 with the "failed" page.
						SDKAgent.showInterstitial(true, 2,"failed");
						Log.d("ori_ad_facebook", "SDKAgent.showInterstitial(_activity, false ,SDKAgent.SHOW_AFTER,SDKAgent.PAGE_FAIL,null );  end;");
						Looper.myLooper().quitSafely();
						Looper.loop();
					}}.start();		
			}

			public static void of_show_full_ad_1_succ()
			{
				if(_activity==null){return;}
				if(ib_noad){return;}
				
				new Thread(){        
					public void run() {
						Looper.prepare();
						
						Log.d("ori_ad_facebook", "SDKAgent.showInterstitial(_activity, false ,SDKAgent.SHOW_AFTER,SDKAgent.PAGE_SUCCESS,null );  begin;");
						// Second argument 2 with the "success" page.
						SDKAgent.showInterstitial(true, 2,"success");
						Log.d("ori_ad_facebook", "SDKAgent.showInterstitial(_activity, false ,SDKAgent.SHOW_AFTER,SDKAgent.PAGE_SUCCESS,null );  end;");
						Looper.myLooper().quitSafely();
						Looper.loop();
					}}.start();		
			}
			public static void of_test()
			{
				if(_activity==null){return;}
				else
				{
					// Shows a fixed toast when reached; nothing else happens.
					of_toast(_activity,"look look , c call java succ!!");
					
				}

			}
			
			public static long of_test_ret(long a,long b)
			{
				// Both arguments are ignored; the constant is always returned.
				long ls_ret = 999922;
				return ls_ret;
			}
			
			public static void of_goole_show()
			{
				if(_activity==null){return;}
				else
				{
					new Thread(){        
						public void run() {
							Looper.prepare();
							// Requires _google_leader to be assigned; only the submit methods
							// below test it for null.
							_google_leader.of_show();
							Looper.loop();
						}}.start();		
				}

			}

			public static void of_goole_signin()
			{
				if(_activity==null){return;}
				else
				{
					new Thread(){        
						public void run() {
							Looper.prepare();
							
							// Sign-in runs only when not already signed in, so repeat calls do
							// nothing further.
							if(!_google_leader.of_is_signed())
							{
								_google_leader.of_signin();
							}
							Looper.loop();
						}}.start();		
				}
			}
			public static void of_google_submit(final long ai_index,final long al_score)
			{
				if(_activity==null || _google_leader==null){return;}
				else
				{
					new Thread(){        
						public void run() {
							Looper.prepare();
							
							// The leaderboard index is narrowed to int, while the score stays
							// long.
							_google_leader.of_submit((int)ai_index,al_score);
							Looper.loop();
						}}.start();		
				}
			}
			public static void of_google_submit_without_login(final long ai_index,final long al_score)
			{
				if(_activity==null || _google_leader==null){return;}
				else
				{
					new Thread(){        
						public void run() {
							Looper.prepare();
							
							// Same threading as of_google_submit, but through
							// of_submit_without_login.
							_google_leader.of_submit_without_login((int)ai_index,al_score);
							Looper.loop();
						}}.start();		
				}
			}
			
			/**
			 * Runs on the main looper, so it can be called from any thread, including one
			 * without a Looper.
			 */
			public static void of_toast(final Context inContext, final String inText)
			{
					new Handler(Looper.getMainLooper()).post(new Runnable(){
					public void run() {
						Toast toast = Toast.makeText(inContext, inText, Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}
			public static void of_toast(final String inText)
			{
				// Uses _activity as the Context, so the activity must be set before this is
				// called.
				of_toast(_activity,inText);
			}
			
			public static void of_toast_invalid_package()
			{

				if(_activity==null){return;}
				else
				{
					of_toast(_activity,"Sorry,this is pirated application!");
				}
			}
			public static void of_umeng_buy(String item,long amount,long price)
			{
				// Amount is narrowed to int; price passes as long.
				UMGameAgent.buy(item,(int)amount, price);
			}
			public static void of_umeng_fail(long as_level)
			{
	            Map<String,String> map = new HashMap<String, String>();

	            // The failure is reported twice: as a Umeng event named with game_fail_ and the
	            // level, with value 1, and as a UMGameAgent level failure. Example: level 12 gives
	            // "game_fail_12" and "level_12".
	            map.put("level_fail", "level_"+as_level);
	            MobclickAgent.onEventValue(_activity, "game_fail_"+as_level, map, 1);                
	            
	            UMGameAgent.failLevel("level_"+as_level);    	            
			}
			public static void of_umeng_pay(long ll_type,long ll_random,long al_coin)
			{
			}
			/**
			 * Order ids are kept in one comma-joined string, each wrapped in commas. An empty list
			 * plus id A becomes ",A," and adding B gives ",A,,B,". An id found there whole, between
			 * its commas, is not reported again.
			 */
			public static void of_umeng_pay_adjust(String as_orderid,String as_sku,Double a_money)
			{
				// each order id is reported only once
				SharedPreferences vs_config_orderid = _activity.getSharedPreferences("orderid_list", Context.MODE_PRIVATE);
				String vs_orderid_list = vs_config_orderid.getString("umeng_pay_orderid", "");
				// Matching with the commas included keeps "A" from matching inside ",AB,".
				int vi_index = vs_orderid_list.indexOf(","+as_orderid+",");
				if(vi_index<0)
				{
					// The id is recorded and committed before the analytics calls, so even if
					// those fail the id counts as reported.
					String vs_new_orderid_list = vs_orderid_list+","+as_orderid+",";
					SharedPreferences.Editor s_editor = vs_config_orderid.edit();
					s_editor.putString("umeng_pay_orderid", vs_new_orderid_list);
					s_editor.commit();				
					UMGameAgent.pay(a_money, a_money*100, 21);
					
					// The event name uses the sku text after its last dot, so "pack.coins" gives
					// "money_coins". With no dot, lastIndexOf is -1, the start is 0, and the whole
					// sku is used. The price is a_money*100 truncated toward zero to a long.
					DreamPub.of_umeng_use("money_"+as_sku.substring(as_sku.lastIndexOf(".")+1),1,(long)(a_money*100));
				}

			}
			
			public static void of_umeng_start(long level )
			{
				// Setting ib_started first is what lets of_oriad_play show ads. The method then
				// reports the start to Umeng, raises the saved max level, tells the ad SDK the
				// level and tracks it through _adjust.
				ib_started = true;
                Map<String,String> map = new HashMap<String, String>();

                map.put("level_begin", "level_"+level);
                MobclickAgent.onEventValue(_activity, "game_start_"+level, map, 1);
	            
	            
                UMGameAgent.startLevel("level_"+level);
                of_set_max_level(level);
                SDKAgent.setLevel((int)level);
                _adjust.of_track("start_level_"+level);
                
			}
			public static void of_umeng_succ(long as_level,long value)
			{
                Map<String,String> map = new HashMap<String, String>();

                map.put("level_succ", "level_"+as_level);
                // Unlike the start and fail events, the success event uses the candy_succ_ prefix
                // and carries the caller's value, cast to int, as its count.
                MobclickAgent.onEventValue(_activity, "candy_succ_"+as_level, map, (int)value);
	            
                UMGameAgent.finishLevel("level_"+as_level);
                _adjust.of_track("succ_level_"+as_level);
                
			}
			public static void of_umeng_use(String item,long amount,long price)
			{
				// Each usage is logged three ways: as a Umeng buy, and through _adjust as both a
				// Facebook event and a coin payment with the price as a double. _adjust must be
				// assigned, or the call throws.
				UMGameAgent.buy(item,(int)amount, price);
                _adjust.of_track_facebook(item);
                _adjust.of_track_coinpay(item,(double)price);
			}
			
			/**
			 * Video state polled by of_vedio_read_state; it starts at 0, of_vedio_play sets 9, and
			 * the reader treats 1 specially.
			 */
			static long il_vedio_state = 0;
		    public static long of_vedio_can_play()
		    {
		    	long ll_ret = 0;
		    	// Unlike most availability checks, this one has no ib_noad test and no try/catch,
		    	// so an SDK exception reaches the caller.
		    	boolean lb_ret = SDKAgent.hasVideo(pub_page_all);
		    	if(lb_ret)
		    	{
		    		ll_ret = 1;
		    		Log.d("ori_ad_facebook", "ori_ad_facebook SDKAgent.canPlayVideo() == true ");
		    	}
		    	else {
		    		ll_ret = 0;
		    		Log.d("ori_ad_facebook", "ori_ad_facebook SDKAgent.canPlayVideo() == false ");
		    	}
		    	
		    	return ll_ret;
		    }	
		    public static void of_vedio_play()
		    {
				// The state is set before the SDK call, so reads return 9 from this point on.
				il_vedio_state = 9;
		    	SDKAgent.showVideo(pub_page_all);
		    }
		    public static long of_vedio_read_state()
		    {
		    	long ll_ret = 1;
		    	
		    	// A value of 1 is reported once and resets the state to 0; any other value is
		    	// returned unchanged and kept. Example: after of_vedio_play, every read returns 9.
		    	// With the state at 1, the first read returns 1 and the next returns 0.
		    	if(il_vedio_state==1)
		    	{
		    		il_vedio_state = 0;
		    	}
		    	else
		    	{
		    		ll_ret = il_vedio_state;
		    	}
		    	return ll_ret;
		    	
		    }	
		    

		    
	
////////////////////////////common/////////////////////////////////////
}

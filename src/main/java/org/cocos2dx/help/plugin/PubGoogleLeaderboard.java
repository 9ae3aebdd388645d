/*
 * Connects an activity to Google Play Games leaderboards through GameHelper, to submit scores and
 * open leaderboard screens. Public calls post messages to myHandler, and the handler runs the
 * private methods that call the Games API. Leaderboard ids come from LeaderListener once, at
 * construction, while the scores are fetched each time sign-in succeeds. When an action needs
 * sign-in, it records the pending work in ggs_connect_succ_do (and current_index and
 * current_score) and starts sign-in. onSignInSucceeded then submits all listed scores, performs
 * the pending action and resets the flag. The host activity must forward onStart, onStop and
 * onActivityResult.
 */
package org.cocos2dx.help.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.common.util.GameHelper;
import com.common.util.GameHelperListener;
import com.google.android.gms.games.Games;

import java.util.ArrayList;

///////////////////////////////////////////////////////////////////////////////////
///////////////////////////////Google Play////////////////////////////////////
public class PubGoogleLeaderboard implements GameHelperListener
{
    Activity activity;
    
    /**
     * Null if the GameHelper constructor throws, and non-null but possibly not set up if setup
     * throws. Most entry points return early when it is null.
     */
    public     GameHelper   mHelper;
    
    /**
     * The request code passed when the leaderboard screens are started.
     */
    static final int RC_REQUEST = 9002222;
    
    /**
     * Must not be null at construction, because the constructor reads the id list from it.
     */
    LeaderListener    listener = null;
    
    /**
     * Entry i holds the leaderboard id that matches entry i of the listener's score list.
     */
    public ArrayList<String> id_list;
    
    public  static final int MESSAGE_SUBMIT_SCORE = 80001;
    public  static final int MESSAGE_SIGNIN = 80002;
    public  static final int MESSAGE_SHOW_LEADERBOARD = 80003;
    
    /**
     * Hold the one deferred submit while sign-in runs. They start at -1 and keep the last deferred
     * values.
     */
    public int current_index = -1;
    public long current_score = -1;
    
    /**
     * Created at field initialization, so it is bound to the looper of the thread that constructs
     * this object. The private Games calls run there, whichever thread called the public method.
     */
    public Handler  myHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch( msg.what )
            {
                case MESSAGE_SUBMIT_SCORE:
                    Bundle data = msg.getData();
                    PubGoogleLeaderboard.this.of_private_subimit_score( data );
                    break;
                case MESSAGE_SIGNIN:
                    PubGoogleLeaderboard.this.of_private_signin();
                    break;
                case MESSAGE_SHOW_LEADERBOARD:
                    PubGoogleLeaderboard.this.of_private_show_leaderboard();
                    break;
            }
        }
    };
    
    public ArrayList<Long> score_list;
    
    /////////////////////////////////////////////////////////////
    //me: constructor
    public PubGoogleLeaderboard( Activity activity, LeaderListener listener_new )
    {
        this.activity = activity;
        this.listener = listener_new;
        //-----------------------------------
        this.id_list = new ArrayList<String>();
        // The empty list created just above is replaced by the listener's list, which may be null.
        this.id_list = this.listener.of_get_ids_list();
        //-----------------------------------
        try
        {
            mHelper = new GameHelper( this.activity, 1);
            // Passes this object as the listener, so sign-in results arrive at onSignInSucceeded
            // and onSignInFailed.
            mHelper.setup( this );
        }catch(Exception eee)
        {
            eee.printStackTrace();
        }
    }
    
    /////////////////////////////////////////////////////////////
    //me: 是否已联网
    public static boolean isConnectedToInternet( Context context )
    {
        // Returns true at the first network in the CONNECTED state. A null array, or no connected
        // network, gives false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] infos = cm.getAllNetworkInfo();
        if( infos != null )
        {
            for( NetworkInfo info : infos )
            {
                if( info.getState() == NetworkInfo.State.CONNECTED )
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /////////////////////////////////////////////////////////////
    //me: OnStart()
    public void OnStart()
    {
        if (mHelper != null)
        {
            try
            {
                // Meant to be called from the activity's onStart; any exception is printed and
                // swallowed.
                mHelper.onStart( this.activity);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /////////////////////////////////////////////////////////////
    //me: OnStop()
    public void OnStop()
    {
        if (mHelper != null)
        {
            mHelper.onStop();
        }
    }
    
    ///////////////////////////////////////////////////////////////
    //me: of_is_signed
    public boolean of_is_signed()
    {
        if( this.mHelper == null ) return false;
        return this.mHelper.isSignedIn();
    }
    
    /////////////////////////////////////////////////////////////
    //me: OnDialog
    public void OnGoogleDialog(float dt, int what, Object data)
    {
    }
    
    /////////////////////////////////////////////////////////////
    //me: of_set_listener
    public void of_set_listener( LeaderListener listener_new  )
    {
        this.listener = listener_new;
    }
    
    /////////////////////////////////////////////////////////////
    //me: subimit Score all
    private void of_private_submit_score_all()
    {
        if (mHelper == null)    return;
        //--------------------------------
        score_list = new ArrayList<Long>();
        // The listener supplies the current scores, and their count must equal the number of ids.
        // For example, 3 ids with 2 scores submits nothing, and an empty id list also submits
        // nothing.
        score_list = listener.of_get_score_list();
        if( id_list == null || score_list == null )  return;
        if( id_list.size() < 1 || id_list.size() != score_list.size() )
        {
            return;
        }
        //-----------------------------------
        try{
            // An exception on one id, such as a null score being unboxed, ends the loop, so later
            // ids are skipped for this sign-in.
            for( int i =0; i<id_list.size(); i++ )
            {
                String ls_id = id_list.get(i);
                Long   ll_score = score_list.get(i);
                //接下来做同步，上传这个分数
                Games.Leaderboards.submitScore(mHelper.getApiClient(), ls_id, ll_score.longValue());
            }
        }catch(Exception e)
        {
            Log.e("XXXXX", "XXXXX of_submit_score_all "+e.toString() );
            e.printStackTrace();
        }
    }
    
    
    /////////////////////////////////////////////////////////////
    //me: subimit Score single
    private void of_private_subimit_score( Bundle  bb )
    {
        if (mHelper == null)
        {
            return;
        }
        //----------------------
        int index = bb.getInt("index");
        long  score = bb.getLong("score");
        // Out-of-range indexes are ignored. With 2 ids, index 2 or -1 returns without submitting.
        if( index < 0 || index >= id_list.size() )
        {
            return;
        }
        String ls_id = id_list.get(index);
        try{
            Games.Leaderboards.submitScore(mHelper.getApiClient(), ls_id, score);
            Log.i("XXXXX", "XXXXX of_subimit_score -   "+ls_id+" score = "+score );
        }catch(Exception e)
        {
            Log.e("XXXXX", "XXXXX of_subimit_score "+e.toString() );
            e.printStackTrace();
        }
    }
    
    /////////////////////////////////////////////////////////////
    //me: subimit Score
    public void of_submit( int index, Long score )
    {
        if (mHelper == null)
        {
            return;
        }
        //-----------------------------------
        if( !mHelper.isSignedIn() )
        {
            //没连接上
            this.current_index = index;
            // Only one deferred submit is kept, so a second call before sign-in finishes
            // overwrites the first. A null score throws here when it is unboxed.
            this.current_score = score;
            // Value 2 makes onSignInSucceeded call of_submit again with the saved index and score.
            ggs_connect_succ_do = 2;
            this.of_signin();
            return;
        }
        //-----------------------------------
        Bundle back = new Bundle();
        back.putInt( "index", index );
        back.putLong( "score", score );
        Message   msg = new Message();
        msg.setData( back );
        msg.what = MESSAGE_SUBMIT_SCORE;
        // The submit itself happens later, when the handler processes MESSAGE_SUBMIT_SCORE.
        myHandler.sendMessage( msg );
    }
    
    /////////////////////////////////////////////////////////////
    //me: 已登录时才提交
    public void of_submit_without_login( int index, Long score )
    {
        // Because of_submit is reached only when already signed in, this call never starts
        // sign-in; while signed out, the score is dropped.
        if (mHelper != null && mHelper.isSignedIn())
        {
            this.of_submit( index, score );
        }
    }
    
    /////////////////////////////////////////////////////////////
    //me: 已登录时才提交, 不触发登录
    public void of_submit_without_signin( int index, Long score )
    {
        if (mHelper != null && mHelper.isSignedIn())
        {
            // Posts the same message as the signed-in path of of_submit.
            Bundle back = new Bundle();
            back.putInt( "index", index );
            back.putLong( "score", score );
            Message   msg = new Message();
            msg.setData( back );
            msg.what = MESSAGE_SUBMIT_SCORE;
            myHandler.sendMessage( msg );
        }
    }
    
    /////////////////////////////////////////////////////////////
    //me: 显示排行榜
    private void of_private_show_leaderboard()
    {
        if (mHelper != null)
        {
            if( !mHelper.isSignedIn() )
            {
                //没连接上
                this.ggs_connect_succ_do = 1;
                this.of_signin();
                return;
            }
            this.of_private_show_leaderboard_only_show();
        }
    }
    
    /////////////////////////////////////////////////////////////
    //me:纯显示排行榜
    private void of_private_show_leaderboard_only_show()
    {
        try{
            // More than one id opens the all-leaderboards screen, exactly one opens that board's
            // screen, and none falls back to the all-leaderboards screen.
            if( this.id_list.size() > 1 )
            {
                this.activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mHelper.getApiClient()), RC_REQUEST);
            }else if(this.id_list.size() > 0 )   //me: 仅显示一个排行
            {
                final String ls_id = this.id_list.get(0);  //排行榜id
                this.activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent( mHelper.getApiClient(), ls_id), RC_REQUEST);
            }else
            {
                this.activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mHelper.getApiClient()), RC_REQUEST);
            }
        }catch(Exception e)
        {
            Log.e("XXXXX", "XXXXX of_show_leaderboard_private "+e.toString() );
            e.printStackTrace();
        }
        
    }
    
    /////////////////////////////////////////////////////////////
    //me: 显示排行榜  外部接口
    public void of_show()
    {
        // Posts a message so the sign-in check and the screen launch run on myHandler's thread.
        myHandler.sendEmptyMessage(PubGoogleLeaderboard.MESSAGE_SHOW_LEADERBOARD);
    }
    
    /////////////////////////////////////////////////////////////
    //me: 登录  外部接口
    public void of_signin()
    {
        myHandler.sendEmptyMessage(PubGoogleLeaderboard.MESSAGE_SIGNIN);
    }
    
    /////////////////////////////////////////////////////////////
    //me: 登录
    private void of_private_signin()
    {
        if (mHelper != null)
        {
            try
            {
                // Starts sign-in; the outcome arrives through onSignInSucceeded or onSignInFailed.
                mHelper.beginUserInitiatedSignIn();
            }
            catch (Exception e)
            {
                Log.e("XXXXX", "XXXXX of_signin "+e.toString() );
                e.printStackTrace();
            }
        }
    }
    
    
    /////////////////////////////////////////////////////////////
    //me: 登录成功后回调
    @Override
    public void onSignInSucceeded()
    {
        Log.i("XXXXX", "XXXXX  onSignInSucceeded () called ");
        //-----------------------------------------------------
        of_private_submit_score_all();   //me: 提交值
        //-----------------------------------------------------
        if( ggs_connect_succ_do == 1 )   //me: 显示排行榜
        {
            // Opens the screen directly, since the user is now signed in.
            of_private_show_leaderboard_only_show();
            Log.i("XXXXX", "XXXXX  onSignInSucceeded () called\u951b\u6b70f_submit_score_all of_show_leaderboard_private ");
        }
        //-----------------------------------------------------
        if( ggs_connect_succ_do == 2 )   //me: 提交值
        {
            // Now that sign-in has succeeded, of_submit posts the message instead of signing in
            // again. For example, of_submit(1, 500) while signed out saves 1 and 500 and sets the
            // flag to 2; on success this call posts them and the score is submitted.
            of_submit( current_index, current_score ); //me: 提交值
        }
        //-----------------------------------------------------
        ggs_connect_succ_do = 0;   //me: nothing
        // This flag is cleared only by onSignInFailed.
        ggs_connect_succed = true;
        //-----------------------------------------------------
    }
    
    /////////////////////////////////////////////////////////////
    //me: onSignInFailed ()
    @Override
    public void onSignInFailed ()
    {
        Log.i("XXXXX", "XXXXX  onSignInFailed () called "+ggs_signin_count );
        ggs_connect_succed = false;
        // Counts failed sign-ins. Nothing in this class resets it, and nothing clears
        // ggs_connect_succ_do here, so a pending action waits for the next successful sign-in.
        this.ggs_signin_count++;
    }
    
    /**
     * Only one pending action is kept, so a later request overwrites an earlier one.
     */
    public int  ggs_connect_succ_do = 0; //me:登录成功后需要操作.   1=显示排行榜；    2=提交成绩；
    public int  ggs_signin_count = 0;
    //me:      已经登录成功;
    public boolean ggs_connect_succed = false;
    
    
    /////////////////////////////////////////////////////////////
    //me: onActivityResult
    public void onActivityResult( int requestCode, int resCode, Intent data )
    {
        if (mHelper != null)
        {
            // Every result, whatever its request code, is passed on to GameHelper.
            mHelper.onActivityResult( requestCode, resCode, data );
        }
    }
    
    
    /////////////////////////////////////////////////////////////////////////////////////////////
    //me: LeaderListener
    public static interface LeaderListener
    {
        //me: get ids
        public ArrayList<String> of_get_ids_list();
        
        //me: get scores
        public ArrayList<Long> of_get_score_list(  );
    }
    
}

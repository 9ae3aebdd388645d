/*
 * Wraps Facebook login, app invites and caching of the user's profile picture for one Android
 * activity. The constructor initializes the SDK, registers mCallBack through mCallBackManager and
 * restores the token, user id and picture fields from SharedPreferences. Login results reach
 * mCallBack only through onActivityResult, which the host activity must call. A successful login
 * stores the user id, asks the Graph API for the picture URL, then downloads the image on a
 * background thread into the cache directory, saving the fields after each step. of_invite logs in
 * first when there is no valid session and shows the invite dialog once the login succeeds.
 */
package org.cocos2dx.help.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

///////////////////////////////////////////////////////
//(Facebook)
public class PubFacebook
{
    /**
     * Supplies the context for SDK initialization, the invite dialog, the cache directory and
     * SharedPreferences.
     */
    Activity activity;
    /**
     * Written only by the three login callbacks and reset to 0 by of_logout.
     */
    int  ii_login_state= 0; //0=未；     1=成功；   2=失败；3=取消；
    /**
     * Set by of_invite when there is no valid session, so that onSuccess shows the invite right
     * after login. onCancel and onError clear it, so a later unrelated login does not open the
     * dialog.
     */
    boolean ib_need_invite_when_logined = false;
    
    /**
     * These four strings are persisted together by of_save_info and restored by of_load_info. An
     * empty string means the value is not known yet.
     */
    public String is_token = "";
    public String is_user_id = "";
    public String is_user_pic_path_local = "";
    /**
     * Holds the picture URL taken from the Graph response. of_down_pic_do only downloads when this
     * URL is at least 10 characters long.
     */
    public String is_user_pic_server = "";
    
    ///////////////////////////////////////////////////////////////////////////////////
    //me: constructor
    public PubFacebook(Activity activity)
    {
        this.activity = activity;
        
        // Runs before the LoginManager and AccessToken calls below, which rely on an initialized
        // SDK.
        FacebookSdk.sdkInitialize(this.activity);
        
        // mCallBackManager and mCallBack are field initializers, so both are already set when the
        // constructor body runs.
        LoginManager.getInstance().registerCallback(mCallBackManager, mCallBack);
        // Starts a token refresh in the background; the constructor does not wait for it to
        // finish.
        AccessToken.refreshCurrentAccessTokenAsync();
        // Restores the saved fields, so of_get_user_pic can return a picture cached by an earlier
        // session before any login.
        of_load_info();
    }
    
    ///////////////////////////////////////////////////////////////////////////////////
    //me: 下载用户头像
    public void of_down_pic( final String as_user_id )
    {
        // Keeps the network download off the caller's thread. Any exception is printed and
        // dropped, so the caller is not told of a failure and is_user_pic_path_local keeps its old
        // value.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    of_down_pic_do( as_user_id );
                }catch(Exception ee)
                {
                    ee.printStackTrace();
                    return;
                }
                
            }
        }).start();
        
    }
    
    ///////////////////////////////////////////////////////////////////////////////////
    //me: 下载用户头像
    public void of_down_pic_do( String as_user_id ) throws Exception
    {
        // Covers the first run and the state after logout, when no URL is stored and nothing is
        // fetched.
        if( this.is_user_pic_server.length() >= 10 )
        {
            String url_path = this.is_user_pic_server;
            // The file is named after the user id, so each account gets its own file and a repeat
            // download overwrites it. For example, id 123 gives <cacheDir>/facebook_123.png.
            String filename = "facebook_"+ as_user_id + ".png";
            String localname = this.activity.getCacheDir().getPath() + "/" + filename ;
            URL url = new URL( url_path );
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // A 3000 ms connect timeout; a failure throws out to the runner in of_down_pic.
            conn.setConnectTimeout(3 * 1000);
            
            conn.setDoInput(true);
            conn.setUseCaches(false);
            InputStream ins = conn.getInputStream();
            FileOutputStream fos = null;
            try {
                // If the response is not a decodable image, decodeStream returns null and the next
                // call throws, so no local path is stored. The PNG format ignores the quality value
                // 90. The streams are closed either way.
                Bitmap dessityBitmap = BitmapFactory.decodeStream(ins);
                fos = new FileOutputStream( localname );
                dessityBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
            } finally {
                if (fos != null) fos.close();
                ins.close();
            }
            // The path is recorded and persisted only after the file has been written and closed.
            is_user_pic_path_local = localname;
            of_save_info();
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////
    //me: 获取头像路径
    public String of_get_user_pic()
    {
        try
        {
            // The cached path counts only if it names an existing regular file larger than 100
            // bytes; every other case, and any exception, gives an empty string.
            String ls_ret = this.is_user_pic_path_local;
            File file = new File(ls_ret);
            if (file.exists() && file.isFile())
            {
                long li_size = file.length();
                if( li_size > 100)
                {
                    return ls_ret;
                }
            }
            return "";
        }catch(Exception ee)
        {
            ee.printStackTrace();
            return "";
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////
    //me: invite
    private CallbackManager mCallBackManager = CallbackManager.Factory.create();
    public void of_invite()
    {
        Log.d( "ori_ad_facebook", "PubFacebook.of_invite()" );
        // Any result other than 1 means there is no valid token, so the invite waits until the
        // login succeeds.
        int i_ret = this.of_is_logining();
        if( i_ret != 1 )
        {
            ib_need_invite_when_logined = true;
            this.of_login();
        }else
        {
            this.of_invite_do();
        }
        
    }
    
    public void of_invite_do()
    {
        Log.d( "ori_ad_facebook", "PubFacebook.of_invite_do()" );
        // If the dialog cannot be shown, the invite is silently skipped.
        if (AppInviteDialog.canShow())
        {
            String like_to_share_url = "https://fb.me/APP_LINK_ID";
            AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl(like_to_share_url).setPreviewImageUrl("").build();
            AppInviteDialog.show(this.activity, content);
        }
    }
    
    

    //me: 返回0=未登录；    1=已登录；
    public int of_is_logining()
    {
        int    li_ret = 0;
        // Reads the SDK's current in-memory token rather than the stored is_token. An expired
        // token or an empty user id counts as logged out.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired())
        {
            String uid = accessToken.getUserId();
            if( uid.length() > 0 )
            {
                li_ret = 1;  //已登录
            }
        }
        return   li_ret;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //来自Facebook的登录回调
    FacebookCallback<LoginResult> mCallBack = new FacebookCallback<LoginResult>()
    {
        @Override
        public void onSuccess(LoginResult loginResult)
        {
            Log.d( "ori_ad_facebook", "PubFacebook.onSuccess()" );
            // The token is stored, and the picture lookup is started, before the state becomes 1
            // and before any deferred invite runs.
            PubFacebook.this.is_token = loginResult.getAccessToken().getToken();
            PubFacebook.this.of_login_succ_post( loginResult );
            //-----------------
            PubFacebook.this.ii_login_state = 1;
            if( ib_need_invite_when_logined )
            {
                // The flag is cleared before the dialog is shown, so the deferred invite opens
                // only once.
                ib_need_invite_when_logined = false;
                PubFacebook.this.of_invite_do();
            }
        }
        
        @Override
        public void onCancel()
        {
            Log.d( "ori_ad_facebook", "PubFacebook.onCancel()" );
            PubFacebook.this.ii_login_state = 3;
            // A cancelled login drops the pending invite, so a later login does not show it.
            ib_need_invite_when_logined = false;
        }
        
        @Override
        public void onError(FacebookException error)
        {
            Log.d( "ori_ad_facebook", "PubFacebook.onError()" );
            PubFacebook.this.ii_login_state = 2;
            ib_need_invite_when_logined = false;
        }
    };
    
    ///////////////////////////////////////////////////////////////////////////////////
    //me: facebook 注销函数
    public void of_logout()
    {
        Log.d( "ori_ad_facebook", "PubFacebook.of_logout()" );
        // After the SDK logs out, all fields are emptied and persisted. The picture file stays on
        // disk, but with its stored path now empty, of_get_user_pic returns an empty string.
        LoginManager.getInstance().logOut();
        ////////////////
        this.ii_login_state = 0;
        this.is_token = "";
        this.is_user_id = "";
        this.is_user_pic_path_local = "";
        this.is_user_pic_server = "";
        of_save_info();
    }
    
    ///////////////////////////////////////////////////////////////////////////////////
    //me: facebook  登录函数
    public void of_login()
    {
        Log.d( "ori_ad_facebook", "PubFacebook.of_login()" );
        // Opens the login flow for these read permissions. The result comes back through
        // onActivityResult to mCallBack.
        LoginManager.getInstance().logInWithReadPermissions( this.activity, Arrays.asList("public_profile", "user_friends", "user_birthday", "email") );
    }
    
    
    ///////////////////////////////////////////////////////////////////////////////////
    //me: load
    public void of_load_info()
    {
        // Uses the same preferences file as of_save_info; a missing key defaults to an empty
        // string.
        SharedPreferences info = this.activity.getSharedPreferences("pub_config_1", activity.MODE_PRIVATE);
        this.is_token = info.getString( "facebook_current_token", "");
        this.is_user_id = info.getString( "facebook_current_user_id", "");
        this.is_user_pic_path_local = info.getString( "facebook_current_user_pic_path_local", "");
        this.is_user_pic_server = info.getString( "facebook_current_user_pic_server", "");
    }
    
    ///////////////////////////////////////////////////////////////////////////////////
    //me: save
    public void of_save_info()
    {
        SharedPreferences info = this.activity.getSharedPreferences("pub_config_1", activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = info.edit();
        ed.putString( "facebook_current_token", this.is_token );
        ed.putString( "facebook_current_user_id", this.is_user_id );
        ed.putString( "facebook_current_user_pic_path_local", this.is_user_pic_path_local );
        ed.putString( "facebook_current_user_pic_server", this.is_user_pic_server );
        // commit writes synchronously, so the values are on disk when it returns. It is also
        // reached from the download thread.
        ed.commit();
    }
    
    ///////////////////////////////////////////////////////////////////////////////////
    //me: 登录成功后回调2
    public void of_login_succ_post( LoginResult loginResult )
    {
        // Takes the user id from the current token rather than from loginResult.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired())
        {
            String uid = accessToken.getUserId();
            this.is_user_id = uid;
            // With an empty user id, nothing is saved and no picture is requested.
            if( this.is_user_id.length() > 0 )
            {
                of_save_info();
                //--查询用户头像------------------------------------------
                Bundle parameters = new Bundle();
                // With redirect set to false, the picture endpoint returns JSON of the form
                // {"data":{"url":...}} instead of image bytes. A 256 by 256 picture is requested.
                parameters.putBoolean("redirect", false);
                parameters.putString("height", "256");
                parameters.putString("type", "normal");
                parameters.putString("width", "256");
                GraphRequest request = new GraphRequest( AccessToken.getCurrentAccessToken(), "/" + uid + "/picture", parameters, HttpMethod.GET, new GraphRequest.Callback()
                {
                    @Override
                    public void onCompleted(GraphResponse response)
                    {
                        // A response with an error, a null body or a missing data.url is ignored,
                        // so the stored URL and picture stay as they were.
                        if (response != null && response.getError() == null )
                        {
                            JSONObject obj= response.getJSONObject();
                            if(obj != null)
                            {
                                try{
                                    JSONObject objv = obj.getJSONObject("data");
                                    String ls_pic = objv.getString("url");
                                    PubFacebook.this.is_user_pic_server = ls_pic;
                                    // Starts the download thread and then saves the new URL right
                                    // away; the thread saves again once the file is written.
                                    of_down_pic( PubFacebook.this.is_user_id );
                                    of_save_info();
                                }catch(Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                
                            }
                        }
                        
                    }
                });
                // Returns at once; onCompleted runs when the response arrives.
                request.executeAsync();
            }
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    //me: onActivityResult
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // The host activity must call this from its own onActivityResult, or mCallBack never
        // receives login results.
        mCallBackManager.onActivityResult(requestCode, resultCode, data);
    }
    
}

/*
 * Wraps Google Play in-app billing through IabHelper for the Cocos2d-x activity and reports each
 * outcome to AppActivity.buyItemOk or AppActivity.buyItemFail. The constructor starts setup. A
 * successful setup marks the object ready and queries the inventory, which credits, verifies and
 * batch-consumes any purchases still owned. of_buy launches a purchase only once the object is
 * ready, and its result arrives only if the activity forwards onActivityResult here. onDestroy
 * disposes the helper and nulls mHelper, which the setup, query and purchase callbacks check
 * before acting.
 */
package com.common.util;

import android.content.Intent;
import android.util.Log;

import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.help.plugin.DreamPub;

public class PubGooglePay{
    /**
     * Request code handed to launchPurchaseFlow; handleActivityResult uses it to recognise the
     * purchase result forwarded in onActivityResult.
     */
    static final int RC_REQUEST = 9001111;
    static final String TAG = "google Iab Helper";
    private AppActivity activity;
    public IabHelper mHelper;

    private boolean is_debug_log = false;

    // google key
    private String BASE64KEY ="YOUR_BASE64_PUBLIC_KEY";
    /**
     * Set only after a successful setup; of_buy refuses every purchase until then.
     */
    public boolean is_ready = false;
    /**
     * True even when setup failed, so it marks completion rather than success; compare is_ready.
     */
    public boolean is_setup_finish = false; // 是否 setup ok
    Inventory local_inventory = null;

    /**
     * Holds the setup failure message and stays empty after a successful setup.
     */
    public String is_setup_result = "";

    private IabHelper.OnIabSetupFinishedListener listener_setup = new IabHelper.OnIabSetupFinishedListener(){
        public void onIabSetupFinished(IabResult rs){
            is_setup_finish = true;
            if (!rs.isSuccess()){
                of_alert("Problem setting up in-app billing: " + rs);
                is_setup_result = rs.getMessage();
                return;
            }
            // Setup may finish after onDestroy has nulled the helper, so stop before querying.
            if (mHelper == null) {
                of_alert("Unable to connect to google service.");
                return;
            }
            is_ready = true;
            try{
                mHelper.queryInventoryAsync(listener_query);
            }catch (Exception err){
                err.printStackTrace();
            }
        }
    };
    private IabHelper.QueryInventoryFinishedListener listener_query = new IabHelper.QueryInventoryFinishedListener(){
        public void onQueryInventoryFinished(IabResult rs, Inventory inventory){
            // Stored before the checks, so a failed or late query still overwrites the cached
            // inventory.
            local_inventory = inventory;
            if (mHelper == null) return;

            if (rs.isFailure()) {
                AppActivity.buyItemFail();
                return;
            }

            // 检查数据有没有 consume
            List<Purchase> list_purchase = inventory.getAllPurchases();
            // Every purchase still owned, such as one left unconsumed when the app closed, is
            // credited and verified again here.
            for (Purchase purchase : list_purchase){
                AppActivity.buyItemOk(purchase.getSku());

                of_adjust_verify(purchase);
            }
            try{
                // 重建之后要进行批量 consume
                mHelper.consumeAsync(list_purchase, listener_consumes);
            }
            catch (IabHelper.IabAsyncInProgressException err){
                // If the batch consume cannot start, those purchases stay owned and are credited
                // again on the next inventory query.
                err.printStackTrace();
            }
        }
    };
    private IabHelper.OnIabPurchaseFinishedListener listener_purchase = new IabHelper.OnIabPurchaseFinishedListener(){
        public void onIabPurchaseFinished(IabResult rs, Purchase purchase){
            if (mHelper == null) return;
            if (rs.isFailure()) {
                of_alert("Error purchasing: " + rs);
                AppActivity.buyItemFail();
                return;
            }

            // Stays empty if the result succeeded without a Purchase, yet buyItemOk still fires
            // with that empty sku.
            String sku = "";
            if (purchase != null) {
                sku = purchase.getSku();

                of_adjust_verify(purchase);
            }
            AppActivity.buyItemOk(sku);

            try{
                if (purchase != null){
                    // 注意，这里需要消耗掉这次购买的数据，否则，无法在进行下一次购买
                    mHelper.consumeAsync(purchase, listener_consume);
                }
            }
            catch (IabHelper.IabAsyncInProgressException err){
                err.printStackTrace();
            }
        }
    };
    private IabHelper.OnConsumeFinishedListener listener_consume = new IabHelper.OnConsumeFinishedListener(){
        public void onConsumeFinished(Purchase purchase, IabResult rs){
            of_alert("single consume finished: " + rs);
        }
    };
    private IabHelper.OnConsumeMultiFinishedListener listener_consumes = new IabHelper.OnConsumeMultiFinishedListener(){
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results){
            of_alert("batch consume finished: " + results.size());
        }
    };

    // Construct the helper and start the billing setup.
    public PubGooglePay(AppActivity _activity){
        // Exceptions are only printed; if startSetup throws, mHelper stays set but is_ready stays
        // false, so of_buy fails at its readiness check.
        try{
            activity = _activity;
            mHelper = new IabHelper(activity, BASE64KEY);

            mHelper.enableDebugLogging(is_debug_log);
            mHelper.startSetup(listener_setup);
        }
        catch (Exception err){
            err.printStackTrace();
        }
    }

    public void of_buy(String item_name){
        Log.d("ori_ad_facebook", "of_buy  id =  " + item_name);
        try{
            if (mHelper == null){
                AppActivity.buyItemFail();
                return;
            }
            // Before setup succeeds, purchases fail at once instead of waiting for setup.
            if (!is_ready){
                AppActivity.buyItemFail();
                return;
            }

            mHelper.launchPurchaseFlow(activity, item_name, RC_REQUEST, listener_purchase);
        }
        catch(Exception err) {
            // Any exception from launching shows a toast and reports failure, so a failed launch
            // still reaches buyItemFail.
            err.printStackTrace();
            DreamPub.of_toast(activity, "Unable to connect to google service.");
            AppActivity.buyItemFail();
        }
    }

    /**
     * Returns true only when IabHelper handled the result; otherwise the caller should handle the
     * request itself.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data){
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null)
            return false;

        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
            return false;

        Log.d(TAG, "onActivityResult handled by IABUtil.");

        return true;
    }

    public void onDestroy(){
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null){
            try{
                mHelper.dispose();
            }
            catch (IabHelper.IabAsyncInProgressException err){
                err.printStackTrace();
            }

            // Nulling the helper makes later setup, query and purchase callbacks return early.
            mHelper = null;
        }
    }

    void of_alert(String message){
    }

    /**
     * Passes order id, sku, token and developer payload to DreamPub._adjust.of_verify; errors are
     * only printed, so a verification failure never stops a purchase being credited.
     */
    private void of_adjust_verify(Purchase pur_buy){
        if (pur_buy == null) return;
        try{
            DreamPub._adjust.of_verify(pur_buy.getOrderId(), pur_buy.getSku(), pur_buy.getToken(), pur_buy.getDeveloperPayload());
        }
        catch (Exception err){
            err.printStackTrace();
        }
    }

    String as_good_id_verity = "";
}

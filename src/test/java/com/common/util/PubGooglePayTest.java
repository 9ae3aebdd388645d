/*
 * Runs one coin purchase twice through DreamPub.of_money_buy1 and reads each outcome from the
 * per-tag logs Game keeps. With no purchase set on IabHelper, the buy must log buyItemFail and no
 * buyItemOk for the sku. Once IabHelper.setPurchase has been called with the same sku, the buy
 * must log buyItemOk, and IabHelper must log a consume of it.
 */
package com.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.help.plugin.DreamPub;
import org.cocos2dx.help.plugin.Game;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** A purchase through DreamPub, PubGooglePay and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PubGooglePayTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @Test
    public void unpaidFailsAndAPaidPurchaseIsGrantedAndConsumed() {
        Game.start();
        String sku = "com.gameone.candywitch.coin525";
        DreamPub.of_money_buy1(sku);
        // Game.await polls the log until the line appears, so the checks below never read a log
        // the purchase flow has not written yet.
        Game.await("buyItemFail", () -> Game.log("AppActivity").contains("buyItemFail"));
        assertFalse(Game.log("AppActivity").contains("buyItemOk " + sku));

        IabHelper.setPurchase(sku);
        DreamPub.of_money_buy1(sku);
        Game.await("buyItemOk", () -> Game.log("AppActivity").contains("buyItemOk " + sku));
        assertTrue(Game.log("IabHelper").contains("consume " + sku));
    }
}

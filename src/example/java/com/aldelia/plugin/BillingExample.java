/*
 * Drives AldeLiaIABBillingClient through a game session on Robolectric, with e_2's in-memory store
 * behind it, and prints every answer. A printing listener goes to IAPWrapper, e_2's catalog gets
 * two inapp products and one subscription, and the client is initialized with an items map. It
 * then requests products, tries a purchase, restores, reads history and consumes. Each call is
 * followed by idle(), so queued main-looper work prints before the next call.
 */
package com.aldelia.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.e_2;
import com.mitanor.authentication.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Plays the game's part against the billing plug-in on Robolectric, with the billing stand-in as the store. Pays for nothing. */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

    @Test
    public void play() throws Exception {
        // setup() drives MainActivity through create, start and resume, so the client is built on
        // a live activity.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AldeLiaIABBillingClient iap = new AldeLiaIABBillingClient(activity);
        // Set before initIAP: IAPWrapper drops any callback that arrives while its static listener
        // is null, so the init answer would be lost.
        IAPWrapper.setListener(new IAPWrapper.Listener() {
            public void onInitialized(boolean ok) {
                System.out.println("onInitialized " + ok);
            }

            public void onRequestResult(InterfaceIAP iap, int code, String msg, String products) {
                System.out.println("onRequestResult " + code + " '" + msg + "' " + products);
            }

            public void onPayResult(InterfaceIAP iap, int code, String msg) {
                System.out.println("onPayResult " + code + " '" + msg + "'");
            }

            public void onPayResult(InterfaceIAP iap, int code, String sku, String json, String signature, String orderId) {
                System.out.println("onPayResult " + code + " " + sku + " " + json + " order " + orderId);
            }

            public void onRestoreComplete(boolean ok, String msg) {
                System.out.println("onRestoreComplete " + ok + " '" + msg + "'");
            }

            public void onConsumed(String sku, String json, String signature, String orderId, String msg) {
                System.out.println("onConsumed " + sku + " '" + msg + "'");
            }

            public void onPurchaseHistory(String history) {
                System.out.println("onPurchaseHistory " + history);
            }
        });

        // e_2.h returns only products whose "type" and productId match the query; 990000 micros is
        // $0.99.
        e_2.addProduct("{\"productId\":\"com.example.coins\",\"type\":\"inapp\",\"title\":\"100 coins\","
                + "\"description\":\"A bag of coins\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
        e_2.addProduct("{\"productId\":\"com.example.noads\",\"type\":\"inapp\",\"title\":\"No ads\","
                + "\"description\":\"Removes the ads\",\"price\":\"$2.99\",\"price_amount_micros\":2990000,\"price_currency_code\":\"USD\"}");
        e_2.addProduct("{\"productId\":\"com.example.vip\",\"type\":\"subs\",\"title\":\"VIP\","
                + "\"description\":\"Monthly VIP pass\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\"}");

        Map<String, String> devInfo = new HashMap<String, String>();
        // Keys name the game's items and map to a store id and a type; purchase and consumeProduct
        // below take the key (coins), not the store id.
        devInfo.put("items", "{\"coins\":{\"id\":\"com.example.coins\",\"type\":\"consumable\"},"
                + "\"noads\":{\"id\":\"com.example.noads\",\"type\":\"non_consumable\"},"
                + "\"vip\":{\"id\":\"com.example.vip\",\"type\":\"subs\"}}");
        System.out.println("plug-in version " + iap.getVersion());
        iap.initIAP(devInfo, "");
        idle();

        System.out.println("> requestProducts");
        iap.requestProducts();
        idle();
        System.out.println("> purchase coins");
        // No purchase was handed to e_2 for com.example.coins, so its purchase flow finds none and
        // reports result 1 "user canceled" to the purchases listener.
        iap.purchase("coins", 1);
        idle();
        System.out.println("> restorePurchase");
        iap.restorePurchase();
        idle();
        System.out.println("> getPurchaseHistory");
        iap.getPurchaseHistory();
        idle();
        System.out.println("> consumeProduct coins (nothing owned: no answer)");
        iap.consumeProduct("coins");
        idle();
    }

    /**
     * AldeLia.runOnMainThread and runOnGLThread post through a Handler on the main looper; idle()
     * runs the tasks queued there that are due.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Checks AldeLiaIABBillingClient against e_2's in-memory store on Robolectric. setUp empties that
 * store's static state, lists gem, sword and vip in it, records each IAPWrapper callback as a text
 * line in heard, and builds the client on MainActivity. Tests call the client, run the main looper
 * with idle(), and compare heard with the expected lines. A purchase only succeeds when buy()
 * first hands e_2 one signed with this class's RSA private key, whose public half init() passes
 * under "key".
 */
package com.aldelia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.e_2;
import com.mitanor.authentication.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AldeLiaIABBillingClientTest {

    /**
     * Made only while still null, so later setUp calls that see this static field reuse one RSA
     * key pair rather than generating another.
     */
    private static KeyPair keys;
    /**
     * Synchronized so that awaitHeard's reads and the callbacks' adds go through one lock.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private AldeLiaIABBillingClient iap;

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        // e_2 keeps its catalog and its handed, owned and bought purchases in static fields.
        // Without this reset a purchase from an earlier test would stay owned, and a later buy
        // would get "item already owned".
        e_2.reset();
        product("gem", "inapp", 1990000);
        product("sword", "inapp", 4990000);
        product("vip", "subs", 9990000);
        IAPWrapper.setListener(new IAPWrapper.Listener() {
            public void onInitialized(boolean ok) {
                heard.add("init " + ok);
            }

            public void onRequestResult(InterfaceIAP iap, int code, String msg, String products) {
                heard.add("request " + code + " " + msg + " " + products);
            }

            public void onPayResult(InterfaceIAP iap, int code, String msg) {
                heard.add("pay " + code + " " + msg);
            }

            public void onPayResult(InterfaceIAP iap, int code, String sku, String json, String signature, String orderId) {
                // Only code, sku and order id are recorded; the JSON and signature are left out.
                heard.add("pay " + code + " " + sku + " " + orderId);
            }

            public void onRestoreComplete(boolean ok, String msg) {
                heard.add("restore " + ok + " " + msg);
            }

            public void onConsumed(String sku, String json, String signature, String orderId, String msg) {
                heard.add("consumed " + sku + " " + orderId + " " + msg);
            }

            public void onPurchaseHistory(String history) {
                heard.add("history " + history);
            }
        });
        iap = new AldeLiaIABBillingClient(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private static void product(String sku, String type, long micros) throws Exception {
        e_2.addProduct(new JSONObject().put("productId", sku).put("type", type).put("title", sku + " title")
                .put("description", sku + " desc").put("price", "$" + micros / 1e6).put("price_amount_micros", micros)
                .put("price_currency_code", "USD").toString());
    }

    private void init(String items, boolean withKey) {
        Map<String, String> devInfo = new HashMap<String, String>();
        devInfo.put("items", items);
        if (withKey) {
            devInfo.put("key", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        }
        iap.initIAP(devInfo, "");
        idle();
    }

    private void init() {
        init("{\"gem\":{\"id\":\"gem\",\"type\":\"consumable\"},\"sword\":{\"id\":\"sword\",\"type\":\"non_consumable\"},"
                + "\"vip\":{\"id\":\"vip\",\"type\":\"subs\"}}", true);
    }

    /** The test's own call hands the store a paid purchase, signed (or not) by the store's key, then the game buys it. */
    private void buy(String sku, boolean rightSignature) throws Exception {
        // orderId "GPA." + sku is what the pay and consumed lines assert, and purchaseToken
        // "token-" + sku is what e_2 matches when it acknowledges or consumes.
        String json = new JSONObject().put("orderId", "GPA." + sku).put("productId", sku).put("purchaseState", 1)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseToken", "token-" + sku).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        // Signing json + " " instead of json makes the signature fail SHA1withRSA verification
        // over the JSON the store delivers.
        signer.update((rightSignature ? json : json + " ").getBytes(StandardCharsets.UTF_8));
        // handPurchase keys it by sku, and e_2 removes it on the next purchase flow for that sku,
        // so each handed purchase is delivered once.
        e_2.handPurchase(new Purchase(json, Base64.getEncoder().encodeToString(signer.sign())));
        iap.purchase(sku, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitHeard(String line) throws InterruptedException {
        // Polls real time, at most 50 sleeps of 100 ms (5 s), then fails with the lines heard so
        // far.
        for (int tries = 0; tries < 50 && !heard.contains(line); tries++) {
            Thread.sleep(100);
        }
        assertTrue(heard + " lacks " + line, heard.contains(line));
    }

    @Test
    public void initConnectsToTheStore() {
        init();
        assertEquals(Arrays.asList("init true"), heard);
        assertEquals("", iap.getInitializedErrMsg());
    }

    @Test
    public void callsBeforeTheStoreIsConnectedAnswerNothing() {
        // No initIAP was made, so the test expects no callback at all from any of these five
        // calls, even after the looper runs.
        iap.requestProducts();
        iap.purchase("gem", 1);
        iap.restorePurchase();
        iap.getPurchaseHistory();
        iap.consumeProduct("gem");
        idle();
        assertEquals(Collections.emptyList(), heard);
    }

    @Test
    public void requestProductsAnswersInappAndSubsDetails() throws Exception {
        init();
        heard.clear();
        iap.requestProducts();
        idle();
        assertEquals(1, heard.size());
        // Code 0, an empty message between two spaces, then the product list as a JSON array.
        assertTrue(heard.get(0), heard.get(0).startsWith("request 0  ["));
        JSONArray products = new JSONArray(heard.get(0).substring("request 0  ".length()));
        assertEquals(3, products.length());
        for (int index = 0; index < products.length(); index++) {
            JSONObject product = products.getJSONObject(index);
            if (product.getString("id").equals("vip")) {
                assertEquals("vip title", product.getString("title"));
                assertEquals(9.99, product.getDouble("priceValue"), 1e-9);
            }
        }
    }

    @Test
    public void requestProductsFailsWhenTheStoreHasNone() {
        // ring has no type and no catalog entry, so e_2 finds no product for it; the expected
        // answer is code 1 with an empty message and no products.
        init("{\"ring\":{\"id\":\"ring\"}}", true);
        iap.requestProducts();
        idle();
        assertEquals(Arrays.asList("init true", "request 1  "), heard);
    }

    @Test
    public void paidConsumableIsVerifiedThenConsumedASecondLater() throws Exception {
        init();
        buy("gem", true);
        assertTrue(heard.toString(), heard.contains("pay 0 gem GPA.gem"));
        awaitHeard("consumed gem GPA.gem ");
    }

    @Test
    public void unpaidPurchaseIsCanceled() {
        init();
        // Nothing was handed for sword, so e_2's purchase flow ends in result 1 "user canceled"
        // and delivers no purchase.
        iap.purchase("sword", 1);
        idle();
        assertEquals(Arrays.asList("init true", "pay 2 1 user canceled"), heard);
    }

    @Test
    public void badSignatureFailsUnlessTheGameVerifiesItself() throws Exception {
        init();
        buy("sword", false);
        assertTrue(heard.toString(), heard.get(1).startsWith("pay 1 Signature verification failed for sku"));
        iap.enableUserSideVerification(true);
        buy("vip", false);
        // With user-side verification on, the same kind of bad signature is expected to pass as
        // code 0, which leaves the checking to the game.
        assertEquals("pay 0 vip GPA.vip", heard.get(2));
    }

    @Test
    public void alreadyOwnedConsumableIsConsumedAndReportedAsFailure() throws Exception {
        init();
        // Auto-consume off keeps gem owned in e_2, so the next purchase of gem hits its owned
        // check and gets result 7 "item already owned".
        iap.setAutoConsume(false);
        buy("gem", true);
        iap.setAutoConsume(true);
        iap.purchase("gem", 1);
        idle();
        assertTrue(heard.toString(), heard.contains("consumed gem GPA.gem "));
        assertEquals("pay 1 7 item already owned", heard.get(heard.size() - 1));
    }

    @Test
    public void restorePurchaseReportsOwnedPurchasesThenCompletes() throws Exception {
        init();
        buy("sword", true);
        heard.clear();
        iap.restorePurchase();
        idle();
        assertEquals(Arrays.asList("pay 3 sword GPA.sword", "restore true "), heard);
    }

    @Test
    public void purchaseHistoryHoldsBothTypes() throws Exception {
        init();
        buy("sword", true);
        buy("vip", true);
        heard.clear();
        // heard is read with no idle(), so the history answer is expected before
        // getPurchaseHistory returns.
        iap.getPurchaseHistory();
        String history = heard.get(0);
        assertTrue(history, history.startsWith("history "));
        assertEquals(2, new JSONObject(history.substring(8)).getJSONArray("purchaseHistory").length());
    }

    @Test
    public void consumeProductConsumesOnlyAnOwnedConsumable() throws Exception {
        init();
        iap.setAutoConsume(false);
        buy("gem", true);
        buy("sword", true);
        heard.clear();
        // vip is a subscription and sword is non_consumable, so only gem, an owned consumable, is
        // expected to be consumed, again with no idle().
        iap.consumeProduct("vip");
        iap.consumeProduct("sword");
        iap.consumeProduct("gem");
        assertEquals(Arrays.asList("consumed gem GPA.gem "), heard);
    }
}

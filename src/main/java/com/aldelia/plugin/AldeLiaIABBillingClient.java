/*
 * Connects a billing client for a native host and reports every outcome through IAPWrapper
 * callbacks. initIAP parses a JSON product catalogue into mProductMap and builds and connects the
 * client on the main thread. requestProducts, purchase, restorePurchase, getPurchaseHistory and
 * consumeProduct each return early until the client exists and its c() check passes. Purchase
 * updates and restore responses are posted through AldeLia.runOnGLThread to handlePurchaseResult.
 * That method merges purchases into the locked, sorted mPurchaseList, acknowledges them, can
 * consume consumables, and reports each one. Wherever an sku is expected, a catalogue name is also
 * accepted, because getSkuByName maps it first.
 */
package com.aldelia.plugin;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.a;
import com.android.billingclient.api.b;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.h_2;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.n;
import com.android.billingclient.api.p;
import com.android.billingclient.api.q;
import com.android.billingclient.api.r;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This instance is given to the client builder in initIAP and is passed as its own history
 * callback in restorePurchase, so both overridden callbacks below land here.
 */
public class AldeLiaIABBillingClient implements InterfaceIAP, p, n {

    private static final String TAG = "AldeLiaIABBillingClient";

    /**
     * Holds one catalogue entry from initIAP: the JSON key as name, the id field as sku, and type
     * as one of the three constants. getSkuType maps the first two constants to inapp and the
     * third to subs.
     */
    private class IABProduct {
        public String name;
        public String sku;
        public int type;

        static final int CONSUMABLE = 0;
        static final int NON_CONSUMABLE = 1;
        static final int SUBSCRIPTION = 2;
    }

    /**
     * Also cast to Activity when the purchase flow is launched, so purchase needs an Activity
     * context.
     */
    private Context mContext = null;
    /**
     * Stays null until the main-thread runnable in initIAP builds it, and every public entry point
     * checks it before use.
     */
    private e_2 billingClient = null;
    /**
     * Taken from the devInfo key entry. When it is empty, purchaseVerifiAndNotify skips
     * Security.verifyPurchase and reports the purchase directly.
     */
    private String publicKey = null;
    /**
     * These two are passed to the purchase flow builder only when non-empty, so the empty default
     * leaves them unset.
     */
    private String obfuscatedAccountId = "";
    private String obfuscatedProfileId = "";

    /**
     * Keyed by catalogue name. Lookups by sku scan all values, comparing case-insensitively.
     */
    private ConcurrentHashMap<String, IABProduct> mProductMap = new ConcurrentHashMap<String, IABProduct>();
    private String _initializedErrMsg = "";
    /**
     * When true, purchases are reported with their raw fields and the signature check is left to
     * the caller.
     */
    private boolean userSideVerification = false;
    private boolean autoConsume = true;
    private List<q> mSkuDetailQueryList = new Vector<q>();
    /**
     * Queue of sku types for restorePurchase. The head is removed before each history query, and
     * onPurchaseHistoryResponse drains the rest.
     */
    private List<String> mPurchaseHistoryQueryList = new Vector<String>();
    /**
     * Cache of product details, merged by addSkuDetailList so each e() value appears once.
     */
    private List<SkuDetails> mSkuDetailList = new Vector<SkuDetails>();
    private List<Purchase> mPurchaseList = new Vector<Purchase>();
    /**
     * Guards every read and write of mPurchaseList in this class, including the restore replay in
     * handlePurchaseResult.
     */
    private ReentrantLock mPurchaseListLock = new ReentrantLock();
    private List<PurchaseHistoryRecord> purchaseHistory;
    /**
     * mConsumeToken and mConsumeing belong to toConsum, which uses them to allow only one consume
     * request of its own in flight at a time.
     */
    private List<String> mConsumeToken = new Vector<String>();
    private boolean mConsumeing = false;
    /**
     * Holds the sku of the most recent launched purchase flow. The already-owned case in
     * handlePurchaseResult consumes it.
     */
    private String mCurPurchaseItem = "";
    /**
     * Counts history responses in getPurchaseHistory. The combined list is sent once it reaches 2.
     */
    private int purchaseHistoryFlag;

    /**
     * Only stores the context; the billing client itself is built later by initIAP.
     */
    public AldeLiaIABBillingClient(Context context) {
        if (mContext != null) {
            Log.d(TAG, "AldeLiaIABBillingClient just need init once");
            return;
        }
        mContext = context;
    }

    @Override
    public String getVersion() {
        return "0.0.1";
    }

    /**
     * Maps a result code to text prefixed by the code. For example, 7 gives "7 item already owned"
     * and an unlisted 12 gives "12 error", while 0 gives an empty string.
     */
    private String getDescriptionOfError(int resultCode) {
        String description = "error";
        switch (resultCode) {
            case 0:
                description = "";
                break;
            case 1:
                description = "user canceled";
                break;
            case 2:
                description = "service unavailable";
                break;
            case 3:
                description = "billing unavailable";
                break;
            case 4:
                description = "item unavailable";
                break;
            case 5:
                description = "developer error";
                break;
            case 6:
                description = "error";
                break;
            case 7:
                description = "item already owned";
                break;
            case 8:
                description = "item not owned";
                break;
            case -1:
                description = "service disconnected";
                break;
            case -2:
                description = "feature not support";
                break;
        }

        if (resultCode != 0) {
            return resultCode + " " + description;
        } else {
            return description;
        }
    }

    /**
     * Builds the same kind of text from a result: empty when b() is 0, otherwise b() and a()
     * joined by a space.
     */
    private String getDescriptionOfResult(i billingResult) {
        if (billingResult.b() == 0) {
            return "";
        } else {
            return billingResult.b() + " " + billingResult.a();
        }
    }

    /**
     * Compares catalogue names case-insensitively. An empty string means no match, and callers
     * then keep the id they were given, treating it as an sku.
     */
    private String getSkuByName(String name) {
        for (IABProduct item : mProductMap.values()) {
            if (item.name.equalsIgnoreCase(name)) {
                return item.sku;
            }
        }

        return "";
    }

    /**
     * The response is only logged, so a failed acknowledgement never reaches IAPWrapper. Null or
     * empty tokens are ignored.
     */
    private synchronized void acknowledgeProductByToken(String purchaseToken) {
        if (purchaseToken == null || purchaseToken.length() == 0) {
            return;
        }

        a.a_2 acknowledgeParamsBuilder = a.b();
        acknowledgeParamsBuilder.b(purchaseToken);
        billingClient.a(acknowledgeParamsBuilder.a(), new b() {
            @Override
            public void onAcknowledgePurchaseResponse(i billingResult) {
                Log.d(TAG, "Acknowledga product response code:" + billingResult.b());
            }
        });
    }

    /**
     * On the response, reports IAPWrapper.onConsumed with the described result, which is empty for
     * 0. The purchase must still be in mPurchaseList for the callback to find it; otherwise only
     * an error is logged.
     */
    private synchronized void consumProductByToken(String purchaseToken) {
        if (purchaseToken == null || purchaseToken.length() == 0) {
            return;
        }

        j.a consumeParams = j.b();
        consumeParams.b(purchaseToken);
        billingClient.b(consumeParams.a(), new k() {
            @Override
            public void onConsumeResponse(i billingResult, String purchaseToken) {
                Log.d(TAG, "consume product response code:" + billingResult.b());
                Purchase purchase = findPurchaseByToken(purchaseToken);
                if (purchase == null) {
                    Log.e(TAG, "Consume success, but not find purchase");
                    return;
                }

                IAPWrapper.onConsumed(purchase.getSku(), purchase.b(), purchase.f(), purchase.a(),
                    getDescriptionOfResult(billingResult));
            }
        });
    }

    /**
     * Returns the first case-insensitive sku match. After sortPurchaseList this is the purchase
     * with the largest d(). Returns null when nothing matches or the scan throws, and finally
     * releases the lock even on the early return.
     */
    private Purchase findPurchaseBySku(String sku) {
        mPurchaseListLock.lock();
        try {
            for (Purchase purchase : mPurchaseList) {
                if (purchase.getSku().equalsIgnoreCase(sku)) {
                    return purchase;
                }
            }
        } catch (Exception e) {
        } finally {
            mPurchaseListLock.unlock();
        }
        return null;
    }

    /**
     * Same scan, matching the token against e(). Both consume callbacks use it to recover the
     * purchase for onConsumed.
     */
    private Purchase findPurchaseByToken(String token) {
        mPurchaseListLock.lock();
        try {
            for (Purchase purchase : mPurchaseList) {
                if (purchase.e().equalsIgnoreCase(token)) {
                    return purchase;
                }
            }
        } catch (Exception e) {
        } finally {
            mPurchaseListLock.unlock();
        }
        return null;
    }

    /**
     * Sorts in descending order of d(). For d() values 5 and 9, compare(5, 9) returns 1, so 9 is
     * placed first.
     */
    private void sortPurchaseList() {
        mPurchaseListLock.lock();
        try {
            Collections.sort(mPurchaseList, new Comparator<Purchase>() {
                @Override
                public int compare(Purchase lhsPurchase, Purchase rhsPurchase) {
                    // The long difference is reduced to -1, 0 or 1 instead of being cast to int,
                    // which could flip the sign for large gaps.
                    long diff = lhsPurchase.d() - rhsPurchase.d();
                    if (diff < 0) {
                        return 1;
                    } else if (diff > 0) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        } catch (Exception e) {
        } finally {
            mPurchaseListLock.unlock();
        }
    }

    /**
     * Merges only purchases whose c() is 1. Each one replaces any stored purchase with the same
     * a(), so each a() is kept once, and the list is re-sorted afterwards. The sort takes the lock
     * again itself, after this block has released it.
     */
    private void addPurchaseList(List<Purchase> purchaseList) {
        if (purchaseList == null) {
            return;
        }

        mPurchaseListLock.lock();
        try {
            for (Purchase purchase : purchaseList) {
                // only purchased state
                if (purchase.c() != 1) {
                    continue;
                }
                // Walks backwards so removing an index does not skip the element that shifts into
                // it.
                for (int i = mPurchaseList.size() - 1; i >= 0; --i) {
                    if (mPurchaseList.get(i).a().equals(purchase.a())) {
                        mPurchaseList.remove(i);
                    }
                }
                mPurchaseList.add(purchase);
            }
        } catch (Exception e) {
        } finally {
            mPurchaseListLock.unlock();
        }

        sortPurchaseList();
    }

    /**
     * Uses the same replace-then-append merge, keyed on e(), so for each e() only the latest
     * details are kept.
     */
    private void addSkuDetailList(List<SkuDetails> skuDetailsList) {
        if (skuDetailsList == null) {
            return;
        }

        for (SkuDetails skuDetails : skuDetailsList) {
            for (int i = mSkuDetailList.size() - 1; i >= 0; --i) {
                if (mSkuDetailList.get(i).e().equals(skuDetails.e())) {
                    mSkuDetailList.remove(i);
                }
            }
            mSkuDetailList.add(skuDetails);
        }
    }

    /**
     * Identifies history records by their b() value with a linear scan.
     */
    private boolean isPurchaseExistInHistory(List<PurchaseHistoryRecord> purchaseHistory, PurchaseHistoryRecord purchase) {
        for (PurchaseHistoryRecord pur : purchaseHistory) {
            if (pur.b().equals(purchase.b())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Appends each new record whose b() is not already in origin. Because origin grows during the
     * loop, repeats inside newItems are dropped too. Null on either side does nothing.
     */
    private synchronized void purchaseHistoryAddIf(List<PurchaseHistoryRecord> origin, List<PurchaseHistoryRecord> newItems) {
        if (newItems == null || origin == null) {
            return;
        }
        for (PurchaseHistoryRecord purchase : newItems) {
            if (!isPurchaseExistInHistory(origin, purchase)) {
                origin.add(purchase);
            }
        }
    }

    /**
     * Parses each record's a() as JSON and sends {"purchaseHistory": [...]}. A record that fails
     * to parse is logged and left out, so the array can be shorter than the list.
     */
    private synchronized void handlePurchaseHistory(
            List<PurchaseHistoryRecord> purchases) {
        JSONObject result = new JSONObject();
        JSONArray array = new JSONArray();
        for (PurchaseHistoryRecord purchase : purchases) {
            try {
                JSONObject jobj = new JSONObject(purchase.a());
                array.put(jobj);
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }

        try {
            result.put("purchaseHistory", array);
        } catch (JSONException e) {
            Log.w(TAG, e.toString());
        }
        IAPWrapper.onPurchaseHistory(result.toString());
    }

    /**
     * Handles purchases from the purchase flow. A null list is reported as code 1. Each purchase
     * whose c() is 1 is acknowledged, may be consumed, and is then reported. Purchases with any
     * other c() are skipped without any onPayResult.
     */
    private void purchaseVerifiAndNotify(List<Purchase> purchases) {
        if (purchases == null) {
            IAPWrapper.onPayResult(this, 1, "purchase failed");
            return;
        }

        for (Purchase purchase : purchases) {
            if (purchase.c() != 1) {
                continue;
            }

            acknowledgeProductByToken(purchase.e());

            if (isConsumable(purchase.getSku())) {
                Log.d(TAG, "auto consume flag:" + autoConsume);
                if (autoConsume) {
                    Log.d(TAG, "consume product:" + purchase.getSku());
                    final String ptoken = purchase.e();
                    // Each consumable gets its own Timer. Its consume runs on the Timer thread
                    // about 1000 ms later, after the acknowledge request above has been sent.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            consumProductByToken(ptoken);
                        }
                    }, 1000);
                }
            }

            Log.d(TAG, "user side verification:" + userSideVerification);
            // Either the flag or a missing key skips the check here. The purchase's b() and f()
            // are forwarded so the host can verify them itself.
            if (userSideVerification || TextUtils.isEmpty(publicKey)) {
                Log.d(TAG, "user side verification enable");
                IAPWrapper.onPayResult(this, 0, purchase.getSku(), purchase.b(), purchase.f(), purchase.a());
            } else {
                Log.d(TAG, "user side verification disable");
                // Verifies b() and f() against publicKey. Failure reports code 1 with the error
                // text; success reports 0 with the same four fields as the direct path.
                Security.verifyPurchase(publicKey, purchase.b(), purchase.f(), new Security.VerificationListener(purchase) {
                    @Override
                    public void onSignatureVerificationFailed(Purchase purchase, String err) {
                        Log.d(TAG, "verify " + purchase.getSku() + " failed:" + err);
                        IAPWrapper.onPayResult(AldeLiaIABBillingClient.this, 1, "Signature verification failed for sku, error:" + err);
                    }

                    @Override
                    public void onSignatureVerificationSuccess(Purchase purchase) {
                        Log.d(TAG, "verify success " + purchase.getSku());
                        IAPWrapper.onPayResult(AldeLiaIABBillingClient.this, 0, purchase.getSku(), purchase.b(), purchase.f(), purchase.a());
                    }
                });
            }
        }
    }

    /**
     * Finds the catalogue entry by sku, case-insensitively, and checks its type. An sku missing
     * from the catalogue counts as non-consumable, so it is never auto-consumed.
     */
    private boolean isConsumable(String productID) {
        for (IABProduct item : mProductMap.values()) {
            if (!item.sku.equalsIgnoreCase(productID)) {
                continue;
            }
            return item.type == IABProduct.CONSUMABLE;
        }
        return false;
    }

    /**
     * Dispatches both purchase-flow results (restoreMode false) and restore results (true). On 0,
     * purchases are merged; a restore then replays every stored purchase with code 3 and
     * completes, while a purchase goes on to verification. On 1, a purchase reports code 2. On 7
     * with autoConsume, owned tokens go to toConsum and the current item to consumeProduct before
     * falling through to default.
     */
    private void handlePurchaseResult(final i billingResult,
                                             List<Purchase> purchases,
                                             boolean restoreMode) {

        Log.d(TAG, "handlePurchaseResult:" + getDescriptionOfResult(billingResult));

        switch (billingResult.b()) {
            case 0:
                Log.d(TAG, "billing response ok");
                addPurchaseList(purchases);
                if (restoreMode) {
                    mPurchaseListLock.lock();
                    try {
                        // Replays the whole merged list rather than only the purchases passed in.
                        // In a restore this includes the inapp purchases merged just before by
                        // onPurchaseHistoryResponse.
                        for (Purchase purchase : mPurchaseList) {
                            IAPWrapper.onPayResult(this, 3, purchase.getSku(),
                                purchase.b(), purchase.f(), purchase.a());
                        }
                    } catch (Exception e) {
                    } finally {
                        mPurchaseListLock.unlock();
                    }

                    IAPWrapper.onRestoreComplete(true, "");
                } else {
                    purchaseVerifiAndNotify(purchases);
                }
                break;
            case 1:
                Log.i(TAG, "User canceled the purchase");
                if (restoreMode) {
                    IAPWrapper.onRestoreComplete(false, getDescriptionOfResult(billingResult));
                } else {
                    IAPWrapper.onPayResult(this, 2, getDescriptionOfResult(billingResult));
                }
                break;
            case 7:
                if (isAutoConsume()) {
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            if (purchase.c() != 1) {
                                continue;
                            }

                            toConsum(purchase.e());
                        }
                    }

                    // if just item not consume we can consume it directly
                    consumeProduct(mCurPurchaseItem);
                }
                // still reported as a failure
            default:
                if (restoreMode) {
                    IAPWrapper.onRestoreComplete(false, getDescriptionOfResult(billingResult));
                } else {
                    IAPWrapper.onPayResult(this, 1, getDescriptionOfResult(billingResult));
                }
        }
    }

    /**
     * Sends a JSON array with id, title, desc, price, currencyCode and priceValue for each detail,
     * using code 0. A JSON failure is only logged, so then no result is sent at all.
     */
    final void sendSkuDetailListToNative(List<SkuDetails> skuDetailsList) {
        try {
            JSONArray jarr = new JSONArray();
            for (SkuDetails skuDetails : skuDetailsList) {
                JSONObject json = new JSONObject();
                json.put("id", skuDetails.e());
                json.put("title", skuDetails.f());
                json.put("desc", skuDetails.a());
                json.put("price", skuDetails.b());
                json.put("currencyCode", skuDetails.d());
                // c() is divided by one million as a double; for example, 1990000 becomes 1.99.
                json.put("priceValue", skuDetails.c() / 1000000.0d);
                jarr.put(json);
            }

            IAPWrapper.onRequestResult(this, 0, "", jarr.toString());
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Any type other than inapp (case-insensitive) selects subscriptions. An empty catalogue
     * yields an empty list.
     */
    final List<String> getSkuList(String skuType) {
        List<String> skus = new Vector<String>();

        for (IABProduct item : mProductMap.values()) {
            if (skuType.equalsIgnoreCase("inapp")) {
                if (item.type == IABProduct.CONSUMABLE || item.type == IABProduct.NON_CONSUMABLE) {
                    skus.add(item.sku);
                }
            } else if (item.type == IABProduct.SUBSCRIPTION) {
                skus.add(item.sku);
            }
        }
        return skus;
    }

    /**
     * Answers the listener directly with a built result in two cases. With no client it gets code
     * 6 with "6 error"; with an empty sku list it gets 0 and a null list, so the requestProducts
     * chain still moves on. Otherwise params built from skuList and skuType go to billingClient.h
     * with the listener.
     */
    final void querySkuDetails(List<String> skuList, String skuType, r listener) {
        if (billingClient == null) {
            i.a result = i.c();
            result.c(6).b(getDescriptionOfError(6));
            listener.onSkuDetailsResponse(result.a(), null);
            return;
        }

        if (skuList.size() == 0) {
            i.a result = i.c();
            result.c(0).b("");
            listener.onSkuDetailsResponse(result.a(), null);
            return;
        }

        q.a sdpParams = q.c().b(skuList).c(skuType);
        q msdpParams = sdpParams.a();
        billingClient.h(msdpParams, listener);
    }

    /**
     * Continues the restorePurchase chain on the GL thread. A 0 result pops the next sku type and
     * queries it again with this instance as callback. Once the queue is empty, it merges the
     * inapp purchases and hands the subs result to handlePurchaseResult in restore mode. Any other
     * result clears the queue and reports a failed restore, and the record list itself is never
     * read.
     */
    @Override
    public void onPurchaseHistoryResponse(final i billingResult, final List<PurchaseHistoryRecord> purchasesList) {
        AldeLia.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (billingResult.b() == 0) {
                    if (mPurchaseHistoryQueryList.size() > 0) {
                        String skuType = mPurchaseHistoryQueryList.get(0);
                        mPurchaseHistoryQueryList.remove(0);
                        billingClient.f(skuType, AldeLiaIABBillingClient.this);
                    } else {
                        Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
                        addPurchaseList(result.getPurchasesList());
                        result = billingClient.queryPurchases("subs");
                        handlePurchaseResult(result.getBillingResult(), result.getPurchasesList(), true);
                    }
                } else {
                    mPurchaseHistoryQueryList.clear();
                    handlePurchaseResult(billingResult, null, true);
                }
            }
        });
    }

    /**
     * Posts the result through AldeLia.runOnGLThread, so handlePurchaseResult and its IAPWrapper
     * calls run from there instead of inside the billing callback.
     */
    @Override
    public void onPurchasesUpdated(final i billingResult, final List<Purchase> list) {
        AldeLia.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                AldeLiaIABBillingClient.this.handlePurchaseResult(billingResult, list, false);
            }
        });
    }

    /**
     * Rebuilds the catalogue on every call from devInfo items, whose keys are names and whose
     * values need an id. A type starting with non is non-consumable, one starting with subs is a
     * subscription, and anything else or no type is consumable. For example,
     * {"gold":{"id":"x","type":"Subs"}} lower-cases to subs and gives SUBSCRIPTION. A
     * JSONException keeps the entries added so far and skips publicKey.
     */
    @Override
    public synchronized void initIAP(Map<String, String> devInfo, String extra) {
        mProductMap.clear();
        try {
            JSONObject item = new JSONObject(devInfo.get("items"));
            for (int i = 0; i < item.names().length(); i++) {
                IABProduct iname = new IABProduct();
                iname.name = item.names().getString(i);
                JSONObject product = item.getJSONObject(iname.name);
                iname.sku = product.getString("id");
                if (product.has("type")) {
                    String type = product.getString("type").toLowerCase();
                    if (type.startsWith("non")) {
                        iname.type = IABProduct.NON_CONSUMABLE;
                    } else if (type.startsWith("subs")) {
                        iname.type = IABProduct.SUBSCRIPTION;
                    } else {
                        iname.type = IABProduct.CONSUMABLE;
                    }
                } else {
                    iname.type = IABProduct.CONSUMABLE;
                }
                mProductMap.put(iname.name, iname);
            }

            publicKey = devInfo.get("key");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Later calls only refresh the catalogue and key. The runnable checks billingClient again
        // because the first check and the build happen on different threads.
        if (billingClient != null) {
            Log.w(TAG, "Billingclient has inited");
            return;
        }
        final AldeLiaIABBillingClient self = this;
        AldeLia.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                self._initializedErrMsg = "";
                if (self.billingClient != null) {
                    return;
                }

                e_2.a bcBuilder = e_2.e(self.mContext);
                bcBuilder.b();
                // Registers this instance with the builder before building; b() is called with no
                // arguments first.
                bcBuilder.c(self);
                self.billingClient = bcBuilder.a();

                // Starts a connection only when c() is false, and onInitialized is reached only
                // through the listener below.
                if (!self.billingClient.c()) {
                    Log.d(TAG, "BillingClient: Start connection...");
                    self.billingClient.i(new g_2() {
                        @Override
                        public void onBillingSetupFinished(i billingResult) {
                            int responseCode = billingResult.b();
                            Log.d(TAG, "onBillingSetupFinished: responseCode=" + responseCode);
                            boolean ok = true;

                            // Any non-zero code fails initialization and keeps the code in
                            // _initializedErrMsg for getInitializedErrMsg.
                            if (responseCode != 0) {
                                ok = false;
                                self._initializedErrMsg = "onBillingSetupFinished: responseCode=" + responseCode;
                            }

                            IAPWrapper.onInitialized(ok);
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                            // A disconnect after setup also reports onInitialized(false) and
                            // replaces the error message; nothing here reconnects.
                            Log.d(TAG, "onBillingServiceDisconected");
                            self._initializedErrMsg = "onBillingServiceDisconected";
                            IAPWrapper.onInitialized(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Queries inapp details first, then subs details from inside the first callback, and collects
     * both into skuDetailsList. The final step runs on the GL thread, caches the list and sends
     * it. A failed inapp query still goes on to subs.
     */
    @Override
    public synchronized void requestProducts() {
        if (billingClient == null || !billingClient.c()) {
            Log.w(TAG, "billingClient is null or not ready");
            return;
        }

        // Use inapp to query products info
        final List<SkuDetails> skuDetailsList = new Vector<SkuDetails>();
        querySkuDetails(getSkuList("inapp"), "inapp", new r() {
            @Override
            public void onSkuDetailsResponse(i billingResult, List<SkuDetails> list) {
                if (billingResult.b() == 0) {
                    if (list != null) {
                        skuDetailsList.addAll(list);
                    }
                }

                final i res = billingResult;
                querySkuDetails(getSkuList("subs"), "subs", new r() {

                    @Override
                    public void onSkuDetailsResponse(final i billingResult, final List<SkuDetails> list) {
                        AldeLia.runOnGLThread(new Runnable() {
                            private void sendProductMeta() {
                                // && binds tighter than ||, so the check fails on a non-zero inapp
                                // result, or when both lists are empty. A failed subs query with
                                // inapp items still sends the inapp items.
                                if (res.b() != 0 ||
                                    (list == null || list.isEmpty()) &&
                                    (skuDetailsList == null || skuDetailsList.isEmpty())) {
                                    IAPWrapper.onRequestResult(AldeLiaIABBillingClient.this, 1, getDescriptionOfResult(res), "");
                                    return;
                                }

                                addSkuDetailList(skuDetailsList);
                                sendSkuDetailListToNative(skuDetailsList);
                            }

                            @Override
                            public void run() {
                                if (billingResult.b() == 0) {
                                    if (list != null) {
                                        skuDetailsList.addAll(list);
                                    }
                                }

                                sendProductMeta();
                            }
                        });
                    }
                });
            }
        });
    }

    public void initStore(String options) {
    }

    /**
     * Accepts a catalogue name or an sku. An id unknown to the catalogue is only logged, with no
     * IAPWrapper callback. Details for that one sku are queried again before launching, and a
     * non-zero result or an empty list is reported as code 1. The quantity argument is ignored.
     */
    @Override
    public void purchase(String productId, int productQuantity_but_ignored) {
        if (billingClient == null || !billingClient.c()) {
            Log.w(TAG, "billingClient is null or not ready");
            return;
        }

        String sku = getSkuByName(productId);
        if (sku.length() != 0) {
            productId = sku;
        }

        final String skuType = getSkuType(productId);
        if (skuType.length() == 0) {
            Log.e(TAG, "can't find product:" + productId + " type");
            return;
        }

        List<String> skuList = new Vector<String>();
        skuList.add(productId);
        final String skustr = productId;
        querySkuDetails(skuList, skuType, new r() {
            @Override
            public void onSkuDetailsResponse(i billingResult, List<SkuDetails> list) {
                if (billingResult.b() != 0) {
                    IAPWrapper.onPayResult(AldeLiaIABBillingClient.this, 1, getDescriptionOfResult(billingResult));
                    return;
                }

                if (list == null || list.size() == 0) {
                    Log.e(TAG, "can't get sku detail, please check product id");
                    IAPWrapper.onPayResult(AldeLiaIABBillingClient.this, 1, "can't get sku detail, please check product id");
                    return;
                }

                for (final SkuDetails skuDetails : list) {
                    // Launches a flow only for the detail whose e() equals the requested sku
                    // exactly.
                    if (!skustr.equals(skuDetails.e())) {
                        continue;
                    }
                    h_2.a builder = h_2.a()
                            .d(skuDetails);

                    if (obfuscatedAccountId.length() != 0) {
                        builder.b(obfuscatedAccountId);
                    }
                    if (obfuscatedProfileId.length() != 0) {
                        builder.c(obfuscatedProfileId);
                    }
                    // Set before the launch so a later result of 7 in handlePurchaseResult can
                    // consume this item.
                    mCurPurchaseItem = skuDetails.e();

                    // A context that is not an Activity makes this cast throw ClassCastException.
                    i billingRet = billingClient
                            .d((Activity)mContext, builder.a());
                    Log.d(TAG, "launchBillingFlow result code:" + billingRet.b());

                    // A non-zero launch code is not reported to IAPWrapper here. For 7 on a
                    // consumable with autoConsume set, the owned purchase is consumed.
                    if (billingRet.b() != 0) {
                        if (7 == billingRet.b()) {
                            if (isAutoConsume() && isConsumable(skuDetails.e())) {
                                consumeProduct(skuDetails.e());
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns "inapp" for consumables and non-consumables, "subs" for subscriptions, and "" for an
     * sku missing from the catalogue, which makes purchase stop.
     */
    private String getSkuType(String sku) {
        for (IABProduct info : mProductMap.values()) {
            if (info.sku.equalsIgnoreCase(sku)) {
                int type = info.type;
                if (type == IABProduct.CONSUMABLE || type == IABProduct.NON_CONSUMABLE) {
                    return "inapp";
                } else {
                    return "subs";
                }
            }
        }

        return "";
    }

    private SkuDetails getSkuDetails(String sku) {
        for (SkuDetails skuDetails : mSkuDetailList) {
            if (skuDetails.e().equals(sku)) {
                return skuDetails;
            }
        }

        return null;
    }

    /**
     * Sets mConsumeing while a request is out and clears it in the response. With an empty queue,
     * the token just appended is the one removed, so a call made while a consume is in flight
     * returns without sending its token.
     */
    private synchronized void toConsum(String token) {
        if (token == null || token.length() == 0) {
            return;
        }

        mConsumeToken.add(token);
        final String ptoken = mConsumeToken.remove(0);
        if (mConsumeing) {
            return;
        }

        mConsumeing = true;
        Log.d(TAG, "to consume product");
        j.a consumeParams = j.b();
        consumeParams.b(ptoken);
        j params = consumeParams.a();
        billingClient.b(params, new k() {
            @Override
            public void onConsumeResponse(i billingResult, String purchaseToken) {
                mConsumeing = false;
                Log.d(TAG, "consume product response code:" + billingResult.b());
                Purchase purchase = findPurchaseByToken(purchaseToken);
                if (purchase == null) {
                    Log.e(TAG, "Consume success, but not find purchase");
                    return;
                }

                IAPWrapper.onConsumed(purchase.getSku(), purchase.b(), purchase.f(), purchase.a(),
                    getDescriptionOfResult(billingResult));
            }
        });
    }

    /**
     * Queues both sku types and queries the first. onPurchaseHistoryResponse on this instance pops
     * and queries the rest, then finishes the restore.
     */
    @Override
    public void restorePurchase() {
        if (billingClient == null || !billingClient.c()) {
            Log.w(TAG, "billingClient is null or not ready");
            return;
        }

        mPurchaseHistoryQueryList.add("inapp");
        mPurchaseHistoryQueryList.add("subs");
        if (mPurchaseHistoryQueryList.size() > 0) {
            String skuType = mPurchaseHistoryQueryList.get(0);
            mPurchaseHistoryQueryList.remove(0);
            billingClient.f(skuType, AldeLiaIABBillingClient.this);
        }
    }

    /**
     * Sends the inapp and subs history queries together. Each callback merges its records into
     * purchaseHistory, dropping b() duplicates, and increments purchaseHistoryFlag; whichever
     * arrives second sends the combined list. The result code is not checked, and a null list is
     * simply skipped by purchaseHistoryAddIf.
     */
    public void getPurchaseHistory() {
        if (billingClient == null || !billingClient.c()) {
            Log.w(TAG, "billingClient is null or not ready");
            return;
        }

        if (purchaseHistory == null) {
            purchaseHistory = new Vector<PurchaseHistoryRecord>();
        }
        purchaseHistory.clear();
        purchaseHistoryFlag = 0;
        billingClient.f("inapp", new n() {
            @Override
            public void onPurchaseHistoryResponse(i billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                // Locks on the shared list so the two callbacks' merge and increment cannot
                // interleave.
                synchronized (purchaseHistory) {
                    purchaseHistoryAddIf(purchaseHistory, purchaseHistoryRecordList);
                    purchaseHistoryFlag += 1;
                    if (purchaseHistoryFlag > 1) {
                        handlePurchaseHistory(purchaseHistory);
                    }
                }
            }
        });

        billingClient.f("subs", new n() {
            @Override
            public void onPurchaseHistoryResponse(i billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                synchronized (purchaseHistory) {
                    purchaseHistoryAddIf(purchaseHistory, purchaseHistoryRecordList);
                    purchaseHistoryFlag += 1;
                    if (purchaseHistoryFlag > 1) {
                        handlePurchaseHistory(purchaseHistory);
                    }
                }
            }
        });
    }

    /**
     * Only logs; the payload is neither stored nor sent.
     */
    public void setDeveloperPayload(String developerPayload) {
        Log.d(TAG, "setDeveloperPayload is removed");
    }

    /**
     * Refreshes mPurchaseList from the inapp purchases first, resolves a name to its sku, then
     * picks the stored purchase by sku. Consumables are consumed; anything else, including an sku
     * missing from the catalogue, is only acknowledged. Subscriptions are not refreshed here, so
     * they are found only if already stored.
     */
    public void consumeProduct(String productId){
        if (billingClient == null || !billingClient.c()) {
            Log.w(TAG, "billingClient is null or not ready");
            return;
        }

        if (productId == null || productId.length() == 0) {
            return;
        }

        addPurchaseList(billingClient.queryPurchases("inapp").getPurchasesList());

        String sku = getSkuByName(productId);
        if (sku.length() != 0) {
            productId = sku;
        }

        Purchase purchase = findPurchaseBySku(productId);
        if (purchase == null) {
            Log.d(TAG, "can't find purchase");
            return;
        }

        if (isConsumable(productId)) {
            // handle consume
            consumProductByToken(purchase.e());
        } else {
            acknowledgeProductByToken(purchase.e());
        }
    }

    public boolean isAutoConsume() {
        return autoConsume;
    }

    /**
     * Read at purchase time by the delayed consume in purchaseVerifiAndNotify and by both
     * already-owned paths.
     */
    public void setAutoConsume(boolean autoConsume) {
        this.autoConsume = autoConsume;
    }

    /**
     * Stays empty until connection setup fails or the service disconnects, and is reset each time
     * the client build starts.
     */
    public String getInitializedErrMsg(){
        return _initializedErrMsg;
    }

    /**
     * When true, purchaseVerifiAndNotify reports purchases without calling
     * Security.verifyPurchase.
     */
    public void enableUserSideVerification(boolean enable){
        userSideVerification = enable;
    }

    public void setDeveloperId(String id) {
        Log.d(TAG, "setDeveloperId is removed");
    }

    /**
     * Must be set before purchase to take effect; an empty string leaves the builder field unset.
     */
    public void setObfuscatedAccountId(String accountId) {
        obfuscatedAccountId = accountId;
    }

    public void setObfuscatedProfileId(String profileId) {
        this.obfuscatedProfileId = profileId;
    }

}

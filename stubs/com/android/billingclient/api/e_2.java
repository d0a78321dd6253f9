/* Stand-in for the store's billing library (shrunk names kept), for running the plug-in without a store. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The billing client, over one small in-memory store. Its catalog is filled by addProduct(json). A purchase flow
 * buys nothing: the buyer cancels, unless a test's own call to handPurchase gave the store a purchase for that sku.
 */
public class e_2 {

    private static final List<SkuDetails> catalog = new ArrayList<SkuDetails>();
    private static final Map<String, Purchase> handed = new HashMap<String, Purchase>();
    private static final List<Purchase> owned = new ArrayList<Purchase>();
    private static final List<Purchase> bought = new ArrayList<Purchase>();

    private final p purchasesListener;
    private boolean ready = false;

    private e_2(p purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** Puts a product, as store-style JSON (productId, type, title, description, price...), into the catalog. */
    public static synchronized void addProduct(String skuDetailsJson) throws JSONException {
        catalog.add(new SkuDetails(skuDetailsJson));
    }

    /** For tests only: the next purchase flow for this purchase's sku delivers it as paid. */
    public static synchronized void handPurchase(Purchase purchase) {
        handed.put(purchase.getSku(), purchase);
    }

    /** Empties the store. */
    public static synchronized void reset() {
        catalog.clear();
        handed.clear();
        owned.clear();
        bought.clear();
    }

    private static i result(int code, String message) {
        return i.c().c(code).b(message).a();
    }

    private static String typeOf(String sku) {
        for (SkuDetails details : catalog) {
            if (details.e().equals(sku)) {
                return details.json.optString("type");
            }
        }
        return "";
    }

    private static List<Purchase> ofType(List<Purchase> purchases, String skuType) {
        List<Purchase> found = new ArrayList<Purchase>();
        for (Purchase purchase : purchases) {
            if (typeOf(purchase.getSku()).equals(skuType)) {
                found.add(purchase);
            }
        }
        return found;
    }

    private static synchronized i buy(String sku, List<Purchase> delivered) {
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(sku)) {
                return result(7, "item already owned");
            }
        }
        Purchase purchase = handed.remove(sku);
        if (purchase == null) {
            return result(1, "user canceled");
        }
        owned.add(purchase);
        bought.add(purchase);
        delivered.add(purchase);
        return result(0, "");
    }

    /** The owned purchase of this token, removed from the owned ones when consume is set; null when none is owned. */
    private static synchronized Purchase ownedByToken(String token, boolean consume) {
        for (Purchase purchase : owned) {
            if (purchase.e().equals(token)) {
                if (consume) {
                    owned.remove(purchase);
                }
                return purchase;
            }
        }
        return null;
    }

    public static a e(Context context) {
        return new a();
    }

    public static class a {
        private p purchasesListener;

        /** Pending purchases are enabled: this store has none. */
        public a b() {
            return this;
        }

        public a c(p listener) {
            purchasesListener = listener;
            return this;
        }

        public e_2 a() {
            return new e_2(purchasesListener);
        }
    }

    public void i(g_2 listener) {
        ready = true;
        listener.onBillingSetupFinished(result(0, ""));
    }

    public boolean c() {
        return ready;
    }

    public void h(q params, r listener) {
        List<SkuDetails> found = new ArrayList<SkuDetails>();
        synchronized (e_2.class) {
            for (SkuDetails details : catalog) {
                if (details.json.optString("type").equals(params.skuType) && params.skus.contains(details.e())) {
                    found.add(details);
                }
            }
        }
        listener.onSkuDetailsResponse(result(0, ""), found);
    }

    /** Launches the purchase flow: its outcome goes to the purchases listener; only a failure to launch is returned. */
    public i d(Activity activity, h_2 params) {
        List<Purchase> delivered = new ArrayList<Purchase>();
        i outcome = buy(params.skuDetails.e(), delivered);
        purchasesListener.onPurchasesUpdated(outcome, delivered.isEmpty() ? null : delivered);
        return outcome.b() == 7 ? outcome : result(0, "");
    }

    public void a(com.android.billingclient.api.a params, b listener) {
        boolean isOwned = ownedByToken(params.purchaseToken, false) != null;
        listener.onAcknowledgePurchaseResponse(isOwned ? result(0, "") : result(8, "item not owned"));
    }

    public void b(j params, k listener) {
        boolean consumed = ownedByToken(params.purchaseToken, true) != null;
        listener.onConsumeResponse(consumed ? result(0, "") : result(8, "item not owned"), params.purchaseToken);
    }

    public void f(String skuType, n listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<PurchaseHistoryRecord>();
        synchronized (e_2.class) {
            for (Purchase purchase : ofType(bought, skuType)) {
                records.add(new PurchaseHistoryRecord(purchase.b(), purchase.e()));
            }
        }
        listener.onPurchaseHistoryResponse(result(0, ""), records);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (e_2.class) {
            return new Purchase.PurchasesResult(result(0, ""), ofType(owned, skuType));
        }
    }
}

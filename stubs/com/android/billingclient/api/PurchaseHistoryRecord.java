/* Stand-in for the store's billing library (shrunk names kept), for running the plug-in without a store. */
package com.android.billingclient.api;

/** A past purchase: a() its JSON, b() its purchase token. */
public class PurchaseHistoryRecord {
    private final String originalJson;
    private final String purchaseToken;

    PurchaseHistoryRecord(String originalJson, String purchaseToken) {
        this.originalJson = originalJson;
        this.purchaseToken = purchaseToken;
    }

    public String a() {
        return originalJson;
    }

    public String b() {
        return purchaseToken;
    }
}

/* Stand-in for the store's billing library (shrunk names kept), for running the plug-in without a store. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** A purchase as the store signed it: its JSON (productId, orderId, purchaseState, purchaseTime, purchaseToken) and signature. */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String a() {
        return json.optString("orderId");
    }

    public String b() {
        return originalJson;
    }

    /** 1 = purchased. */
    public int c() {
        return json.optInt("purchaseState");
    }

    public long d() {
        return json.optLong("purchaseTime");
    }

    public String e() {
        return json.optString("purchaseToken");
    }

    public String f() {
        return signature;
    }

    public static class PurchasesResult {
        private final i billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(i billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public i getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}

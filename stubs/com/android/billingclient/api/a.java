/* Stand-in for the store's billing library (shrunk names kept), for running the plug-in without a store. */
package com.android.billingclient.api;

/** Acknowledge params: the purchase token. */
public class a {
    final String purchaseToken;

    private a(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static a_2 b() {
        return new a_2();
    }

    public static class a_2 {
        private String purchaseToken;

        public a_2 b(String token) {
            purchaseToken = token;
            return this;
        }

        public a a() {
            return new a(purchaseToken);
        }
    }
}

/* Stand-in for the store's billing library (shrunk names kept), for running the plug-in without a store. */
package com.android.billingclient.api;

/** Consume params: the purchase token. */
public class j {
    final String purchaseToken;

    private j(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static a b() {
        return new a();
    }

    public static class a {
        private String purchaseToken;

        public a b(String token) {
            purchaseToken = token;
            return this;
        }

        public j a() {
            return new j(purchaseToken);
        }
    }
}

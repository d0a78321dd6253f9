/* Stand-in for the store's billing library (shrunk names kept), for running the plug-in without a store. */
package com.android.billingclient.api;

/** Purchase flow params: the product to buy; the obfuscated account and profile ids are taken and not kept here. */
public class h_2 {
    final SkuDetails skuDetails;

    private h_2(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static a a() {
        return new a();
    }

    public static class a {
        private SkuDetails skuDetails;

        public a d(SkuDetails details) {
            skuDetails = details;
            return this;
        }

        public a b(String obfuscatedAccountId) {
            return this;
        }

        public a c(String obfuscatedProfileId) {
            return this;
        }

        public h_2 a() {
            return new h_2(skuDetails);
        }
    }
}

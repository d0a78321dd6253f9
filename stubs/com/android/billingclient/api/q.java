/* Stand-in for the store's billing library (shrunk names kept), for running the plug-in without a store. */
package com.android.billingclient.api;

import java.util.List;

/** Sku details query params: the skus and their type (inapp or subs). */
public class q {
    final List<String> skus;
    final String skuType;

    private q(List<String> skus, String skuType) {
        this.skus = skus;
        this.skuType = skuType;
    }

    public static a c() {
        return new a();
    }

    public static class a {
        private List<String> skus;
        private String skuType;

        public a b(List<String> skuList) {
            skus = skuList;
            return this;
        }

        public a c(String type) {
            skuType = type;
            return this;
        }

        public q a() {
            return new q(skus, skuType);
        }
    }
}

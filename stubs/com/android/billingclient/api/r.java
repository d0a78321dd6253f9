/* Stand-in for the store's billing library (shrunk names kept), for running the plug-in without a store. */
package com.android.billingclient.api;

import java.util.List;

public interface r {
    void onSkuDetailsResponse(i billingResult, List<SkuDetails> skuDetailsList);
}

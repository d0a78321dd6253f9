/* Stand-in for the store's billing library (shrunk names kept), for running the plug-in without a store. */
package com.android.billingclient.api;

public interface k {
    void onConsumeResponse(i billingResult, String purchaseToken);
}

/* Stand-in for the store's billing library (shrunk names kept), for running the plug-in without a store. */
package com.android.billingclient.api;

public interface b {
    void onAcknowledgePurchaseResponse(i billingResult);
}

/* Stand-in for the store's billing library (shrunk names kept), for running the plug-in without a store. */
package com.android.billingclient.api;

import java.util.List;

public interface n {
    void onPurchaseHistoryResponse(i billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}

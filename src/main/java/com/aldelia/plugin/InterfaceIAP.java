/*
 * Calls a game makes on an IAP plug-in: version, setup, product query, purchase, restore.
 */
package com.aldelia.plugin;

import java.util.Map;

public interface InterfaceIAP {

    String getVersion();

    void initIAP(Map<String, String> devInfo, String extra);

    void requestProducts();

    void purchase(String productId, int productQuantity);

    void restorePurchase();
}

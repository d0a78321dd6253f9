/*
 * Relays the IAP plug-in's callbacks to the game through one static listener shared by the whole
 * process. Each static method forwards its arguments unchanged to that listener and does nothing
 * while it is null, so callbacks fired before setListener are dropped, not queued.
 */
package com.aldelia.plugin;

/**
 * How the IAP plug-in reports to the game: each callback goes on to the listener that the game hands in.
 */
public class IAPWrapper {

    /**
     * Implemented by the game; onPayResult comes in a message-only form and in a form carrying the
     * purchase.
     */
    public interface Listener {
        void onInitialized(boolean ok);

        void onRequestResult(InterfaceIAP iap, int code, String msg, String products);

        void onPayResult(InterfaceIAP iap, int code, String msg);

        /**
         * Overload carrying the purchase itself: its sku, its JSON, the store signature and the
         * order id.
         */
        void onPayResult(InterfaceIAP iap, int code, String sku, String json, String signature, String orderId);

        void onRestoreComplete(boolean ok, String msg);

        void onConsumed(String sku, String json, String signature, String orderId, String msg);

        void onPurchaseHistory(String history);
    }

    /**
     * Static: the last setListener call replaces it for every caller, and passing null silences
     * all callbacks.
     */
    private static Listener listener;

    public static void setListener(Listener gameListener) {
        listener = gameListener;
    }

    public static void onInitialized(boolean ok) {
        if (listener != null) {
            listener.onInitialized(ok);
        }
    }

    public static void onRequestResult(InterfaceIAP iap, int code, String msg, String products) {
        if (listener != null) {
            listener.onRequestResult(iap, code, msg, products);
        }
    }

    public static void onPayResult(InterfaceIAP iap, int code, String msg) {
        if (listener != null) {
            listener.onPayResult(iap, code, msg);
        }
    }

    public static void onPayResult(InterfaceIAP iap, int code, String sku, String json, String signature, String orderId) {
        if (listener != null) {
            listener.onPayResult(iap, code, sku, json, signature, orderId);
        }
    }

    public static void onRestoreComplete(boolean ok, String msg) {
        if (listener != null) {
            listener.onRestoreComplete(ok, msg);
        }
    }

    public static void onConsumed(String sku, String json, String signature, String orderId, String msg) {
        if (listener != null) {
            listener.onConsumed(sku, json, signature, orderId, msg);
        }
    }

    public static void onPurchaseHistory(String history) {
        if (listener != null) {
            listener.onPurchaseHistory(history);
        }
    }
}

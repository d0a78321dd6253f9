/* Stand-in for the store's billing library (shrunk names kept), for running the plug-in without a store. */
package com.android.billingclient.api;

/** A billing result: b() the response code (0 ok, 1 user canceled, 7 item already owned, 8 item not owned...), a() its message. */
public class i {
    private final int responseCode;
    private final String debugMessage;

    private i(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int b() {
        return responseCode;
    }

    public String a() {
        return debugMessage;
    }

    public static a c() {
        return new a();
    }

    public static class a {
        private int responseCode;
        private String debugMessage = "";

        public a c(int code) {
            responseCode = code;
            return this;
        }

        public a b(String message) {
            debugMessage = message;
            return this;
        }

        public i a() {
            return new i(responseCode, debugMessage);
        }
    }
}

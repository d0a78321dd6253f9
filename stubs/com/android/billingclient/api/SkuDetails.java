/* Stand-in for the store's billing library (shrunk names kept), for running the plug-in without a store. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product of the store, read from its store-style JSON (productId, type, title, description, price...). */
public class SkuDetails {
    final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        json = new JSONObject(originalJson);
    }

    public String a() {
        return json.optString("description");
    }

    public String b() {
        return json.optString("price");
    }

    public long c() {
        return json.optLong("price_amount_micros");
    }

    public String d() {
        return json.optString("price_currency_code");
    }

    public String e() {
        return json.optString("productId");
    }

    public String f() {
        return json.optString("title");
    }
}

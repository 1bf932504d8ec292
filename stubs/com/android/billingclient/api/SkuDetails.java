// Stand-in for the Play billing client's SkuDetails (see BillingClient): the details of an item,
// built from its id and type.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
    private final JSONObject json = new JSONObject();

    SkuDetails(String sku, String type) {
        try {
            json.put("productId", sku).put("type", type).put("title", sku).put("price", "");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getOriginalJson() {
        return json.toString();
    }
}

/*
 * Parses the fields billing needs out of the store's purchase JSON and keeps the raw JSON and
 * signature unchanged, so they can be forwarded or verified again. Invalid JSON makes the
 * constructor throw JSONException, which IabHelper catches.
 */
package com.cyvatra.framework.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase, read from the store's purchase JSON and its signature. */
public class Purchase {
    String mItemType;
    String mSku;
    String mToken;
    String mDeveloperPayload;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        // optString returns an empty string for a missing key instead of throwing, so JSON without
        // productId yields an SKU of "".
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}

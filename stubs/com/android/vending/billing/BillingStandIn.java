// Stand-in for the Google Play billing service (Google Play is not reachable here): a local
// binder answering getPurchases the way In-app Billing v3 does. It reports nothing owned
// (unpaid) unless a test declares an owned item with setOwned; reset() forgets them again.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BillingStandIn extends IInAppBillingService.Stub {
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

    private static final Map<String, Set<String>> OWNED = new LinkedHashMap<>();

    /** For tests only: from now on the item sku of this type ("inapp" or "subs") is owned. */
    public static synchronized void setOwned(String type, String sku) {
        Set<String> skus = OWNED.get(type);
        if (skus == null) {
            skus = new LinkedHashSet<>();
            OWNED.put(type, skus);
        }
        skus.add(sku);
    }

    /** For tests only: nothing is owned any more. */
    public static synchronized void reset() {
        OWNED.clear();
    }

    private static synchronized ArrayList<String> ownedSkus(String type) {
        Set<String> skus = OWNED.get(type);
        return skus == null ? new ArrayList<String>() : new ArrayList<>(skus);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
                               String continuationToken) {
        Bundle result = new Bundle();
        if (apiVersion < 3) {
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            return result;
        }
        if (!ITEM_TYPE_INAPP.equals(type) && !ITEM_TYPE_SUBS.equals(type)) {
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
            return result;
        }
        ArrayList<String> items = ownedSkus(type);
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String sku : items) {
            data.add(purchaseData(packageName, sku, type));
            // The stand-in has no signing key: the signature of each purchase is empty.
            signatures.add("");
        }
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    private static String purchaseData(String packageName, String sku, String type) {
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", "standin." + sku);
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", 0L);
            json.put("purchaseState", 0);
            json.put("purchaseToken", "standin:" + type + ":" + sku);
            if (ITEM_TYPE_SUBS.equals(type)) {
                json.put("autoRenewing", true);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}

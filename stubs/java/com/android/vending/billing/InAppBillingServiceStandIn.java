/*
 * Stand-in for the store's billing service; not the store. It answers unpaid: nothing is owned
 * until a test calls addOwnedPurchase, as the store would record a purchase whose result said so.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context _context;
    /** type, productId, purchase JSON, signature, token */
    private final ArrayList<String[]> _owned = new ArrayList<String[]>();
    private int _nextToken;

    public InAppBillingServiceStandIn(Context context) {
        _context = context;
    }

    /** Records a completed purchase and returns its JSON; only a test calls this. */
    public synchronized String addOwnedPurchase(String type, String productId, String signature)
            throws JSONException {
        String token = "token" + (++_nextToken);
        String json = new JSONObject().put("packageName", _context.getPackageName())
                .put("productId", productId).put("purchaseToken", token).toString();
        _owned.add(new String[] {type, productId, json, signature, token});
        return json;
    }

    public synchronized int ownedCount() {
        return _owned.size();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only API version 3 is accepted here, whereas the store also accepts later versions of
        // this interface.
        return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle bundle = new Bundle();
        int response = isBillingSupported(apiVersion, packageName, type);
        for (String[] owned : _owned) {
            if (owned[1].equals(sku))
                response = ITEM_ALREADY_OWNED;
        }
        bundle.putInt("RESPONSE_CODE", response);
        if (response == OK) {
            Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                    .setPackage("com.android.vending")
                    .putExtra("sku", sku).putExtra("type", type)
                    .putExtra("developerPayload", developerPayload);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, purchase,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] owned : _owned) {
            if (owned[0].equals(type)) {
                items.add(owned[1]);
                data.add(owned[2]);
                signatures.add(owned[3]);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<String[]> it = _owned.iterator(); it.hasNext();) {
            if (it.next()[4].equals(purchaseToken)) {
                it.remove();
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }
}

/*
 * Stand-in for the Play Store's in-app billing service. It answers unpaid: a buy comes back cancelled (code 1).
 * Only a test that hands it a private key makes it paid: a buy then owns the product and answers with
 * purchase data signed by that key. A buy's answer is the Intent that BUY_INTENT wraps, which the host
 * hands back to the buying activity as its result.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
    private final Context mContext;
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
    private PrivateKey mSigningKey;

    public InAppBillingService(Context context) {
        mContext = context;
    }

    public synchronized void setSigningKey(PrivateKey key) {
        mSigningKey = key;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
        Bundle bundle = new Bundle();
        Intent answer = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", 1);
        if (mSigningKey != null) {
            for (JSONObject owned : mOwned.values()) {
                if (sku.equals(owned.optString("productId"))) {
                    bundle.putInt("RESPONSE_CODE", 7);
                    return bundle;
                }
            }
            try {
                JSONObject purchase = new JSONObject().put("orderId", UUID.randomUUID().toString()).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload).put("purchaseToken", UUID.randomUUID().toString());
                mOwned.put(purchase.getString("purchaseToken"), purchase);
                answer.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                        .putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
            } catch (Exception e) {
                throw new RemoteException(e.toString());
            }
        }
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, answer, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * Ignores the continuation token and type and returns all owned purchases in one bundle; the
     * Play Store pages long lists through INAPP_CONTINUATION_TOKEN and also returns
     * INAPP_PURCHASE_ITEM_LIST.
     */
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        try {
            for (JSONObject owned : mOwned.values()) {
                data.add(owned.toString());
                signatures.add(sign(owned.toString()));
            }
        } catch (Exception e) {
            throw new RemoteException(e.toString());
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? 0 : 8;
    }

    private String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(mSigningKey);
        signature.update(data.getBytes());
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}

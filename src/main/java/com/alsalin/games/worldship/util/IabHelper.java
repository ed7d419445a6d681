/*
 * Wraps the Play Store billing binder. startSetup binds it and reports whether billing is
 * supported, and the purchase, inventory and consume calls then go through the bound mService. A
 * purchase runs in two halves: launchPurchaseFlow stores the request code and listener and opens
 * the store's screen, and handleActivityResult, fed from the activity's result, matches that code
 * and reports the purchase. Each purchase given to callers, from a buy or from the inventory,
 * first passes verified against the key given at construction. Before the connection arrives or
 * after dispose, mService is null, and those three calls then report IABHELPER_ERROR.
 */
package com.alsalin.games.worldship.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/** The Play Store's in-app billing service, API version 3, items of type "inapp". Async calls answer on the main thread. */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Package-visible so that IabResult.isSuccess can compare against it; 0 is the store's code
     * for success.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also reported when the binder cannot be turned into a service, so setup never claims success
     * without one.
     */
    private static final int BILLING_UNAVAILABLE = 3;
    /**
     * The negative codes mark failures raised inside this helper (exceptions, missing data), kept
     * apart from the codes the store returns.
     */
    private static final int IABHELPER_ERROR = -1001;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper so that results computed on worker threads reach their listeners on
     * the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Set by launchPurchaseFlow and matched by handleActivityResult. Only one purchase can be
     * pending: a new launch replaces the listener of the previous one.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The key is decoded on every verification, not here, so a malformed key shows up only as
     * failed verifications.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * The listener gets BILLING_UNAVAILABLE at once if binding fails; otherwise it is called from
     * onServiceConnected, once for each connection made.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response = BILLING_UNAVAILABLE;
                try {
                    if (mService != null) response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = IABHELPER_ERROR;
                }
                listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService returns false when no service matches the intent. The connection is then
        // dropped, so that dispose does not unbind a connection that was never bound.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    public void dispose() {
        // A second call finds mServiceConn null and does nothing.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        // Any failure, including a null mService, a null bundle or a missing BUY_INTENT, lands in
        // the catch and is reported as IABHELPER_ERROR.
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // For example, the store answers 7 for an item that is already owned: the listener
            // gets 7 with no purchase, and no screen opens.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored only after a buy intent exists, so a refused buy leaves an earlier pending
            // listener in place.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The store's answer comes back through the activity's onActivityResult under
            // requestCode, which has to be passed on to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Unable to start purchase flow: " + e), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or results that arrive with no purchase pending, are
        // left for the caller to handle.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before reporting, so that a repeated result for the same code is not handled
        // twice.
        mPurchaseListener = null;
        // A missing RESPONSE_CODE extra counts as OK, while a null Intent counts as an error.
        int response = data == null ? IABHELPER_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // For example, RESULT_CANCELED with response 0 reports IABHELPER_ERROR, while
            // RESULT_OK with response 1 reports 1.
            listener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_ERROR, "Purchase failed"), null);
            return true;
        }
        // A missing data or signature extra makes verified fail inside its try and return null,
        // which is reported as a verification failure.
        Purchase purchase = verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        listener.onIabPurchaseFinished(purchase == null ? new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed")
                : new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                // Created before the try, so the listener always receives an Inventory, even on
                // failure.
                final Inventory inv = new Inventory();
                int response;
                try {
                    // With a null continuation token, only the first page the store returns is
                    // read.
                    Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    response = owned.getInt("RESPONSE_CODE");
                    ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // Reading stops at once unless the store answered OK. A purchase whose
                    // signature fails is dropped without changing the result code.
                    for (int i = 0; response == BILLING_RESPONSE_RESULT_OK && i < purchases.size(); ++i) {
                        Purchase purchase = verified(purchases.get(i), signatures.get(i));
                        if (purchase != null) inv.addPurchase(purchase);
                    }
                } catch (Exception e) {
                    // This also covers null lists. Purchases added before the exception stay in
                    // inv, even though the result is an error.
                    response = IABHELPER_ERROR;
                }
                final IabResult result = new IabResult(response, "Inventory query");
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                int response;
                try {
                    // A null purchase throws here and is reported as IABHELPER_ERROR, and the
                    // listener still receives that null purchase.
                    response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                } catch (Exception e) {
                    response = IABHELPER_ERROR;
                }
                final IabResult result = new IabResult(response, "Consume");
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /** The purchase, when its data carries a SHA1withRSA signature by the app's Base64 X.509 public key; else null. */
    private Purchase verified(String signedData, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // The public key is rebuilt from mSignatureBase64 on each call.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(android.util.Base64.decode(mSignatureBase64, android.util.Base64.DEFAULT))));
            // getBytes uses the platform charset, which is UTF-8 on Android; these bytes must
            // match the bytes the store signed.
            sig.update(signedData.getBytes());
            if (sig.verify(android.util.Base64.decode(signature, android.util.Base64.DEFAULT))) {
                // JSON that fails to parse throws JSONException, which the catch below handles, so
                // such a purchase is treated as unverified.
                return new Purchase(ITEM_TYPE_INAPP, signedData, signature);
            }
        } catch (Exception e) {
            Log.e(TAG, "Purchase not verified", e);
        }
        return null;
    }
}

/*
 * Binds to Google Play's billing service and turns its calls into listener callbacks. startSetup
 * must connect before the other calls, because launchPurchaseFlow, queryInventoryAsync and
 * consumeAsync go through mService. A purchase starts in launchPurchaseFlow, which saves the
 * request code and listener, and finishes in handleActivityResult, to which the host activity must
 * forward its results. Inventory and consume calls block, so each runs on a new thread and posts
 * its listener call to the main looper through mHandler.
 */
package com.cyvatra.framework.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3). Every purchase it hands on has
 * been verified against the app's base64 X.509 RSA public key.
 */
public class IabHelper {
    /**
     * Codes as the billing service returns them; 0 is the only one IabResult.isSuccess accepts.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    public static final String ITEM_TYPE_INAPP = "inapp";
    static final int API_VERSION = 3;
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * The application context, so the helper keeps no reference to an activity; it is used for
     * binding and for the package name.
     */
    Context mContext;
    String mSignatureBase64;
    boolean mDebugLog = false;
    String mDebugTag = "IabHelper";
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or dispose.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Worker threads post through this so that listeners run on the main thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set only once the store accepts a buy request; handleActivityResult matches results against
     * this pair.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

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

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as 3 so a null binder reports billing unavailable; otherwise
                // isBillingSupported's code is used, and a RemoteException gives 6.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null)
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                // Runs on the main thread when the binding completes, after startSetup has
                // returned.
                listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Pinning the package means only the Play Store's service can match the bind intent.
        intent.setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so dispose will not unbind a connection that was never bound; in this case
            // the listener is called before startSetup returns.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    public void dispose() {
        // The connection is nulled afterwards, so a second dispose unbinds nothing.
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
        try {
            if (mService == null) {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing not set up"), null);
                return;
            }
            // The payload goes to the store with the buy request and comes back in the purchase
            // JSON as developerPayload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Saved only after getBuyIntent answers 0, so a refused request leaves no pending
            // listener.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The result reaches the activity's onActivityResult with this requestCode, and the
            // activity must pass it to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException | RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to start purchase: " + e), null);
        }
    }

    /** Takes the buy screen's result; false when the request code is not the purchase's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another code, or arriving when no purchase is pending, are left to the
        // caller; for example, code 7 with nothing pending returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so a repeated result with the same code returns false and
        // each purchase is reported once.
        mPurchaseListener = null;

        // No data counts as a cancel (1); data without RESPONSE_CODE counts as OK (0).
        int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // A non-OK resultCode turns an OK response into a cancel, so RESULT_CANCELED with code 0
        // gives 1; an explicit error code is kept.
        if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "No purchase"), null);
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        try {
            // Missing purchase JSON, a signature that fails to verify, or JSON that Purchase
            // cannot parse all end in code 6 below.
            if (purchaseData != null && verifyPurchase(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(response, "Purchase successful"),
                        new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
                return true;
            }
        } catch (JSONException e) {
            logDebug("Bad purchase data: " + e);
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase signature verification failed"), null);
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    // A null continuation token asks the service for the owned list from its
                    // start.
                    Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    result = new IabResult(owned.getInt(RESPONSE_CODE), "Inventory");
                    if (result.isSuccess()) {
                        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The two lists are paired by index, signature i belonging to purchase i;
                        // an entry that fails verification is skipped and does not fail the query.
                        for (int i = 0; i < data.size(); i++) {
                            if (verifyPurchase(data.get(i), signatures.get(i)))
                                inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                            else
                                logDebug("Purchase signature verification failed: " + data.get(i));
                        }
                    }
                } catch (RemoteException | JSONException e) {
                    // A RemoteException or bad JSON sets the whole result to 6, but inv is still
                    // handed to the listener.
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e);
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The token comes from the purchase JSON; the service's code is passed to the
                    // listener unchanged.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, "Consume " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error consuming " + purchase.getSku() + ": " + e);
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /** SHA1withRSA signature of the purchase JSON, checked with the app's public key. */
    boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is rebuilt from mSignatureBase64 on every call; a malformed key or
            // signature, or any other exception, yields false and is not thrown.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // Verification covers the UTF-8 bytes of the exact JSON string, so any change, even
            // one added space, fails.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature verification failed: " + e);
            return false;
        }
    }

    void logDebug(String msg) {
        if (mDebugLog)
            Log.d(mDebugTag, msg);
    }
}

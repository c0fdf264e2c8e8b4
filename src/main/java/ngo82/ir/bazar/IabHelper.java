/*
 * Wraps the store's in-app billing service for one app. startSetup binds to the service and must
 * succeed before queryInventoryAsync or launchPurchaseFlow can do anything; their answers come
 * back through listeners. A purchase started by launchPurchaseFlow is finished by
 * handleActivityResult, which the calling activity must call from onActivityResult. The request
 * code, sku and listener saved at launch tie the two together. dispose unbinds and stops later
 * listeners from being called.
 */
package ngo82.ir.bazar;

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
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Cafe Bazaar in-app billing: binds to the store app's billing service, lists the user's purchases
 * and opens the store's purchase screen. A purchase is reported only when its signature verifies
 * with the app's public key (base64 X.509 RSA key, SHA1withRSA over the purchase JSON); a key that
 * cannot be read verifies nothing.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    /**
     * The bind intent is restricted with setPackage(STORE_PACKAGE), so only a service in the store
     * package can answer this action.
     */
    static final String BIND_ACTION = "ir.cafebazaar.pardakht.InAppBillingService.BIND";
    static final String STORE_PACKAGE = "com.farsitel.bazaar";
    static final int API_VERSION = 3;
    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Codes from 0 upward come from the store, and the negative codes are this helper's own; an
     * IabResult can carry either kind.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_NOT_READY = -1006;

    // keys of the store's answers
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String BUY_INTENT = "BUY_INTENT";
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Context mContext;
    private final String mPublicKey;
    /**
     * Posts query results back to the main thread, where the listeners run.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection mConnection;
    /**
     * These fields are written from the service connection callbacks and from dispose, and read on
     * the query thread. volatile makes each write visible to that thread.
     */
    private volatile IInAppBillingService mService;
    private volatile boolean mSetupDone;
    private volatile boolean mDisposed;
    /**
     * Stays 0 until a purchase is launched. handleActivityResult also requires a pending listener,
     * so a stray result with code 0 is not taken before then.
     */
    private int mRequestCode;
    private String mPurchasingSku;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    /**
     * Binds to the store's billing service and reports whether in-app billing can be used.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup is one-shot: a second call while the connection exists, or any call after dispose,
        // throws. After a failed bind, unbind clears the connection, so startSetup may be called
        // again.
        if (mDisposed || mConnection != null) {
            throw new IllegalStateException("IabHelper is already set up or disposed.");
        }
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that completes after dispose is ignored, and its listener is not
                // called.
                if (mDisposed) return;
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (service == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not found.");
                } else {
                    try {
                        int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        // The service is kept even when billing is unsupported. mSetupDone stays
                        // false in that case, so query and purchase calls still report
                        // IABHELPER_NOT_READY.
                        mService = service;
                        mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                        result = new IabResult(response, mSetupDone ? "Setup successful." : "In-app billing is not supported.");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException during setup.");
                    }
                }
                if (listener != null) listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, every call reports not ready. If the service connects again,
                // onServiceConnected runs once more and calls the setup listener again.
                mService = null;
                mSetupDone = false;
            }
        };
        Intent intent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
        boolean bound;
        try {
            bound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            unbind();
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Cafe Bazaar billing service is not available."));
            }
        }
    }

    /**
     * Lists the user's verified purchases on a background thread; the listener is called on the
     * main thread. Nothing reads the store's details of skus, so they are not asked for.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // Each call starts its own thread; calls are not queued, so two calls can run at once.
        new Thread(() -> {
            Inventory inv = new Inventory();
            IabResult result;
            try {
                queryInventory(inv);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            } catch (IabException e) {
                result = e.getResult();
            }
            final IabResult r = result;
            mMainHandler.post(() -> {
                // The listener is skipped if dispose ran while the query was in progress.
                if (!mDisposed && listener != null) listener.onQueryInventoryFinished(r, inv);
            });
        }, "IabHelper-query").start();
    }

    private void queryInventory(Inventory inv) throws IabException {
        // The volatile field is read once into a local variable, so a dispose on another thread
        // cannot make it null partway through the page loop.
        IInAppBillingService service = mService;
        if (!mSetupDone || service == null) {
            throw new IabException(IABHELPER_NOT_READY, "Billing is not set up.");
        }
        String packageName = mContext.getPackageName();
        try {
            // The first page is asked for with a null token. Each answer may carry a continuation
            // token for the next page, and a null or empty token ends the loop.
            String token = null;
            do {
                Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, token);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Could not list owned items.");
                }
                ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                // Missing or unequal data and signature lists fail the whole query. The listener
                // still gets the inventory, holding any purchases that earlier pages added.
                if (data == null || signatures == null || data.size() != signatures.size()) {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Owned items answer lacks purchase data.");
                }
                for (int i = 0; i < data.size(); i++) {
                    // A purchase whose signature does not verify is logged and left out; the rest
                    // of the page is still read.
                    if (verifyPurchase(mPublicKey, data.get(i), signatures.get(i))) {
                        inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                    } else {
                        Log.w(TAG, "Purchase signature does not verify, left out: " + data.get(i));
                    }
                }
                token = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(token));
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "RemoteException while querying inventory.", e);
        } catch (JSONException e) {
            // Thrown by the Purchase constructor when the data of a verified purchase is not valid
            // JSON.
            throw new IabException(IABHELPER_BAD_RESPONSE, "The store answered malformed JSON.", e);
        }
    }

    /**
     * Opens the store's purchase screen for sku; its answer comes back through the activity's
     * onActivityResult, which must hand it to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        IInAppBillingService service = mService;
        if (!mSetupDone || service == null) {
            // In this and every other failure case, the listener is called synchronously, before
            // launchPurchaseFlow returns.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_READY, "Billing is not set up."), null);
            return;
        }
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = getResponseCode(buy);
            // The buy intent is read only on an OK response. An OK response without one becomes
            // IABHELPER_BAD_RESPONSE, and any other response code is passed on as it is.
            PendingIntent pendingIntent = response == BILLING_RESPONSE_RESULT_OK ? buy.getParcelable(BUY_INTENT) : null;
            if (pendingIntent == null) {
                int code = response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response;
                listener.onIabPurchaseFinished(new IabResult(code, "Could not get the store's purchase screen."), null);
                return;
            }
            // These are saved before the store screen opens so that handleActivityResult can match
            // its answer. A new launch overwrites any earlier pending purchase and its listener.
            mRequestCode = requestCode;
            mPurchasingSku = sku;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Could not open the store's purchase screen."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while starting the purchase."), null);
        }
    }

    /**
     * Takes the store's answer to launchPurchaseFlow; returns false when the result is not one this
     * helper waits for. Success only for a purchase of the asked sku whose signature verifies.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Also returns false when no purchase is pending, so other activity results with an equal
        // request code pass through.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before anything else, so each launch gets at most one answer; a repeated result
        // returns false.
        mPurchaseListener = null;

        // Missing data gives IABHELPER_BAD_RESPONSE. Data without extras also gives it, through
        // getResponseCode(null), while extras that lack RESPONSE_CODE count as OK.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        String json = data == null ? null : data.getStringExtra(INAPP_PURCHASE_DATA);
        String signature = data == null ? null : data.getStringExtra(INAPP_DATA_SIGNATURE);
        Purchase purchase = null;
        IabResult result;
        // Cancellation is checked first, so a RESULT_CANCELED answer is reported as cancelled
        // whatever its response code.
        if (resultCode == Activity.RESULT_CANCELED || response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled.");
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // Example: RESULT_OK with response 6 reports 6, while an unexpected resultCode with
            // response 0 reports IABHELPER_BAD_RESPONSE. A result from this branch never claims
            // success.
            result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Purchase failed.");
        } else if (json == null || signature == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase answer lacks purchase data or signature.");
        } else if (!verifyPurchase(mPublicKey, json, signature)) {
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature does not verify.");
        } else {
            try {
                purchase = new Purchase(ITEM_TYPE_INAPP, json, signature);
                // A validly signed purchase of a sku other than the one launched is reported as
                // IABHELPER_VERIFICATION_FAILED.
                result = purchase.getSku().equals(mPurchasingSku)
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchased item is not the one asked for.");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data is malformed JSON.");
            }
        }
        // The purchase is passed only on success; every failure passes null.
        listener.onIabPurchaseFinished(result, result.isSuccess() ? purchase : null);
        return true;
    }

    public void dispose() {
        // mDisposed is set first, so callbacks that are already posted or pending see it. After
        // dispose the helper cannot be set up again, since startSetup throws.
        mDisposed = true;
        mSetupDone = false;
        mService = null;
        mPurchaseListener = null;
        unbind();
    }

    private void unbind() {
        if (mConnection != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // registered, and that exception is ignored here.
                mContext.unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                // was not bound
            }
            mConnection = null;
        }
    }

    /**
     * The store's response code in an answer; a missing code means OK, as the store leaves it out
     * then.
     */
    static int getResponseCode(Bundle b) {
        if (b == null) return IABHELPER_BAD_RESPONSE;
        Object o = b.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        // Example: an Integer 7 or a Long 7L both give 7, while a String value gives
        // IABHELPER_BAD_RESPONSE.
        if (o instanceof Integer) return (Integer) o;
        if (o instanceof Long) return ((Long) o).intValue();
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of data by base64PublicKey; false
     * for any key or signature that cannot be read.
     */
    static boolean verifyPurchase(String base64PublicKey, String data, String signature) {
        // An empty key or signature, or null data, fails before any crypto call is made.
        if (TextUtils.isEmpty(base64PublicKey) || data == null || TextUtils.isEmpty(signature)) return false;
        try {
            // Bad base64 in the key or signature throws IllegalArgumentException, and a key that
            // is not an X.509 RSA key throws InvalidKeySpecException; both end in false.
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        }
    }
}

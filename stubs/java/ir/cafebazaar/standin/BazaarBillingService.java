package ir.cafebazaar.standin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Cafe Bazaar store app's in-app billing service (the store is another app, not
 * served by any registry). It takes no money: nothing is owned unless a test marks it so, and the
 * purchase screen it hands out always answers "not paid" (RESPONSE_CODE 1, user cancelled), an
 * answer carried in the buy intent itself.
 */
public class BazaarBillingService extends Service {
    public static final String STORE_PACKAGE = "com.farsitel.bazaar";
    public static final String BIND_ACTION = "ir.cafebazaar.pardakht.InAppBillingService.BIND";
    public static final String BUY_ACTION = "ir.cafebazaar.standin.BUY";

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_ALREADY_OWNED = 7;

    /** sku -> {purchase JSON, signature} */
    private static final Map<String, String[]> owned = new LinkedHashMap<>();

    /**
     * For tests only: marks sku as owned, listed by getPurchases with this JSON and signature.
     */
    public static synchronized void setOwnedForTest(String sku, String purchaseJson, String signature) {
        owned.put(sku, new String[]{purchaseJson, signature});
    }

    /**
     * For tests only: forgets every owned sku.
     */
    public static synchronized void clearOwnedForTest() {
        owned.clear();
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            synchronized (BazaarBillingService.class) {
                if (owned.containsKey(sku)) {
                    return answer(ITEM_ALREADY_OWNED);
                }
            }
            Intent buy = new Intent(BUY_ACTION).setPackage(STORE_PACKAGE)
                    .putExtra("sku", sku)
                    .putExtra("RESPONSE_CODE", USER_CANCELED);
            Bundle answer = answer(OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(BazaarBillingService.this, 0, buy,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return answer;
        }

        // packageName, type and continuationToken are ignored here. Every owned sku is listed in
        // one page whatever the type, and no INAPP_CONTINUATION_TOKEN is ever returned. The
        // store's service lists by type and may page.
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (BazaarBillingService.class) {
                for (Map.Entry<String, String[]> e : owned.entrySet()) {
                    skus.add(e.getKey());
                    data.add(e.getValue()[0]);
                    signatures.add(e.getValue()[1]);
                }
            }
            Bundle answer = answer(OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

    };

    private static Bundle answer(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

package com.zarinpal.ewallets.purchase;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ZarinPal payment SDK (not served by any registry). The gateway is kept in
 * memory: startPayment gives each accepted request a fresh authority and remembers it, and
 * verificationPayment checks the gateway's return link against those. No payment is ever paid
 * unless a test acting as the gateway marks it so with setPaid.
 */
public class ZarinPal {
    public static final int STATUS_OK = 100;
    public static final int STATUS_FAILED = -1;
    private static final String GATEWAY = "https://gateway.example/pg/StartPay/";

    private static final Map<String, PaymentRequest> requests = new HashMap<>();
    private static final Map<String, String> paid = new HashMap<>();
    private static long counter;
    private static String lastAuthority;

    private ZarinPal() {
    }

    public static ZarinPal getPurchase(Context context) {
        return new ZarinPal();
    }

    public static PaymentRequest getPaymentRequest() {
        return new PaymentRequest();
    }

    /**
     * The listener is called before startPayment returns, on the calling thread, and nothing is
     * sent over the network. The SDK asks ZarinPal's server and answers later. verificationPayment
     * below likewise never contacts the gateway.
     */
    public void startPayment(PaymentRequest request, OnCallbackRequestPaymentListener listener) {
        if (request == null || TextUtils.isEmpty(request.getMerchantID()) || request.getAmount() <= 0
                || TextUtils.isEmpty(request.getCallbackURL())) {
            listener.onCallbackResultPaymentRequest(STATUS_FAILED, null, null, null);
            return;
        }
        String authority;
        synchronized (ZarinPal.class) {
            authority = String.format("%036d", ++counter);
            requests.put(authority, request);
            lastAuthority = authority;
        }
        request.setAuthority(authority);
        Uri gateway = Uri.parse(GATEWAY + authority);
        listener.onCallbackResultPaymentRequest(STATUS_OK, authority, gateway, new Intent(Intent.ACTION_VIEW, gateway));
    }

    /**
     * Checks the gateway's return link: success only for a known authority, a link with
     * Status=OK, and a payment the gateway holds as paid.
     */
    public void verificationPayment(Uri uri, OnCallbackVerificationPaymentListener listener) {
        String authority = uri.getQueryParameter("Authority");
        PaymentRequest request;
        String refID;
        synchronized (ZarinPal.class) {
            request = authority == null ? null : requests.get(authority);
            refID = authority == null ? null : paid.get(authority);
        }
        if (request == null || refID == null || !"OK".equals(uri.getQueryParameter("Status"))) {
            listener.onCallbackResultVerificationPayment(false, null, request);
        } else {
            listener.onCallbackResultVerificationPayment(true, refID, request);
        }
    }

    /**
     * For tests acting as the gateway: the link the gateway sends the user back to for a
     * remembered authority (the request's callback URL with Authority and Status=OK), or null for
     * an unknown authority.
     */
    public static synchronized Uri returnUri(String authority) {
        PaymentRequest request = requests.get(authority);
        if (request == null) {
            return null;
        }
        return Uri.parse(request.getCallbackURL()).buildUpon()
                .appendQueryParameter("Authority", authority)
                .appendQueryParameter("Status", "OK")
                .build();
    }

    /**
     * For tests acting as the gateway: marks the payment of a remembered authority as paid and
     * gives it a reference number. Returns false for an unknown authority.
     */
    public static synchronized boolean setPaid(String authority) {
        if (!requests.containsKey(authority)) {
            return false;
        }
        if (!paid.containsKey(authority)) {
            paid.put(authority, String.valueOf(100000000L + paid.size() + 1));
        }
        return true;
    }

    /**
     * For tests acting as the gateway: the authority most recently given out, or null.
     */
    public static synchronized String lastAuthority() {
        return lastAuthority;
    }
}

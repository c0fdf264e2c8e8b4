package com.zarinpal.ewallets.purchase;

import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the ZarinPal payment SDK (not served by any registry): answer to a payment request.
 * Status 100 means the gateway accepted it; the intent opens the gateway page.
 */
public interface OnCallbackRequestPaymentListener {
    void onCallbackResultPaymentRequest(int status, String authority, Uri paymentGatewayUri, Intent intent);
}

package com.zarinpal.ewallets.purchase;

/**
 * Stand-in for the ZarinPal payment SDK (not served by any registry): answer to a payment
 * verification; refID is the gateway's reference number of a paid payment.
 */
public interface OnCallbackVerificationPaymentListener {
    void onCallbackResultVerificationPayment(boolean isPaymentSuccess, String refID, PaymentRequest paymentRequest);
}

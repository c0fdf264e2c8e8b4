package com.zarinpal.ewallets.purchase;

/**
 * Stand-in for the ZarinPal payment SDK (not served by any registry): what is asked of the gateway.
 */
public class PaymentRequest {
    private String merchantID;
    private long amount;
    private String description;
    private String email;
    private String callbackURL;
    private String authority;

    public void setMerchantID(String merchantID) {
        this.merchantID = merchantID;
    }

    public String getMerchantID() {
        return merchantID;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public Long getAmount() {
        return amount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCallbackURL(String callbackURL) {
        this.callbackURL = callbackURL;
    }

    public String getCallbackURL() {
        return callbackURL;
    }

    /**
     * The authority the gateway gave this request, or null before startPayment accepted it.
     */
    public String getAuthority() {
        return authority;
    }

    void setAuthority(String authority) {
        this.authority = authority;
    }
}

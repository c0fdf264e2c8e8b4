package ngo82.ir.bazar;

/**
 * Outcome of an in-app billing operation: the store's (or IabHelper's own) response code and a
 * message. Code 0 is success.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Only BILLING_RESPONSE_RESULT_OK counts as success; any other code, the helper's own
     * included, is a failure.
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}

package ngo82.ir.bazar;

/**
 * Exception thrown when something went wrong with the in-app billing process.
 */
public class IabException extends Exception {
    /**
     * The billing result carried by this exception; its message also becomes the exception
     * message.
     */
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * r must be non-null, since its message is read before the result is stored.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * Returns the IAB result (error) that this exception signals.
     */
    public IabResult getResult() {
        return mResult;
    }
}

package kr.co.sysavan.ssiap.billing;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponseCode()} and {@link #getMessage()}, respectively. You
 * can also inquire whether a result is a success or a failure by
 * calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public final class IabResult {
    private int responseCode;
    private String message;

    public IabResult(int response, String message) {
        this.responseCode = response;
        // message must be non-null because trim() is called on it. An empty or blank message is
        // replaced by the description of the code. Any other message gets that description
        // appended in "(response: ...)".
        if (message.trim().length() == 0) {
            this.message = IabHelper.Companion.describeResponseCode(this.responseCode);
        }
        else {
            this.message = message + " (response: " + IabHelper.Companion.describeResponseCode(this.responseCode) + ")";
        }
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Any code other than 0 counts as a failure.
     */
    public boolean isSuccess() {
        // response code 0 means OK
        return responseCode == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}

// Stand-in for the com.sugree.twitter TwitterError (Twitter share service): an error answered by Twitter.
package com.sugree.twitter;

public class TwitterError extends Throwable {

    private final int errorCode;

    public TwitterError(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

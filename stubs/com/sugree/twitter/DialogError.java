// Stand-in for the com.sugree.twitter DialogError (Twitter share service): the tweet page could not be opened.
package com.sugree.twitter;

public class DialogError extends Throwable {

    private final int errorCode;

    public DialogError(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

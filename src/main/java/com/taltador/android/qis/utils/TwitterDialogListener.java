/*
 * Adapts the Twitter dialog callbacks to a smaller contract in which subclasses implement success,
 * error and onCancel. A completed dialog with an empty bundle counts as a cancel. Both kinds of
 * error are logged under this class's name and then forwarded to error with their message and
 * code.
 */
package com.taltador.android.qis.utils;

import android.os.Bundle;

import com.taltador.android.utils.Logger;
import com.sugree.twitter.DialogError;
import com.sugree.twitter.Twitter;
import com.sugree.twitter.TwitterError;

public abstract class TwitterDialogListener implements Twitter.DialogListener {
	private static final String TAG = TwitterDialogListener.class.getSimpleName();

    /**
     * @see com.sugree.twitter.Twitter.DialogListener#onComplete(android.os.Bundle)
     */
    @Override
    public void onComplete(Bundle values)
    {
        // An empty result bundle means the dialog finished without values, so onCancel runs
        // instead of success.
        if (values.isEmpty()) {
            onCancel();
        } else {
            StringBuffer sb = new StringBuffer();
            String separator = "";
            for (String key : values.keySet()) {
                // Each value is cast to String, so a value of any other type throws before success
                // is reached.
                sb.append(separator).append(key).append(": ").append((String) values.get(key));
                separator = "\n";
            }

            success(values);
        }
    }

    /**
     * @see com.sugree.twitter.Twitter.DialogListener#onCancel()
     */
    @Override
    public abstract void onCancel();

    /**
     * @see com.sugree.twitter.Twitter.DialogListener#onTwitterError(com.sugree.twitter.TwitterError)
     */
    @Override
    public void onTwitterError(TwitterError e)
    {
    	Logger.e(TAG, "Twitter error", e);
        
        error(e.getMessage(),e.getErrorCode());
    }

    /**
     * @see com.sugree.twitter.Twitter.DialogListener#onError(com.sugree.twitter.DialogError)
     */
    @Override
    public void onError(DialogError e)
    {
    	// Dialog errors follow the same path as Twitter errors, with the same log tag and the same
    	// error callback.
    	Logger.e(TAG, "Twitter error", e);
        error(e.getMessage(),e.getErrorCode());
    }

    /**
     * @param error
     */
    public abstract void error(String error,int errorCode);

    /**
     * @param values
     */
    public abstract void success(Bundle values);
}

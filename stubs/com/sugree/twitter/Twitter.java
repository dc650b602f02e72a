// Stand-in for the com.sugree.twitter Twitter client (Twitter share service): tweets through Twitter's web intent instead of the retired OAuth 1 API.
package com.sugree.twitter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebViewClient;

public class Twitter {

    private static final String TWEET_INTENT_URL = "https://twitter.com/intent/tweet";
    private static final String[] TWEET_KEYS = {"text", "url", "via"};

    public interface DialogListener {
        void onComplete(Bundle values);

        void onTwitterError(TwitterError e);

        void onError(DialogError e);

        void onCancel();
    }

    /** The icon was for the library's own dialog; the tweet page shows none. */
    public Twitter(int icon) {
    }

    /**
     * Opens the tweet page with text, url and via from params (empty ones left out). The web intent
     * needs no consumer key or secret. onComplete gets the values that went into the tweet, so an
     * empty params bundle reads as nothing shared.
     */
    public void tweet(Activity activity, Bundle params, String consumerKey, String consumerSecret,
            DialogListener listener) {
        Uri.Builder builder = Uri.parse(TWEET_INTENT_URL).buildUpon();
        Bundle values = new Bundle();
        for (String key : TWEET_KEYS) {
            String value = params == null ? null : params.getString(key);
            if (value != null && value.trim().length() > 0) {
                builder.appendQueryParameter(key, value);
                values.putString(key, value);
            }
        }
        if (values.isEmpty()) {
            listener.onComplete(values);
            return;
        }
        Uri uri = builder.build();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            listener.onError(new DialogError(e.getMessage(), WebViewClient.ERROR_UNSUPPORTED_SCHEME));
            return;
        }
        listener.onComplete(values);
    }
}

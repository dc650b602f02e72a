// Stand-in for the com.sugree.twitter AsyncTwitterRunner (Twitter sign-out service): the web-intent share keeps no Twitter session in the app, so logout has nothing to end and completes.
package com.sugree.twitter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncTwitterRunner {

    public interface RequestListener {
        void onComplete(String response);

        void onIOException(IOException e);

        void onFileNotFoundException(FileNotFoundException e);

        void onMalformedURLException(MalformedURLException e);

        void onTwitterError(TwitterError e);
    }

    public AsyncTwitterRunner(Twitter twitter) {
    }

    /** Answers "true" on the main thread, where the callers update their screens. */
    public void logout(Context context, final RequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete("true");
            }
        });
    }
}

/*
 * Activity base that, on each creation, logs a Firebase Analytics event whose name, item id and
 * item name are all the runtime class name, so subclasses get this logging by extending it.
 */
package com.taltador.qis;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseActivity extends Activity {

    private FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, getClass().getName());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getClass().getName());
        firebaseAnalytics.logEvent(getClass().getName(), bundle);
    }

}

// Stand-in for the Facebook SDK's FacebookSdk (sign-in and share service): nothing to set up, as the stand-ins reach no service.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context applicationContext) {
    }
}

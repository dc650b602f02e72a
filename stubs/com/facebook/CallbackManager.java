// Stand-in for the Facebook SDK's CallbackManager (sign-in and share service): the stand-ins open no SDK screen, so no activity result is theirs.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * Returns whether the result belonged to an SDK screen; the stand-ins deliver their results on
     * the main thread instead, so this is always false.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}

// Stand-in for Firebase's FirebaseInstanceId (push service device token): one random token per process.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * The real token is kept per install; without a Context here it is made once per process.
     */
    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    /** Drops the token; the next getToken makes a new one (the host then calls onTokenRefresh). */
    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}

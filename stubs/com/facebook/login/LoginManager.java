// Stand-in for the Facebook SDK's LoginManager (sign-in service): signs nobody in (the login reads as cancelled) unless a test hands it an account through setTestAccount.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;

    private static String testId;
    private static String testName;
    private static String testEmail;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Test hook: the account that the next logins sign in as; a null id takes it away again.
     */
    public static synchronized void setTestAccount(String id, String name, String email) {
        testId = id;
        testName = name;
        testEmail = email;
    }

    /**
     * Only the callback of the latest registration gets results, as with the SDK, where results
     * reach the latest CallbackManager that the host forwards activity results to.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** No session is kept between logins, so there is nothing to end. */
    public void logOut() {
    }

    /**
     * Answers on the main thread: onSuccess with a token carrying the handed-in account (its email
     * only when "email" is among the permissions), or onCancel when no account was handed in.
     */
    public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
        final AccessToken token;
        synchronized (LoginManager.class) {
            token = testId == null ? null
                    : new AccessToken(testId, testName,
                            permissions != null && permissions.contains("email") ? testEmail : null);
        }
        final FacebookCallback<LoginResult> target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (token == null) {
                    target.onCancel();
                } else {
                    target.onSuccess(new LoginResult(token));
                }
            }
        });
    }
}

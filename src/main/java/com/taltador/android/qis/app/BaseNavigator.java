/*
 * Static navigation helpers that build intents and start them from App's current activity, so
 * App.initAppContext must have set one first. Some targets are known classes with their own
 * createIntent factories. Others are loaded by class name through reflection, and there a missing
 * class only prints a stack trace and nothing opens. goToSignInActivity adds guards against
 * opening the sign-in screen more than once.
 */
package com.taltador.android.qis.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.taltador.android.qis.ui.ProvidePhoneActivity;
import com.taltador.android.qis.ui.ProvideZipCodeActivity;
import com.taltador.android.qis.ui.SignInAnywhereActivity;
import com.taltador.android.qis.ui.SignUpAnywhereActivity;
import com.taltador.android.qis.ui.TextActivity;
import com.taltador.android.qis.ui.URLActivity;
import com.taltador.android.qis.ui.UpgradeActivity;
import com.taltador.android.qis.ui.WebSiteActivity;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.UserVO;

public class BaseNavigator {

    public static final String EXTRA_USER = "extra_user";

    public static void goToHomeActivity() {
        try {
            Intent intentDesk = new Intent(App.getCurrentActivity(), Class.forName("com.taltador.android.qis.DesktopActivity"));
            // CLEAR_TOP finishes the activities above an existing DesktopActivity instead of
            // stacking another copy.
            intentDesk.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// clear all activities above the home activity

            BaseNavigator.startActivity(intentDesk);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void goToSignInActivity() {
        //if App is not in SignIn Activity
        if (!(App.getCurrentActivity() instanceof SignInAnywhereActivity)) {
            String tmp = App.getCurrentActivity().getClass().getName();
            if (!StringUtil.isEmpty(tmp) || !tmp.contains("SignInAnywhereActivity")) {
                //防止连续弹出
                String MY_SP = "gotoOrInSignin";
                SharedPreferences prefs = App.getCurrentActivity().getSharedPreferences(MY_SP, 0);
                // Above API level 9 the preferences are reopened with MODE_MULTI_PROCESS, so a
                // flag written by another process is seen.
                if (Build.VERSION.SDK_INT > 9) {
                    prefs = App.getCurrentActivity().getSharedPreferences(MY_SP, Context.MODE_MULTI_PROCESS);
                }
                boolean gotoOrIn = prefs.getBoolean("gotoOrIn", false);
                // The flag is set before the activity starts, so while it stays true later calls
                // start nothing; this method never clears it.
                if (!gotoOrIn) {
                    // commit writes synchronously, so a quick second call already reads true.
                    prefs.edit().putBoolean("gotoOrIn", true).commit();
                    startActivity(SignInAnywhereActivity.createIntent());
                }
            }
        }
    }

    public static void goToSignInActivity(int requestCode) {
        startActivityForResult(SignInAnywhereActivity.createIntent(), requestCode);
    }

    public static void goToSignUpActivity() {
        startActivityForResult(SignUpAnywhereActivity.createIntent(), SignUpAnywhereActivity.REQUEST_CODE_SIGN_UP);
    }

    public static void goToProvideZipCodeActivity(UserVO user, int requestCode) {
        startActivityForResult(ProvideZipCodeActivity.createIntent(user), requestCode);
    }

    public static void goToProvidePhoneActivity(UserVO user, int requestCode) {
        startActivityForResult(ProvidePhoneActivity.createIntent(user), requestCode);
    }


    public static void goToUrlActivity(String title, String url) {
        // URLActivity gets either a url or inline content, with the other argument null.
        startActivity(URLActivity.createIntent(title, url, null));
    }

    public static void goToWebViewActivity(String title, String content) {
        startActivity(URLActivity.createIntent(title, null, content));
    }

    private static Activity currentActivity() {
        return App.getCurrentActivity();
    }

    public static void startActivity(Intent intent) {
        App.startActivity(intent);
    }

    public static void startActivityForResult(Intent intent, int requestCode) {
        App.startActivityForResult(intent, requestCode);
    }

    public static void gotoActivityByPath(String path) {
        try {
            // The path must be a fully qualified class name; an unknown name prints a stack trace
            // and starts nothing.
            Class<?> targetClass = Class.forName(path);
            Intent intent = new Intent(App.getCurrentActivity(), targetClass);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param path
     * @param key
     * @param value
     */
    public static void gotoActivityByPath(String path, String key, String value) {
        try {
            Class<?> targetClass = Class.forName(path);
            Intent intent = new Intent(App.getCurrentActivity(), targetClass);
            // Only one string extra can be passed this way.
            intent.putExtra(key, value);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void gotoActivityByPathForResult(String path, int requestCode) {
        try {
            Class<?> targetClass = Class.forName(path);
            Intent intent = new Intent(App.getCurrentActivity(), targetClass);
            startActivityForResult(intent, requestCode);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void goToUpgradeActivity(String msg, String url) {
        startActivity(UpgradeActivity.createIntent(msg, url));
    }

    public static void gotoDesktopActivity() {
        // Unlike goToHomeActivity, this sets no CLEAR_TOP flag on the intent.
        gotoActivityByPath("com.taltador.android.qis.DesktopActivity");
    }


    public static void goToWebsit(String title, String url) {
        startActivity(WebSiteActivity.createIntent(title, url));
    }

    public static void gotoTextActivity(String title, String content) {
        startActivity(TextActivity.createIntent(title, content));
    }


    public static void goToWebsitByOutApp(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        // Hands the URL to whichever app handles ACTION_VIEW for it; if none does, startActivity
        // throws ActivityNotFoundException, which is not caught here.
        startActivity(intent);
    }
}

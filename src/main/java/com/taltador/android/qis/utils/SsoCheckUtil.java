/*
 * Checks a server response for the signed-in-on-another-phone case. When that holds, the session
 * is cleared, the stored UUID is overwritten, the response description is toasted, the sign-in
 * screen opens, and true is returned.
 */
package com.taltador.android.qis.utils;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.vo.Response;

public class SsoCheckUtil {

    public static boolean isLoginOtherPhone(Object data) {
        Response response = Response.parse(data);
        if (response.isLoginOtherPhone()) {
            try {
                SessionManager.getInstance(App.getCurrentActivity()).clear(App.getCurrentActivity());
                SharedPreferencesUtils.getInstent(App.getCurrentActivity()).setSP("UUID", "");
                App.toast(response.getRespDesc());
                BaseNavigator.goToSignInActivity();

            } catch (Exception mE) {
                mE.printStackTrace();
            }
            return true;
        } else {
            return false;
        }
    }
}

package com.taltador.android.qis.push;

import android.util.Log;

import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyIDService extends FirebaseInstanceIdService {

    private static final String TAG = "taltador_FCM";

    private UserService userService = RESTfulClient.getInstance().getClientProxy(UserService.class);

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Token注册服务已经开启");
    }

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        //Displaying token on logcat
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * 请求将本地的token发到服务器
     *
     * @param refreshedToken
     */
    private void sendRegistrationToServer(String refreshedToken) {
        if (!StringUtil.isEmpty(refreshedToken)) {
            UserVO user = SessionManager.getInstance(getApplicationContext()).getUser();
            if (user != null && !StringTools.isEmpty(user.getId())) {
                userService.loadUser(refreshedToken, new AsyncCallback() {
                    @Override
                    public void success(Object result, Object id) {
                        //do nothing
                    }

                    @Override
                    public void error(Exception e, Object id) {
                        //do nothing
                    }
                });
            }
        }
    }
}

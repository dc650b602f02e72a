package com.taltador.android.qis.push;

import android.util.Log;

import com.taltador.android.qis.push.vo.PushResponseInfo;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyMessagingService extends FirebaseMessagingService {

    private static final String TAG = "taltador_FCM";

    private static int status_code = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "消息接收服务被启动");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "remoteMessage: " + remoteMessage);
        if (remoteMessage != null) {
            Log.d(TAG, "remoteMessage data: " + remoteMessage.getData());
        }
        if (remoteMessage != null && remoteMessage.getData() != null) {
            //接收到了消息
            PushResponseInfo stu = PushResponseInfo.parse(remoteMessage.getData());
            NotifyHelper.notify(stu, getApplicationContext());
        }
    }

    private void notifyMessage(RemoteMessage remoteMessage) {
    }


}

/*
 * Startup screen that loads brand parameters and then, after a minimum display time, forwards to
 * either the introduction screen or the desktop screen and finishes itself. onCreate records the
 * start time and calls loadBrandParam. On success, goLoginOrLaunchHome schedules the forward on
 * timerHandler, fetches unread message counts and starts the messaging service. The back key asks
 * for confirmation and clears the pending timer so the forward never fires after exit. A download
 * result of RESULT_OK restarts the same forward path.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.desktop.R;
import com.taltador.android.qis.push.MyMessagingService;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.service.PushService;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.MsgCountVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qisstartup.app.Navigator;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.SystemUtils;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 程序启动页面
 */
public class SplashActivity extends AppActivity {

    private static final int DEFAULT_SPLASH_TIME = 3000;
    private static final int REQUEST_CODE_DOWNLOAD = 11002;
    private Handler timerHandler = new Handler();
    private long startTime;
    private int splash_wait_time;
    private TextView tvVersionName;

    private PushService pushService = RESTfulClient.getInstance().getClientProxy(PushService.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        printHash(this.getPackageName());
        abortCheckVersion = true;//abort app auto check logic
        try {
            // The wait comes from a string resource. An unparsable value leaves the field at 0,
            // which the next check turns into 5000 ms.
            splash_wait_time = Integer.parseInt(getString(R.string.splash_wait_time));
        } catch (Exception ex) {
        }
        if (splash_wait_time <= 0) {
            splash_wait_time = 5000;
        }
        // Used by goLoginOrLaunchHome so that the brand-parameter load time counts toward the
        // minimum splash time.
        startTime = System.currentTimeMillis();
        
        //加载参数后到登录界面
        loadBrandParam(new LoadBrandParamListener() {
            @Override
            public void onSuccess() {//进入登录界面
                goLoginOrLaunchHome();

                //启动消息推送
                startService(new Intent(SplashActivity.this, MyMessagingService.class));
            }

            @Override
            public void onError() {
                App.toastNetworkNotAvailable();
                exitApp();
            }

            @Override
            public void onFail(String msg) {
                toastShort(msg);
                // A failed or unreachable parameter load ends the app instead of continuing
                // without parameters.
                exitApp();
            }
        });
    }

    @Override
    protected void onResume() {


        super.onResume();
    }

    /**
     * Logs a Base64 SHA-1 digest of each signing certificate of the package; lookup failures are
     * ignored.
     */
    private void printHash(String packageName) {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Logger.d("KeyHash:", hash);
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_DOWNLOAD:
                if (RESULT_OK == resultCode) {
                    // Returning OK from the download request resumes the normal forward path.
                    goLoginOrLaunchHome();

                }
                break;
        }
    }


    private void goLoginOrLaunchHome() {
        tvVersionName = (TextView) findViewById(R.id.tvVersionName);
        tvVersionName.setText(SystemUtils.getAppVersionName(this));
        long time = System.currentTimeMillis() - startTime;
        // Only the remaining part of the wait is delayed. Example: with a 5000 ms wait and 1200 ms
        // already spent, the delay is 3800 ms. If the wait has already passed, a fixed 100 ms is
        // used.
        if (splash_wait_time > time) {
            time = splash_wait_time - time;
        } else {
            time = 100;
        }
        timerHandler.postDelayed(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable( ) {
                    @Override
                    public void run() {
                        // checkAlert is called for its side effect of recording the current
                        // version; both outcomes go to handleLogin.
                        if (checkAlert()) {
                            handleLogin();
                        } else {
                            handleLogin();
                        }
                    }
                });
            }
        }, time);

        checkMsg();
    }

    /**
     * 获取消息数
     */
    private void checkMsg() {

        SessionManager sessionManager = SessionManager.getInstance(this);
        // Counts are fetched only for a logged-in session with a non-empty MAC address. The
        // notification is refreshed once with the old counts and again with the new ones. A failed
        // call leaves the counts unchanged.
        if (sessionManager.isLogin() && !StringUtil.isEmpty(ServerConfig.getMacAddress(this))) {
            NotifyHelper.refreshNotify();
            addOperation(pushService.getMsgCount(ServerConfig.getMacAddress(this), new AsyncCallback() {
                @Override
                public void success(Object rs, Object callbackInfo) {
                    MsgCountVO vo = MsgCountVO.parseAll(rs);
                    if (vo.isSuccess()) {
                        NotifyHelper.BULLETION_COUNT = vo.getNewsNum();
                        NotifyHelper.COUPON_COUNT = vo.getCouponNum();
                        NotifyHelper.refreshNotify();
                    }
                }

                @Override
                public void error(Exception ex, Object callbackInfo) {
                }
            }));
        }
    }

    /**
     * 处理登录逻辑
     */
    private void handleLogin() {
        if (isGoIntroduction()) {
            Navigator.goToIntroductionActivity();
        } else {
            login();
        }
        // Finishing after navigating removes the splash from the back stack.
        finish();
    }

    /**
     * 自动登录
     */
    private void login() {
        Navigator.goToDeskTopActivity(true);
    }

    @Override
    protected void backKeyCallBack() {
        new SweetAlertDialog(this)
                .setTitleText("Exit App")
                .setContentText("Are you sure want to exit app?")
                .setCancelText("No")
                .showCancelButton(true)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        App.setStartApp(false);
                        // Clears the delayed forward so that no next screen opens after the user
                        // chose to exit.
                        timerHandler.removeCallbacksAndMessages(null);
                        finish();
                    }
                }).show();
    }

    @Override
    protected boolean checkAlert() {
        boolean alert = false;
        SharedPreferences pref = getSharedPreferences("operation_alert", 0);
        // The last version the alert was shown for is stored under this class's name. A missing
        // entry reads as 0, so the first run of any versionCode above 0 returns true and stores
        // it. If the package lookup fails, currVersion stays 0 and no alert is reported.
        int updatedVersion = pref.getInt(getClass().getName(), 0);
        int currVersion = 0;
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            currVersion = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (updatedVersion < currVersion) {
            saveAlert(pref, currVersion);
            alert = true;
        }
        return alert;
    }

    private boolean isGoIntroduction() {
        boolean result = false;
        SharedPreferences sp = getSharedPreferences(getString(R.string.introduction_preferences), 0);
        if (Build.VERSION.SDK_INT > 9) {
            sp = getSharedPreferences(getString(R.string.introduction_preferences), 4);
        }
        boolean introduced = sp.getBoolean(getString(R.string.introduction_preferences_param), false);
        InputStream resourceStream = getClass().getResourceAsStream("/assets/app/1.1.png");
        // 能打开assets下的某个文件，并且没有设定过参数，则进入引导界面
        if (resourceStream != null && !introduced) {
            result = true;
        }
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (IOException e) {
            }
        }
        return result;
    }
}

/*
 * Holds process-wide UI state in static fields: the activity in front, a home activity, the
 * registered AppActivity, the background and in-game flags, and a lazily built notification
 * manager. Most helpers (toasts, adapters, dialogs, starting activities) act on currentActivity,
 * so initAppContext must be called before them, and whichever screen calls it last becomes their
 * target. stopAllActions and postRunnable go through the AppActivity set by initChildActivity and
 * do nothing when none is set.
 */
package com.taltador.android.qis.app;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltador.android.qis.R;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class App {

    private static final String TAG = App.class.getSimpleName();
    public static final int MQ_NEW_MESSAGE = 100;
    public static final int STORE_ONLY = 1;
    public static final int STORE_MORE = 2;

    private static final int NOTIFY_ID = 2012122603;

    private static AppActivity _appActivity;
    /**
     * Makes initApp build the notification manager once per run; dispose sets it back to true.
     */
    private static boolean isFirst = true;

    private static Activity currentActivity;

    private static Activity homeActivity;
    /**
     * Set by AppTabActivity.onPause and cleared by its onResume.
     */
    private static AtomicBoolean isBackground = new AtomicBoolean(false);
    private static NotificationManagerCompat notificationManager;

    private static boolean isInGame = false;
    //APP是否启动
    private static boolean startApp = false;


    public static void initAppContext(Activity activity) {
        App.currentActivity = activity;
        initApp();
    }

    public static void setHomeActivity(Activity activity) {
        homeActivity = activity;
    }

    public static boolean isStartApp() {
        return startApp;
    }

    public static void setStartApp(boolean startApp1) {
        startApp = startApp1;
    }

    public static boolean isInGame() {
        return isInGame;
    }

    public static void setInGame(boolean inGame) {
        setInGame(inGame, true);
    }

    /**
     * @param inGame
     * @param clear  是否清理appid
     */
    public static void setInGame(boolean inGame, boolean clear) {
        // With clear true, the next game token carries appId "init" until gameAppId is assigned
        // again.
        if (clear) {
            AccessToken.gameAppId = "init";
        }
        App.isInGame = inGame;
    }

    public static void initApp() {

        if (isFirst) {
            isFirst = false;


            // Built from the activity passed to initAppContext; showNotifyMQ builds one from its
            // own context if this never ran.
            notificationManager = NotificationManagerCompat.from(currentActivity);
        }
    }

    public static void toastNetworkError() {
        // toastNetworkNotAvailable shows this same network_error text.
        App.toast(currentActivity.getString(com.taltador.android.qis.R.string.network_error));
    }

    public static void toastNetworkNotAvailable() {
        App.toast(currentActivity.getString(com.taltador.android.qis.R.string.network_error));
    }

    public static void toastXMPPError() {
        App.toast(currentActivity.getString(com.taltador.android.qis.R.string.xmpp_error));
    }

    public static void toastWaitXMPP() {
        App.toast(currentActivity.getString(com.taltador.android.qis.R.string.xmpp_wait));
    }

    public static void goToSignUpActivity() {
        // Only finishes the stored home activity and starts nothing; without a prior
        // setHomeActivity it does nothing.
        if (App.homeActivity != null) {
            homeActivity.finish();
        }

    }

    public static LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(currentActivity);
    }

    public static Activity getCurrentActivity() {
        return App.currentActivity;
    }

    public static void startActivity(Intent intent) {
        currentActivity.startActivity(intent);
    }

    public static void startActivityForResult(Intent intent, int reqCode) {
        currentActivity.startActivityForResult(intent, reqCode);
    }

    public static ArrayAdapter<String> buildArrayAdapter() {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                currentActivity,
                android.R.layout.simple_spinner_item
        );
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return dataAdapter;
    }

    public static SweetAlertDialog buildSweetDialog() {
        return new SweetAlertDialog(currentActivity);
    }

    public static void toast(String mes) {
        toast(mes, Toast.LENGTH_LONG);
    }

    public static void toast(String mes, int duration) {
        // Null or empty messages show nothing.
        if (!StringUtil.isEmpty(mes)) {
            try {

                Toast toast = Toast.makeText(currentActivity, mes, duration);

                // Assumes the default toast view is a LinearLayout. If the cast or any later step
                // throws, the stack trace is printed and no toast appears.
                LinearLayout linearLayout = (LinearLayout) toast.getView();
                // The default children are removed, leaving only the custom TextView with the
                // app's colour, 18sp text and padding.
                linearLayout.removeAllViews();

                //忽略toast的布局与系统默认布局不同的问题
                TextView nToast = new TextView(currentActivity);
                nToast.setContentDescription("toast");
                nToast.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                nToast.setTextColor(currentActivity.getResources().getColor(R.color.system_toast_font_color));
                nToast.setTextSize(18);
                int pad = currentActivity.getResources().getDimensionPixelSize(R.dimen.toast_padding_dp8);
                nToast.setPadding(pad, pad, pad, pad);
                nToast.setText(mes);
                linearLayout.addView(nToast);

                linearLayout.setBackgroundColor(currentActivity.getResources().getColor(R.color.system_toast_bg_color));
                // Keeps the default offsets but centres the toast vertically.
                toast.setGravity(Gravity.CENTER_VERTICAL, toast.getXOffset(), toast.getYOffset());
                toast.show();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public static void showNotifyMQ(int resIcon, String tickertext, String contentTitle, String msg, Context context, PendingIntent pendingIntent, int notifyID, boolean soundEnable, boolean vibrateEnable) {
        // Lets notifications work even when initApp has not run, using the caller's context.
        if (notificationManager == null)
            notificationManager = NotificationManagerCompat.from(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setContentTitle(contentTitle)
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setSmallIcon(resIcon)
                .setWhen(System.currentTimeMillis())
                .setOngoing(false);

        // Starts from no defaults, so sound and vibration are each added only when requested; with
        // both false the notification is silent.
        int defaults = 0;
        if (soundEnable)
            defaults |= Notification.DEFAULT_SOUND;
        if (vibrateEnable)
            defaults |= Notification.DEFAULT_VIBRATE;
        builder.setDefaults(defaults);

        Notification mNotification = builder.build();


        // Posting again with the same notifyID replaces the earlier notification.
        notificationManager.notify(notifyID, mNotification);
    }

    public static void showNofityQis(String tickertext, String contentTitle, String msg, Context context, PendingIntent pendingIntent, int notifyID, boolean soundEnable, boolean vibrateEnable) {
        // Android 5.0 and later get the silhouette icon, older versions the launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            showNotifyMQ(com.taltador.android.qis.R.drawable.ic_silhouette, tickertext, contentTitle, msg, context, pendingIntent, notifyID, soundEnable, vibrateEnable);
        } else {
            showNotifyMQ(com.taltador.android.qis.R.drawable.ic_launcher, tickertext, contentTitle, msg, context, pendingIntent, notifyID, soundEnable, vibrateEnable);
        }
    }

    public static void cancelNotifyMQ() {
        // Cancels only the notification posted with NOTIFY_ID. notificationManager must already
        // exist, through initApp or showNotifyMQ, or this throws a NullPointerException.
        notificationManager.cancel(NOTIFY_ID);
    }

    /**
     * 初始化AppActivity
     *
     * @param activity
     */
    public static void initChildActivity(AppActivity activity) {
        App._appActivity = activity;
    }

    /**
     * 关闭所有异步操作
     *
     * @return
     */
    public static boolean stopAllActions() {
        boolean operated = false;
        if (App._appActivity != null) {
            // Returns true only when that activity reports it cancelled something;
            // AppTabActivity.onKeyDown uses this to decide whether to skip its back callback.
            operated = _appActivity.stopAllOperations();
        }
        return operated;
    }

    public static void postRunnable(Runnable r) {
        if (App._appActivity != null) {
            // Without a registered AppActivity the runnable is dropped and never runs.
            _appActivity.runOnUiThread(r);
        }
    }

    public static boolean isBackground() {
        return isBackground.get();
    }

    public static void runInBackground() {
        isBackground.set(true);
    }

    public static void runOutBackground() {
        isBackground.set(false);
    }


    /**
     * APP退出
     */
    public static void dispose() {
        // Only the first-run flag is reset; the activity references and the other flags keep their
        // values.
        isFirst = true;
    }

}

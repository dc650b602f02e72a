/*
 * Base class for tab screens that tracks asynchronous operations, a single progress dialog and the
 * page header bar. Lifecycle callbacks keep App's background flag in step and cancel every tracked
 * operation on pause and on destroy. The system back action is swallowed: back presses go through
 * onKeyDown, which first asks App.stopAllActions to cancel work and only then calls
 * backKeyCallBack, while exitApp is the path that actually leaves. checkAlert shows a subclass
 * alert once per app version.
 */
package com.taltador.android.qis.app;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.taltador.android.qis.R;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.thread.AsyncOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab基础类
 *
 */
@SuppressWarnings("deprecation")
public class AppTabActivity extends TabActivity {
    private static final String PREF_OPERATION_ALERT = "operation_alert";
    // Tag，请使用子类名
    protected String _TAG = AppTabActivity.class.getSimpleName();
    // 页面标题栏
    private TextView tvBarTitle;
    // 进度条提示
    protected Dialog mProgressDialog;
    // 是否退出
    protected boolean isExit = false;
    // 异步执行的任务列表
    protected List<AsyncOperation> operations = new ArrayList<AsyncOperation>();

    /**
     * {@inheritDoc}
     *
     * @param savedInstanceState
     * @see android.app.TabActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaced with the runtime subclass name so log lines identify the concrete screen.
        _TAG = getClass().getSimpleName();
        logInfo("onCreate");
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        //不调用super.onBackPressed()
    }

    protected void checkAlert() {
        SharedPreferences sp = getSharedPreferences(PREF_OPERATION_ALERT,
                MODE_PRIVATE);
        // Keyed by the concrete class name in the "operation_alert" file, so each screen keeps its
        // own stored version, 0 if none was ever saved.
        int alertVersion = sp.getInt(this.getClass().getName(), 0);
        int versionCode = 0;
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(this.getPackageName(),
                    0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // If the package lookup failed, versionCode stays 0 and the alert never shows. Example:
        // stored 0 and current 12 shows the alert and stores 12; next time 12 < 12 is false, so it
        // stays hidden until versionCode rises.
        if (alertVersion < versionCode) {
            showAlert();
            saveAlert(sp, versionCode);
        }
    }

    /**
     * Empty hook for subclasses; checkAlert saves the version right after calling it, so the alert
     * counts as shown even when this does nothing.
     */
    protected void showAlert() {
    }

    // alertVersion = versionCode
    private void saveAlert(SharedPreferences sp, int versionCode) {
        SharedPreferences.Editor e = sp.edit();
        e.putInt(this.getClass().getName(), versionCode);
        // commit writes synchronously, so the version is stored before checkAlert returns.
        e.commit();
    }

    public void exitApp() {
        // Calls the superclass back handling directly, bypassing this class's empty onBackPressed,
        // then marks the screen as exiting.
        super.onBackPressed();
        this.isExit = true;
    }

    protected void menuKeyCallBack() {
    }

    protected void backKeyCallBack() {
        //Stub Implements
        logInfo("[Tab]backKeyCallBack");
    }


    /***
     * {@inheritDoc}
     *
     * @param keyCode
     * @param event
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Super is still called for every key, but this method returns false in every case.
        super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                logInfo("[Tab]Press Back Key");
                // This stops the registered AppActivity's operations through App, not this tab's
                // own list.
                boolean isOperated = App.stopAllActions();
                // 没有被中断的操作时才执行返回回调
                if (!isOperated) {
                    backKeyCallBack();
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                logInfo("Press Menu Key");
                menuKeyCallBack();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        logInfo("onResume");
        super.onResume();
        // Clears App's background flag once the activity has resumed; onPause sets it again.
        App.runOutBackground();
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        logInfo("onPause");
        // Operations are cancelled and the progress dialog closed before the activity pauses, so
        // none of them survive leaving the screen.
        this.stopAllOperations();
        super.onPause();
        App.runInBackground();
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        logInfo("onStart");
        super.onStart();
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        logInfo("onStop");
        super.onStop();
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        logInfo("onDestroy");
        // The list was cleared by the last stop, so if onPause already ran this cancels nothing
        // and only closes a dialog that may still be open.
        this.stopAllOperations();
        super.onDestroy();
    }

    protected void logVerbose(String mes) {
        Logger.v(_TAG, mes);
    }

    protected void logInfo(String mes) {
        Logger.i(_TAG, mes);
    }

    protected void logDebug(String mes) {
        Logger.d(_TAG, mes);
    }

    protected void logWarning(String mes) {
        Logger.w(_TAG, mes);
    }

    protected void logError(String mes) {
        Logger.e(_TAG, mes);
    }

    @SuppressWarnings("unused")
    protected void setBarTitle(String title) {
        View navbarView = this.findViewById(R.id.pageHeader);
        tvBarTitle = (TextView) navbarView.findViewById(R.id.imgLeft);
        tvBarTitle.setText(title);
    }

    protected void setBarBackOnClickListener(View.OnClickListener listener) {
        View pageHeader = this.findViewById(R.id.pageHeader);
        // Each header helper looks up R.id.pageHeader first, so the layout must contain it or
        // these calls throw a NullPointerException.
        View btnLeft = pageHeader.findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(listener);
    }

    protected void setBarHomeOnClickListener(View.OnClickListener listener) {
        View pageHeader = this.findViewById(R.id.pageHeader);
        View btnRight = pageHeader.findViewById(R.id.imgRight);
        btnRight.setOnClickListener(listener);
    }

    @SuppressWarnings("unused")
    protected void hideBarBack() {
        View pageHeader = this.findViewById(R.id.pageHeader);
        View btnLeft = pageHeader.findViewById(R.id.btnLeft);
        btnLeft.setVisibility(View.INVISIBLE);
    }

    @SuppressWarnings("unused")
    protected void hideBarHome() {
        View pageHeader = this.findViewById(R.id.pageHeader);
        View btnHome = pageHeader.findViewById(R.id.btnBarHome);
        btnHome.setVisibility(View.INVISIBLE);
    }

    /**
     * @param resid
     */
    @SuppressWarnings("unused")
    protected void setLeftBarIcon(int resid) {
        View imgLeft = this.findViewById(R.id.imgLeft);
        imgLeft.setBackgroundResource(resid);
    }

    /**
     * @param resid
     */
    @SuppressWarnings("unused")
    protected void setRightBarIcon(int resid) {
        View imgRight = this.findViewById(R.id.imgRight);
        imgRight.setBackgroundResource(resid);
    }

    @SuppressWarnings("unused")
    protected void setRightBarText(int resId) {
        TextView imgRight = (TextView) this.findViewById(R.id.imgRight);
        imgRight.setText(resId);
    }

    /**
     * @param title
     */
    protected void showProgress(String title) {
        this.showProgress(title, "Please wait...");
    }

    /**
     * @param title
     * @param msg
     */
    protected void showProgress(String title, String msg) {
        // Only one dialog is tracked: an open one is dismissed before the new one replaces it.
        if (mProgressDialog != null) {
            closeProgress();
        }
        mProgressDialog = WidgetDialogHelper.showProgressDialog(title, msg,
                true);
    }

    protected void closeProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Nulling the field lets repeated closeProgress calls do nothing instead of dismissing
            // twice.
            mProgressDialog = null;
        }
    }

    /**
     * @param message
     */
    protected void toast(String message) {
        App.toast(message);
    }

    /**
     * @param message
     */
    @SuppressWarnings("unused")
    protected void toastShort(String message) {
        App.toast(message, Toast.LENGTH_SHORT);
    }

    /**
     * @param callback
     */
    protected void addOperation(AsyncOperation callback) {
        // Operations stay in the list until stopAllOperations cancels and clears them; nothing
        // here removes finished ones.
        operations.add(callback);
    }

    /**
     * 停止所有异步的操作
     *
     * @return
     */
    public boolean stopAllOperations() {
        logInfo("Stop all operations");
        boolean operated = false;
        // 关闭进度条
        closeProgress();
        // 关闭任务
        for (AsyncOperation op : operations) {
            op.cancel();
            // Becomes true as soon as one operation was in the list, whether or not cancel had any
            // effect on it.
            operated = true;
        }
        // Cleared so that the next call returns false unless new operations were added in between.
        operations.clear();
        return operated;
    }
}

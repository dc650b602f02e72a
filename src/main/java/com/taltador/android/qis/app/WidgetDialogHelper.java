/*
 * Opens pickers, progress spinners and upgrade prompts on whichever activity App reports as
 * current, and launches store or download links for upgrades. Each picker is seeded from a Time or
 * Calendar value and passes the chosen value straight to the caller's listener, so nothing is
 * stored here. The upgrade prompts are built through App.buildSweetDialog. Their confirm buttons
 * fire an ACTION_VIEW intent, and the case where no installed app can handle it is swallowed.
 */
package com.taltador.android.qis.app;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Time;

import com.taltador.android.qis.bwidget.NumberPickerDialog;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qis.widget.view.SFProgressDialog;

import java.util.Calendar;

public class WidgetDialogHelper {
    /**
     * Store link that goMark parses as-is into a view intent.
     */
    public static final String APP_MARKET_URL = "market://details?id=com.taltador.sweetfrog#?t=W251bGwsMSwxLDIxMiwiY29tLmJlc3Byb3V0LmdvbGYiXQ..";

    public static void showDatePicker(Time time, DatePickerDialog.OnDateSetListener callBack) {
        // Time.month is zero-based, like DatePickerDialog's month argument, so it passes through
        // unchanged; a Time in March has month 2, and the dialog opens on March.
        DatePickerDialog dialog = new DatePickerDialog(App.getCurrentActivity(), callBack, time.year, time.month, time.monthDay);
        dialog.show();
    }

    public static void showTimePicker(Time time, TimePickerDialog.OnTimeSetListener callBack) {
        // The false flag picks a 12-hour clock with AM/PM, but time.hour is still 0 to 23, so hour
        // 14 shows as 2 PM.
        TimePickerDialog dialog = new TimePickerDialog(App.getCurrentActivity(), callBack, time.hour, time.minute, false);
        dialog.show();
    }
    
    public static void showDatePicker(Calendar time, DatePickerDialog.OnDateSetListener callBack) {
        // Calendar.MONTH is zero-based as well, so it matches the dialog without adjustment.
        DatePickerDialog dialog = new DatePickerDialog(App.getCurrentActivity(), callBack, time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    public static void showTimePicker(Calendar time, TimePickerDialog.OnTimeSetListener callBack) {
        // HOUR_OF_DAY (0 to 23) is read rather than HOUR because the dialog expects a 24-hour
        // value even when it displays a 12-hour clock.
        TimePickerDialog dialog = new TimePickerDialog(App.getCurrentActivity(), callBack, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), false);
        dialog.show();
    }

    /**
     * number is the starting value shown within rangeMin..rangeMax, and title is an int passed on
     * unchanged to NumberPickerDialog.
     */
    public static void showNumberPicker(int number, int rangeMin, int rangeMax, int title, NumberPickerDialog.OnNumberSetListener callBack) {
        NumberPickerDialog dialog = new NumberPickerDialog(App.getCurrentActivity(), callBack, number, rangeMin, rangeMax, title);
        dialog.show();
    }

    /**
     * ====================Progress Dialog Related==============================
     */
    public static Dialog showProgressDialog(String title, String message, boolean indeterminate) {
        Dialog progressDialog = null;
        // Showing a dialog on a finishing activity can fail, so in that case nothing is shown and
        // null is returned; callers must null-check before dismissing.
        if (!App.getCurrentActivity().isFinishing()) {
            progressDialog = new SFProgressDialog(App.getCurrentActivity());
            progressDialog.show();
        }
        return progressDialog;
    }

    /**
     * Uses the given context instead of the current activity and skips the finishing check, so the
     * caller owns that check.
     */
    public static Dialog showProgressDialog(Context context, String title, String message, boolean indeterminate) {
        Dialog progressDialog = new SFProgressDialog(context);
        progressDialog.show();

        return progressDialog;
    }

    public static void showAppUpgradeDialog(String msg) {
        App.buildSweetDialog().
                setTitleText("Upgrade").
                setContentText(msg).
                setConfirmText("Upgrade").
                setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // Confirming leads to the same store listing that goMark opens.
                        goMark();
                    }
                })
                .show();
    }

    /**
     * If no installed app handles the store link, the ActivityNotFoundException is caught and the
     * call does nothing.
     */
    public static void goMark() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_MARKET_URL));
        try {
            App.getCurrentActivity().startActivity(i);
        } catch (ActivityNotFoundException e) {
            // No store app installed; nothing to open.
        }
    }

    public static void showAppUpgradeActivity() {
    }

    /**
     * Unlike showAppUpgradeDialog, this opens the caller's url and adds a Later button wired to
     * abortListener.
     */
    public static void showAbortUpgradeDialog(String message, final String url, SweetAlertDialog.OnSweetClickListener abortListener) {
        SweetAlertDialog d = App.buildSweetDialog().
                setTitleText("Upgrade").
                setContentText(message).
                setConfirmText("Upgrade").
                setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            App.getCurrentActivity().startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            // No installed app opens the upgrade url; nothing to open.
                        }
                    }
                }).
                        setCancelText("Later").
                        showCancelButton(true).
                        setCancelClickListener(abortListener);
        // Back presses and outside taps cannot close it, so the user must choose Upgrade or Later.
        d.setCancelable(false);
        d.show();
    }

}

/*
 * Builds an expiry-date dialog entirely in code each time showDialog runs. It uses two WheelViews
 * fed by ListWheelAdapter: one for months and one for a span of years starting at the current
 * year. The listener is read from a field when a button is clicked, so setting it before or after
 * showDialog both work. Done dismisses the dialog and reports the chosen date. Cancel and back go
 * through the dialog's cancel path, which calls cancelSet.
 */
package com.taltador.android.qis.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A month and year picker dialog for card expiry dates. Done hands the listener "M/yyyy", e.g.
 * "3/2027"; Cancel or back calls cancelSet.
 */
public class CWheelView {

    /**
     * Exactly one method fires per close: set after Done, cancelSet after a cancel. Neither fires
     * if the listener is null.
     */
    public interface onSetTimeListener {
        void set(String time);

        void cancelSet();
    }

    /** Years offered, counting the current one. */
    private static final int YEARS = 21;

    private final Activity mActivity;
    private onSetTimeListener mListener;

    private CWheelView(Activity activity) {
        mActivity = activity;
    }

    /**
     * Returns a new picker on each call, so a listener set on one instance does not carry over to
     * another.
     */
    public static CWheelView getInstent(Activity activity) {
        return new CWheelView(activity);
    }

    public void setOnSetTimeListener(onSetTimeListener listener) {
        mListener = listener;
    }

    public void showDialog() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Converts dp sizes into pixels. For example, 16dp at density 2.0 gives a 32px padding.
        float density = mActivity.getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * density);

        LinearLayout root = new LinearLayout(mActivity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(Color.WHITE);
        panel.setCornerRadius(8 * density);
        // The rounded white panel only shows its corners because the window background is made
        // transparent before the dialog is shown.
        root.setBackground(panel);

        TextView title = new TextView(mActivity);
        title.setText("Expiration Date");
        title.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        Calendar calendar = Calendar.getInstance();
        // Read once per dialog. The Done handler adds the wheel index to this value, so the years
        // are counted from the year the dialog opened.
        final int thisYear = calendar.get(Calendar.YEAR);
        List<String> months = new ArrayList<String>();
        for (int m = 1; m <= 12; m++) {
            // Gives zero-padded labels "01" to "12". Index i shows month i+1.
            months.add(m < 10 ? "0" + m : String.valueOf(m));
        }
        List<String> years = new ArrayList<String>();
        // With YEARS at 21, the wheel runs from thisYear to thisYear+20, and index 0 is the
        // current year.
        for (int y = 0; y < YEARS; y++) {
            years.add(String.valueOf(thisYear + y));
        }
        // Passed as the adapter's maximum length, which ListWheelAdapter treats as a pixel width
        // for the wheel.
        int wheelWidth = Math.round(90 * density);
        final WheelView wvMonth = new WheelView(mActivity);
        wvMonth.setAdapter(new ListWheelAdapter(months, wheelWidth));
        wvMonth.setVisibleItems(5);
        // Calendar.MONTH is zero-based, which matches the list index. In March it is 2, so the
        // wheel starts on "03".
        wvMonth.setCurrentItem(calendar.get(Calendar.MONTH));
        final WheelView wvYear = new WheelView(mActivity);
        wvYear.setAdapter(new ListWheelAdapter(years, wheelWidth));
        wvYear.setVisibleItems(5);
        wvYear.setCurrentItem(0);

        LinearLayout wheels = new LinearLayout(mActivity);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams wheelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        wheelParams.leftMargin = wheelParams.rightMargin = Math.round(8 * density);
        wheels.addView(wvMonth, wheelParams);
        // A copy, so the two wheels do not share one LayoutParams object.
        wheels.addView(wvYear, new LinearLayout.LayoutParams(wheelParams));
        LinearLayout.LayoutParams wheelsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        wheelsParams.topMargin = wheelsParams.bottomMargin = pad;
        root.addView(wheels, wheelsParams);

        LinearLayout buttons = new LinearLayout(mActivity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = makeButton("Cancel", Color.rgb(0xE0, 0xE0, 0xE0), Color.rgb(0xBD, 0xBD, 0xBD),
                Color.rgb(0x21, 0x21, 0x21), density);
        Button done = makeButton("Done", Color.rgb(0x19, 0x76, 0xD2), Color.rgb(0x0D, 0x47, 0xA1),
                Color.WHITE, density);
        // A width of 0 with weight 1 gives each button half of the row.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0,
                Math.round(44 * density), 1f);
        buttonParams.leftMargin = buttonParams.rightMargin = Math.round(6 * density);
        buttons.addView(cancel, buttonParams);
        buttons.addView(done, new LinearLayout.LayoutParams(buttonParams));
        root.addView(buttons);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss(), so the cancel listener runs and the caller gets
                // cancelSet.
                dialog.cancel();
            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not fire the cancel listener, so only set runs here. For example,
                // index 2 on the month wheel and index 6 on the year wheel give "3/" followed by
                // thisYear+6.
                dialog.dismiss();
                if (mListener != null) {
                    mListener.set((wvMonth.getCurrentItem() + 1) + "/" + (thisYear + wvYear.getCurrentItem()));
                }
            }
        });
        // Also reached when back cancels the dialog, not only from the Cancel button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (mListener != null) {
                    mListener.cancelSet();
                }
            }
        });

        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    private Button makeButton(String text, int color, int pressedColor, int textColor, float density) {
        Button button = new Button(mActivity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The disabled state is listed first because the empty state set matches every state.
        // Reversing the order would leave disabled text in the normal colour.
        button.setTextColor(new ColorStateList(
                new int[][] { new int[] { -android.R.attr.state_enabled }, new int[0] },
                new int[] { Color.rgb(0x9E, 0x9E, 0x9E), textColor }));
        // Pressed and disabled come before the empty catch-all state; the first matching entry
        // wins.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { android.R.attr.state_pressed }, rounded(pressedColor, density));
        background.addState(new int[] { -android.R.attr.state_enabled }, rounded(Color.rgb(0xEE, 0xEE, 0xEE), density));
        background.addState(new int[0], rounded(color, density));
        button.setBackground(background);
        return button;
    }

    /**
     * Makes a new drawable on each call, so each button state has its own background.
     */
    private static Drawable rounded(int color, float density) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(4 * density);
        return d;
    }
}

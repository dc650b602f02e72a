/*
 * Wraps one NumberPicker in an AlertDialog with OK and Cancel buttons. The picker is configured in
 * the constructor, and the dialog itself receives the positive-button click. Only OK with a
 * non-null listener reports the picker's value; Cancel just dismisses the dialog.
 */
package com.taltador.android.qis.bwidget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

/**
 * A dialog with one number picker between rangeMin and rangeMax; OK hands the number to the
 * listener.
 */
public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnNumberSetListener {
        void onNumberSet(int number);
    }

    private final NumberPicker mPicker;
    private final OnNumberSetListener mCallBack;

    public NumberPickerDialog(Context context, OnNumberSetListener callBack, int number,
                              int rangeMin, int rangeMax, int title) {
        super(context);
        mCallBack = callBack;
        mPicker = new NumberPicker(context);
        // The range is set before the value, so the start number is checked against this range
        // rather than the picker's defaults.
        mPicker.setMinValue(rangeMin);
        mPicker.setMaxValue(rangeMax);
        mPicker.setValue(number);
        // Turned off so scrolling stops at rangeMin and rangeMax instead of wrapping from one end
        // to the other.
        mPicker.setWrapSelectorWheel(false);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(mPicker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setView(frame);
        // A title of 0 means no title resource, so none is set.
        if (title != 0) {
            setTitle(title);
        }
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && mCallBack != null) {
            // Clearing focus makes the picker accept any number still being typed in its text
            // field, so getValue returns it.
            mPicker.clearFocus();
            mCallBack.onNumberSet(mPicker.getValue());
        }
    }
}

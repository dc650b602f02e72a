/*
 * Builds the whole view tree of a dialog in code within the constructor: a rounded white panel
 * with a title, a text, an input field and a row with a cancel and a confirm button. Title and
 * text stay hidden until given non-empty text. The input field shows only for alert type 6, and
 * the cancel button only after showCancelButton(true). The setters return the dialog so calls can
 * be chained. onClick runs a button's listener and then dismisses the dialog, unless it is the
 * confirm button and setConfirmClickWithDismiss(false) was called. onStart fixes the window width.
 */
package com.taltador.android.qis.widget.sweetdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message dialog with a title, a text (plain or HTML), an optional input field (type 6) and a
 * confirm and an optional cancel button. Each button calls its listener and then closes the
 * dialog; setConfirmClickWithDismiss(false) leaves closing to the confirm listener.
 */
public class SweetAlertDialog extends Dialog implements View.OnClickListener {

    /**
     * The callback receives the dialog, so it can read the input field or dismiss the dialog
     * itself.
     */
    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    /** Alert type that shows an input field. */
    private static final int INPUT_TYPE = 6;

    private final TextView mTitleView;
    private final TextView mContentView;
    private final EditText mEditText;
    private final Button mConfirmButton;
    private final Button mCancelButton;
    /**
     * A null listener means the button only closes the dialog.
     */
    private OnSweetClickListener mConfirmClickListener;
    private OnSweetClickListener mCancelClickListener;
    private boolean mConfirmClickWithDismiss = true;

    public SweetAlertDialog(Context context) {
        // Alert type 0 hides the input field.
        this(context, 0);
    }

    public SweetAlertDialog(Context context, int alertType) {
        // Plain text input with no length limit.
        this(context, alertType, InputType.TYPE_CLASS_TEXT, 0);
    }

    /**
     * @param inputType an android.text.InputType value for the input field (3 = phone)
     * @param maxLength the most characters the field takes; 0 for no limit
     */
    public SweetAlertDialog(Context context, int alertType, int inputType, int maxLength) {
        super(context);
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context ctx = getContext();
        float density = ctx.getResources().getDisplayMetrics().density;
        // Padding of 20dp; at density 3 that is 60 px.
        int pad = Math.round(20 * density);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, Math.round(16 * density));
        // A stroke colour of 0 means no border, only the fill and 8dp corners.
        root.setBackground(rounded(Color.WHITE, 0, 8 * density));

        mTitleView = new TextView(ctx);
        mTitleView.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setVisibility(View.GONE);
        root.addView(mTitleView, matchWrap(0));

        mContentView = new TextView(ctx);
        mContentView.setTextColor(Color.rgb(0x42, 0x42, 0x42));
        mContentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mContentView.setGravity(Gravity.CENTER);
        mContentView.setVisibility(View.GONE);
        root.addView(mContentView, matchWrap(Math.round(10 * density)));

        mEditText = new EditText(ctx);
        mEditText.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        mEditText.setHintTextColor(Color.rgb(0x9E, 0x9E, 0x9E));
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mEditText.setSingleLine(true);
        mEditText.setInputType(inputType);
        // A maxLength of 0 or below adds no filter, so input is not limited.
        if (maxLength > 0) {
            mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        }
        int editPad = Math.round(8 * density);
        mEditText.setPadding(editPad, editPad, editPad, editPad);
        mEditText.setBackground(rounded(Color.WHITE, Color.rgb(0xBD, 0xBD, 0xBD), 4 * density));
        mEditText.setVisibility(alertType == INPUT_TYPE ? View.VISIBLE : View.GONE);
        root.addView(mEditText, matchWrap(Math.round(12 * density)));

        LinearLayout buttons = new LinearLayout(ctx);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        mCancelButton = makeButton(ctx, "Cancel", Color.rgb(0xE0, 0xE0, 0xE0),
                Color.rgb(0xBD, 0xBD, 0xBD), Color.rgb(0x21, 0x21, 0x21), density);
        mCancelButton.setVisibility(View.GONE);
        mConfirmButton = makeButton(ctx, "OK", Color.rgb(0x19, 0x76, 0xD2),
                Color.rgb(0x0D, 0x47, 0xA1), Color.WHITE, density);
        // Width 0 with weight 1 makes the buttons share the row equally; while cancel is GONE,
        // confirm takes the whole row.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0,
                Math.round(44 * density), 1f);
        buttonParams.leftMargin = buttonParams.rightMargin = Math.round(6 * density);
        buttons.addView(mCancelButton, buttonParams);
        // A copy, so each button has its own params object.
        buttons.addView(mConfirmButton, new LinearLayout.LayoutParams(buttonParams));
        root.addView(buttons, matchWrap(Math.round(18 * density)));
        mCancelButton.setOnClickListener(this);
        mConfirmButton.setOnClickListener(this);

        setContentView(root);
        // A transparent window background shows only the rounded panel, with nothing drawn behind
        // its corners.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onStart() {
        super.onStart();
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // 85% of the screen width, but at most 400dp; at 1080 px wide and density 3 the choice is
        // between 918 and 1200, so 918.
        int width = Math.min(Math.round(metrics.widthPixels * 0.85f), Math.round(400 * metrics.density));
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public SweetAlertDialog setTitleText(String text) {
        mTitleView.setText(text);
        // A null or empty title hides the view, so it takes no space.
        mTitleView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        mContentView.setText(text);
        mContentView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        return this;
    }

    /** Shows the text as HTML; links in it can be followed. */
    public SweetAlertDialog setContentWebText(String html) {
        // Empty or null input takes the plain-text path, which hides the view.
        if (TextUtils.isEmpty(html)) {
            return setContentText(html);
        }
        mContentView.setText(Html.fromHtml(html));
        // Without a movement method, links in the HTML would show but could not be followed.
        mContentView.setMovementMethod(LinkMovementMethod.getInstance());
        mContentView.setVisibility(View.VISIBLE);
        return this;
    }

    /** Fills the input field. */
    public SweetAlertDialog setContentEditText(String text) {
        mEditText.setText(text);
        if (text != null) {
            // Puts the cursor after the text; a null text skips this.
            mEditText.setSelection(mEditText.getText().length());
        }
        return this;
    }

    public String getContentEditText() {
        return mEditText.getText().toString();
    }

    public SweetAlertDialog setConfirmText(String text) {
        mConfirmButton.setText(text);
        return this;
    }

    public SweetAlertDialog setCancelText(String text) {
        mCancelButton.setText(text);
        return this;
    }

    public SweetAlertDialog showCancelButton(boolean show) {
        mCancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        mConfirmClickListener = listener;
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        mCancelClickListener = listener;
        return this;
    }

    /** With false the confirm button leaves the dialog open; its listener dismisses it. */
    public SweetAlertDialog setConfirmClickWithDismiss(boolean dismiss) {
        mConfirmClickWithDismiss = dismiss;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Cancel always dismisses, whether or not a listener is set.
        if (v == mCancelButton) {
            if (mCancelClickListener != null) {
                mCancelClickListener.onClick(this);
            }
            dismiss();
        } else if (v == mConfirmButton) {
            if (mConfirmClickListener != null) {
                mConfirmClickListener.onClick(this);
            }
            // When this flag is false the dialog stays open, and the confirm listener must dismiss
            // it.
            if (mConfirmClickWithDismiss) {
                dismiss();
            }
        }
    }

    private static LinearLayout.LayoutParams matchWrap(int topMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = topMargin;
        return lp;
    }

    private static Button makeButton(Context context, String text, int color, int pressedColor,
                                     int textColor, float density) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // A ColorStateList uses the first state set that matches: grey when disabled, otherwise
        // the given text colour.
        button.setTextColor(new ColorStateList(
                new int[][] { new int[] { -android.R.attr.state_enabled }, new int[0] },
                new int[] { Color.rgb(0x9E, 0x9E, 0x9E), textColor }));
        StateListDrawable background = new StateListDrawable();
        // A StateListDrawable also picks the first match. The empty state set matches everything,
        // so it must be added last or the pressed and disabled looks would never show.
        background.addState(new int[] { android.R.attr.state_pressed }, rounded(pressedColor, 0, 4 * density));
        background.addState(new int[] { -android.R.attr.state_enabled },
                rounded(Color.rgb(0xEE, 0xEE, 0xEE), 0, 4 * density));
        background.addState(new int[0], rounded(color, 0, 4 * density));
        button.setBackground(background);
        return button;
    }

    private static Drawable rounded(int color, int strokeColor, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        // Draws a 1 px border only when a non-zero stroke colour is given.
        if (strokeColor != 0) {
            d.setStroke(1, strokeColor);
        }
        return d;
    }
}

/*
 * A compound header bar that inflates its own layout into itself, reads its texts, drawables and
 * show flags from XML attributes, then applies them to its child views. The constructor reads the
 * attributes into fields. initView looks up the child views and configures them, and it runs from
 * onFinishInflate and again on each reloadView. Because initView reapplies everything from the
 * fields, setters that only store a value take effect on the next reload, such as the listener
 * setters and setBarHomeVisiable.
 */
package com.taltador.android.qis.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.R;

public class TitleBar extends LinearLayout {

	private CharSequence leftText;
	private CharSequence rightText;
	private CharSequence rightSecondText;
	private Drawable leftBackground;
	private Drawable rightBackground;
	private Drawable rightSecondBackground;
	private Drawable rightDrawable;
	private Drawable rightSecondDrawable;
	private Drawable leftDrawable;

	/**
	 * showLeft, showRight and cancelable default to true and showSecondRight to false when the
	 * attribute is absent; initView reads the first three.
	 */
	private boolean showLeft;
	private boolean showRight;
	private boolean showSecondRight;
	private boolean cancelable;

	private View lyTitleBar;
	private View btnBarback;
	private View btnBarHome;
	private View btnLeft;

	private TextView leftBtn;
	private Button rightBtn;
	private Button rightSecondBtn;
	private TextView rightTextView;

	ImageView arrowLeft;

	ImageView icoLeft;

	public TitleBar(Context context) {
		this(context, null);
	}

	private OnClickListener barBackListener;
	private OnClickListener barHomeListener;

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater mLayoutInflater = LayoutInflater.from(context);
		// With attachToRoot true, the layout's children become direct children of the bar, so
		// findViewById on this finds them.
		mLayoutInflater.inflate(R.layout.page_button_header, this, true);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// An unset attribute gives null for a drawable or text and the stated default for a flag;
		// the null checks in initView then leave the layout's own content in place.
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ActionBar);
		leftBackground = arr.getDrawable(R.styleable.ActionBar_leftBackground);
		leftDrawable = arr.getDrawable(R.styleable.ActionBar_leftDrawable);
		leftText = arr.getText(R.styleable.ActionBar_leftText);

		rightBackground = arr.getDrawable(R.styleable.ActionBar_rightBackground);
		rightDrawable = arr.getDrawable(R.styleable.ActionBar_rightDrawable);
		rightText = arr.getText(R.styleable.ActionBar_rightText);

		rightSecondBackground = arr.getDrawable(R.styleable.ActionBar_rightSecondBackground);
		rightSecondDrawable = arr.getDrawable(R.styleable.ActionBar_rightSecondDrawable);
		rightSecondText = arr.getText(R.styleable.ActionBar_rightSecondText);

		showLeft = arr.getBoolean(R.styleable.ActionBar_showLeft, true);
		showRight = arr.getBoolean(R.styleable.ActionBar_showRight, true);
		showSecondRight = arr.getBoolean(R.styleable.ActionBar_showSecondRight, false);
		cancelable = arr.getBoolean(R.styleable.ActionBar_cancelable, true);

		// The TypedArray goes back to its pool here, so every value must already be copied into a
		// field.
		arr.recycle();
	}

	private void initView() {
		lyTitleBar = this.findViewById(R.id.lyTtitlBar);

		leftBtn = (TextView) findViewById(R.id.imgLeft);
		rightBtn = (Button) findViewById(R.id.imgRight);
		rightSecondBtn = (Button) findViewById(R.id.imgRightSecond);

		arrowLeft = (ImageView) findViewById(R.id.arrowLeft);
		// fall back to the default header background when no title color is set
		int tagetColor = getContext().getResources().getColor(R.color.system_title_bg_color);
		// getColor returns a packed ARGB int, so 0 means a fully transparent color; any other
		// value keeps whatever background the layout defines.
		if (tagetColor == 0) {
			lyTitleBar.setBackgroundResource(R.drawable.bg_header_bar);
		}
		btnBarback = this.findViewById(R.id.btnBarBack);
		btnLeft = this.findViewById(R.id.btnLeft);
		icoLeft = (ImageView) findViewById(R.id.icoLeft);
		btnBarHome = this.findViewById(R.id.btnBarHome);

		// These flags mostly hide or disable. Only the home button is set back to VISIBLE here.
		if (!showLeft) {
			arrowLeft.setVisibility(View.GONE);
		}
		// showRight drives the home button, not rightBtn, and it sets both states, so
		// setBarHomeVisiable can show the button as well as hide it.
		btnBarHome.setVisibility(showRight ? View.VISIBLE : View.GONE);
		if (!cancelable) {
			btnBarback.setEnabled(false);
		}

		if (leftText != null)
			leftBtn.setText(leftText);
		if (leftBackground != null)
			leftBtn.setBackgroundDrawable(leftBackground);
		if (leftDrawable != null)
			icoLeft.setImageDrawable(leftDrawable);

		if (rightText != null)
			rightBtn.setText(rightText);
		if (rightBackground != null)
			rightBtn.setBackgroundDrawable(rightBackground);
		// The drawable goes in the top slot at its intrinsic size, so it sits above the button
		// text.
		if (rightDrawable != null)
			rightBtn.setCompoundDrawablesWithIntrinsicBounds(null, rightDrawable, null, null);

		if (rightSecondText != null)
			rightSecondBtn.setText(rightSecondText);
		if (rightSecondBackground != null)
			rightSecondBtn.setBackgroundDrawable(rightSecondBackground);
		if (rightSecondDrawable != null)
			rightSecondBtn.setCompoundDrawablesWithIntrinsicBounds(null, rightSecondDrawable, null, null);

		// Listeners are attached only here, so one set after inflation needs reloadView to take
		// effect; the home listener goes on rightBtn.
		if (barBackListener != null)
			btnLeft.setOnClickListener(barBackListener);
		if (barHomeListener != null)
			rightBtn.setOnClickListener(barHomeListener);

		leftBtn.requestFocus();

	}

	@Override
	protected void onFinishInflate() {
		// Child views exist only once inflation finishes, so initView must run here rather than in
		// the constructor.
		initView();
		super.onFinishInflate();
	}

	public void reloadView() {
		initView();
	}

	public void setBarBackListener(OnClickListener barBackListener) {
		this.barBackListener = barBackListener;
	}

	public void setBarHomeListener(OnClickListener barHomeListener) {
		this.barHomeListener = barHomeListener;
	}

	/**
	 * Writes to leftBtn directly, so initView must already have run; the stored copy keeps the
	 * text across a later reloadView.
	 */
	public void setLeftText(CharSequence leftText) {
		this.leftText = leftText;
		leftBtn.setText(leftText);
	}

	/**
	 * Same rule as setLeftText, applied to rightBtn.
	 */
	public void setRightText(CharSequence rightText) {
		this.rightText = rightText;
		rightBtn.setText(rightText);
	}

	/**
	 * Rebuilding through initView also reapplies every stored text, drawable, flag and listener.
	 */
	public void setBarHomeVisiable(boolean showRight) {
		this.showRight = showRight;
		reloadView();
	}
}

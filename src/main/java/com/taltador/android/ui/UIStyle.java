package com.taltador.android.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageButton;

public class UIStyle {

	private static final int FOCUS_SHADE = Color.argb(80, 0, 0, 0);

	/**
	 * Shades the button's image while it has focus (e.g. keypad or trackball navigation). A null
	 * button, as from a missing view id, is ignored.
	 */
	public static void setButtonFocusChanged(ImageButton button) {
		if (button == null) {
			return;
		}
		button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				ImageButton b = (ImageButton) v;
				if (hasFocus) {
					b.setColorFilter(FOCUS_SHADE, PorterDuff.Mode.SRC_ATOP);
				} else {
					b.clearColorFilter();
				}
			}
		});
	}

	private UIStyle() {
	}
}

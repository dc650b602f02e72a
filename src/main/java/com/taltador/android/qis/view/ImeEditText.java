/*
 * An EditText that forwards key events to one optional listener from both onKeyPreIme, which runs
 * before an input method handles the key, and onKeyDown.
 */
package com.taltador.android.qis.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ImeEditText extends EditText {
	
	private OnKeyPreImeListener imeListener;

	public ImeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.println("=========onKeyDown==========="+keyCode+","+event.getAction());
		// The listener's boolean result is ignored, and the key always continues to the default
		// handling.
		if(imeListener!=null)imeListener.onKeyPreIme(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		System.out.println("=========onKeyPreIme==========="+keyCode);
		if(imeListener!=null)imeListener.onKeyPreIme(keyCode, event);
		return super.onKeyPreIme(keyCode, event);
	}

	public OnKeyPreImeListener getOnKeyPreImeListener() {
		return imeListener;
	}

	public void setOnKeyPreImeListener(OnKeyPreImeListener imeListener) {
		this.imeListener = imeListener;
	}

	public interface OnKeyPreImeListener{
		/**
		 * Called from both overridden hooks, so one key press can arrive here more than once.
		 */
		public boolean onKeyPreIme(int keyCode, KeyEvent event);
	}
}

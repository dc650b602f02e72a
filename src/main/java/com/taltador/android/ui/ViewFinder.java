/*
 * Looks up a view by id under either a root view or an Activity, and casts it to the requested
 * type.
 */
package com.taltador.android.ui;

import android.app.Activity;
import android.view.View;

public class ViewFinder {
	/**
	 * The class argument only fixes T and is never checked, so a wrong type fails at the caller's
	 * assignment. A missing id returns null.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T lookUp(View rootView, int rId, Class<T> subViewClz){
		View foundView = rootView.findViewById(rId);
		return (T)foundView;
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends View> T lookUp(Activity parentAct, int rId, Class<T> subViewClz){
		View foundView = parentAct.findViewById(rId);
		return (T) foundView;
	}
}

package com.taltador.android.qis.orderUtils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class PopuWinUtils {

	/**
	 * A full-screen, focusable popup holding content. Back and touches outside the content close
	 * it; callers show it with showAtLocation.
	 */
	public static PopupWindow newInstance(Activity activity, View content) {
		PopupWindow popupWindow = new PopupWindow(activity);
		popupWindow.setContentView(content);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return popupWindow;
	}

	private PopuWinUtils() {
	}
}

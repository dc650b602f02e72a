package com.taltador.android.qis.adapter;

import android.view.View;

/**
 * One tile of the home grid: its module id, icon, background colour and click action.
 */
public class DesktopAdapter {

	private final String module;
	private final String desc;
	private final int logo;
	private final int bgColor;
	private final View.OnClickListener listener;

	public DesktopAdapter(String module, String desc, int logo, int bgColor, View.OnClickListener listener) {
		this.module = module;
		this.desc = desc;
		this.logo = logo;
		this.bgColor = bgColor;
		this.listener = listener;
	}

	public String getModule() {
		return module;
	}

	public int getLogo() {
		return logo;
	}

	public int getBgColor() {
		return bgColor;
	}

	public View.OnClickListener getListener() {
		return listener;
	}
}

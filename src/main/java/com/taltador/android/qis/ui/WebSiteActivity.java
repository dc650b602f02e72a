package com.taltador.android.qis.ui;

import android.content.Intent;

import com.taltador.android.qis.app.App;

/**
 * Shows a title over a WebView that loads a web site; links open inside the WebView.
 */
public class WebSiteActivity extends URLActivity {

	/**
	 * The intent is built from App.getCurrentActivity(), so this must be called while an activity
	 * is current.
	 */
	public static Intent createIntent(String title, String url) {
		return URLActivity.createIntent(title, url, null).setClass(App.getCurrentActivity(), WebSiteActivity.class);
	}
}

package com.taltador.android.qis.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;

/**
 * Shows a title over a WebView that loads a web site; links open inside the WebView.
 */
public class WebSiteActivity extends AppActivity {
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_URL = "url";

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		String url = getIntent().getStringExtra(EXTRA_URL);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		TextView tvTitle = new TextView(this);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		tvTitle.setPadding(padding, padding, padding, padding);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tvTitle.setTextColor(Color.BLACK);
		tvTitle.setGravity(Gravity.CENTER);
		tvTitle.setText(title);
		root.addView(tvTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(root);

		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}

	/**
	 * The intent is built from App.getCurrentActivity(), so this must be called while an activity
	 * is current.
	 */
	public static Intent createIntent(String title, String url) {
		Intent intent = new Intent(App.getCurrentActivity(), WebSiteActivity.class);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_URL, url);
		return intent;
	}
}

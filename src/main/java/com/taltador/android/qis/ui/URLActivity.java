/*
 * createIntent packs title, url and HTML into extras; onCreate then sets the layout before
 * initActionBar and initView read those extras back from getIntent. The WebView is kept in a field
 * so onDestroy can release it.
 */
package com.taltador.android.qis.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;

/**
 * Shows the title in the bar over a WebView that loads the url, or renders the HTML content when
 * the url is null. Links open inside the WebView.
 */
public class URLActivity extends AppActivity {
	/**
	 * These keys tie createIntent to the readers in initActionBar and initView, and
	 * WebSiteActivity reuses them by building its intent through createIntent.
	 */
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_URL = "url";
	private static final String EXTRA_CONTENT = "content";

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_url);

		initActionBar();
		initView();
	}

	private void initActionBar() {
		setLeftBarText(getIntent().getStringExtra(EXTRA_TITLE));
		setBarBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}

	private void initView() {
		String url = getIntent().getStringExtra(EXTRA_URL);
		String content = getIntent().getStringExtra(EXTRA_CONTENT);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		if (url != null) {
			webView.loadUrl(url);
		} else {
			// Used only when url is null; a null content becomes "", so the WebView shows an empty
			// page.
			webView.loadDataWithBaseURL(null, content == null ? "" : content, "text/html", "utf-8", null);
		}
	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the activity's own teardown runs.
		webView.destroy();
		super.onDestroy();
	}

	public static Intent createIntent(String title, String url, String htmlContent) {
		// The current activity serves as the context; WebSiteActivity later swaps the target class
		// with setClass and keeps these extras.
		Intent intent = new Intent(App.getCurrentActivity(), URLActivity.class);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_CONTENT, htmlContent);
		return intent;
	}
}

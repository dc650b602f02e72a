package com.taltador.android.qis.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;

/**
 * The forced-upgrade screen: the server's message and an Upgrade button that opens the upgrade
 * url in the browser. It does not run the version check itself, and back leaves the app.
 */
public class UpgradeActivity extends AppActivity {
	private static final String EXTRA_MSG = "msg";
	private static final String EXTRA_URL = "url";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This screen is the check's outcome, so resuming it must not start another check.
		abortCheckVersion = true;
		super.onCreate(savedInstanceState);
		String msg = getIntent().getStringExtra(EXTRA_MSG);
		final String url = getIntent().getStringExtra(EXTRA_URL);

		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		root.setPadding(padding, padding, padding, padding);

		TextView tvTitle = new TextView(this);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		tvTitle.setTextColor(Color.BLACK);
		tvTitle.setGravity(Gravity.CENTER);
		tvTitle.setText("Upgrade");
		root.addView(tvTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tvMsg = new TextView(this);
		tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tvMsg.setTextColor(Color.DKGRAY);
		tvMsg.setPadding(0, padding, 0, padding);
		tvMsg.setText(msg);
		root.addView(tvMsg, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		Button btnUpgrade = new Button(this);
		btnUpgrade.setText("Upgrade");
		btnUpgrade.setEnabled(url != null && url.length() > 0);
		btnUpgrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		root.addView(btnUpgrade, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(root);
	}

	/**
	 * The app cannot be used before upgrading, so back closes all of its screens.
	 */
	@Override
	protected void backKeyCallBack() {
		finishAffinity();
	}

	/**
	 * The intent is built from App.getCurrentActivity(), so this must be called while an activity
	 * is current.
	 */
	public static Intent createIntent(String msg, String url) {
		Intent intent = new Intent(App.getCurrentActivity(), UpgradeActivity.class);
		intent.putExtra(EXTRA_MSG, msg);
		intent.putExtra(EXTRA_URL, url);
		return intent;
	}
}

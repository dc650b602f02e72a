package com.taltador.android.qis.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltador.android.qis.R;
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
		setContentView(R.layout.activity_upgrade);

		initView();
	}

	private void initView() {
		final String url = getIntent().getStringExtra(EXTRA_URL);
		((TextView) findViewById(R.id.tvMsg)).setText(getIntent().getStringExtra(EXTRA_MSG));
		Button btnUpgrade = (Button) findViewById(R.id.btnUpgrade);
		btnUpgrade.setEnabled(url != null && url.length() > 0);
		btnUpgrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					// No installed app opens the upgrade url; nothing to open.
				}
			}
		});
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

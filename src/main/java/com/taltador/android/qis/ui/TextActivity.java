/*
 * Shows a title and an HTML body passed as intent extras: createIntent packs both strings,
 * onCreate reads them, puts the title in the bar and renders the body with Html.fromHtml. The
 * bar's back button and the back key finish it.
 */
package com.taltador.android.qis.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;

public class TextActivity extends AppActivity {
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_CONTENT = "content";
	private String title;
	private String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		
		title = getIntent().getStringExtra(EXTRA_TITLE);
		content = getIntent().getStringExtra(EXTRA_CONTENT);
		
		initActionBar();
		initView();
	}

	private void initActionBar() {
		setLeftBarText(title);
		setBarBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}

	private void initView() {
		TextView tvContent = (TextView) findViewById(R.id.tvContent);
		tvContent.setText(Html.fromHtml(content));
	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}

	/**
	 * Uses the activity that App reports as current as the intent's context.
	 */
	public static Intent createIntent(String title, String content) {
		Intent intent = new Intent(App.getCurrentActivity(), TextActivity.class);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_CONTENT, content);
		return intent;
	}
}

/*
 * Shows a swipeable gallery of images decoded from the assets "app" folder, with a circle
 * indicator marking the current page. Decoding runs in a background task, and the finished bitmaps
 * are appended to the list the adapter reads. The dismiss button, the public dismiss handler and
 * completing the swipe all lead to goHome. goHome stores a "seen" flag in shared preferences,
 * opens the desktop activity and finishes this one. onDestroy empties the list and recycles the
 * bitmaps in another background task.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.desktop.R;
import com.taltador.android.qis.widget.CircleFlowIndicator;
import com.taltador.android.qis.widget.ViewFlow;
import com.taltador.android.qisstartup.app.Navigator;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.thread.SimpleAsyncAction;
import com.taltador.android.utils.thread.TaskFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AppIntroductionActivity extends AppActivity {

	private ViewFlow viewFlow;
	/**
	 * The adapter reads this list directly, so it is only appended to after decoding has
	 * completed, and it is emptied in onDestroy.
	 */
	private List<Bitmap> images = new ArrayList<Bitmap>();
	private Button btnDismiss;
	private SimpleListAdapter<Bitmap> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_intro);
		abortCheckVersion = true;
		init();
		initAdapter();
		loadImages();
	}

	private void init() {
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		btnDismiss = (Button) findViewById(R.id.buttonDismiss);
		btnDismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goHome();
			}
		});
	}

	private void initAdapter() {
		adapter = new SimpleListAdapter<Bitmap>(images, new ListViewCreator<Bitmap>() {

			@Override
			public View createView(Bitmap entry, View convertView, int position) {
				// Reuses a recycled row view when one is given and inflates the layout only when
				// it is null.
				if (convertView == null)
					convertView = App.getLayoutInflater().inflate(R.layout.adapter_app_introduction, null);
				ImageView ivIntroduction = (ImageView) convertView.findViewById(R.id.ivGallery);
				// Skips null bitmaps, which decodeStream returns for unreadable files, and bitmaps
				// already recycled by onDestroy's background task.
				if (entry != null && !entry.isRecycled())
					ivIntroduction.setImageBitmap(entry);

				return convertView;
			}
		});
		viewFlow.setAdapter(adapter);

		CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		viewFlow.setFlowIndicator(indic);
		// Reaching the end of the gallery counts as dismissing it.
		viewFlow.setOnSwitchCompleteListener(new ViewFlow.SwitchCompleteListener() {

			@Override
			public void onSwitchCompleted() {
				goHome();
			}
		});
	}

	private void loadImages() {
		showProgress("Loading");
		// Decoded bitmaps go into a local list first, so the adapter never sees a half-filled list
		// while act is running.
		final List<Bitmap> loaded = new ArrayList<Bitmap>();
		TaskFactory.excuteAsyTask(new SimpleAsyncAction() {
			@Override
			public void act(Object... _args) throws Exception {
				// Each file name under assets/app becomes one page, in the order list returns the
				// names.
				String[] list = getAssets().list("app");
				for (String path : list) {
					InputStream ios = getResources().getAssets().open("app/" + path);
					Bitmap bit = BitmapFactory.decodeStream(ios);
					loaded.add(bit);
					ios.close();
				}
			}

			@Override
			public void success(Object result, Object id) {
				closeProgress();
				images.addAll(loaded);
				// Rebuilds the adapter over the now-filled list so the pages show up.
				initAdapter();
			}

			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				logError("Image load error.", ex);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Copying the list lets images be emptied at once, while recycling works on the copy off
		// the current thread.
		final List<Bitmap> recycled = new ArrayList<Bitmap>(images);
		images.clear();
		TaskFactory.excuteAsyTask(new SimpleAsyncAction() {
			@Override
			public void act(Object... _args) throws Exception {
				for (Bitmap bit : recycled) {
					if (bit != null && !bit.isRecycled())
						bit.recycle();
				}
				recycled.clear();
				System.gc();
			}

			@Override
			public void success(Object result, Object id) {
			}

			@Override
			public void error(Exception ex, Object id) {
			}
		});
		super.onDestroy();
	}

	public void dismiss(View v) {
		goHome();
	}

	public void commitSharedPreferences() {
		SharedPreferences sp = getSharedPreferences(getString(R.string.introduction_preferences), MODE_PRIVATE);
		// Above API 9 the preferences are reopened in multi-process mode, so other processes
		// reading them see the flag.
		if (Build.VERSION.SDK_INT > 9)
			sp = getSharedPreferences(getString(R.string.introduction_preferences), Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(getString(R.string.introduction_preferences_param), true);
		editor.commit();
	}

	/**
	 * The flag is committed before navigating, so the desktop side can already read it.
	 */
	private void goHome() {
		commitSharedPreferences();
		Navigator.goToDeskTopActivity(true);
		finish();
	}

	public static Intent createIntent() {
		Intent intent = new Intent(App.getCurrentActivity(), AppIntroductionActivity.class);
		return intent;
	}

}

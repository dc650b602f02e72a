/*
 * Base activity that subclasses extend for shared lifecycle handling, header bar helpers, image
 * loading and decoding, progress dialogs, toasts and social sharing. Network calls go through REST
 * service proxies, and most returned AsyncOperation handles are recorded with addOperation so that
 * stopAllOperations can cancel them on pause, on destroy or on the back key. Each onResume
 * registers the activity with App and, unless abortCheckVersion is set, runs a version check at
 * most once a day; when the version is acceptable, this leads to a user reload that is also
 * limited to once a day, with both limits kept as timestamps in ProfileVersion. Reward points flow
 * from share callbacks to requestAddPoint, which fetches a request id, and then to addPoint, which
 * sends it and stores the returned points in SessionManager.
 */
package com.taltador.android.qis.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltador.android.image.ImageCache;
import com.taltador.android.image.ImageClient;
import com.taltador.android.image.ImageRequest;
import com.taltador.android.qis.R;
import com.taltador.android.qis.facebook.FacebookManager;
import com.taltador.android.qis.facebook.ShareStateListener;
import com.taltador.android.qis.service.GameService;
import com.taltador.android.qis.service.SystemService;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.DateUtil;
import com.taltador.android.qis.utils.ImageLoadingListener;
import com.taltador.android.qis.utils.ImageSize;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.ProfileVersion;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.SevenImageLoader;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.utils.TwitterDialogListener;
import com.taltador.android.qis.vo.BrandsVO;
import com.taltador.android.qis.vo.GameConfigVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.SharePointsVO;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.qis.vo.VersionVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.system.AndroidSettings;
import com.taltador.android.ui.UIStyle;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.SystemUtils;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;
import com.taltador.qis.FirebaseActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sugree.twitter.Twitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses add behavior by overriding the empty hooks showAlert, menuKeyCallBack and
 * backKeyCallBack; the base versions do nothing.
 */
public abstract class AppActivity extends FirebaseActivity {

	/**
	 * Starts as this base class's name and is replaced in onCreate by the concrete subclass's
	 * simple name, so the log helpers tag lines with the real screen.
	 */
	protected String _TAG = AppActivity.class.getSimpleName();

	/**
	 * Set true only by exitApp, after the default back handling has run.
	 */
	protected boolean isExit = false;

	/**
	 * Flag toggled by lock and unlock and read by isLock; the atomic wrapper gives plain get and
	 * set visibility without extra locking.
	 */
	protected AtomicBoolean isLock = new AtomicBoolean(false);

	/**
	 * Pending async calls registered through addOperation; stopAllOperations cancels each one and
	 * empties the list.
	 */
	protected List<AsyncOperation> operations = new ArrayList<AsyncOperation>();

	/**
	 * At most one progress dialog is tracked; showProgress closes the previous one before storing
	 * a new one, and closeProgress resets this to null.
	 */
	protected Dialog mProgressDialog;

	private static final String MAIL_SEND_TYPE = "message/rfc822";

	/**
	 * Request code passed with the email chooser; onActivityResult here forwards every code to
	 * FacebookManager without checking this one.
	 */
	protected static final int REQUEST_CODE_SHARE_EMAIL = 11001;

	private TextView tvBarTitle;

	/**
	 * Service proxies are created once per instance from the RESTfulClient singleton when the
	 * activity object is constructed.
	 */
	private SystemService systemService = RESTfulClient.getInstance().getClientProxy(SystemService.class);

	private GameService gameService = RESTfulClient.getInstance().getClientProxy(GameService.class);

	private UserService userService = RESTfulClient.getInstance().getClientProxy(UserService.class);

	/**
	 * When a subclass sets this to true, onResume skips checkVersion and therefore also the daily
	 * user check that follows it.
	 */
	protected boolean abortCheckVersion = false;

	/**
	 * Preferences file used by checkAlert; each key is a concrete class name and each value is the
	 * version code for which that screen last showed its alert.
	 */
	protected static final String PREF_OPERATION_ALERT = "operation_alert";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the base tag with the subclass name before the first log call below.
		this._TAG = getClass().getSimpleName();
		// When this activity is hosted as a child, the hosting parent is registered as the app
		// context instead of this one.
		App.initAppContext(this.isChild() ? this.getParent() : this);
		App.initChildActivity(this);
		this.logInfo("onCreate");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs after super so that any result, including one from the Facebook share flow, reaches
		// FacebookManager.
		FacebookManager.onActivityResult(requestCode, resultCode, data);
	}

	protected void setBarTitle(String theTitle) {
		// Inside pageHeader the id imgLeft is the title text view; setLeftBarText and
		// setBarTitleOnClickListener reach the same view.
		this.tvBarTitle = (TextView)this.findViewById(R.id.pageHeader).findViewById(R.id.imgLeft);
		this.tvBarTitle.setText(theTitle);
	}

	protected void setBarBackOnClickListener(View.OnClickListener onClick) {
		// The current layout must include the pageHeader view, or findViewById returns null and
		// this chain throws.
		this.findViewById(R.id.pageHeader).findViewById(R.id.btnLeft).setOnClickListener(onClick);
	}

	protected void setBarHomeOnClickListener(View.OnClickListener onClick) {
		this.findViewById(R.id.pageHeader).findViewById(R.id.imgRight).setOnClickListener(onClick);
	}

	protected void setBarRightOnClickListener(View.OnClickListener onClick) {
		this.findViewById(R.id.pageHeader).findViewById(R.id.imgRightSecond).setOnClickListener(onClick);
	}

	protected void setBarTitleOnClickListener(View.OnClickListener onClick) {
		this.findViewById(R.id.pageHeader).findViewById(R.id.imgLeft).setOnClickListener(onClick);
	}

	protected void hideBarBack() {
		// INVISIBLE keeps the button's space in the layout, so the other header items stay in
		// place.
		this.findViewById(R.id.pageHeader).findViewById(R.id.btnLeft).setVisibility(View.INVISIBLE);
	}

	protected void hideBarLeftArrow() {
		this.findViewById(R.id.pageHeader).findViewById(R.id.arrowLeft).setVisibility(View.INVISIBLE);
	}

	protected void showBarHome() {
		this.findViewById(R.id.pageHeader).findViewById(R.id.btnBarHome).setVisibility(View.VISIBLE);
	}

	protected void hideBarHome() {
		this.findViewById(R.id.pageHeader).findViewById(R.id.btnBarHome).setVisibility(View.INVISIBLE);
	}

	protected void setLeftBarText(String txt) {
		((TextView) this.findViewById(R.id.pageHeader).findViewById(R.id.imgLeft)).setText(txt);
	}

	protected void setBarHomeText(String txt) {
		Button barHomeBtn = (Button) this.findViewById(R.id.pageHeader).findViewById(R.id.imgRight);
		barHomeBtn.setText(txt);
	}

	protected void setLeftBarIcon(int redid) {
		// Unlike the helpers above, this searches the whole window for imgLeft instead of only
		// inside pageHeader.
		this.findViewById(R.id.imgLeft).setBackgroundResource(redid);
	}

	protected void setRightBarIcon(int redid) {
		this.findViewById(R.id.imgRight).setBackgroundResource(redid);
	}

	protected void setRightBarDrawable(int resid) {
		// Below SDK 14 the drawable's bounds are set to its intrinsic size by hand and it is
		// placed on the left; otherwise the relative variant sizes it and puts it at the start
		// side.
		if (Build.VERSION.SDK_INT < 14) {
			// Resources are taken from App's current activity, not from this instance.
			Drawable d = App.getCurrentActivity().getResources().getDrawable(resid);
			int w = d.getIntrinsicWidth();
			int h = d.getIntrinsicHeight();
			d.setBounds(0, 0, w, h);
			Button barHomeBtn = (Button) this.findViewById(R.id.imgRight);
			barHomeBtn.setCompoundDrawables(d, null, null, null);
		} else {
			Button barHomeBtn = (Button) this.findViewById(R.id.imgRight);
			barHomeBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(App.getCurrentActivity().getResources().getDrawable(resid), null, null, null);
		}
	}

	protected void setTitleRightDrawable(int resid) {
		// Same split as setRightBarDrawable, but the drawable goes after the title text, on the
		// right or end side.
		if (Build.VERSION.SDK_INT < 14) {
			Drawable d = App.getCurrentActivity().getResources().getDrawable(resid);
			int w = d.getIntrinsicWidth();
			int h = d.getIntrinsicHeight();
			d.setBounds(0, 0, w, h);
			TextView title = (TextView) this.findViewById(R.id.imgLeft);
			title.setCompoundDrawables(null, null, d, null);
		} else {
			TextView title = (TextView) this.findViewById(R.id.imgLeft);
			title.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, App.getCurrentActivity().getResources().getDrawable(resid), null);
		}
	}

	protected void setRightBarText(int resId) {
		Button barHomeBtn = (Button) this.findViewById(R.id.imgRight);
		barHomeBtn.setText(resId);
	}

	protected void setRightBarTextSize(int resId) {
		Button barHomeBtn = (Button) this.findViewById(R.id.imgRight);
		// getDimensionPixelSize already converts the dimension to pixels, so the size is applied
		// in raw pixel units and is not scaled a second time.
		barHomeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(resId));
	}

	protected void cancelNotify() {
		App.cancelNotifyMQ();
	}

	protected ImageButton findImageButton(int id) {
		ImageButton imageButton = (ImageButton) this.findViewById(id);
		// Applies UIStyle's focus-change styling to the button before returning it.
		UIStyle.setButtonFocusChanged(imageButton);
		return imageButton;
	}

	protected ImageButton findImageButton(View layout, int id) {
		ImageButton imageButton = (ImageButton)layout.findViewById(id);
		UIStyle.setButtonFocusChanged(imageButton);
		return imageButton;
	}

	/**
	 * The system back action does nothing on its own here; the back key still reaches onKeyDown,
	 * and leaving the screen happens through exitApp.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Shows the screen's alert once for each new install version. For example, with a stored value
	 * of 0 on first run and an installed versionCode of 12, it calls showAlert, saves 12 and
	 * returns true; the next call compares 12 with 12 and returns false. If the package lookup
	 * fails, currVersion stays 0 and no alert is shown.
	 */
	protected boolean checkAlert() {
		boolean isFirstLauch = false;
		SharedPreferences pref = this.getSharedPreferences(PREF_OPERATION_ALERT, 0);
		int updatedVersion = pref.getInt(this.getClass().getName(), 0);
		int currVersion = 0;
		PackageManager pm = this.getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(this.getPackageName(), 0);
			currVersion = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		if(updatedVersion < currVersion) {
			this.showAlert();

			this.saveAlert(pref, currVersion);
			isFirstLauch = true;
		}
		return isFirstLauch;
	}

	protected void showAlert() {

	}

	protected void saveAlert(SharedPreferences pref, int currVersion) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(this.getClass().getName(), currVersion);
		// commit writes synchronously, so the stored version is on disk before checkAlert returns.
		editor.commit();
	}

	public void exitApp() {
		// Calls the framework's back behavior directly, because this class's own onBackPressed is
		// empty.
		super.onBackPressed();
		isExit = true;
	}

	protected void menuKeyCallBack() {

	}
	protected void backKeyCallBack() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key, so the event counts as unhandled. On back, pending calls
		// are cancelled before the subclass hook runs.
		super.onKeyDown(keyCode, event);
		switch(keyCode) {
			case KeyEvent.KEYCODE_MENU:
				this.logInfo("Press Menu Key");
				this.menuKeyCallBack();
				break;
			case KeyEvent.KEYCODE_BACK:
				this.logInfo("[App]Press Back Key");
				this.stopAllOperations();
				this.backKeyCallBack();
				break;
		}
		return false;
	}

	@Override
	protected void onResume() {
		// Registers the context again on resume, since another activity may have replaced it while
		// this one was hidden.
		App.initAppContext(this.isChild() ? this.getParent() : this);
		this.logInfo("onResume");
		super.onResume();
		// Marks the app as in the foreground; onPause reverses this with runInBackground.
		App.runOutBackground();

		if (!abortCheckVersion) {
			this.checkVersion();
		}
		// Clears the flag that gotoGame sets, so coming back to any screen ends the in-game state.
		App.setInGame(false);
	}

	/**
	 * Limits the server version check to once a day. A timestamp from yesterday, or the initial 0,
	 * fails isToday and triggers the call; a timestamp from today goes straight to
	 * dayCheckUserLock.
	 */
	private void checkVersion() {
		ProfileVersion.getInstance(this).load();
		long latestUpdateTime = ProfileVersion.getInstance(this).getLatestUpdateTime();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(latestUpdateTime);
		if (!DateUtil.isToday(cal)) {
			logDebug("Version hasn't been checked today.");
			// Registered as an operation, so pausing cancels it and the next resume starts it
			// again.
			this.addOperation(systemService.checkUpVersion(SystemUtils.getAppVersionName(this), new AsyncCallback() {

				@Override
				public void success(Object result, Object id) {
					VersionVO version = VersionVO.parse(result);
					// An unsuccessful response is handled like a forced upgrade, the same as the
					// branch below.
					if (version.isSuccess()) {
						if (version.isNeedUpdateToLatestVersion()) {
							// Go to upgrade page to force upgrade
							BaseNavigator.goToUpgradeActivity(version.getMsg(), version.getUpgradeUrl());
						} else if (version.isHasNewVersion()) {
							// The day is stamped only when a newer optional version exists or none
							// exists. A forced upgrade leaves the stamp unchanged, so the check
							// repeats on every resume.
							ProfileVersion.getInstance(AppActivity.this).setLatestUpdateTime(System.currentTimeMillis());
							ProfileVersion.getInstance(AppActivity.this).save();
							WidgetDialogHelper.showAbortUpgradeDialog(version.getMsg(), version.getUpgradeUrl(), new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									// The user check waits until the optional-upgrade dialog is
									// confirmed.
									AppActivity.this.dayCheckUserLock();
								}
							});
						} else {
							// Already on the latest version
							ProfileVersion.getInstance(AppActivity.this).setLatestUpdateTime(System.currentTimeMillis());
							ProfileVersion.getInstance(AppActivity.this).save();
							// Only this branch marks the session as up to date; a network error
							// marks it false instead.
							SessionManager.getInstance(AppActivity.this).setLatest(true);
							AppActivity.this.dayCheckUserLock();
						}
					} else {
						// Go to upgrade page to force upgrade
						BaseNavigator.goToUpgradeActivity(version.getMsg(), version.getUpgradeUrl());
					}
				}

				@Override
				public void error(Exception ex, Object id) {
					// Nothing is stamped on error, so the next onResume tries the check again.
					SessionManager.getInstance(AppActivity.this).setLatest(false);
				}

			}));
		} else {
			logDebug("Version has been checked today.");
			this.dayCheckUserLock();
		}
	}

	protected void dayCheckUserLock() {
		// Reloads the stored profile so that a stamp saved elsewhere is seen.
		ProfileVersion.getInstance(this).load();
		long latesrUpdateUserTime = ProfileVersion.getInstance(this).getLatestUpdateUserTime();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(latesrUpdateUserTime);
		if (!DateUtil.isToday(cal)) {
			// The user is checked at most once a day
			this.checkUserLock();
		} else {
			logDebug("User has been checked today.");
		}
	}

	protected void checkUserLock() {
		// Runs only for a logged-in session and sends the current Firebase token with the user
		// load.
		if (SessionManager.getInstance(this.getApplicationContext()).isLogin()) {
			String refreshedToken = FirebaseInstanceId.getInstance().getToken();
			this.addOperation(userService.loadUser(refreshedToken, new AsyncCallback() {
				@Override
				public void success(Object result, Object id) {
					// When the result shows the account is signed in on another phone, processing
					// stops here and SsoCheckUtil handles that case.
					if (SsoCheckUtil.isLoginOtherPhone(result)) {
						return;
					}
					UserVO user = UserVO.parse(result);
					if (user.isSuccess()) {
						// The day is stamped only on a successful load, so a failed load is
						// retried on the next resume.
						AppActivity.this.saveTodayUpdateUser();
						Profile.getInstance(AppActivity.this).setUserId(user.getId());
						Profile.getInstance(AppActivity.this).setEmail(user.getEmail());
						Profile.getInstance(AppActivity.this).save();
						SessionManager.getInstance(AppActivity.this).init(user);
						// HBC guidance takes priority over pending SMS authorization, so at most
						// one of the two redirects happens.
						if (user.isOpenHbc() && user.getIsGuidingHbc() == 0) {
							// To HBC activity
							ResourceNavigator.gotoHBCActivity(user, 1);
						} else if (user.isOpenSms() && "pending".equals(user.getAuthorityStatus())) {
							// To SMS activity
							ResourceNavigator.gotoSmsAuthActivity(user, 1);
						}
					}
				}

				@Override
				public void error(Exception ex, Object id) {
				}
			}));
		}
	}

	protected void saveTodayUpdateUser() {
		ProfileVersion.getInstance(this).setLatestUpdateUserTime(System.currentTimeMillis());
		ProfileVersion.getInstance(this).save();
	}

	@Override
	protected void onPause() {
		this.logInfo("onPause");
		// Cancels pending calls, including the version and user checks, before the framework
		// pause; onResume starts the checks again when they are due.
		this.stopAllOperations();
		super.onPause();
		App.runInBackground();
	}

	@Override
	protected void onStart() {
		this.logInfo("onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		this.logInfo("onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		this.logInfo("onDestroy");
		super.onDestroy();
		// Releases FacebookManager state before pending calls are cancelled and the activity is
		// removed from the application list.
		FacebookManager.OnDestory();
		this.stopAllOperations();
		// A screen added for exit() is dropped once destroyed, so the list holds no dead screens.
		QISApplication.getInstance().removeActivity(this);
		// Flushes the shared image cache and then requests a garbage collection.
		ImageCache.from(this.getApplicationContext()).flush();
		System.gc();
	}

	// Load remote image to ImageView by Glide
	// @param:url - The URL of remote resource
	// @param:v - The ImageView for display
	public void loadImage(String url, final ImageView v) {
		// Passes no size and no listener, so the load ends in the plain Glide call below.
		this.loadImage(url, v, null, null);
	}

	// Load remote image to ImageView by Glide
	// @param:url - The URL of remote resource
	// @param:v - The ImageView for display
	// @param:listener - The listener when Glide loading
	public void loadImage(String url, final ImageView v, ImageLoadingListener listener) {
		this.loadImage(url, v, null, listener);
	}

	// Load remote image to ImageView by Glide
	// @param:url - The URL of remote resource
	// @param:v - The ImageView for display
	// @param:imageSize - The image view's size
	public void loadImage(String url, final ImageView v, ImageSize imageSize) {
		this.loadImage(url, v, imageSize, null);
	}

	// Load local cache image to ImageView by SevenImageLoader
	// @param:url - The URL of remote resource
	// @param:v - The ImageView for display
	public void loadLocalImage(String url, final ImageView v) {
		SevenImageLoader.getInstance().loadImage(url, v);
	}

	// Load remote image to ImageView by Glide
	// @param:url - The URL of remote resource
	// @param:v - The ImageView for display
	// @param:imageSize - The image's size
	// @param:listener - The listener when Glide loading
	public void loadImage(String url, final ImageView v, ImageSize imageSize, final ImageLoadingListener listener) {
		// Uses R.drawable.no_image both while loading and after a failure.
		this.loadImage(url, v, imageSize, listener, R.drawable.no_image, R.drawable.no_image);
	}

	// Load remote image to ImageView by Glide
	// @param:url - The URL of remote resource
	// @param:v - The ImageView for display
	// @param:imageSize - The image's size
	// @param:listener - The listener when Glide loading
	public void loadImage(String url, final ImageView v, ImageSize imageSize, final ImageLoadingListener listener, final int placeholderImageId, final int errorImageId) {
		// A Handler created here posts to the calling thread's looper, so the Glide request starts
		// after the current message has finished.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					// Calls super first so the target still shows the placeholder, image or error
					// drawable, and then notifies the listener.
					GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(v) {
						@Override
						public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
							super.onResourceReady(resource, animation);
							listener.onResourceReady(resource, animation);
						}

						@Override
						public void onLoadStarted(Drawable placeholder) {
							super.onLoadStarted(placeholder);
							listener.onLoadStarted(placeholder);
						}

						@Override
						public void onLoadFailed(Exception e, Drawable errorDrawable) {
							super.onLoadFailed(e, errorDrawable);
							listener.onLoadFailed(e, errorDrawable);
						}
					};
					if (imageSize != null) {
						// The application context ties the request to the app's lifetime rather
						// than to this activity's.
						Glide.with(AppActivity.this.getApplicationContext())
								.load(url)
								.placeholder(placeholderImageId)
								.dontAnimate()
								.error(errorImageId)
								.override(imageSize.getWidth(), imageSize.getHeight())
								.into(target);
					} else {
						Glide.with(AppActivity.this.getApplicationContext())
								.load(url)
								.placeholder(placeholderImageId)
								.dontAnimate()
								.error(errorImageId)
								.into(target);
					}
				} else {
					if (imageSize != null) {
						Glide.with(AppActivity.this.getApplicationContext())
								.load(url)
								.placeholder(placeholderImageId)
								.dontAnimate()
								.error(errorImageId)
								.override(imageSize.getWidth(), imageSize.getHeight())
								.into(v);
					} else {
						Glide.with(AppActivity.this.getApplicationContext())
								.load(url)
								.placeholder(placeholderImageId)
								.dontAnimate()
								.error(errorImageId)
								.into(v);
					}
				}
			}
		});
	}

	// Load image as bitmap into an ImageView by Glide
	// @param:url The URL of remote resource
	// @param:imageView The ImageView for display
	// @param:imageSize The image view's size
	public void loadImageSimpleTarget(String url, final ImageView imageView, ImageSize imageSize) {
		// imageSize is dereferenced, so it must not be null; the bitmap is decoded at that size
		// and set on the view when ready.
		Glide.with(this.getApplicationContext())
				.load(url)
				.asBitmap()
				.into(new SimpleTarget<Bitmap>(imageSize.getWidth(), imageSize.getHeight()) {
					@Override
					public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
						imageView.setImageBitmap(resource);
					}
				});
	}

	/**
	 * Decodes in two passes: first only the bounds, then a downsampled decode. For example, with
	 * width true, outWidth 2000 and target 300, sampleSize returns 4, giving an image about 500
	 * pixels wide. When width is false, the larger side is used. A target of 0 or less decodes at
	 * full size.
	 */
	public Bitmap getResizedBitmap(String path, final Context context, int target, final boolean width) {
		BitmapFactory.Options options = null;
		if(target > 0) {
			BitmapFactory.Options info = new BitmapFactory.Options();
			info.inJustDecodeBounds = true;
			this.decode(path, context, info);
			int dim = info.outWidth;
			if(!width) {
				dim = Math.max(dim, info.outHeight);
			}
			int ssize = this.sampleSize(dim, target);
			this.logDebug(String.format("Sample size: %1$d", ssize));
			options = new BitmapFactory.Options();
			options.inSampleSize = ssize;
			options.inJustDecodeBounds = false;
		}
		return this.decode(path, context, options);
	}

	/**
	 * A missing file leaves the stream null, and the decode result is then null. With
	 * inJustDecodeBounds set, the result is also null, but options receives the dimensions. The
	 * stream is closed whenever it was opened.
	 */
	public Bitmap decode(String path, final Context context, BitmapFactory.Options options) {
		Bitmap reuslt = null;
		InputStream isStream = null;
		try {
			isStream = new FileInputStream(new File(path));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		try {
			reuslt = BitmapFactory.decodeStream(isStream, null, options);
		} catch (Exception e) {
			Logger.e(this.getLocalClassName(), ""+e.toString());
		}
		if (isStream != null) {
			try {
				isStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return reuslt;
	}

	/**
	 * Halves the dimension until it is below twice the target, at most 10 times, so the result is
	 * a power of two from 1 to 1024. For example, 2000 with a target of 300 goes to 1000 and then
	 * 500 and stops, returning 4.
	 */
	private int sampleSize(int width, int target) {
		int result = 1;
		int dim = width;
		for(int i = 0; i < 10; i++) {
			if(dim < target * 2) {
				break;
			}
			dim = (int)((double)dim / 2.0d);
			result *= 2;
		}
		return result;
	}

	/**
	 * isHard decides whether the callback receives the bitmap and isSave decides whether it is
	 * written to disk; on failure the callback receives null whatever isHard is.
	 */
	private void loadImageFromHttp(final String imgUrl, final LoadImageCallBack callBack, final boolean isHard, final boolean isSave){
		this.logInfo("[loadImage] Loading from Http Server");
		ImageClient.getInstance().loadImage(imgUrl, new ImageRequest.ImageRequestCallback() {
			@Override
			public void onImageRequestEnded(ImageRequest request, Bitmap image) {
				if(isHard)
					callBack.action(image);
				if(isSave)
					saveImageInLocal(imgUrl, image);
			}

			@Override
			public void onImageRequestFailed(ImageRequest request, Throwable throwable) {
				callBack.action(null);
			}
		}, this);
	}

	/**
	 * The file name is the URL's last path segment, so two URLs ending in the same name write to
	 * the same file. mkdir creates only the last folder level.
	 */
	private void saveImageInLocal(String imgurl, Bitmap b){
		String imageName;
		String fileName;
		File imageFile;
		File imageFolder = new File(CacheHouse.HOLE_IMAGE_PATH);
		imageFolder.mkdir();
		imageName = imgurl.substring(imgurl.lastIndexOf("/") + 1);
		fileName = CacheHouse.HOLE_IMAGE_PATH + imageName;
		imageFile = new File(fileName);
		try{
			imageFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(imageFile);
			try {
				// PNG is lossless, so the quality value 80 does not change the output; the finally
				// block closes the stream even if compress throws.
				b.compress(Bitmap.CompressFormat.PNG, 80, fos);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void showProgress(String message) {
		this.showProgress(message, "Please wait...");
	}

	protected void showWaitingProgress() {
		this.showProgress(this.getString(R.string.titleLoading));
	}

	protected void showProgress(String message, String message2) {
		// No dialog is created while the activity is finishing.
		if (!this.isFinishing()) {
			if(this.mProgressDialog != null) {
				this.closeProgress();
			}
			this.mProgressDialog = WidgetDialogHelper.showProgressDialog(message, message2, true);
		}
	}

	protected void closeProgress() {
		// Resets the field to null so that repeated calls do nothing.
		if(this.mProgressDialog != null) {
			this.mProgressDialog.dismiss();
			this.mProgressDialog = null;
		}
	}

	protected void toast(String msg) {
		App.toast(msg);
	}

	protected void toastShort(String msg) {
		App.toast(msg, Toast.LENGTH_SHORT);
	}

	protected void toastLong(String msg) {
		App.toast(msg, Toast.LENGTH_LONG);
	}

	protected void dialog(String title, String msg, SweetAlertDialog.OnSweetClickListener okListener) {
		this.dialog(title, msg, "Yes", "No", okListener);
	}

	protected void dialog(String title, String msg, String ok, String cancel, SweetAlertDialog.OnSweetClickListener okListener){
		App.buildSweetDialog().setTitleText(title).setContentText(msg).setConfirmText(ok)
						.setCancelText(cancel).showCancelButton(true).setConfirmClickListener(okListener).show();
	}

	protected void addOperation(AsyncOperation op) {
		this.operations.add(op);
	}

	/**
	 * Returns true only when at least one operation was in the list. It also closes the progress
	 * dialog, so cancelled calls do not leave a spinner behind.
	 */
	public boolean stopAllOperations() {
		this.logInfo("Stop all operations");
		boolean result = false;
		this.closeProgress();
		for(AsyncOperation op : this.operations) {
			op.cancel();
			result = true;
		}
		this.operations.clear();
		return result;
	}

	protected void detectGPSProvider() {
		boolean enable = false;
		final LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// The prompt appears only when neither the GPS provider nor the network location provider
		// is enabled.
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			enable = true;
		}

		if( !enable ) {
			App.buildSweetDialog().setTitleText("My Location Source")
							.setContentText("Please enable a My Location source in system settings.")
							.setCancelText("Cancel").showCancelButton(true).setConfirmText("Enable")
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									AppActivity.this.startActivity(AndroidSettings.GPS_ACTION);
								}
							}).show();
		}
	}

	protected void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Returns without action when no view has focus, since there is no window token to hide
		// the keyboard from.
		if( imm != null ) {
			View v = this.getCurrentFocus();
			if( v != null ) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	protected void requestAddPoint(final String channel) {
		// Runs only when the server's home menu includes the rewards module. The first call gets a
		// request id, and addPoint then spends it. Every outcome path closes the waiting dialog.
		if (this.checkMenuState("rewards")) {
			this.showWaitingProgress();
			this.addOperation(systemService.getRequestId(new AsyncCallback() {
				@Override
				public void success(Object result, Object id) {
					if (SsoCheckUtil.isLoginOtherPhone(result)) {
						AppActivity.this.closeProgress();
						return;
					}
					Response response = Response.parse(result);
					AppActivity.this.closeProgress();
					if(response.isSuccess()) {
						String requestId = (String)response.getParam("requestId");
						AppActivity.this.addPoint(requestId, channel);
					} else {
						AppActivity.this.toast(response.getRespDesc());
					}
				}
				@Override
				public void error(Exception ex, Object id) {
					AppActivity.this.closeProgress();
					App.toastNetworkError();
				}
			}));
		}
	}

	protected void addPoint(String requestId, String channel) {
		// The request id is passed through AccessToken.getBase64Des, and the result is sent as the
		// token.
		String requestToken = AccessToken.getBase64Des(requestId);
		this.addOperation(systemService.addPoint(channel, requestToken, new AsyncCallback() {
			@Override
			public void success(Object result, Object id) {
				// The progress dialog may already be closed by requestAddPoint; closeProgress
				// ignores a null dialog.
				AppActivity.this.closeProgress();
				SharePointsVO response = SharePointsVO.parseSharePoints(result);
				if(response.isSuccess()) {
					SessionManager.getInstance(AppActivity.this).setPoints(response.getPoints());
					SessionManager.getInstance(AppActivity.this).save(AppActivity.this);
				}
				// The server's description is shown on both success and failure.
				AppActivity.this.toast(response.getRespDesc());
			}
			@Override
			public void error(Exception ex, Object id) {
				AppActivity.this.closeProgress();
				App.toastNetworkError();
			}
		}));
	}

	protected void unlock() {
		this.isLock.set(false);
	}

	protected void lock() {
		this.isLock.set(true);
	}

	protected boolean isLock() {
		return this.isLock.get();
	}

	protected void logVerbose(String mes) {
		Logger.v(this._TAG, mes);
	}

	protected void logInfo(String mes) {
		Logger.i(this._TAG, mes);
	}

	protected void logDebug(String mes) {
		Logger.d(this._TAG, mes);
	}

	protected void logWarning(String mes) {
		Logger.w(this._TAG, mes);
	}

	protected void logError(String mes) {
		Logger.e(this._TAG, mes);
	}

	protected void logError(String mes, Throwable t) {
		Logger.e(this._TAG, mes, t);
	}

	protected void shareFacebookDirect() {
		String shareAppTitle = StringUtil.replaceAppName(this, this.getString(R.string.shareAppTitle));
		// Text, logo and link come from the server brand settings that loadBrandParam stores
		// through ServerConfig.
		String desc = ServerConfig.getBrandsParamValue(this, "SHARE_FACEBOOK_INFO");
		String img = ServerConfig.getBrandsParamValue(this, "SHARE_APP_LOGO");
		String link = ServerConfig.getBrandsParamValue(this, "SHARE_FACEBOOK_URL");
		FacebookManager.initialize(this);
		FacebookManager.shareDirect(this, desc, shareAppTitle, img, link, new ShareStateListener() {
			@Override
			public void onShareSuccess() {
				AppActivity.this.toast(AppActivity.this.getString(R.string.alertFbShareAppSuc));
				// This rewards check repeats the one inside requestAddPoint, so the extra call
				// does no further work.
				if(AppActivity.this.checkMenuState("rewards")) {
					AppActivity.this.requestAddPoint("shareAppFaceBook");
				}
			}

			@Override
			public void onShareError(String msg) {
				AppActivity.this.toast(AppActivity.this.getString(R.string.alertFbShareAppFail));
			}

			@Override
			public void onShareCancel() {

			}
		});
	}

	/**
	 * Same parameters as shareFacebookDirect, but the share is attached to the given view instead
	 * of being posted now.
	 */
	protected void initFacebookShare(View view) {
		String shareAppTitle = StringUtil.replaceAppName(this, this.getString(R.string.shareAppTitle));
		String desc = ServerConfig.getBrandsParamValue(this, "SHARE_FACEBOOK_INFO");
		String img = ServerConfig.getBrandsParamValue(this, "SHARE_APP_LOGO");
		String link = ServerConfig.getBrandsParamValue(this, "SHARE_FACEBOOK_URL");
		FacebookManager.initialize(this);
		FacebookManager.setFacebookShareParams(this, view, desc, shareAppTitle, img, link, new ShareStateListener() {
			@Override
			public void onShareSuccess() {
				AppActivity.this.toast(AppActivity.this.getString(R.string.alertFbShareAppSuc));
				if(AppActivity.this.checkMenuState("rewards")) {
					AppActivity.this.requestAddPoint("shareAppFaceBook");
				}
			}

			@Override
			public void onShareError(String msg) {
				AppActivity.this.toast(AppActivity.this.getString(R.string.alertFbShareAppFail));
			}

			@Override
			public void onShareCancel() {

			}
		});
	}

	/**
	 * The adapter's cancel does nothing, so a cancelled tweet shows no message.
	 */
	protected void twitterShareApp() {
		Bundle params = new Bundle();
		params.putString("text", ServerConfig.getBrandsParamValue(this, "SHARE_TWITTER_INFO"));
		params.putString("via", this.getString(R.string.app_name));
		params.putString("url", ServerConfig.SHARE_APP_URL);
		this.share2Twitter(params, new OnSharedAdapter() {
			@Override
			public void success() {
				AppActivity.this.toast("You have successfully shared this App on Twitter.");
				if(AppActivity.this.checkMenuState("rewards")) {
					AppActivity.this.requestAddPoint("shareAppTwitter");
				}
			}

			@Override
			public void cancel() {
				super.cancel();
			}

			@Override
			public void failed(String msg) {
				AppActivity.this.toast(msg);
			}
		});
	}

	protected void share2Twitter(Bundle params, final OnSharedListener listener) {
		Twitter twitter = new Twitter(R.drawable.icon_twitter);
		// The tweet dialog is hosted by App's current activity, and the consumer credentials come
		// from the server brand settings.
		twitter.tweet(App.getCurrentActivity(), params, ServerConfig.getBrandsParamValue(this, "TWITTER_CONSUMER_KEY"),
				ServerConfig.getBrandsParamValue(this, "TWITTER_CONSUMER_SECRET"), new TwitterDialogListener() {
					@Override
					public void success(Bundle values) {
						// The listener may be null; each callback checks it before forwarding.
						if (listener != null) {
							listener.success();
						}
					}

					@Override
					public void onCancel() {
						if (listener != null) {
							listener.cancel();
						}
					}

					@Override
					public void error(String message, int errorCode) {
						if (listener != null) {
							listener.failed(message);
						}
					}
				});
	}

	protected void emailShareApp() {
		try {
			final Intent intent = new Intent();
			// The message/rfc822 type limits the chooser to apps that handle email; any exception
			// while starting it is only logged.
			intent.setType(MAIL_SEND_TYPE);
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, ServerConfig.getBrandsParamValue(this, "SHARE_EMAIL_TITLE"));
			intent.putExtra(Intent.EXTRA_TEXT, ServerConfig.getBrandsParamValue(this, "SHARE_EMAIL_INFO"));
			this.startActivityForResult(Intent.createChooser(intent, "Sending  mail..."), REQUEST_CODE_SHARE_EMAIL);
		} catch (Exception e) {
			this.logError("Send Error:", e);
		}
	}

	/**
	 * Empty implementation that lets callers override only the callbacks they need.
	 */
	public static class OnSharedAdapter implements OnSharedListener {
		@Override
		public void success() {

		}

		@Override
		public void cancel() {

		}

		@Override
		public void failed(String message) {

		}
	}
	public interface OnSharedListener {
		void success();
		void cancel();
		void failed(String message);
	}

	public void loadBrandParam() {
		this.loadBrandParam(null);
	}

	/**
	 * Closes any open progress dialog first. On success it stores the brands through ServerConfig
	 * and then calls onSuccess. A server refusal calls onFail with its description, and a network
	 * error calls onError. The other-phone case calls no listener method.
	 */
	public void loadBrandParam(final LoadBrandParamListener lbpListener) {
		this.addOperation(systemService.getBrandsParam(new AsyncCallback() {
			@Override
			public void success(Object result, Object id) {
				AppActivity.this.closeProgress();
				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}
				Response response = Response.parse(result);
				if(response.isSuccess()) {
					BrandsVO brands = BrandsVO.parseAll(response);
					ServerConfig.updateServicData(AppActivity.this, brands);
					if (lbpListener != null) {
						lbpListener.onSuccess();
					}
				} else {
					if (lbpListener != null) {
						lbpListener.onFail(response.getRespDesc());
					}
				}
			}

			@Override
			public void error(Exception ex, Object id) {
				if (lbpListener != null) {
					lbpListener.onError();
				}
			}
		}));
	}

	public interface LoadBrandParamListener {
		void onSuccess();
		void onError();
		void onFail(String message);
	}

	public void gotoGame() {
		this.showWaitingProgress();
		App.setInGame(true);
		SessionManager smg = SessionManager.getInstance(this);
		// This call is not passed to addOperation, so pausing or the back key does not cancel it.
		gameService.register(smg.getUserId(), ServerConfig.GAME_KEY, smg.getEmail(), "android", "", "",
			new AsyncCallback() {
				@Override
				public void success(Object result, Object id) {
					AppActivity.this.closeProgress();
					GameConfigVO vo = GameConfigVO.parse(result);
					if (vo.isSuccess()) {
						// Stores the game app id before the game screen starts.
						AccessToken.gameAppId = vo.getAppId();
						try {
							// The game activity is loaded by class name, so when it is absent the
							// exception is caught and tipNoGame is shown.
							Intent intent = new Intent(AppActivity.this, Class.forName("com.taltador.android.qis.qisGameAct"));
							intent.putExtra("configVo", vo);
							AppActivity.this.startActivity(intent);
						} catch (Exception e) {
							AppActivity.this.toastLong(AppActivity.this.getString(R.string.tipNoGame));
							// Each failure path clears the in-game flag that was set before the
							// request.
							App.setInGame(false);
						}
					} else {
						AppActivity.this.toastShort(vo.getRespDesc());
						App.setInGame(false);
					}
				}

				@Override
				public void error(Exception ex, Object id) {
					AppActivity.this.closeProgress();
					App.setInGame(false);
					App.toastNetworkError();
				}
			});
	}

	/**
	 * A plain substring test. For example, a menu string "home,rewards,news" with module "rewards"
	 * gives true, and so does "reward"; an empty menu gives false.
	 */
	public boolean checkMenuState(String module) {
		boolean isFlag = false;
		String homeMenu = ServerConfig.HOME_MENU_NAME;
		if (!StringUtil.isEmpty(homeMenu)) {
			isFlag = homeMenu.contains(module);
		}
		return isFlag;
	}
}

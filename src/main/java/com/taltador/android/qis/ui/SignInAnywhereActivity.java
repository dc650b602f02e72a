/*
 * Runs the email/password sign-in screen and an alternative Facebook sign-in. Email sign-in
 * validates the fields, then calls UserService.login. Facebook sign-in calls UserService.signUp
 * with the Facebook id, email and type "facebook". Both success paths save the user id and email
 * in Profile, remember the email for prefilling, cache the user and initialise the message count.
 * They then either open a follow-up screen or finish with RESULT_OK. onActivityResult forwards the
 * follow-up screens' results to the caller. While the activity is resumed, a shared "gotoOrIn"
 * flag is true, and it is set false once the activity stops.
 */
package com.taltador.android.qis.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.facebook.FacebookManager;
import com.taltador.android.qis.facebook.FacebookUser;
import com.taltador.android.qis.facebook.LogInStateListener;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.utils.restful.HttpAssistant;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.Base64;
import com.taltador.utils.StringTools;

public class SignInAnywhereActivity extends AbsLoginActivity implements
		OnClickListener {
	
	static final int AUTHORIZE_ACTIVITY_RESULT_CODE = 0;
	String[] permissions = new String[] {"email", "publish_stream", "user_birthday", "photo_upload"};
	private UserService userService = RESTfulClient.getInstance()
			.getClientProxy(UserService.class);
	/**
	 * Preference key for the last signed-in email; initView reads it to prefill the field, and the
	 * sign-up screen writes it too.
	 */
	public static final String EXTRAX_SIGN_NAME = "sign_name";
	private EditText etEmail;
	private EditText etPassword;
	private Button btnSignIn;
	private SharedPreferences sp;
	public static final int REQUEST_CODE_SIGN_IN = 1001;
	public static final int REQUEST_CODE_INPUT_ZIPCODE = 1003;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		QISApplication.getInstance().addActivity(this);
		
		initActionBar();
		
		initView();
		// Mode 0 opens a private file; on API levels above 9 it is reopened with
		// MODE_MULTI_PROCESS so flag writes are visible to other processes using the same file.
		sp = App.getCurrentActivity().getSharedPreferences("gotoOrInSignin",  0);
		if (Build.VERSION.SDK_INT > 9) {
			sp = App.getCurrentActivity().getSharedPreferences("gotoOrInSignin",  MODE_MULTI_PROCESS);
		}
	}

	private void initActionBar(){
		// Routing the bar's back button through backKeyCallBack hides the keyboard and returns
		// RESULT_CANCELED, the same as the back key.
		setBarBackOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}});
		setRightBarText(R.string.tvsignUp);
		// The home button is labelled with the sign-up text, so tapping it opens the sign-up
		// screen.
		setBarHomeOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				BaseNavigator.goToSignUpActivity();
			}});	
	}
	
	private void initView(){
		etEmail = (EditText) findViewById(R.id.etEmail);
		String email = SharedPreferencesUtils.getInstent(this).getStringSP(EXTRAX_SIGN_NAME);
		if(!StringUtil.isEmpty(email)){
			etEmail.setText(email);
		}
		
		etPassword = (EditText) findViewById(R.id.etPassword);
		btnSignIn = (Button) findViewById(R.id.btnSignIn);
		btnSignIn.setOnClickListener(this);
		
		findViewById(R.id.tvForgotPassword).setOnClickListener(this);
		
		// Facebook support is initialised before the sign-in button and listener are attached to
		// it.
		FacebookManager.initialize(this);
		FacebookManager.setFaceBookLoginParams(this, findViewById(R.id.btnFBsignin), null, 
			new LogInStateListener(){

			@Override
			public void onLoginSuccess(FacebookUser facebookUser) {
				showWaitingProgress();
				// Held in a final local so the async callback can store the same email the request
				// was made with.
				final String email = facebookUser.getEmail();
				 // The Facebook account is registered or matched through signUp with an empty
				 // password and zip code; the server's UserVO response decides success.
				 addOperation(userService.signUp(facebookUser.getUserId(), facebookUser.getEmail(), "", "", "android", "facebook", ServerConfig.PHONE_INFO, ServerConfig.getMacAddress(SignInAnywhereActivity.this), 
						 	new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						UserVO user = UserVO.parse(result);
						if(user.isSuccess()){
							saveTodayUpdateUser();
							Profile.getInstance(SignInAnywhereActivity.this).setEmail(email);
							Profile.getInstance(SignInAnywhereActivity.this).setUserId(user.getId());
							Profile.getInstance(SignInAnywhereActivity.this).save();
							SharedPreferencesUtils.getInstent(SignInAnywhereActivity.this).setSP(EXTRAX_SIGN_NAME, email);
							handlerCache(user);
							NotifyHelper.initMsgCount(SignInAnywhereActivity.this);
							// A user with no time zone is sent to zip-code entry; that screen's OK
							// result returns under REQUEST_CODE_INPUT_ZIPCODE, and
							// onActivityResult then finishes this screen.
							if(StringUtil.isEmpty(user.getTimeZone())) {
								BaseNavigator.goToProvideZipCodeActivity(user, REQUEST_CODE_INPUT_ZIPCODE);
							} else {
								// With a time zone already known, the follow-up routing in
								// initLoinSuccess runs at once.
								initLoinSuccess(user);
							}
						}else {
							toast(user.getRespDesc());
						}
						
					}

					@Override
					public void error(Exception ex, Object id) {
						logError("[Operation]Facebook sign in failed", ex);
						closeProgress();
						App.toastNetworkError();
					}
				}));
				
			}

			@Override
			public void onLoginError(String error) {
				logError("Facebook sign in failed : " + error);
				App.toastNetworkError();
			}

			@Override
			public void onLoginCancel() {
				toastShort("Facebook sign in cancle");
			}});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Commit writes synchronously, so the flag is already stored when onResume returns.
		sp.edit().putBoolean("gotoOrIn", true).commit();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		sp.edit().putBoolean("gotoOrIn", false).commit();
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure, which toasts and focuses the bad
	 * field. Example: a valid email with password "abc12" passes the first three checks and fails
	 * the length check, because 5 < 6.
	 */
	private void checkValid(){
		if(TextUtils.isEmpty(etEmail.getText())){
			toastShort(getString(R.string.alertEmailEmpty));
			etEmail.requestFocus();
		}
		else{
			String email = etEmail.getText().toString();
			String password = etPassword.getText().toString();
			
			if(!StringTools.isEmail(email)){
				toastShort(getString(R.string.alertEmail));
				etEmail.requestFocus();
			}
			else{
				if(StringTools.isEmpty(password)){
					toastShort(getString(R.string.alertPasswordEmpty));
					etPassword.requestFocus();
				}
				else if(password.length() < 6){
					toastShort(getString(R.string.alertPasswordLength));
					etPassword.requestFocus();
				}
				else{
					loginIn(email, password);
				}
			}
		}
	}
	
	/**
	 * Network availability is checked before the progress dialog appears, so no dialog is left
	 * showing when there is no connection.
	 */
	private void loginIn(final String email, String password){
		if(!HttpAssistant.isNetworkAvailable(this)){
			App.toastNetworkNotAvailable();
			return;
		}
		
		showProgress("Signing in");
		String cryptedPassword = "";
		try {
			// The password is sent as Base64 of its UTF-8 bytes; if encoding throws, the empty
			// initial value is sent instead.
			cryptedPassword = Base64.encodeBytes(password.getBytes("utf-8"));
		} catch (Exception e1) {
		}
		addOperation(userService.login(email, cryptedPassword, ServerConfig.PHONE_INFO, "android", ServerConfig.getMacAddress(this),	new AsyncCallback() {
			@Override
			public void success(Object result, Object id) {
				closeProgress();
				UserVO user = UserVO.parse(result);
				if(user.isSuccess()){
					saveTodayUpdateUser();
					Profile.getInstance(SignInAnywhereActivity.this).setUserId(user.getId());
					Profile.getInstance(SignInAnywhereActivity.this).setEmail(email);
					Profile.getInstance(SignInAnywhereActivity.this).save();
					SharedPreferencesUtils.getInstent(SignInAnywhereActivity.this).setSP(EXTRAX_SIGN_NAME, email);
					handlerCache(user);
					NotifyHelper.initMsgCount(SignInAnywhereActivity.this);
					// Routing order: the HBC guide comes first when HBC is open and the guide flag
					// is 0, then SMS authorisation when it is open and the status is "pending";
					// otherwise the screen finishes with RESULT_OK.
					if(user.isOpenHbc() && user.getIsGuidingHbc() == 0){
						ResourceNavigator.gotoHBCActivity(user, 1);
					}
					else if(user.isOpenSms() && "pending".equals(user.getAuthorityStatus())){
						ResourceNavigator.gotoSmsAuthActivity(user, 1);
					}
					else{
						setResult(RESULT_OK);
						finish();
					}
				}
				else{
					toast(user.getRespDesc());
				}
			}

			@Override
			public void error(Exception ex, Object id) {
				logError("Sign in failed", ex);
				closeProgress();
				App.toastNetworkError();
			}
		}));
	}
	
	@Override
	protected void backKeyCallBack() {
		// The soft keyboard is hidden before finishing; a null focused view means there is no
		// window token, so that step is skipped.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		if (imm != null) 
		{ 
			View v = getCurrentFocus();
			if(v != null){
				imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS); 
			}
		} 
		
  		setResult(RESULT_CANCELED);
  		finish();
	}
	
	@Override
	public void onClick(View v) {
		// A single listener serves both clickable views, and the view id chooses the action.
		if(v.getId()==R.id.btnSignIn){
			checkValid();
		}
		else if(v.getId()==R.id.tvForgotPassword ){
			App.startActivity(ForgotPasswordActivity.createIntent());
		}
	}
	
	/**
	 * Follow-up routing for the Facebook path. It is like the email path, but passes 4 to the
	 * navigators and adds a favourite-stores step. When no step applies, it returns the user in
	 * the "extra_user" extra.
	 */
	private void initLoinSuccess(UserVO user) {
		
		// A "local" account type logs the Facebook session out and shows the server's message
		// before continuing with the routing.
		if(user.getType().equals("local")){
			FacebookManager.logOutDirect(this, null);
			toast(user.getRespDesc());
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		if (imm != null) 
		{ 
			View v = getCurrentFocus();
			if(v != null){
				imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS); 
			}
		} 
		handlerCache(user);
		
		if(user.isOpenHbc() && user.getIsGuidingHbc() == 0){
			ResourceNavigator.gotoHBCActivity(user, 4);
		}
		else if(user.isOpenSms() && "pending".equals(user.getAuthorityStatus())){
			ResourceNavigator.gotoSmsAuthActivity(user, 4);
		}
		else if(user.isGuideFav()){
			ResourceNavigator.gotoAddFavoriteStoresActivity(this, 4, 2, user);
		}
		else{
			Intent intent = new Intent();
			intent.putExtra("extra_user", user);
			setResult(RESULT_OK, intent);
			
			finish();
		}
	}

	/**
	 * Only RESULT_OK results from the four listed request codes are forwarded and finish this
	 * screen; other OK results are ignored. Result codes 519 and 711 are passed on as RESULT_OK
	 * whatever the request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(RESULT_OK == resultCode){
			switch (requestCode) {
			case ResourceNavigator.REQUEST_SMS_AUTH_CODE:
			case ResourceNavigator.REQUEST_HBC_CODE:
			case REQUEST_CODE_INPUT_ZIPCODE:
				setResult(resultCode, data);
				finish();
				break;
			case SignUpAnywhereActivity.REQUEST_CODE_SIGN_UP:
				setResult(resultCode, data);
				finish();
				break;
			default:
				break;
			}
		}
		else if(519 == resultCode || 711 == resultCode){
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	/**
	 * The intent is built with the current activity as its context, so a current activity must
	 * exist when this is called.
	 */
	public static Intent createIntent(){
		Intent intent = new Intent(
				App.getCurrentActivity(),
				SignInAnywhereActivity.class);
		
		return intent;
	}
}

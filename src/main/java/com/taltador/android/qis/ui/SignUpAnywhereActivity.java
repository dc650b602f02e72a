/*
 * Runs the email sign-up screen. It checks email, password, password confirmation, zip code and
 * acceptance of the terms, then registers the account through UserService.signUp with type
 * "local". Location tracking starts on create. The first reverse-geocoded zip code fills the zip
 * field and is saved in Profile, which stops tracking; onDestroy also stops it. On success the
 * profile is saved and the user goes to HBC guiding, SMS authorisation or phone entry.
 * onActivityResult passes those screens' results back as RESULT_OK and closes this screen.
 */
package com.taltador.android.qis.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.AccessToken;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.service.GeocodingService;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.GeoCoding;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.system.AndroidSettings;
import com.taltador.android.utils.GpsService;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.Base64;
import com.taltador.utils.StringTools;

public class SignUpAnywhereActivity extends AbsLoginActivity {

	private EditText etEmail;
	private EditText etPassword;
	private EditText etConfirmPassword;
	private EditText etZipcode;
	private CheckBox cbPrivacyPolicy;
	private TextView tvPrivacyPolicy;
	private Button btnDone;
	
	/**
	 * Literal link labels searched for in the policy text; the text must contain both, or indexOf
	 * returns -1 and the span offsets are invalid.
	 */
	private static final String SERVICE = "Terms of Use";
	private static final String POLICY = "Privacy Policy";
	private String policy;
	public static final int REQUEST_CODE_SIGN_UP = 1002;
	
	private UserService userService = RESTfulClient.getInstance()
			.getClientProxy(UserService.class);
	/**
	 * Location prompt area, hidden once a zip code lookup finishes or the user declines location.
	 */
	private View layoutLocation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
		QISApplication.getInstance().addActivity(this);
		initActionBar();
		
		initView();
		
		// The GPS service is initialised with this context before location updates are started.
		GpsService.getInstance().init(this);
		GpsService.getInstance().startGetLocation();
		detectGPSProvider();
	}
	
	@Override
	protected void detectGPSProvider() {
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		// The prompt appears only when both GPS and network providers are off; if either is on,
		// listening starts right away.
		if(!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && !locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
			SweetAlertDialog dialog = App.buildSweetDialog();
			dialog.setTitleText("My Location Source").setContentText(getString(R.string.app_name) + " would like to use your current location to better assist you.")
			.setConfirmText("Enable").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					try {
						// The settings screen is opened and the listener registered at once,
						// without waiting for the user to return; the listener fires whenever a
						// location arrives later.
						startActivity(AndroidSettings.GPS_ACTION);
						
						getZipcode();
					} catch (Exception ex) {
						
					}
				}
			}).setCancelText("Cancel").showCancelButton(true).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
				
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					layoutLocation.setVisibility(View.GONE);
				}
			}).show();
		} else {
			getZipcode();
		}
	}
	
	private void getZipcode() {
		// Every location update sends a reverse-geocoding request until one yields a non-empty zip
		// code and tracking stops. A failed lookup hides the prompt, but tracking keeps running.
		GpsService.getInstance().setGpsListener(new GpsService.GpsListener() {
			
			@Override
			public void onLocationChanged(Location location) {
				if(location != null) {
					fetchZipcode(location, new AsyncCallback() {
						
						@Override
						public void success(Object result, Object id) {
							layoutLocation.setVisibility(View.GONE);
							try {
								GeoCoding geoCoding = GeoCoding.parse(result);
								if(!StringTools.isEmpty(geoCoding.getZipcode()) ) {
									// The zip is stored in Profile first and then read back from
									// Profile to fill the field, so both show the same value.
									Profile.getInstance(SignUpAnywhereActivity.this).setZipcode(geoCoding.getZipcode());
									etZipcode.setText(Profile.getInstance(SignUpAnywhereActivity.this).getZipcode());
									Profile.getInstance(SignUpAnywhereActivity.this).save();
									
									GpsService.getInstance().stopGetLocation();
								} else {
									logError("The zipcode is empty.");
								}
							} catch (Exception ex) {
								logError("Set zipcode failed", ex);
							}
						}
						
						@Override
						public void error(Exception ex, Object id) {
							logError("Set zipcode failed", ex);
							layoutLocation.setVisibility(View.GONE);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Passes the fix's latitude and longitude to the geocoding proxy; the callback receives the
	 * raw result that GeoCoding.parse reads.
	 */
	public void fetchZipcode(Location location, AsyncCallback callback) {
		GeocodingService geocodingService = RESTfulClient.getInstance().getClientProxy(GeocodingService.class); 
		geocodingService.getFromLocation(location.getLatitude(), location.getLongitude(), callback);
	}
	
	private void initActionBar(){
		setBarBackOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}});
	}
	
	private void initView() {
		// Policy text with the app name filled in; both link labels are searched for in this final
		// string.
		policy = StringUtil.replaceAppName(this, getString(R.string.tvSignPolicy));
		
		btnDone = (Button) findViewById(R.id.btnDone);
		tvPrivacyPolicy = (TextView) findViewById(R.id.tvPrivacyPolicy);
		cbPrivacyPolicy = (CheckBox) findViewById(R.id.cbPrivacyPolicy);
		
		etEmail = (EditText) findViewById(R.id.etEmail);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
		etZipcode = (EditText) findViewById(R.id.etZipcode);
		layoutLocation = findViewById(R.id.layoutLocation);
		
		SpannableString ss = new SpannableString(policy);
		int serviceStart= policy.indexOf(SERVICE);
		// Each link URL is the base URL, then the page path, then the current access token, read
		// once when the view is built.
		String terms_of_service_url = ServerConfig.CLIENT_DEFAULT_URL + ServerConfig.REQUEST_TERMS_OF_USE + AccessToken.getToken();
		ss.setSpan(new URLSpan(terms_of_service_url), serviceStart, serviceStart+SERVICE.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.system_sign_in_bg_color_normal)), serviceStart, serviceStart+SERVICE.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		int policyIndex = policy.indexOf(POLICY);
		String privacy_url = ServerConfig.CLIENT_DEFAULT_URL + ServerConfig.REQUEST_PRIVACY_POLICY + AccessToken.getToken();
		ss.setSpan(new URLSpan(privacy_url), policyIndex, policyIndex + POLICY.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.system_sign_in_bg_color_normal)), policyIndex, policyIndex + POLICY.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvPrivacyPolicy.setText(ss);
		
		// LinkMovementMethod is needed for the URLSpans to respond to taps; without it the links
		// are only coloured text.
		tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
		
		btnDone.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkValid();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GpsService.getInstance().stopGetLocation();
	}

	/**
	 * The keyboard is hidden first, then checks run in order and stop at the first failure: email
	 * present, email format, password present, length at least 6, confirmation equal, zip pattern,
	 * terms accepted. Example: "secret1" and "secret2" pass the length check (7) and fail the
	 * match check.
	 */
	private void checkValid(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		if (imm != null) { 
			View v = getCurrentFocus();
			if(v != null){
				imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS); 
			}
		} 
		
		if(TextUtils.isEmpty(etEmail.getText())){
			toastShort(getString(R.string.alertSignUpEmailEmpty));
			etEmail.requestFocus();
		} else{
			String email = etEmail.getText().toString();
			String password = etPassword.getText().toString();
			String confirmPassword = etConfirmPassword.getText().toString();
			String zipcode = etZipcode.getText().toString();
			
			if(!StringTools.isEmail(email)){
				toastShort(getString(R.string.alertEmail));
				etEmail.requestFocus();
			} else {
				if(StringTools.isEmpty(password)){
					toastShort(getString(R.string.alertSignUpPasswordEmpty));
					etPassword.requestFocus();
				} else if(password.length() < 6){
					toastShort(getString(R.string.alertPasswordLength));
					etPassword.requestFocus();
				} else if(!password.equals(confirmPassword)){
					toastShort(getString(R.string.alertPasswordMatch));
					etConfirmPassword.requestFocus();
				} else if (!StringUtil.isZipcode(zipcode)) {
					toastShort(getString(R.string.alertZipcodePattern));
					etZipcode.requestFocus();
				} else {
					if (!cbPrivacyPolicy.isChecked()) {
						toast(StringUtil.replaceAppName(this, getString(R.string.alertTermsOfService)));
					} else {
						// confirmPassword is the same as password here, since the previous check
						// required them to be equal.
						signUp(email, confirmPassword, zipcode);
					}
				}
			}
		}
	}
	
	private void signUp(final String email, String password, final String zipcode) {
		showProgress("Signing up...");
		
		String cryptedPassword = "";
		try {
			cryptedPassword = Base64.encodeBytes(password.getBytes("utf-8"));
		} catch (Exception e1) {
		}
		// The first argument is empty for local accounts; the Facebook path fills it with the
		// Facebook user id.
		addOperation(userService.signUp("", email, cryptedPassword, zipcode, "android",
				"local", ServerConfig.PHONE_INFO, ServerConfig.getMacAddress(this), new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						UserVO user = UserVO.parse(result);
						if(user.isSuccess()){
							saveTodayUpdateUser();
							Profile.getInstance(SignUpAnywhereActivity.this).setUserId(user.getId());
							Profile.getInstance(SignUpAnywhereActivity.this).setEmail(email);
							Profile.getInstance(SignUpAnywhereActivity.this).setZipcode(zipcode);
							Profile.getInstance(SignUpAnywhereActivity.this).save();
							SharedPreferencesUtils.getInstent(SignUpAnywhereActivity.this).setSP(SignInAnywhereActivity.EXTRAX_SIGN_NAME, email);
							handlerCache(user);
							NotifyHelper.initMsgCount(SignUpAnywhereActivity.this);
							
							// Same routing as sign-in for HBC and SMS, but with 2 as the navigator
							// argument; otherwise phone entry opens with request code 1009.
							if(user.isOpenHbc() && user.getIsGuidingHbc() == 0){
								ResourceNavigator.gotoHBCActivity(user, 2);
							}
							else if(user.isOpenSms() && "pending".equals(user.getAuthorityStatus())){
								ResourceNavigator.gotoSmsAuthActivity(user, 2);
							}
							else{
								BaseNavigator.goToProvidePhoneActivity(user,
										1009);
							}
						}
						else{
							toast(user.getRespDesc());
						}
					}

					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						App.toastNetworkError();
					}
				}));
	}

	@Override
	protected void backKeyCallBack() {
		// Finishes without setting a result, so the caller sees whatever setResult stored last, or
		// RESULT_CANCELED if none was set.
		finish();
	}
	
	public static Intent createIntent(){
		Intent intent = new Intent(
				App.getCurrentActivity(),
				SignUpAnywhereActivity.class);
		
		return intent;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The switch has only a default branch, so these result codes are handled the same for
		// every request code. Data is forwarded when present, and the result is normalised to
		// RESULT_OK before the screen closes.
		if(Activity.RESULT_OK == resultCode || 519 == resultCode || 711 == resultCode) {
			switch (requestCode) {
			default:
				if(data != null) {
					setResult(Activity.RESULT_OK, data);
				} else {
					setResult(Activity.RESULT_OK);
				}
				backKeyCallBack();
				break;
			}
		}
	}
}

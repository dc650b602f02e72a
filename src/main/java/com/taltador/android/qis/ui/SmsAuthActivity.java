/*
 * Lets the user turn on SMS authentication by entering an email and a 10-digit phone number and
 * accepting a linked policy, or skip it. The user and a type code arrive as intent extras.
 * initView fills and wires the form, and initSmsAuthUrl builds the policy text with two clickable
 * links. Done validates input before calling sendAuthInfo with accept "1"; Skip sends accept "0"
 * with empty email and phone. On a successful response, STORE_TYPE, the accept flag and the type
 * decide whether to open the next screen or finish with result code 519 or 711.
 */
package com.taltador.android.qis.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.AccessToken;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.HttpUrlSpan;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

/**
 * SMS Auth Activity
 */

public class SmsAuthActivity extends AppActivity {
	private Button btnDone;
	private Button btnSkip;
	private TextView tvNotice;
	private TextView tvSmsAuthPolicy;
	private EditText etEmail;
	private EditText etPhone;
	private CheckBox cbSmsAuthPolicy;
	private String txtSmsAuthNotice;
	private String txtSmsAuthPolicy;
	private String txtSmsAuthTerm;
	private String txtSmsAuthPrivacy;
	private UserVO mUser;
	private int mType;

	/**
	 * Accept flag sent to setAuth: YES when the form is submitted, NO when skipped.
	 */
	final String ACCEPT_YES = "1";
	final String ACCEPT_NO = "0";
	final String SOURCE = "5";

	private UserService userService;

	/**
	 * The service proxy is created here, so it is ready before onCreate wires the buttons that use
	 * it.
	 */
	public SmsAuthActivity() {
		userService = RESTfulClient.getInstance()
				.getClientProxy(UserService.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sms_auth);

		initView();
		// Runs after initView because it writes into tvSmsAuthPolicy, which initView looks up.
		initSmsAuthUrl();// the sms auth url init
	}

	private void initView() {
		txtSmsAuthNotice = StringUtil.replaceAppName(this,
				R.string.txt_sms_auth_notice);

		mUser = (UserVO) getIntent().getSerializableExtra("user");
		// Type defaults to 3 when the extra is absent; type 3 hides Skip and enables the back
		// arrow.
		mType = getIntent().getIntExtra("type", 3);

		btnSkip = (Button) findViewById(R.id.btnSkip);
		btnDone = (Button) findViewById(R.id.btnDone);
		tvNotice = (TextView) findViewById(R.id.tvNotice);
		tvNotice.setText(txtSmsAuthNotice);

		tvSmsAuthPolicy = (TextView) findViewById(R.id.tvSmsAuthPolicy);
		cbSmsAuthPolicy = (CheckBox) findViewById(R.id.cbSmsAuthPolicy);
		cbSmsAuthPolicy.setChecked(true);

		etEmail = (EditText) findViewById(R.id.etEmail);
		etPhone = (EditText) findViewById(R.id.etPhone);

		// insert "-" separators as the phone number is typed (xxx-xxx-x...)
		etPhone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Inserts dashes as the user types. At length 4, "1234" becomes "123-4" with the
				// cursor at 5, while a non-digit fourth character is dropped ("123a" becomes
				// "123"). At length 8, "123-4567" becomes "123-456-7". The setText calls fire this
				// listener again, but the new lengths (3, 5, 7, 9) match neither branch, so it
				// does not loop. Backspacing "123-4" to "123-" hits length 4 with a dash and trims
				// it to "123".
				String temp = s.toString();
				if (temp.length() == 4) {
					String word0To3 = temp.substring(0, 3);
					String word4 = temp.substring(3, 4);
					boolean isNum = word4.matches("[0-9]+");
					if (isNum) {
						etPhone.setText(word0To3 + "-" + word4);
						etPhone.setSelection(5);
					} else {
						etPhone.setText(word0To3);
						etPhone.setSelection(3);
					}
				} else if (temp.length() == 8) {
					String word0To7 = temp.substring(0, 7);
					String word8 = temp.substring(7, 8);
					boolean isNum = word8.matches("[0-9]+");
					if (isNum) {
						etPhone.setText(word0To7 + "-" + word8);
						etPhone.setSelection(9);
					} else {
						etPhone.setText(word0To7);
						etPhone.setSelection(7);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

		String email = mUser.getEmail();
		// A valid stored email is prefilled and made unfocusable, so the user cannot edit it;
		// otherwise the field stays empty and editable.
		if (!StringTools.isEmpty(email) && StringTools.isEmail(email)) {
			etEmail.setText(email);
			etEmail.setFocusable(false);
		}

		String phone = mUser.getPhone();
		etPhone.setText(StringUtil.foramtTelephone(phone));

		btnSkip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sendAuthInfo(false, "", "");
			}
		});

		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkValid();
			}
		});

		if (mType == 3) {
			btnSkip.setVisibility(View.GONE);
			initActionBar();
		} else {
			hideBarLeftArrow();
		}
	}

	private void initActionBar() {
		setBarBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack(); // finish this activity
			}
		});

	}

	@Override
	protected void backKeyCallBack() {
		// Back only closes the screen for type 3; for other types it is ignored, which matches the
		// hidden back arrow.
		if (mType == 3) {
			finish();
		}
	}

	private String MSG_RATES = "4";

	// SMS authentication
	private void initSmsAuthUrl() {

		// Overwrites the default "4" with the brand parameter before it is formatted into the
		// policy text.
		MSG_RATES = ServerConfig.getBrandsParamValue(this, "MSG_RETAS");

		txtSmsAuthPolicy = getString(R.string.txt_sms_auth_policy,
				getString(R.string.app_text_name), MSG_RATES);
		txtSmsAuthTerm = getString(R.string.txt_sms_auth_term);
		txtSmsAuthPrivacy = getString(R.string.txt_sms_auth_privacy);

		SpannableString ss = new SpannableString(txtSmsAuthPolicy);
		// Only the first occurrence of each link text is linked. Both texts must appear in the
		// policy string, since a start of -1 makes setSpan throw.
		int termStart = txtSmsAuthPolicy.indexOf(txtSmsAuthTerm);
		// The access token is appended, so the link carries the session token current when the
		// screen was built.
		String TERMS_US_SMSAUTH_URL = ServerConfig.CLIENT_DEFAULT_URL
				+ ServerConfig.REQUEST_TERMS_US_SMSAUTH + AccessToken.getToken();
		ss.setSpan(
				new HttpUrlSpan(TERMS_US_SMSAUTH_URL, txtSmsAuthTerm),
				termStart, termStart + txtSmsAuthTerm.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		int privacyStart = txtSmsAuthPolicy.indexOf(txtSmsAuthPrivacy);		
		String PRIVACY_POLICY_SMSAUTH_URL = ServerConfig.CLIENT_DEFAULT_URL
				+ ServerConfig.REQUEST_PRIVACY_POLICY_SMSAUTH + AccessToken.getToken();
		ss.setSpan(new HttpUrlSpan(PRIVACY_POLICY_SMSAUTH_URL,
				txtSmsAuthPrivacy), privacyStart, privacyStart
				+ txtSmsAuthPrivacy.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvSmsAuthPolicy.setText(ss);
		// LinkMovementMethod is required for the spans to receive clicks.
		tvSmsAuthPolicy.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void checkValid() {
		hideKeyboard();
		String email = etEmail.getText().toString();
		// Dashes from the watcher are stripped, so "123-456-7890" is checked as "1234567890",
		// which is 10 characters and passes the length test.
		String phone = etPhone.getText().toString()
				.replaceAll("-", "");
		// Checks run in order and stop at the first failure, which shows a toast and, for a field,
		// focuses it. The policy box is checked last and starts checked.
		if (StringTools.isEmpty(email)) {
			toast(getString(R.string.alertEmpty, "Email"));
			etEmail.requestFocus();
		} else if (!StringTools.isEmail(email)) {
			toast(getString(R.string.alertEmail));
			etEmail.requestFocus();
		} else if (StringTools.isEmpty(phone)) {
			toast(getString(R.string.alertEmpty, "phone number"));
			etPhone.requestFocus();
		} else if (!StringTools.isPhoneNumber(phone)
				|| (phone.length() != 10)) {
			toast(getString(R.string.alertPhoneNumber));
			etPhone.requestFocus();
		} else if (!cbSmsAuthPolicy.isChecked()) {
			toast(StringUtil.replaceAppName(this,
					R.string.alertUncheckPolicy));
		} else {
			sendAuthInfo(true, email, phone);
		}
	}

	private void sendAuthInfo(final boolean auth, String email, String phone) {
		showWaitingProgress();
		// The request is registered through addOperation while a progress dialog is shown. Both
		// callbacks close the dialog.
		addOperation(userService.setAuth(auth ? ACCEPT_YES : ACCEPT_NO,
				email, phone, SOURCE, new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						Response rp = Response.parse(result);
						if (rp.isSuccess()) {
							// STORE_TYPE 1 skips all navigation and returns 519 for accept or 711
							// for skip.
							if (ServerConfig.STORE_TYPE == 1) {
								backWithResult(auth ? 519 : 711);
							} else {
								if (auth) {
									// After accepting, types 1, 2 and 4 go to favorite stores with
									// mode 0 if isGuideFav is true and 1 otherwise. Type 3 opens
									// the SMS-auth stores screen, and any other type stays here.
									switch (mType) {
									case 1:
									case 2:
									case 4:
										ResourceNavigator
												.gotoAddFavoriteStoresActivity(
														SmsAuthActivity.this,
														mType,
														mUser.isGuideFav() ? 0
																: 1,
														mUser);
										break;
									case 3:
										ResourceNavigator
												.gotoSmsAuthStoresActivity(
														SmsAuthActivity.this,
														true);
										break;
									default:
										break;
									}
								} else {
									switch (mType) {
									case 1:
									case 2:
									case 4:
										// After skipping, a user with isGuideFav set still goes to
										// favorite stores with mode 2. Other users in types 1, 2
										// and 4, and all type 3 users, return 711.
										if (mUser.isGuideFav()) {
											ResourceNavigator
													.gotoAddFavoriteStoresActivity(
															SmsAuthActivity.this,
															mType,
															2, mUser);
										} else {
											backWithResult(711);
										}
										break;
									case 3:
										backWithResult(711);
										break;
									default:
										break;
									}
								}
							}
						}
						// The server's description is shown whether or not the call succeeded. On
						// failure the screen stays open so the user can retry.
						String desc = rp.getRespDesc();
						if (!StringUtil.isEmpty(desc)) {
							toast(desc);
						}
					}

					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						App.toastNetworkError();
					}
				}));
	}

	/**
	 * The user object is returned under "user" with the given code, and the activity closes.
	 */
	private void backWithResult(int resultCode) {
		Intent intent = new Intent();
		intent.putExtra("user", mUser);
		setResult(resultCode, intent);
		finish();
	}

	public static Intent createIntent(UserVO user, int type) {
		// Uses the current foreground activity as the intent's context, so an activity must be
		// current when this is called.
		Intent intent = new Intent(App.getCurrentActivity(),
				SmsAuthActivity.class);
		intent.putExtra("user", user);
		intent.putExtra("type", type);
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from any screen started here is passed upward as 519 with the user, closing
		// this screen as well.
		if (resultCode == RESULT_OK) {
			backWithResult(519);
		}
	}
}

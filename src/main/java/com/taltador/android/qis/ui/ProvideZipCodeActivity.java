/*
 * Collects a zip code and an optional phone number for the user passed in, saves both with
 * modifyFBUser and moves on in the sign-in flow. After a successful save, the updated UserVO is
 * loaded into SessionManager and decides the next screen: HBC, SMS authentication, favorite
 * stores, or a plain RESULT_OK. isRightOut marks a completed exit. If the activity is destroyed
 * while it is false, onDestroy logs out of Facebook and Twitter, clears the session and returns to
 * sign-up. Later screens report back through onActivityResult, which closes this one when they
 * finish.
 */
package com.taltador.android.qis.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.facebook.FacebookManager;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.utils.TwitterSession;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;
import com.sugree.twitter.AsyncTwitterRunner;
import com.sugree.twitter.Twitter;
import com.sugree.twitter.TwitterError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * facebook login 没有zipcode的  要求输入zipcode
 */
public class ProvideZipCodeActivity extends AppActivity{ 
	private static final String EXTRA_USER = "extra_user";
	private EditText etZipCode, etPhone;
	private Button btnDone;
	private UserService userService;
	private UserVO mUservo;
	private boolean guideFav;
	/**
	 * Becomes true only after a successful save; until then, destroying the screen runs the logout
	 * path in onDestroy.
	 */
	private boolean isRightOut = false;
	

	public ProvideZipCodeActivity() {
		userService = RESTfulClient.getInstance().getClientProxy(UserService.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_provide_zipcode);
		mUservo = (UserVO)getIntent().getSerializableExtra(EXTRA_USER);
		// The user extra is read without a check, so createIntent must have supplied it.
		guideFav = mUservo.isGuideFav();
		initActionBar();
		initView();
	}
	
	private void initActionBar() { 
	}
	
	private void initView(){
		etZipCode = (EditText) findViewById(R.id.etZipCode);
		etPhone = (EditText) findViewById(R.id.etPhone); 
		btnDone = (Button) findViewById(R.id.btnDone);
		etPhone.addTextChangedListener(new TextWatcher() {
			// Remembers the text this watcher last set, so the call triggered by its own setText
			// can be told apart from user typing.
			String temp = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { 
			} 
			@Override
			public void afterTextChanged(Editable s) {
				// Formats as the user types: once more than six digits are present, 5551234567
				// becomes 555-123-4567.
				String last = s.toString().replaceAll("-", "");
				if (last.length() > 6){
					 last = last.substring(0, 3) + "-" +  last.substring(3, 6) + "-" + last.substring(6, last.length());
				} else if(last.length() > 3){
					last = last.substring(0, 3) + "-" +  last.substring(3, last.length());
				}
				
				// On the re-entry from setText the text matches temp, so only the cursor is moved
				// to the end and no further setText happens.
				if (!temp.equals(s.toString())) {
					temp = last;
					etPhone.setText(last);
				} else if(s.toString().length() > 0){
					Selection.setSelection(s, s.toString().length());
				}
			}
		});
    	
    	btnDone.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkValid();
			}
		});
	} 

	private void checkValid() {
		String zipcode = String.valueOf(etZipCode.getText());
		// The zip code must pass StringUtil.isZipcode; on failure focus returns to that field for
		// correction.
		if (!StringUtil.isZipcode(zipcode)) {
			toastShort(getString(R.string.alertZipcodePattern));
			etZipCode.requestFocus();
		}  else { 
			String phone = String.valueOf(etPhone.getText()).replaceAll("-", "");
			// The phone is optional. An empty field is accepted; otherwise the dash-free value
			// must pass StringTools.isPhoneNumber and be exactly 10 digits, so 555-123-4567 passes
			// and 555-123 does not.
			if ((StringUtil.isEmpty(phone)) || (StringTools.isPhoneNumber(phone) && phone.length() == 10)) {
				modifyUser(mUservo.getFirstName(), mUservo.getLastName(), zipcode, phone, "", "");
			} else { 
				toast(getString(R.string.alertPhoneNumber10));
			}
		}
	}


	private void modifyUser(final String firstName, final String lastName, final String zipcode, final String phone, final String gender, final String birthDate) {
		showProgress("Editing");
		// The entered zip code is sent directly, with the user id taken from Profile.
		addOperation(userService.modifyFBUser(Profile.getInstance(this).getUserId(), zipcode, phone, new AsyncCallback() {

			@Override
			public void success(Object result, Object id) {
				closeProgress();
				// 已在其他手机登录时不再处理
				if(SsoCheckUtil.isLoginOtherPhone(result)){
					// Returning early keeps isRightOut false, so onDestroy still logs out if the
					// screen is later destroyed.
					return;
				}
				Response response = Response.parse(result);
				if (response.isSuccess()) {
					isRightOut = true;
					// The session copy is rebuilt from the entered values before
					// SessionManager.init; empty gender and birth date keep the stored values.
					mUservo.setId(Profile.getInstance(ProvideZipCodeActivity.this).getUserId());
					mUservo.setFirstName(firstName);
					mUservo.setLastName(lastName);
					mUservo.setPhone(phone); 
					mUservo.setZipCode(zipcode);
					if (!StringUtil.isEmpty(gender)) {
						mUservo.setGender(gender);
					}
					if (!StringUtil.isEmpty(birthDate)) {
						mUservo.setBirthDate(birthDate);
					}
					SessionManager.getInstance(
							ProvideZipCodeActivity.this).init(mUservo,
									ProvideZipCodeActivity.this);
					//判断是否开启HBC-->判断是否开启sms认证-->判断是否引导添加favorite
					if(mUservo.isOpenHbc() && mUservo.getIsGuidingHbc() == 0 ){
			    		//跳转到HBC页面
			    		ResourceNavigator.gotoHBCActivity(mUservo,4);
					}else{
					// Reached only when HBC is not due. SMS auth runs when it is open and the
					// status is "pending"; otherwise guideFav chooses between favorite stores and
					// RESULT_OK.
					if(mUservo.isOpenSms() && "pending".equals(mUservo.getAuthorityStatus())){ 
				    	    //SMS认证
				    	    ResourceNavigator.gotoSmsAuthActivity(mUservo, 4);
					    }else{
							if(guideFav){
								ResourceNavigator.gotoAddFavoriteStoresActivity(ProvideZipCodeActivity.this, 4, 2,mUservo);
				    		}else{ 
								setResult(RESULT_OK);
								finish();
				    		}
					    }
					 } 
					// The server's message is shown after the next screen has been started or
					// finish has been called.
					toast(response.getRespDesc());
				} else {

					toast(response.getRespDesc());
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
		// 返回键不做处理
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Logs out of Facebook, then clears the session and opens sign-up. twitterLogout also ends
		// in endApp, either directly or after the asynchronous logout answers.
		if (isRightOut == false) {
			FacebookManager.initialize(ProvideZipCodeActivity.this);
			FacebookManager.logOutDirect(ProvideZipCodeActivity.this, null);
			endApp("");
			twitterLogout("");
		}
	}
	

	private void twitterLogout(String errMsg) {
		Twitter tw = new Twitter(R.drawable.icon_twitter);
		if(TwitterSession.restore(tw, this)) {
			TwitterSession.clear(this);
			AsyncTwitterRunner twitterRunner = new AsyncTwitterRunner(tw);
			twitterRunner.logout(this, new TwitterLogoutListener());
		} else {
			endApp(errMsg);
		}
	}
	
	private void endApp(String errMsg) {
		closeProgress();
		SessionManager.getInstance(getApplicationContext()).clear(getApplicationContext());
		App.goToSignUpActivity();
	}
	
	/**
	 * 
	 * @param user
	 * @return
	 */ 
	public static Intent createIntent(UserVO user){
		Intent intent = new Intent(App.getCurrentActivity(), ProvideZipCodeActivity.class);
		intent.putExtra(EXTRA_USER, user);
		return intent;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK, 519 or 711 from a child screen are all treated as completion: this screen
		// reports RESULT_OK and closes.
		if(resultCode == RESULT_OK || resultCode == 519 || resultCode == 711){
			setResult(RESULT_OK);
			finish();
		} 
	}
	
	/**
	 * Each logout outcome, the completion or any of the four error callbacks, routes to endApp.
	 */
	public class TwitterLogoutListener implements AsyncTwitterRunner.RequestListener {

		@Override
		public void onComplete(String response) {
			endApp(response);
		}

		@Override
		public void onIOException(IOException e) {
			endApp(e.getMessage());
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e) {
			endApp(e.getMessage());
		}

		@Override
		public void onMalformedURLException(MalformedURLException e) {
			endApp(e.getMessage());
		}

		@Override
		public void onTwitterError(TwitterError e) {
			endApp(e.getMessage());
		}
	}
	
}

/*
 * Collects a phone number for the user passed in, saves it with modifyFBUser and moves on in the
 * sign-in flow. The UserVO from createIntent decides the next step: the favorites guide flag, plus
 * the HBC and SMS checks on the skip path. isRightOut records that the user left by one of those
 * routes. If the activity is destroyed while it is still false, onDestroy logs out of Facebook and
 * Twitter, clears the session and returns to sign-up. Results from screens opened later are passed
 * back up through onActivityResult.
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
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.sugree.twitter.AsyncTwitterRunner;
import com.sugree.twitter.Twitter;
import com.sugree.twitter.TwitterError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * facebook login 没有手机号码的  要求输入 手机号码
 */
public class ProvidePhoneActivity extends AppActivity{ 
	private static final String EXTRA_USER = "extra_user";
	private EditText etPhone;
	private Button btnDone, btnAddFavSkip;
	private UserService userService;
	private UserVO mUservo;
	/**
	 * Set to true just before leaving through Skip or after a successful save; onDestroy uses it
	 * to tell a completed exit from an abandoned one.
	 */
	private boolean isRightOut = false;
	private boolean guideFav = false;
	

	public ProvidePhoneActivity() {
		userService = RESTfulClient.getInstance().getClientProxy(UserService.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_provide_phone);
		mUservo = (UserVO)getIntent().getSerializableExtra(EXTRA_USER);
		// The extra is dereferenced at once, so this activity must be started with an Intent built
		// by createIntent.
		guideFav = mUservo.isGuideFav();
		initView(); 
	}
	
	
	private void initView(){
		etPhone = (EditText) findViewById(R.id.etPhone); 
		btnDone = (Button) findViewById(R.id.btnDone);
    	btnAddFavSkip = (Button) findViewById(R.id.btnAddFavSkip);
		etPhone.addTextChangedListener(new TextWatcher() {
			// Last text this watcher wrote itself, which lets afterTextChanged recognise the
			// re-entry caused by its own setText.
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
				// Dashes are stripped and re-inserted after the third and sixth digits. Typing
				// 5551234 gives 555-123-4, and 5551 gives 555-1.
				String last = s.toString().replaceAll("-", "");
				if (last.length() > 6){
					 last = last.substring(0, 3) + "-" +  last.substring(3, 6) + "-" + last.substring(6, last.length());
				} else if(last.length() > 3){
					last = last.substring(0, 3) + "-" +  last.substring(3, last.length());
				}
				
				// setText triggers this method again. On that second pass the text equals temp, so
				// only the cursor moves to the end and the loop stops.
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
    	btnAddFavSkip.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isRightOut = true; 
				// Skip picks the next screen in this order. HBC comes first when it is open and
				// getIsGuidingHbc is 0. Next is SMS auth when it is open and the status is
				// "pending". Then favorite stores when guideFav is set. Otherwise this screen
				// returns RESULT_OK.
				if(mUservo.isOpenHbc() && mUservo.getIsGuidingHbc() == 0 ){
		    		//跳转到HBC页面
		    		ResourceNavigator.gotoHBCActivity(mUservo,2);
				}else{
				if(mUservo.isOpenSms() && "pending".equals(mUservo.getAuthorityStatus())){ 
			    	    //SMS认证
			    	    ResourceNavigator.gotoSmsAuthActivity(mUservo, 2);
				    }else{
						if(guideFav){
							ResourceNavigator.gotoAddFavoriteStoresActivity(ProvidePhoneActivity.this, 2, 2,mUservo);
			    		}else{ 
							setResult(RESULT_OK);
							finish();
			    		}
				    }
				 } 
				
			 }
		});
	} 

	private void checkValid() {
		String phone = String.valueOf(etPhone.getText());
		// Only a non-empty value that passes StringUtil.isValidPhone reaches modifyUser. The
		// watcher's dashes are removed first, so 555-123-4567 is sent as 5551234567.
		if (StringUtil.isEmpty(phone)) {
			toastShort(getString(R.string.alertEmpty, "phone"));
		} else if (!StringUtil.isValidPhone(phone)) {
			toast(getString(R.string.alertPhoneNumber10));
		} else { 
			Logger.e("bs","is login." + SessionManager.getInstance(ProvidePhoneActivity.this).isLogin());
			modifyUser(mUservo.getFirstName(), mUservo.getLastName(), mUservo.getZipCode(), phone.replaceAll("-", ""), mUservo.getGender(), mUservo.getBirthDate());
		}
	}


	private void modifyUser(String firstName, String lastName, final String zipcode, final String phone, String gender, String birthDate) {
		showProgress("Editing");
		// The request carries the user id and zip code held in Profile together with the new
		// phone. The phone and zipcode arguments are also written into mUservo on success.
		addOperation(userService.modifyFBUser(Profile.getInstance(this).getUserId(), Profile.getInstance(this).getZipcode(), phone, new AsyncCallback() {

			@Override
			public void success(Object result, Object id) {
				closeProgress();
				// 已在其他手机登录时不再处理
				if(SsoCheckUtil.isLoginOtherPhone(result)){
					return;
				}
				Response response = Response.parse(result);
				if (response.isSuccess()) {
					isRightOut = true;

					// 后面有需要根据userid去获取 favorite 列表用户数据  
					Profile.getInstance(ProvidePhoneActivity.this).setUserId(mUservo.getId());
					Profile.getInstance(ProvidePhoneActivity.this).setEmail(mUservo.getEmail());
					Profile.getInstance(ProvidePhoneActivity.this).save();
					Logger.e("bs","is login." + SessionManager.getInstance(ProvidePhoneActivity.this).isLogin());
					Logger.e("bs","user.getId." + mUservo.getId());
					if(mUservo != null){
						mUservo.setId(mUservo.getId());
						mUservo.setPhone(phone);
						mUservo.setZipCode(zipcode);
						SessionManager.getInstance(
								ProvidePhoneActivity.this).init( mUservo,
								ProvidePhoneActivity.this);
						toast(response.getRespDesc());			 
						// After a save only the favorites guide is considered; the HBC and SMS
						// checks run on the skip path alone.
						if(guideFav){
							ResourceNavigator.gotoAddFavoriteStoresActivity(ProvidePhoneActivity.this, 2, 2,mUservo);
			    		}else{ 
							setResult(RESULT_OK);
							finish(); 
			    		}
						Logger.e("bs","is login." + SessionManager.getInstance(ProvidePhoneActivity.this).isLogin());
					}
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
		if (isRightOut == false) {
			// endApp clears the session and opens sign-up. twitterLogout then also ends in endApp:
			// at once when no Twitter session can be restored, or later when the asynchronous
			// logout reports back.
			FacebookManager.initialize(this);
			FacebookManager.logOutDirect(ProvidePhoneActivity.this, null);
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
		Intent intent = new Intent(App.getCurrentActivity(), ProvidePhoneActivity.class);
		intent.putExtra(EXTRA_USER, user);
		return intent;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child screen that returns RESULT_OK, 519 or 711 makes this screen report RESULT_OK and
		// close as well, which passes completion up the chain.
		if(resultCode == RESULT_OK || resultCode == 519 || resultCode == 711){
			setResult(RESULT_OK);
			finish();
		} 
	}
	
	/**
	 * Every outcome of the Twitter logout ends in endApp with the response or error message,
	 * whether it succeeds or hits any of the four failures.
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

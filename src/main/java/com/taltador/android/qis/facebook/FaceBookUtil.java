/*
 * Wraps the Facebook SDK for login, logout and link sharing behind one shared instance, which
 * keeps the activity, buttons, permissions, share content and listeners given to its setters.
 * Callers set those first, then call open, share, shareDirect or logOutDirect. Each of these stops
 * the previous profile tracker, initializes the SDK and creates a fresh CallbackManager, then
 * either binds click listeners to the stored views or acts at once. The host activity must forward
 * onActivityResult so the SDK can deliver results to the inner callbacks, which report to the
 * caller's listeners. A successful login triggers a Graph request for name and email before
 * onLoginSuccess fires.
 */
package com.taltador.android.qis.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FaceBookUtil {

	private static FaceBookUtil mFaceBookLoginUtil = null;
	/**
	 * Static, so the activity persists across calls and every SDK call uses it;
	 * setFaceBookContextActivity must run before any action method.
	 */
	private static Activity contextActivity = null;
	private View shareClickView = null;
	private ShareDialog shareDialog;
	private View loginClickView = null;
	private View logOutView = null;
	private ShareStateListener mShareStateListener;
	private LogInStateListener mBookLoginStateChanged;
	private LogOutStateListener mBookLogOutStateListener;
	private List<String> permissions;
	private ShareLinkContent shareLinkContent;
	private FaceBookCallBackListener callback = new FaceBookCallBackListener();
	private OnFaceBookShareCallBackListener onFacebookShareCallback = new OnFaceBookShareCallBackListener();
	private OnFaceBookLoginClickListener onFaceBookLoginClickListener = new OnFaceBookLoginClickListener();
	/**
	 * Replaced by each action method; onActivityResult forwards to whichever manager was created
	 * last.
	 */
	private CallbackManager callbackManager;
	private ProfileTracker profileTracker;
	private boolean isLogOut = false;
	
	/**
	 * Creates the instance on the first call, and later calls return the same object with all its
	 * stored state.
	 */
	public static FaceBookUtil getInstance() {
		if (mFaceBookLoginUtil == null) {
			mFaceBookLoginUtil = new FaceBookUtil();
		}
		return mFaceBookLoginUtil;
	}
	
	public void setFaceBookContextActivity(Activity activity) {
		if (activity == null) {
			throw new NullPointerException("context activity is null");
		}
		contextActivity = activity;
	}

	public void setFaceBookLoginButton(View view) {
		loginClickView = view;
	}
	
	public void setFaceBookLogOutButton(View view) {
		logOutView = view;
	}
	

	/**
	 * Takes one permission name, not a list: "email" gives ["email"], while null, blank or "null"
	 * gives the default public_profile and email.
	 */
	public void setFaceBookReadPermission(String array) {
		if(isEmpty(array)){
			permissions=Arrays.asList("public_profile","email");
		}else{
			permissions=Arrays.asList(array);
		}
	}

	
	/**
	 * Blank or "null" fields are left unset on the builder. The result replaces any earlier
	 * content and is what the share dialog shows.
	 */
	public void setShareLinkContent(String title,String desc,String img,String link){
		ShareLinkContent.Builder b=new ShareLinkContent.Builder();
		if(!isEmpty(title)){
			b.setContentTitle(title);
		}
		if(!isEmpty(desc)){
			b.setContentDescription(desc);
		}
		if(!isEmpty(img)){
			b.setImageUrl(Uri.parse(img));
		}
		if(!isEmpty(link)){
			b.setContentUrl(Uri.parse(link));
		}
		
		shareLinkContent=b.build();
	}
	
	/**
	 * For example, " NULL " trims to "NULL", matches case-insensitively and so counts as empty.
	 */
	private boolean isEmpty(String string) {
		return (string == null
                || string.trim().length() == 0 
                || string.trim().equalsIgnoreCase("null"));
	}
	
	public void setOnFaceBookLoginStateListener(LogInStateListener LoginStateChanged) {
		if (LoginStateChanged == null) {
			throw new NullPointerException("LoginStateListener is null");
		}
		mBookLoginStateChanged = LoginStateChanged;
	}

	
	
	public void setShareStateListener(ShareStateListener shareStateListener) {
		mShareStateListener = shareStateListener;
	}


	public void setOnFaceBookLogOutListener(LogOutStateListener logoutListener) {
		mBookLogOutStateListener = logoutListener;
	}

	/**
	 * Shows the share dialog immediately instead of waiting for a click; if canShow is false,
	 * nothing appears and no share listener fires.
	 */
	public void shareDirect() {
		OnDestory();
		FacebookSdk.sdkInitialize(contextActivity);
		callbackManager = CallbackManager.Factory.create(); 
		// The tracker ignores profile changes and exists only to be built and later stopped; the
		// next action method or OnDestory stops it.
		profileTracker = new ProfileTracker() {@Override protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {}};
		shareDialog = new ShareDialog(contextActivity);
		shareDialog.registerCallback(callbackManager, onFacebookShareCallback);
		
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			shareDialog.show(shareLinkContent);
		}
	}
	
	
	/**
	 * Only binds the stored share view. The dialog opens at click time with whatever
	 * shareLinkContent holds then, and nothing is bound if no share view was set.
	 */
	public void share() {
		OnDestory();
		FacebookSdk.sdkInitialize(contextActivity);
		callbackManager = CallbackManager.Factory.create(); 
		profileTracker = new ProfileTracker() {@Override protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {}};
		shareDialog = new ShareDialog(contextActivity);
		shareDialog.registerCallback(callbackManager, onFacebookShareCallback);
		if(shareClickView != null) {
			shareClickView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ShareDialog.canShow(ShareLinkContent.class)) {
						shareDialog.show(shareLinkContent);
					}
				}
			});
		}
	}
	
	public void setShareClickView(View shareClickView) {
		this.shareClickView = shareClickView;
	}
	
	/**
	 * Logs out at once and reports true to the logout listener in the same call, without waiting
	 * for any SDK callback.
	 */
	public void logOutDirect(){
		OnDestory();
		FacebookSdk.sdkInitialize(contextActivity);
		callbackManager = CallbackManager.Factory.create(); 
		profileTracker = new ProfileTracker() {@Override protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {}};
		LoginManager.getInstance().registerCallback(callbackManager, callback);
		LoginManager.getInstance().logOut();
		isLogOut = true;
		if(mBookLogOutStateListener != null) {
			mBookLogOutStateListener.onLogOutListener(isLogOut);
		}
	}

	/**
	 * Binds every view stored so far, so calling this from the logout path also rebinds a login
	 * view set earlier.
	 */
	public void open() {
		OnDestory();
		FacebookSdk.sdkInitialize(contextActivity);
		callbackManager = CallbackManager.Factory.create(); 
		profileTracker = new ProfileTracker() {@Override protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {}};
		LoginManager.getInstance().registerCallback(callbackManager, callback);
		
		if (loginClickView != null) {
			loginClickView.setOnClickListener(onFaceBookLoginClickListener);
		}
		
		if(logOutView != null) {

			logOutView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LoginManager.getInstance().logOut();
					isLogOut = true;
					if(mBookLogOutStateListener != null) {
						mBookLogOutStateListener.onLogOutListener(isLogOut);
					}
				}
			});
		}
	}

	
	/**
	 * Requires an earlier action method; otherwise callbackManager is still null.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Stops only the profile tracker, and the listeners and views stay stored.
	 */
	public void OnDestory() {
		if (profileTracker != null) {
			profileTracker.stopTracking();
		}
	}
	
	private class OnFaceBookLoginClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Uses the permission list set earlier; the result returns through onActivityResult to
			// FaceBookCallBackListener.
			LoginManager.getInstance().logInWithReadPermissions(contextActivity,permissions);
		} 
	}
	
	private class FaceBookCallBackListener implements FacebookCallback<LoginResult> {
		@Override
		public void onSuccess(LoginResult result) {
			fetchUserInfo(result.getAccessToken());
		}
		@Override
		public void onCancel() {
			// No null check is needed only while a login listener is set, and
			// setOnFaceBookLoginStateListener rejects null.
			mBookLoginStateChanged.onLoginCancel();
		}
		@Override
		public void onError(FacebookException error) {
			error.printStackTrace();
			mBookLoginStateChanged.onLoginError(error.getMessage());
		} 
	}
	
	
	private class OnFaceBookShareCallBackListener implements FacebookCallback<Sharer.Result> {

		@Override
		public void onSuccess(Sharer.Result result) {
			if (mShareStateListener != null) {
				mShareStateListener.onShareSuccess();
			}
		}

		@Override
		public void onCancel() {
			if (mShareStateListener != null) {
				mShareStateListener.onShareCancel();
			}
		}

		@Override
		public void onError(FacebookException error) {
			if (mShareStateListener != null) {
				mShareStateListener.onShareError(error.getMessage());
			}
		}
	}

	private void fetchUserInfo(AccessToken accessToken) {
		Bundle param = new Bundle();
		// Requests only email and name; the Graph me request returns id as well.
		param.putString("fields", "email,name");
		GraphRequest request = GraphRequest.newMeRequest(accessToken, param,
		        new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object,
							GraphResponse response) {
						try {
							if (response.getError() != null) {
								mBookLoginStateChanged.onLoginError(response.getError().getErrorMessage());
        					} else if (response.getConnection().getResponseCode() == 200) {
        						FacebookUser user =	new FacebookUser();
        						user.setUserId(object.getString("id"));
        						user.setUserName(object.getString("name"));
        						// getString throws if email is absent from the response, so the
        						// catch below reports the login as an error.
        						user.setEmail(object.getString("email"));
        						mBookLoginStateChanged.onLoginSuccess(user);
        					}
						} catch (Exception e) {
							mBookLoginStateChanged.onLoginError(e.getMessage());
						}
					}
		        });
		request.executeAsync();
	}

}

/*
 * Static front for the shared FaceBookUtil. Each method loads the activity, views, content and
 * listeners into it and then triggers the matching action, so a screen needs only one call.
 * initialize must run first, because the other methods use fbUtil without a null check; only
 * onActivityResult and OnDestory tolerate it being unset.
 */
package com.taltador.android.qis.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

public class FacebookManager {
	private static FaceBookUtil fbUtil = null;
	
	public static void initialize(Context context) {
		// Only fetches the shared instance, which keeps its state between screens.
		fbUtil = FaceBookUtil.getInstance();
	}
	
	/**
	 * arrarPermission is a single permission name; a blank value gives public_profile and email.
	 */
	public static void setFaceBookLoginParams(Activity activity,View loginButton,String arrarPermission,LogInStateListener loginstateListener){
		fbUtil.setFaceBookContextActivity(activity);
		fbUtil.setFaceBookLoginButton(loginButton);
		fbUtil.setFaceBookReadPermission(arrarPermission);
		fbUtil.setOnFaceBookLoginStateListener(loginstateListener);
		fbUtil.open();
	}
	
	public static void setFacebookShareParams(Activity activity,View shareButton,String title,String desc,String img,String link,ShareStateListener listener){
		System.out.println("=====fb=====setFacebookShareParams======"+title+","+desc+","+img+","+link);
		fbUtil.setFaceBookContextActivity(activity);
		fbUtil.setShareClickView(shareButton);
		fbUtil.setShareLinkContent(title,desc,img,link);
		fbUtil.setShareStateListener(listener);
		fbUtil.share();
	}
	
	

	
	/**
	 * Goes through open, so any login button stored earlier is bound again along with the logout
	 * button.
	 */
	public static void setFaceBookLogOutParams(Activity activity,View logoutButton,LogOutStateListener logOutStateListener){
		fbUtil.setFaceBookContextActivity(activity);
		fbUtil.setFaceBookLogOutButton(logoutButton);
		fbUtil.setOnFaceBookLogOutListener(logOutStateListener);
		fbUtil.open();
	}

	
	public static void shareDirect(Activity activity,String title,String desc,String img,String link,ShareStateListener listener){
		System.out.println("=====fb=====shareDirect======"+title+","+desc+","+img+","+link);
		
		fbUtil.setFaceBookContextActivity(activity);
		fbUtil.setShareLinkContent(title,desc,img,link);
		fbUtil.setShareStateListener(listener);
		fbUtil.shareDirect();
	}
	

	
	public static void logOutDirect(Activity activity,LogOutStateListener logOutStateListener){
		fbUtil.setFaceBookContextActivity(activity);
		fbUtil.setOnFaceBookLogOutListener(logOutStateListener);
		fbUtil.logOutDirect();
	}
	
	/**
	 * The host activity's onActivityResult must call this for login and share results to reach the
	 * listeners.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(fbUtil!=null){
			fbUtil.onActivityResult(requestCode,resultCode,data);
		}
	}
	
	public static void OnDestory() {
		if(fbUtil!=null){
			fbUtil.OnDestory();
		}
	}		
}

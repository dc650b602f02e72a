package com.taltador.android.qis.utils;

/**
 * String status values are compared as exact text, so they must stay as written.
 */
public class SmsAuthConst {
	/**
	 * get permssion to add store 
	 * */
	public final static String GET_APPROVED = "approved";
	public final static String GET_PENDING = "pending";
	public final static String GET_PENDING_APPROVAL = "pending_approva";
	public final static String GET_REFUSE = "refuse";
	/**
	 * phone authentication status
	 */
	public final static String PHONE_AUTH_TRUE="true";
	public final static String PHONE_AUTH_FALSE="false";
	/**
	 * status ""
	 */
	public final static String GET_NONE = "";
	/**
	 * the type of activity where go to SmsAuthActivity
	 */
	public final static int TYPE_FROM_SIGNIN = 1;
	/**
	 * Passed as mType to gotoSmsAuthActivity and gotoHBCActivity.
	 */
	public final static int TYPE_FROM_SIGNUP = 2;
	public final static int TYPE_FROM_PROFILE_MENU = 3;
	public final static int TYPE_FROM_SIGNIN_FB_FIRST = 4;
	public final static int TYPE_FROM_EDIT_PROFILE =5;
	
	/**
	 * the type of finish sms activity
	 */
	public final static int RESULT_DONE = 519;
	/**
	 * Result codes, separate from the request codes 320 to 322.
	 */
	public final static int RESULT_SKIP = 711;
}

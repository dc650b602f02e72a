/*
 * Shows the signed-in user's profile screen: name and email, an edit button, a sign-out button,
 * and two menus of shortcuts to other activities. Each menu item is a display label mapped through
 * the static dynamicMenuKey table to an activity class name, which goPackage loads by reflection.
 * Which items appear depends on ServerConfig menu text, STORE_TYPE and flags on the session user,
 * and the menus are rebuilt whenever a child screen may have changed the user. Sign-out confirms
 * in a dialog, calls the server, then tears down the Facebook, session, Twitter and notification
 * state before returning home.
 */
package com.taltador.android.qis.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.desktop.R;
import com.taltador.android.qis.facebook.FacebookManager;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.CommonPageVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qis.widget.view.CommonPageListView;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qisstartup.app.Navigator;
import com.taltador.android.qis.utils.TwitterSession;
import com.taltador.android.utils.restful.HttpAssistant;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.sugree.twitter.AsyncTwitterRunner;
import com.sugree.twitter.Twitter;
import com.sugree.twitter.TwitterError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyProfileActivity extends AppActivity implements View.OnClickListener{

    /**
     * Proxy for the remote user API. Both logout and loadUser go through it, and each returned
     * operation is passed to addOperation.
     */
    private UserService userService = RESTfulClient.getInstance().getClientProxy(UserService.class);

	private TextView tvName;
	private TextView tvEmail;
    /**
     * Menu labels in display order. They are rebuilt from scratch on every initMenuListView call,
     * so earlier results never accumulate.
     */
    private List<String> goAboutOrderName;
    private List<String> goOtherName;
    /**
     * Container rows that are hidden when their list ends up with no items.
     */
    private View linMoreAboutOrder;
    private View linMoreOther;
    private CommonPageListView lvMoreAboutOrder;
    private CommonPageListView lvMoreOther;

    /**
     * setContentView has to run first, because every init method looks its views up with
     * findViewById.
     */
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_profile);
        initActionBar();
        initView();
        initMenuListView();
    }

	/**
	 * Name and email are not filled here. onResume does that, so the values also refresh after
	 * returning from another screen.
	 */
	private void initView() {
        tvName = (TextView)findViewById(R.id.tvName);
        tvEmail = (TextView)findViewById(R.id.tvEmail);

        findViewById(R.id.btnProfileSignOut).setOnClickListener(this);
        findViewById(R.id.btnEditProfile).setOnClickListener(this);
    }

    private void initMenuListView(){
        linMoreAboutOrder = findViewById(R.id.linMoreAboutOrder);
        linMoreOther = findViewById(R.id.linMoreOther);

        lvMoreAboutOrder = (CommonPageListView)findViewById(R.id.lvMoreAboutOrder);
        lvMoreOther = (CommonPageListView)findViewById(R.id.lvMoreOther);

        List<CommonPageVO> aboutOrderList = new ArrayList<CommonPageVO>();
        List<CommonPageVO> otherList = new ArrayList<CommonPageVO>();
        // The feature checks below are plain substring tests on the two menu names joined
        // together. For example, "homeorder" contains "order" and so enables the order-related
        // items, and "orders" would match as well.
        String homeAndMoreTxt = ServerConfig.HOME_MENU_NAME + ServerConfig.MORE_MENU_NAME;
        goAboutOrderName = new ArrayList<String>();
        goOtherName = new ArrayList<String>();
        // Store type 2 puts My Favorite Store at the head of the second menu.
        if(2==ServerConfig.STORE_TYPE){
            goOtherName.add(TYPE_FAVORITE_STORE);
        }
        // The user comes from the session, so this method shows whatever SessionManager last
        // stored. loadUser refreshes that value before calling back here.
        final UserVO user = SessionManager.getInstance(getApplicationContext()).getUser();
        if(user.isOpenSms()){//判断是否开启SMS功能
            // An unapproved user is sent to SmsAuthActivity. An approved user gets the stores
            // variant only when STORE_TYPE is 2, and otherwise no SMS item is added.
            if(!"approved".equals(user.getAuthorityStatus())){//未认证
                // Writing into the static map changes the target for every later lookup of this
                // label, in this instance and any other, until the next write.
                dynamicMenuKey.put(TYPE_SMS_AUTH,"com.taltador.android.qis.ui.SmsAuthActivity");
                goOtherName.add(TYPE_SMS_AUTH);
            }else {
                if (2 == ServerConfig.STORE_TYPE) {
                    dynamicMenuKey.put(TYPE_SMS_AUTH,"com.taltador.android.qis.ui.SmsAuthStoresActivity");
                    goOtherName.add(TYPE_SMS_AUTH);
                }
            }
        }
        if(user.isOpenHbc()){//判断是否开启Hbc功能
            // Join status 1 leads to MyHBCActivity. Any other value leads to HBCActivity, which
            // goPackage starts for a result so that the user can be reloaded afterwards.
            if(1==user.getJoinHbcStatus()){//已参加
                dynamicMenuKey.put(TYPE_MY_HBC,"com.taltador.android.qis.ui.MyHBCActivity");
                goOtherName.add(TYPE_MY_HBC);
            }else {//未参加
                dynamicMenuKey.put(TYPE_MY_HBC,"com.taltador.android.qis.ui.HBCActivity");
                goOtherName.add(TYPE_MY_HBC);
            }
        }
        // Coupons also appear when only the left home tab page name mentions "coupon".
        if(homeAndMoreTxt.contains("coupon")||ServerConfig.Home_tab_left_page_name.contains("coupon")){
            goOtherName.add(TYPE_MY_COUPONS);
        }
        if(homeAndMoreTxt.contains("loyalty")){
            goOtherName.add(TYPE_MY_LOYALTY);
        }
        if(homeAndMoreTxt.contains("rewards")){
            goOtherName.add(TYPE_MY_REWARDS);
        }
        // Change Home Store needs store type 2 and either "order" or "menu". "menu" alone does not
        // add the order-history items below.
        if(homeAndMoreTxt.contains("order")||homeAndMoreTxt.contains("menu")){
            if(2==ServerConfig.STORE_TYPE) {
                goOtherName.add(TYPE_CHANGE_HOME_STORE);
            }
        }
        if(homeAndMoreTxt.contains("order")){
            goAboutOrderName.add(TYPE_ORDER_HISTORY);
            goAboutOrderName.add(TYPE_FAVORITE_ORDERS);
        }
        // Change Password is offered only when the session was not created through Facebook
        // sign-in.
        if(!SessionManager.getInstance(this).isFbSignIn()){
            goOtherName.add(TYPE_CHANGE_PASSWORD);
        }
        // Each label becomes a CommonPageVO whose click handler captures the label and its class
        // name as they stand now. A later change to the static map does not alter items already
        // built.
        for (int i=0;i<goAboutOrderName.size();i++) {
            final String menuName = goAboutOrderName.get(i);
            if (!StringUtil.isEmpty(menuName)) {
                final String menuValue = dynamicMenuKey.get(menuName);
                if (!StringUtil.isEmpty(menuName)) {
                    aboutOrderList.add(new CommonPageVO(menuName, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goPackage(menuName, menuValue);
                        }
                    }));
                }
            }
        }
        // The whole section is hidden rather than shown empty. For example, when no menu text
        // contains "order", the order section disappears.
        if(aboutOrderList!=null&&aboutOrderList.size()>0){
            linMoreAboutOrder.setVisibility(View.VISIBLE);
            lvMoreAboutOrder.loadData(aboutOrderList);
        }else{
            linMoreAboutOrder.setVisibility(View.GONE);
        }

        // Same build as the order list, applied to the second menu.
        for (int i=0;i<goOtherName.size();i++) {
            final String menuName = goOtherName.get(i);
            if (!StringUtil.isEmpty(menuName)) {
                final String menuValue = dynamicMenuKey.get(menuName);
                if (!StringUtil.isEmpty(menuName)) {
                    otherList.add(new CommonPageVO(menuName, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goPackage(menuName, menuValue);
                        }
                    }));
                }
            }
        }
        if(otherList!=null&&otherList.size()>0){
            linMoreOther.setVisibility(View.VISIBLE);
            lvMoreOther.loadData(otherList);
        }else{
            linMoreOther.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by every instance and keyed by the visible menu label. Each value is a fully
     * qualified class name that goPackage resolves with Class.forName.
     */
    static HashMap<String,String> dynamicMenuKey = new HashMap<String, String>();
    static final String TYPE_CHANGE_PASSWORD = "Change Password";
    static final String TYPE_CHANGE_HOME_STORE = "Change Home Store";
    static final String TYPE_ORDER_HISTORY = "Order History";
    static final String TYPE_FAVORITE_ORDERS = "My Favorite Orders";
    static final String TYPE_FAVORITE_STORE = "My Favorite Store";
    static final String TYPE_SMS_AUTH = "SMS Authorization";
    static final String TYPE_MY_HBC = "My HBC";
    static final String TYPE_MY_COUPONS = "My Coupons";
    static final String TYPE_MY_LOYALTY = "My Loyalty";
    static final String TYPE_MY_REWARDS = "My Rewards";
    static{
        dynamicMenuKey.put(TYPE_CHANGE_PASSWORD,"com.taltador.android.qis.me.ChangePasswordActivity");
        dynamicMenuKey.put(TYPE_CHANGE_HOME_STORE,"com.taltador.android.qis.ChooseHomeStoresActivity");
        dynamicMenuKey.put(TYPE_ORDER_HISTORY,"com.taltador.android.qis.OrderHistoryActivity");
        dynamicMenuKey.put(TYPE_FAVORITE_ORDERS,"com.taltador.android.qis.me.FavoriteOrdersActivity");
        dynamicMenuKey.put(TYPE_FAVORITE_STORE,"com.taltador.android.qis.me.FavoriteStoresActivity");
        dynamicMenuKey.put(TYPE_SMS_AUTH,"com.taltador.android.qis.ui.SmsAuthActivity");
        dynamicMenuKey.put(TYPE_MY_HBC,"com.taltador.android.qis.ui.MyHBCActivity");
        dynamicMenuKey.put(TYPE_MY_COUPONS,"com.taltador.android.qis.MyCouponMeActivity");
        dynamicMenuKey.put(TYPE_MY_LOYALTY,"com.taltador.android.qis.qisMyLoyaltyAct");
        dynamicMenuKey.put(TYPE_MY_REWARDS,"com.taltador.android.qis.qisMyRewardAct");
    }
    /**
     * Builds an explicit Intent from the current activity and the class named in menuValue. A name
     * that does not resolve is caught and printed, and nothing is opened.
     */
    private void goPackage(String menuName,String menuValue){
        try {
            Intent intent = new Intent( App.getCurrentActivity(), Class.forName(menuValue));
            // Tells the store chooser that it was opened from this screen.
            if(TYPE_CHANGE_HOME_STORE.equals(menuName)){
                intent.putExtra("fromMyProfile",true);
            }
            // These literals must match the map values exactly. onActivityResult handles the two
            // request codes.
            if("com.taltador.android.qis.ui.SmsAuthActivity".equals(menuValue)){
                // The session user and a type value of 3 go along as extras, and the request code
                // lets onActivityResult rebuild the menu on return.
                intent.putExtra("user", SessionManager.getInstance(getApplicationContext()).getUser());
                intent.putExtra("type",3);
                startActivityForResult(intent,ResourceNavigator.REQUEST_SMS_AUTH_CODE);
            }else if("com.taltador.android.qis.ui.HBCActivity".equals(menuValue)){
                intent.putExtra("user", SessionManager.getInstance(getApplicationContext()).getUser());
                intent.putExtra("type",3);
                startActivityForResult(intent,ResourceNavigator.REQUEST_HBC_CODE);
            }else{
                startActivity(intent);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The action-bar back arrow behaves exactly like the back key.
     */
    private void initActionBar(){
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backKeyCallBack();
            }
        });
    }

    /**
     * Simply closes this screen. signOut also calls it, just before navigating home.
     */
    @Override
    protected void backKeyCallBack() {
        finish();
    }

    private void initData() {
        tvName.setText(SessionManager.getInstance(this).getNickname());
        tvEmail.setText(SessionManager.getInstance(this).getEmail());
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    /**
     * The edit button goes through Navigator. Its result returns with
     * Navigator.REQUEST_EDIT_PROFILE.
     */
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btnEditProfile){
            Navigator.goToEditProfileActivity();
	    }else if(v.getId()==R.id.btnProfileSignOut){
            alertSignOut();
        }
	}

	/**
	 * The user must confirm before anything happens. The network is checked only after confirming,
	 * so offline users get a toast and no request is sent.
	 */
	@SuppressWarnings("deprecation")
	private void alertSignOut() {
        new SweetAlertDialog(this)
                .setTitleText("Sign Out")
                .setContentText(getString(R.string.alertSignOut))
                .setCancelText(getString(R.string.btnCancel))
                .showCancelButton(true)
                .setConfirmText(getString(R.string.btnOK))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        if (!HttpAssistant.isNetworkAvailable(MyProfileActivity.this)) {
                            App.toastNetworkNotAvailable();
                        }else{
                            signOut();
                        }
                    }
                })
                .show();
    }

    /**
     * A progress indicator stays up until the server answers. Either callback closes it.
     */
    private void signOut(){
        showProgress("Signing out");
        addOperation(userService.logout(SessionManager.getInstance(getApplicationContext()).getLogId(), new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                // When SsoCheckUtil flags the result as a login from another phone, this callback
                // does nothing further. Otherwise a failed response only shows its description.
                if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                    Response response = Response.parse(result);
                    if (!response.isSuccess()) {
                        toast(response.getRespDesc());
                    } else {
                        // Teardown order: Facebook sign-out, clearing the session, Twitter logout,
                        // clearing notifications, then closing this screen and opening home.
                        FacebookManager.initialize(MyProfileActivity.this);
                        FacebookManager.logOutDirect(MyProfileActivity.this, null);
                        endApp("");
                        twitterLogout("");
                        NotifyHelper.clearWhenLogoOut();
                        backKeyCallBack();
                        BaseNavigator.goToHomeActivity();
                    }
                }
            }

            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                logError("Logout failed", ex);
                App.toastNetworkError();
            }
        }));
    }

    /**
     * When a stored Twitter session can be restored, it is cleared locally and then logged out
     * asynchronously, and the listener finishes with endApp. When nothing is restored, endApp runs
     * at once.
     */
    private void twitterLogout(String fbMessage){
        Twitter tw = new Twitter(R.drawable.icon_twitter);
        if(TwitterSession.restore(tw, this)) {
            TwitterSession.clear(this);
            AsyncTwitterRunner twitterRunner = new AsyncTwitterRunner(tw);
            twitterRunner.logout(this, new TwitterLogoutListener());
        } else
            endApp(fbMessage);
    }

    /**
     * Closes the progress indicator and clears the stored session. During one sign-out it runs
     * from signOut and again from a Twitter path.
     */
    private void endApp(String message) {
        closeProgress();
        SessionManager.getInstance(getApplicationContext()).clear(getApplicationContext());
    }

    /**
     * Uses whichever activity is current as the Intent's context, so callers need no Context of
     * their own.
     */
    public static Intent createIntent(){
		Intent intent = new Intent( App.getCurrentActivity(), MyProfileActivity.class);
		return intent;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from SMS authorization only rebuilds the menu from the stored user. HBC first
        // reloads the user from the server, and profile editing does so only on RESULT_OK.
        if(requestCode==ResourceNavigator.REQUEST_SMS_AUTH_CODE) {
            initMenuListView();
        } else if(requestCode == Navigator.REQUEST_EDIT_PROFILE && resultCode == Activity.RESULT_OK){
            loadUser();
        }else if(requestCode==ResourceNavigator.REQUEST_HBC_CODE) {//Hbc页面返回后重新加载用户
            loadUser();
        }
    }

    /**
     * Fetches the user by the device's MAC address, as reported by ServerConfig, and then
     * refreshes the stored profile and menus.
     */
    private void loadUser() {
        showProgress("Loading");
        addOperation(userService.loadUser(ServerConfig.getMacAddress(this), new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                    UserVO user = UserVO.parse(result);
                    if (user.isSuccess()) {
                        // The Profile and the session are updated before initMenuListView runs,
                        // because the menu build reads the user back from SessionManager.
                        saveTodayUpdateUser();
                        Profile.getInstance(MyProfileActivity.this).setUserId(user.getId());
                        Profile.getInstance(MyProfileActivity.this).setEmail(user.getEmail());
                        Profile.getInstance(MyProfileActivity.this).save();
                        SessionManager.getInstance(MyProfileActivity.this).init(user);
                        initMenuListView();
                    } else {
                        toast(user.getRespDesc());
                    }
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
     * Every outcome, success or any of the four error kinds, ends in endApp. The local session is
     * therefore cleared whether or not Twitter accepted the logout.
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

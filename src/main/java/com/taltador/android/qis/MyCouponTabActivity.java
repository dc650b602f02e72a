/*
 * Hosts two tabs, a coupon list and the user's own coupons, and switches them from a two-button
 * radio group; the tab indicators themselves get empty labels. Selecting the right button checks
 * the session first. If signed in, the second tab is shown; if not, sign-in is launched with
 * request code 1005, and a successful result from it shows that tab. Returning to the screen while
 * signed out falls back to the first tab, and results with code 3001 are passed on to the activity
 * inside the current tab.
 */
package com.taltador.android.qis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TabHost;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppTabActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.coupon.R;
import com.taltador.android.qiscoupon.OnTabActivityResultListener;

public class MyCouponTabActivity extends AppTabActivity implements OnCheckedChangeListener {

    private TabHost tabHost;
    private RadioGroup rgCoupon;
    private RadioButton rbCoupon, rbMyCoupon;
    private static final String EXTRA_TAB_INDEX = "extra_tab_index";
    private static final int REQUEST_CODE_SIGN = 1005;
    public static final int TAB_INDEX_COUPON = 0;
    /**
     * initTab handles this value the same way as any unknown index: both select the right-hand
     * button. The value is never used as a position in the TabHost.
     */
    public static final int TAB_INDEX_MY_COUPON = 2;
    private int tabIndex;
    /**
     * Set when the right button starts a sign-in check and cleared only when the left button is
     * checked. Until the user goes back to the first tab, repeated right-selection events don't
     * run checkSignIn again.
     */
    private boolean locked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_base_view);

        tabIndex = getIntent().getIntExtra(EXTRA_TAB_INDEX, TAB_INDEX_COUPON);
        tabHost = getTabHost();
        tabHost.addTab(tabHost
                .newTabSpec("tab1")
                .setIndicator("")
                .setContent(
                        new Intent(this, CouponActivity.class)));
        tabHost.addTab(tabHost
                .newTabSpec("tab2")
                .setIndicator("")
                .setContent(
                        new Intent(this, MyCouponActivity.class)));
        initView();
    }

    private void initView() {
        rgCoupon = (RadioGroup) findViewById(R.id.rgTabGroup);
        rbCoupon = (RadioButton) findViewById(R.id.rbTabLeft);
        rbMyCoupon = (RadioButton) findViewById(R.id.rbTabRight);
        rbCoupon.setText(R.string.titleCoupon);
        rbMyCoupon.setText(R.string.titleMyCoupon);
        // The listener is registered before initTab, so the initial check goes through
        // onCheckedChanged. Even a starting My Coupon selection therefore passes the sign-in
        // check.
        rgCoupon.setOnCheckedChangeListener(this);
        initTab();
    }

    private void initTab() {
        switch (tabIndex) {
            case TAB_INDEX_COUPON:
                rgCoupon.check(R.id.rbTabLeft);
                break;
            case TAB_INDEX_MY_COUPON:
            default:
                rgCoupon.check(R.id.rbTabRight);
                break;
        }
    }

    private void checkSignIn() {
        if (SessionManager.getInstance(this).isLogin()) {
            tabHost.setCurrentTabByTag("tab2");
        } else {
            BaseNavigator.goToSignInActivity(REQUEST_CODE_SIGN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers a user who left sign-in without logging in, which leaves the right button
        // checked. This puts the UI back on the first tab and, through onCheckedChanged, clears
        // locked.
        if (!SessionManager.getInstance(this).isLogin()) {
            cancelTab();
        }
    }

    private void cancelTab() {
        rgCoupon.check(R.id.rbTabLeft);
        tabHost.setCurrentTabByTag("tab1");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity;
        switch (requestCode) {
            case REQUEST_CODE_SIGN:
                if (Activity.RESULT_OK == resultCode) {
                    tabHost.setCurrentTabByTag("tab2");
                }
                break;
            // Forward the result to the activity shown in the current tab
            case 3001:
                // getLocalActivityManager tracks the activities embedded in the tabs. The result
                // reaches the current one only if it implements OnTabActivityResultListener;
                // otherwise it is dropped.
                activity = getLocalActivityManager().getCurrentActivity();
                if (activity instanceof OnTabActivityResultListener) {
                    ((OnTabActivityResultListener) activity).onTabActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rbTabRight) {
            if (!locked) {
                locked = true;
                checkSignIn();
            }
        } else {
            locked = false;
            tabHost.setCurrentTabByTag("tab1");
        }
    }

    @Override
    protected void backKeyCallBack() {
        finish();
    }

    public static Intent createIntent(int tabIndex) {
        Intent intent = new Intent(App.getCurrentActivity(), MyCouponTabActivity.class);
        intent.putExtra(MyCouponTabActivity.EXTRA_TAB_INDEX, tabIndex);
        return intent;
    }
}

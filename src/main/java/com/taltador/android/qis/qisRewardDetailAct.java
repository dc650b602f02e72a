/*
 * Shows one reward fetched by its id and lets a signed-in user exchange points for it. onCreate
 * reads the id from the launching intent, binds the views and then requests the detail. The
 * success callback stores the parsed reward in mReward and only then wires the tab group and
 * buttons, so every handler that reads mReward runs after it is set. An exchange goes through a
 * confirm dialog, then a login check, then a branch on reward type: type 1 posts the exchange at
 * once, while type 2 first asks for a delivery address. The sign-in and address screens report
 * back through onActivityResult, which picks the same flow up again.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.rewards.R;
import com.taltador.android.qis.service.RewardsService;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.DeliveryAddressVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.RewardVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

/**
 * 类功能描述: Reward详情页
 * <p/>
 */
public class qisRewardDetailAct extends
        AppActivity implements RadioGroup.OnCheckedChangeListener,
        View.OnClickListener {

    /**
     * Proxy for the rewards endpoints, taken from the shared RESTfulClient instance and used for
     * both the detail load and the exchange.
     */
    private RewardsService rewardsService = RESTfulClient
            .getInstance().getClientProxy(RewardsService.class);

    /**
     * Intent extra key written by createIntent and read in onCreate, so both sides must use this
     * constant.
     */
    private static final String EXTRA_REWARD_ID = "extra_reward_id";

    /**
     * Request code for the delivery-address screen started in checkType; onActivityResult matches
     * on it to continue the exchange with the chosen address.
     */
    private static final int REQUEST_CHOOSE_DELIVERY_ADDRESS = 92;

    // reward标题
    private TextView tvRewardTitle;

    // rewards图标
    private ImageView ivLogo;

    // 折扣
    private TextView tvDiscount;

    // 有效期
    private TextView tvOfferValid;

    // description内容
    private TextView tvContent;

    // tab栏，切换description，fineprint，disclaimer

    private RadioGroup rgDesc;

    // 有效期栏
    private View linOfferValid;

    // tab切换的指示条
    private View viewRewardTabCursor1;

    private View viewRewardTabCursor2;

    private View viewRewardTabCursor3;


    private TextView tvRewardsPoints;

    private TextView tvRewardsPoints2;

    // 立即交换按钮
    private Button btnExchange;

    private View linDiscount;

    /**
     * Null until the detail call succeeds; initData sets it before attaching any listener that
     * dereferences it.
     */
    private RewardVO mReward = null;

    /**
     * Reward id from the launching intent, sent unchanged with both the detail and the exchange
     * requests; it is null if the extra was not supplied.
     */
    private String rewardId;

    // 所参与的店
    private View linParticipatingStores;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_rewards_details);
        rewardId = getIntent().getStringExtra(EXTRA_REWARD_ID);
        initActionBar();
        // Views must be bound before loadData runs, because its success callback writes into them.
        initView();
        loadData();
    }

    @Override
    protected void backKeyCallBack() {
        finish();
    }

    private void initView() {

        tvRewardTitle = (TextView) findViewById(R.id.tvRewardTitle);

        tvDiscount = (TextView) findViewById(R.id.tvDiscount);


        tvOfferValid = (TextView) findViewById(R.id.tvOfferValid);

        tvContent = (TextView) findViewById(R.id.tvContent);

        tvRewardsPoints = (TextView) findViewById(R.id.tvRewardsPoints);

        tvRewardsPoints2 = (TextView) findViewById(R.id.tvRewardsPoints2);

        linOfferValid = findViewById(R.id.linOfferValid);

        linDiscount = findViewById(R.id.linDiscount);

        ivLogo = (ImageView) findViewById(R.id.ivLogo);

        btnExchange = (Button) findViewById(R.id.btnExchange);

        rgDesc = (RadioGroup) findViewById(R.id.rgDesc);

        linParticipatingStores = findViewById(R.id.linParticipatingStores);

        viewRewardTabCursor1 = findViewById(R.id.viewRewardTabCursor1);
        viewRewardTabCursor2 = findViewById(R.id.viewRewardTabCursor2);
        viewRewardTabCursor3 = findViewById(R.id.viewRewardTabCursor3);
    }

    private void loadData() {
        // Both callback branches close this progress indicator, so every outcome of the request
        // dismisses it.
        showWaitingProgress();

        addOperation(rewardsService.rewardDetail(rewardId,
                new AsyncCallback() {

                    @Override
                    public void success(Object result, Object id) {
                        closeProgress();
                        // When the server reports the account as signed in on another phone,
                        // nothing is parsed or shown here.
                        if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                            RewardVO reward = RewardVO
                                    .parseDetail(result);
                            if (reward.isSuccess()) {
                                initData(reward);
                            } else {
                                // A reply that parses but is unsuccessful only shows the server's
                                // description; the screen stays unpopulated and its tabs and
                                // buttons get no listeners.
                                toast(reward.getRespDesc());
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

    private void initData(RewardVO reward) {
        mReward = reward;

        // coins展示部分
        switch (mReward.getType()) {
            // Type 1 shows the validity period, the discount and the first points view; type 2
            // hides those rows and uses the second points view. Any other type matches neither
            // case, so these rows keep their layout visibility.
            case 1:

                linOfferValid.setVisibility(View.VISIBLE);
                linDiscount.setVisibility(View.VISIBLE);
                tvRewardsPoints.setVisibility(View.VISIBLE);
                tvRewardsPoints2.setVisibility(View.GONE);

                // 折扣
                tvDiscount.setText(mReward.getDiscountInfo());

                // 优惠时间
                tvOfferValid.setText(getString(R.string.tvOfferValidValue, mReward.getValidBeginDate(), mReward
                        .getValidEndDate()));

                // 积分兑换
                tvRewardsPoints.setText(mReward.getPoints()
                        + "");
                break;
            case 2:
                linOfferValid.setVisibility(View.GONE);
                linDiscount.setVisibility(View.GONE);
                tvRewardsPoints.setVisibility(View.GONE);
                tvRewardsPoints2.setVisibility(View.VISIBLE);

                // 积分兑换
                tvRewardsPoints2.setText(mReward.getPoints()
                        + "");

                break;
        }
        tvRewardTitle.setText(mReward.getRewardName());

        String logo = mReward.getLogoUrl();
        if (!StringTools.isEmpty(logo)) {
            // The image request is skipped for an empty URL, which leaves ivLogo as the layout
            // draws it.
            loadImage(mReward.getLogoUrl(), ivLogo);
        }

        // The listener is attached before check, so selecting the description tab goes through
        // onCheckedChanged, which fills tvContent and highlights the first cursor.
        rgDesc.setOnCheckedChangeListener(this);
        btnExchange.setOnClickListener(this);
        rgDesc.check(R.id.rbDesc);

        // The stores row is shown and made clickable only when ServerConfig.STORE_TYPE is not 1
        // and the reward is not type 2; otherwise it is hidden and gets no click listener.
        if(1 != ServerConfig.STORE_TYPE && mReward.getType() != 2) {
            // 所参与的店
            linParticipatingStores.setVisibility(View.VISIBLE);
            linParticipatingStores.setOnClickListener(this);
        }else {
            linParticipatingStores.setVisibility(View.GONE);
        }
    }

    private void initActionBar() {
        setBarBackOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                backKeyCallBack();
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each tab puts its own text into the shared tvContent and colours its own cursor bar, and
        // resource id 0 clears the background of the other two, so one bar is highlighted at a
        // time.
        if (checkedId == R.id.rbDesc) {
            tvContent.setText(mReward.getDescription());
            viewRewardTabCursor1.setBackgroundResource(R.color.system_sign_in_bg_color_normal);
            viewRewardTabCursor2.setBackgroundResource(0);
            viewRewardTabCursor3.setBackgroundResource(0);
        } else if (checkedId == R.id.rbFinePrint) {
            tvContent.setText(mReward.getFinePrint());
            viewRewardTabCursor2.setBackgroundResource(R.color.system_sign_in_bg_color_normal);
            viewRewardTabCursor1.setBackgroundResource(0);
            viewRewardTabCursor3.setBackgroundResource(0);
        } else if (checkedId == R.id.rbDisclaimer) {
            tvContent.setText(mReward.getDisclaimer());
            viewRewardTabCursor3.setBackgroundResource(R.color.system_sign_in_bg_color_normal);
            viewRewardTabCursor2.setBackgroundResource(0);
            viewRewardTabCursor1.setBackgroundResource(0);
        }
    }

    @Override
    public void onClick(View v) {
        // Both views get this listener only in initData, so mReward is already set when either
        // click arrives.
        if (v.getId() == R.id.btnExchange) {
            alertExchange();
        } else if(v.getId() == R.id.linParticipatingStores) {
            ResourceNavigator.gotoParticipatingStoresActivity(this, mReward.getRelatedId());
        }
    }

    private void alertExchange() {
        // The prompt is formatted with the reward's points; only the confirm button has a listener
        // here, and it continues to checkLogin.
        App.buildSweetDialog()
                .setContentText(
                        getString(R.string.alertExchangeCoins,
                                mReward.getPoints())).setCancelText(getString(R.string.btnNo))
                .showCancelButton(true).setConfirmText(getString(R.string.btnYes))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        checkLogin();
                    }
                }).show();
    }

    private void checkLogin() {
        // A signed-out user is sent to sign in with request code 12010, and onActivityResult calls
        // checkType on RESULT_OK, so the exchange continues without the dialog being shown again.
        if (SessionManager.getInstance(this).isLogin()) {

            checkType();

        } else {
            BaseNavigator
                    .goToSignInActivity(12010);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void checkType() {
        switch (mReward.getType()) {
            // Type 1 needs no address, so an empty address id is sent; type 2 waits for the
            // address screen to return under REQUEST_CHOOSE_DELIVERY_ADDRESS. Any other type does
            // nothing.
            case 1:

                exchangeReward("");

                break;
            case 2:
                //实物类型，则跳转到交换物品填写地址界面
                ResourceNavigator.gotoDeliveryAddressAct(null, REQUEST_CHOOSE_DELIVERY_ADDRESS);
                break;
        }
    }

    private void exchangeReward(String addressId) {
        showWaitingProgress();

        addOperation(rewardsService.exchange(rewardId, addressId, new AsyncCallback() {

            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                    Response response = Response.parse(result);
                    // The server's description is shown whether or not the exchange succeeded.
                    toast(response.getRespDesc());
                    if (response.isSuccess()) {
                        // The "points" param is unboxed as a Long, narrowed to int and stored with
                        // setPoints, then the session is saved before the screen closes; for
                        // example, a reply of 1250 sets the session points to 1250.
                        long points = (Long) response.getParam("points");
                        SessionManager.getInstance(qisRewardDetailAct.this)
                                .setPoints((int) points);
                        SessionManager.getInstance(qisRewardDetailAct.this).save(qisRewardDetailAct.this);

                        // After a successful exchange the activity finishes through the same path
                        // as the back button.
                        backKeyCallBack();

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

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHOOSE_DELIVERY_ADDRESS:
                // A cancelled or empty result leaves the exchange undone; otherwise the chosen
                // address arrives as a serialized DeliveryAddressVO under "deliveryAddressVO".
                if (RESULT_OK == resultCode && data != null) {
                    DeliveryAddressVO vo = (DeliveryAddressVO) data
                            .getSerializableExtra("deliveryAddressVO");
                    exchangeReward(vo.getAddressId());
                }
                break;
            // 12010 matches the code passed to goToSignInActivity in checkLogin, and the two must
            // stay equal.
            case 12010:
                if (RESULT_OK == resultCode) {
                    // 重新提交申请任务
                    checkType();
                }
                break;
        }

    }

    public static Intent createIntent(String rewardId) {
        // The intent is built against whatever activity App reports as current, and it carries
        // only the reward id.
        Intent intent = new Intent(App.getCurrentActivity(),
                qisRewardDetailAct.class);
        intent.putExtra(EXTRA_REWARD_ID, rewardId);
        return intent;
    }
}

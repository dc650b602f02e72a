/*
 * Shows the items of one promotion for a store, with a countdown to the promotion's end, and lets
 * the user open an item or add it to the cart. onCreate binds the views and adapter first, then
 * reads the launch extras and calls reload. reload fills the shared page of PromotionItemVo
 * entries, picks a countdown format and refreshes the list. Adding to the cart is two server calls
 * in order: checkAddToCart runs a pre-check, and upload then adds the item and opens the shopping
 * cart.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;
import cn.iwgang.countdownview.DynamicConfig;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.OrderNavigator;
import com.taltador.android.qis.service.MenuService;
import com.taltador.android.qis.utils.ImageSize;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.PromotionItemVo;
import com.taltador.android.qis.vo.PromotionVo;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qis.widget.view.TitleBar;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.util.Calendar;
import java.util.TimeZone;

public class SaleItemsActivity extends AppActivity {

    /**
     * Extra keys shared by createIntent and initData; both must use the same keys or initData
     * reads null or 0.
     */
    private static final String EXTRA_PROMOTION_ID = "promotionId";
    private static final String EXTRA_STORE_ID = "storeId";
    private static final String EXTRA_STOREPRODUCT_ID = "storeProductId";
    /**
     * Proxy for the REST calls used here: getPromotionList, addToCartFirst and addtocart.
     */
    private MenuService service = RESTfulClient.getInstance().getClientProxy(MenuService.class);

    private String promotionId; //优惠id
    private String storeId;     //商店id
    private long storeProductId;//优惠商品id

    private TitleBar pageHeader;
    //优惠截止时间
    private LinearLayout layoutPromotionInfo;
    //优惠商品名称
    private TextView tvPromotionName;
    //倒计时
    private CountdownView cvCountdown;
    //优惠商品
    private ListView listviewPromotion;
    //优惠商品适配器
    private SimpleListAdapter<PromotionItemVo> mAdapter;
    /**
     * Single backing page for the list; reload replaces its entries and mAdapter renders them.
     */
    private Page<PromotionItemVo> mPromotionItemVoPage = new Page<>();


    /**
     * @param promotionId 参加优惠的id
     * @param storeId     店铺id
     * @param storeProductId Id of the promotional item to be selected
     */
    public static Intent createIntent(String promotionId,String storeId,long storeProductId) {
        // The intent is built from App.getCurrentActivity(), so callers need no Context of their
        // own.
        Intent intent = new Intent(App.getCurrentActivity(), SaleItemsActivity.class);
        intent.putExtra(EXTRA_PROMOTION_ID, promotionId);
        intent.putExtra(EXTRA_STORE_ID, storeId);
        intent.putExtra(EXTRA_STOREPRODUCT_ID, storeProductId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_items);

        // initView must run before initData, because reload's callback writes to tvPromotionName,
        // cvCountdown and mAdapter.
        initActionBar();
        initView();
        initData();
    }

    private void initActionBar() {
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backKeyCallBack();
            }
        });
    }

    private void initData() {
        promotionId = getIntent().getStringExtra(EXTRA_PROMOTION_ID);
        storeId = getIntent().getStringExtra(EXTRA_STORE_ID);
        // A missing product id extra reads as 0, and that 0 is passed on unchanged to
        // getPromotionList.
        storeProductId = getIntent().getLongExtra(EXTRA_STOREPRODUCT_ID, 0);
        reload();
    }


    private void initView() {
        pageHeader = (TitleBar) findViewById(R.id.pageHeader);
        layoutPromotionInfo = (LinearLayout) findViewById(R.id.layout_promotion_info);
        tvPromotionName = (TextView) findViewById(R.id.tv_promotion_name);
        cvCountdown = (CountdownView) findViewById(R.id.cv_countdown);
        listviewPromotion = (ListView) findViewById(R.id.listview_promotion);

        initAdapter();
    }

    private void initAdapter() {
        // Each row reuses the menu item layout. Every view's visibility and text is set in both
        // branches below, because a recycled convertView still holds the previous row's state.
        mAdapter = new SimpleListAdapter<PromotionItemVo>(mPromotionItemVoPage.getEntries(), new ListViewCreator<PromotionItemVo>() {
            @Override
            public View createView(final PromotionItemVo entry, View convertView, int position) {
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_menu, null);
                }
                ImageView ivMenuLogo = (ImageView) convertView.findViewById(R.id.ivMenuLogo);
                ImageView imvMenuOnsale = (ImageView) convertView.findViewById(R.id.imvMenuOnsale);
                TextView tvMenuName = (TextView) convertView.findViewById(R.id.tvMenuName);
                TextView tvMenuPrice = (TextView) convertView.findViewById(R.id.tvMenuPrice);
                RelativeLayout relDiscountPrice = (RelativeLayout) convertView.findViewById(R.id.relDiscountPrice);
                TextView tvDiscountPrice = (TextView) convertView.findViewById(R.id.tvDiscountPrice);
                ImageView view = (ImageView) convertView.findViewById(R.id.ivRecommended);
                Button imvcFoodType = (Button) convertView.findViewById(R.id.imvcFoodType);
                ImageView vArrow = (ImageView) convertView.findViewById(R.id.vArrow);
                ImageView vAddToCart = (ImageView) convertView.findViewById(R.id.vAddToCart);
                View vDiv = convertView.findViewById(R.id.vDiv);

                tvMenuName.setText(entry.getName());
                if (StringTools.isEmpty(entry.getLogoUrl())) {
                    ivMenuLogo.setImageResource(R.drawable.no_image);
                } else {
                    // Logos are loaded at a requested size of 128 by 128; entries without a URL
                    // get the placeholder image.
                    loadImageSimpleTarget(entry.getLogoUrl(), ivMenuLogo, new ImageSize(128, 128));
                }

                if (StringTools.isEmpty(entry.getCategoryTimeName())) {
                    imvcFoodType.setVisibility(View.GONE);
                } else {
                    imvcFoodType.setVisibility(View.VISIBLE);
                    imvcFoodType.setText(entry.getCategoryTimeName());
                }

                // With a discount, the main price text shows the discount price and the side text
                // shows the display price. Example: display "10.00" and discount "8.00" put "8.00"
                // in tvMenuPrice and "10.00" in the visible discount block. Without a discount,
                // the block is hidden and only the display price shows.
                if (!StringUtil.isEmpty(entry.getDiscountPrice())) {
                    tvDiscountPrice.setText(entry.getDisplayPrice());
                    tvMenuPrice.setText(entry.getDiscountPrice());
                    relDiscountPrice.setVisibility(View.VISIBLE);
                } else {
                    tvDiscountPrice.setText("");
                    tvMenuPrice.setText(entry.getDisplayPrice());
                    relDiscountPrice.setVisibility(View.GONE);
                }

                if (!StringUtil.isEmpty(entry.getPromotionId())) {
                    imvMenuOnsale.setVisibility(View.VISIBLE);
                } else {
                    imvMenuOnsale.setVisibility(View.GONE);
                }

                // Only a value of exactly 1 shows the cart button; any other value shows the
                // arrow, and the whole-row click is then the only action.
                if (entry.getCanDirectAddToCar() == 1) {
                    vAddToCart.setVisibility(View.VISIBLE);
                    vArrow.setVisibility(View.GONE);
                    vAddToCart.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                           checkAddToCart(entry);
                        }
                    });
                } else {
                    vAddToCart.setVisibility(View.GONE);
                    vArrow.setVisibility(View.VISIBLE);
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any orderFlow other than 21 sends isEntree 0 to the ordinary item detail
                        // and 1 to the set-meal screen. Other isEntree values do nothing on click.
                        // An orderFlow of 21 goes to the pizza detail screen.
                        if (entry.getOrderFlow() != 21) {
                            if (entry.getIsEntree() == 0) {/*普通商品*/
                                OrderNavigator.goToMenuDetailsActivity(entry.getProductId(),false);
                            } else if (entry.getIsEntree() == 1) {/*套餐*/
                                OrderNavigator.goToFillItActivity(entry.getProductId(),"",1,0);
                            }
                        } else {
                            OrderNavigator.goToPizzaMenuDetailsActivity(entry.getProductId(), "");
                        }
                    }
                });
                return convertView;
            }
        });
        listviewPromotion.setAdapter(mAdapter);

    }

    /**
     * Second step of adding to the cart: adds quantity 1 of the product. Unless the session check
     * flags the response, it toasts the server's description and opens the shopping cart. That
     * happens whatever the response's success flag.
     */
    private void upload(PromotionItemVo entry) {
        showWaitingProgress();
        addOperation(service.addtocart(entry.getProductId(), 1, "", "", false, new AsyncCallback() {
            @Override
            public void success(Object rs, Object callbackInfo) {
                closeProgress();
                if (!SsoCheckUtil.isLoginOtherPhone(rs)) {
                    Response response = Response.parse(rs);
                    toast(response.getRespDesc());
                    Intent intent = ShoppingCartActivity.createIntent();
                    startActivity(intent);
                }
            }

            @Override
            public void error(Exception ex, Object callbackInfo) {
                closeProgress();
                toast(getString(R.string.network_not_available));
            }
        }));
    }

    /**
     * First step of adding to the cart: asks the server whether this product can be added for
     * storeId. On success it goes straight to upload. Otherwise it shows the server's message in a
     * yes/no dialog, and only Yes calls upload, so the user confirms before the add goes through.
     */
    protected void checkAddToCart(final PromotionItemVo promotionItemVo ) {
        showWaitingProgress();
        addOperation(service.addToCartFirst(storeId, promotionItemVo.getProductId(), new AsyncCallback() {
            @Override
            public void success(Object rs, Object callbackInfo) {
                closeProgress();
                if (!SsoCheckUtil.isLoginOtherPhone(rs)) {
                    Response rs1 = Response.parse(rs);
                    if (rs1.isSuccess()) {
                        upload(promotionItemVo);
                    } else {
                        App.buildSweetDialog().setContentText(rs1.getRespDesc()).setCancelText(getString(R.string.btnNo)).showCancelButton(true).setConfirmText(getString(R.string.btnYes)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                upload(promotionItemVo);
                            }
                        }).show();
                    }
                }
            }

            @Override
            public void error(Exception ex, Object callbackInfo) {
                closeProgress();
                // Network failure here uses App's shared toast. No add is attempted after a
                // failure.
                App.toastNetworkError();
            }
        }));
    }


    @Override
    protected void backKeyCallBack() {
        // Both the title bar back button and the promotion-ended paths close the screen through
        // this method.
        this.finish();
    }


    /**
     * 加载优惠商品列表
     */
    private void reload() {
        showWaitingProgress();
        // The server response supplies the name, the item list and the end time. The list is
        // refreshed only after the countdown is configured, at the end of the success path.
        addOperation(service.getPromotionList(promotionId, storeId, storeProductId, new AsyncCallback() {
            @Override
            public void success(Object rs, Object callbackInfo) {
                closeProgress();
                if (!SsoCheckUtil.isLoginOtherPhone(rs)) {
                    PromotionVo promotionVo = PromotionVo.parsePromotionVo(rs);
                    tvPromotionName.setText(promotionVo.getPromotionName());
                    mPromotionItemVoPage.setEntries(promotionVo.getResults());

                    //倒计时
                    long endTIme = promotionVo.getPromotionEndTime();
                    //当前时间
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    // getTimeInMillis returns epoch milliseconds whatever the Calendar's zone, so
                    // countTime is the end time minus now, in milliseconds.
                    long startTime = calendar.getTimeInMillis();

                    long countTime = endTIme - startTime;

                    // The format is chosen by time remaining. Up to 3,600,000 ms (one hour) shows
                    // minutes and seconds. Up to 86,400,000 ms (one day) shows hours and minutes.
                    // Anything longer shows days and hours. Example: an end time 90 minutes away
                    // gives 5,400,000 ms, which falls in the hours-and-minutes branch.
                    if (countTime>0) {
                        if (countTime <= 1 * 60 * 60 * 1000) {
                            DynamicConfig.Builder dynamicConfigBuilder = new DynamicConfig.Builder();
                            dynamicConfigBuilder.setTimeTextSize(20).setTimeTextColor(Color.WHITE).setTimeTextBold(true).setSuffixTextColor(Color.BLACK).setSuffixTextSize(16).setSuffixDay("").setSuffixHour("").setSuffixMinute("minutes").setSuffixSecond("seconds").setShowDay(false).setShowHour(false).setShowMinute(true).setShowSecond(true).setShowMillisecond(false);
                            cvCountdown.dynamicShow(dynamicConfigBuilder.build());
                        } else if (countTime <= 24 * 60 * 60 * 1000) {
                            DynamicConfig.Builder dynamicConfigBuilder = new DynamicConfig.Builder();
                            dynamicConfigBuilder.setTimeTextSize(20).setTimeTextColor(Color.WHITE).setTimeTextBold(true).setSuffixTextColor(Color.BLACK).setSuffixTextSize(16).setSuffixDay("").setSuffixHour("hours").setSuffixMinute("minutes").setSuffixSecond("").setShowDay(false).setShowHour(true).setShowMinute(true).setShowSecond(false).setShowMillisecond(false);
                            cvCountdown.dynamicShow(dynamicConfigBuilder.build());
                        } else {
                            DynamicConfig.Builder dynamicConfigBuilder = new DynamicConfig.Builder();
                            dynamicConfigBuilder.setTimeTextSize(20).setTimeTextColor(Color.WHITE).setTimeTextBold(true).setSuffixTextColor(Color.BLACK).setSuffixTextSize(16).setSuffixDay("days").setSuffixHour("hours").setSuffixMinute("").setSuffixSecond("").setShowDay(true).setShowHour(true).setShowMinute(false).setShowSecond(false).setShowMillisecond(false);
                            cvCountdown.dynamicShow(dynamicConfigBuilder.build());
                        }
                    } else {
                        // An end time at or before now means the promotion is over: the user is
                        // told and the screen closes.
                        toast(getString(R.string.toast_promotion));
                        backKeyCallBack();
                    }
                    // The end listener gives the same toast-and-close behaviour when the countdown
                    // reaches zero while the screen is open.
                    cvCountdown.start(countTime);
                    //倒计时结束，toast当前优惠已经结束，并返回上一级页面
                    cvCountdown.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
                        @Override
                        public void onEnd(CountdownView cv) {
                            toast(getString(R.string.toast_promotion));
                            backKeyCallBack();
                        }
                    });
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void error(Exception ex, Object callbackInfo) {
                // On a network error the list stays as it was and the screen stays open.
                toast(getString(R.string.network_not_available));
                closeProgress();
            }
        }));
    }
}

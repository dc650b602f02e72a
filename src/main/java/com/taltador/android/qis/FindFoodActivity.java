/*
 * Loads one store, fills the store summary views from it, and routes taps to the menu, favorite
 * orders, order history or a map app. Each onResume calls startToOrder, which picks the saved
 * store id or the user's default store and issues an asynchronous ShoppingService request. Its
 * success callback stores the parsed result in storeVo, calls initStore, and then posts showGuide.
 * storeVo is shared with onClick. sp is shared between showGuide and dismissGuide, and
 * backKeyCallBack closes a visible guide before it finishes the activity.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.OrderNavigator;
import com.taltador.android.qis.service.ShoppingService;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.DefaultStoreVO;
import com.taltador.android.qis.widget.view.GuideView;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

public class FindFoodActivity extends AppActivity implements OnClickListener{
    private Button btnMenu,btnOrderMyusual,btnOrderHistory;
    private GuideView vGuide;
    private TextView txtStoreName, txtStoreTip,txtAddress, txtDistance, txtDistance2;
    private LinearLayout linDeliveryCost;
    /**
     * Both store requests go through this proxy and are registered with addOperation.
     */
    private ShoppingService shoppingService = RESTfulClient.getInstance().getClientProxy(ShoppingService.class);
    private SharedPreferences sp;
    /**
     * Stays null until a request succeeds, so tapping the menu button before then does nothing.
     * Each reload on resume replaces it.
     */
    private DefaultStoreVO storeVo;
    /**
     * These request codes are passed to sign-in and matched in onActivityResult, so the user
     * reaches the screen they asked for after logging in.
     */
    private static final int REQUEST_FAVORITE_ORDERS = 0x54;
    private static final int REQUEST_ORDER_HISTORY = 0x55;
    private TextView txtPickUp,txtDinleIn,txtDeliery,txtDeliveryCost;
    private ImageView imvStoreClose;
    /**
     * Set on the first showGuide call and never reset, so the guide is attempted at most once per
     * activity instance, even though every resume reloads the store.
     */
    private boolean isShowing = false;

	public static Intent createIntent() {
    	Intent intent = new Intent(App.getCurrentActivity(),FindFoodActivity.class);
        return intent;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findfood);
		QISApplication.getInstance().addActivity(this);
		initActionBar();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the store reloads after returning from the store chooser or
		// from sign-in.
		startToOrder();
	}

	/**
	 * Puts the id under the "storeId" extra. startToOrder reads its id from shared preferences
	 * under the same key.
	 */
	public static Intent createIntent(String storeId) {
		Intent intent = new Intent(App.getCurrentActivity(), FindFoodActivity.class);
		intent.putExtra("storeId", storeId);
		return intent;
	}

	/**
	 * When STORE_TYPE is not 1, a saved storeId wins. Without one, a logged-in user gets the
	 * default store, and anyone else is sent to the store chooser. When STORE_TYPE is 1, the
	 * default store is always loaded.
	 */
	private void startToOrder(){
		if (ServerConfig.STORE_TYPE != 1) {
			String storeId=SharedPreferencesUtils.getInstent(this).getStringSP("storeId");
			Logger.e("bs","storeId."+storeId);
			if (!StringUtil.isEmpty(storeId)) {
				getStoreDetail(storeId);
			} else {
				if(SessionManager.getInstance(this).isLogin()){
					getDefaultStore();
				}else{
					OrderNavigator.goToChooseAllStoreAct();
					// Leaves this screen after launching the chooser. backKeyCallBack finishes the
					// activity unless the guide is visible.
					backKeyCallBack();
				}
			}
		}else{
			getDefaultStore();
		}

	}

    private void initView(){
        btnMenu=(Button)findViewById(R.id.btnFindFoodMenu);
        btnOrderMyusual=(Button)findViewById(R.id.btnFindFoodOrderMyUsual);
        btnOrderHistory=(Button)findViewById(R.id.btnFindFoodOrderHistory);
        btnMenu.setOnClickListener(this);
        btnOrderMyusual.setOnClickListener(this);
        btnOrderHistory.setOnClickListener(this);
        linDeliveryCost=(LinearLayout)findViewById(R.id.linDeliveryCost);
        imvStoreClose=(ImageView)findViewById(R.id.imgStoreOpenType);

        vGuide = (GuideView)findViewById(R.id.vGuide);
    }

    /**
     * Example: an order type of "Pickup,Delivery" shows both tags and the cost row.
     * "Delivery,Pickup" shows both tags but hides the row, because the last matching token decides
     * the row's visibility. Tokens must match exactly, so " Pickup" matches nothing. An empty
     * order type leaves the row as it was.
     */
    private void initStore(DefaultStoreVO storeVO){
        txtStoreName = (TextView) findViewById(R.id.txtFindStoreName);
        txtStoreName.setText(storeVO.getName());
        txtPickUp=(TextView) findViewById(R.id.txtStorePickup);
        txtDinleIn=(TextView) findViewById(R.id.txtStoreDineIn);
        txtDeliery=(TextView) findViewById(R.id.txtStoreDelivery);
        // All tags are cleared first, so tags from an earlier load do not survive a reload.
        txtPickUp.setVisibility(View.GONE);
        txtDinleIn.setVisibility(View.GONE);
        txtDeliery.setVisibility(View.GONE);
        if(!StringUtil.isEmpty(storeVO.getOrderType())){
        	String[] orderType=storeVO.getOrderType().split(",");
        	for(int i=0;i<orderType.length;i++){
        		if(orderType[i].equals("Pickup")){
        			txtPickUp.setText(orderType[i]);
        			txtPickUp.setVisibility(View.VISIBLE);
        			linDeliveryCost.setVisibility(View.GONE);
        		}else if(orderType[i].equals("Dine-in")){
        			txtDinleIn.setText(orderType[i]);
        			txtDinleIn.setVisibility(View.VISIBLE);
        			linDeliveryCost.setVisibility(View.GONE);
        		}else if(orderType[i].equals("Delivery")){
        			txtDeliery.setText(orderType[i]);
        			txtDeliery.setVisibility(View.VISIBLE);
        			linDeliveryCost.setVisibility(View.VISIBLE);
        		}
        	}
        }
        txtDeliveryCost=(TextView)findViewById(R.id.txtDeliveryCost);
        txtDistance  = (TextView) findViewById(R.id.tvDistance);
        txtDistance2 = (TextView) findViewById(R.id.tvDistance2);
        txtStoreTip = (TextView) findViewById(R.id.txtFindFoodOpenTime);
        txtAddress= (TextView)findViewById(R.id.tvDetailAddress);
        txtAddress.setOnClickListener(this);
        String txtCost = String.format(getString(R.string.txt_store_delivery_cost),storeVO.getDeliveryFee());
        txtDeliveryCost.setText(txtCost);
        String txMinCost = String.format(getString(R.string.txt_store_minidelivery_cost), storeVO.getMinOrderForDelivery());
        // The minimum-order text goes into exactly one of the two distance views, chosen by fee
        // type. The other view is hidden.
        if (DefaultStoreVO.TYPE_DELIVERY_FEE_NORMAL == storeVO.getDeliveryFeeType()) {
            txtDistance.setVisibility(View.VISIBLE);
            txtDistance2.setVisibility(View.GONE);
            txtDistance.setText(txMinCost);
        } else {
            txtDistance.setVisibility(View.GONE);
            txtDistance2.setVisibility(View.VISIBLE);
            txtDistance2.setText(txMinCost);
        }

        String txOpenInfo = String.format(getString(R.string.txt_store_openinfo),storeVO.getOpenInfo());
        txtStoreTip.setText(txOpenInfo);
        txtAddress.setText(storeVO.getAddress());
        // The closed badge and the opening-time text appear only when the store is not open.
        if (storeVO.isOpenning()) {
        	imvStoreClose.setVisibility(View.GONE);
            txtStoreTip.setVisibility(View.GONE);
        } else {
        	imvStoreClose.setVisibility(View.VISIBLE);
            txtStoreTip.setVisibility(View.VISIBLE);
        }
    }

    private void initActionBar() {
        setBarBackOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                backKeyCallBack();
            }
        });
        // The change-store action is labeled only when STORE_TYPE is not 1. The home handler below
        // acts under the same condition.
        if (ServerConfig.STORE_TYPE != 1) {
            setRightBarTextSize(R.dimen.fontsize_x_small);
            setRightBarText(R.string.title_store_change_store);
        }
        setBarHomeOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ServerConfig.STORE_TYPE != 1){
                    OrderNavigator.goToChooseAllStoreAct("extra_from_changestore");
                }
            }
        });
    }

    /**
     * Shows progress and requests the user's default store. A login on another phone stops
     * processing. A failed response is shown as a toast, and a request error shows the
     * network-error toast.
     */
    private void getDefaultStore(){
        showProgress("Loading data");
        addOperation(shoppingService.getDefaultStore(
                new AsyncCallback() {
                    @Override
                    public void success(Object result, Object id) {
                        closeProgress();
                        if(SsoCheckUtil.isLoginOtherPhone (result)){
                            return;
                        }
                        // initStore runs before the store id is checked, so the views are filled
                        // even when the screen is about to close.
                        storeVo= DefaultStoreVO.parseDetail(result);
                        if(storeVo.isSuccess()){
							initStore(storeVo);
                            if (ServerConfig.STORE_TYPE != 1) {
								if (StringUtil.isEmpty(storeVo.getStoreId())) {

                                    // A default store without an id sends the user to choose a
                                    // home store, and this screen closes.
                                    OrderNavigator.goToChooseHomeStoreAct("FindFoodActivity");
									backKeyCallBack();
								}else{
									// The 200 ms delay gives the just-filled views time to be laid
									// out, since showGuide measures their screen positions.
									new Handler().postDelayed(new Runnable(){
										@Override
										public void run() {
											showGuide();
										}
									},200);
								}
                            }else{
								new Handler().postDelayed(new Runnable(){
									@Override
									public void run() {
										showGuide();
									}
								},200);
							}
                        }else{
                            toast(storeVo.getRespDesc());
                        }
                    }

                    @Override
                    public void error(Exception ex, Object id) {
                        closeProgress();
                        App.toastNetworkError();
                    }
                }));
    }

	private void showGuide(){
        if(!isShowing){
			isShowing = true;
		}else{
			return;
		}
        // sp is assigned before the flag check. dismissGuide writes through it, and it is only
        // reached after the guide was made visible here. On versions newer than Gingerbread,
        // multi-process mode is added.
        sp = getSharedPreferences(getString(R.string.guide_order_preferences), Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
        	sp = getSharedPreferences(getString(R.string.guide_order_preferences), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        }
        // The "FindFoodActivity" flag stays false until the user dismisses the guide, so the guide
        // reappears on later visits until then.
        if(!sp.getBoolean("FindFoodActivity", false)){
        	
        	//获取顶部位置，guide_quick_order箭头距离屏幕上部的距离
        	DisplayMetrics dm;
        	dm = new DisplayMetrics();//屏幕像素
        	getWindowManager().getDefaultDisplay().getMetrics(dm);
        	
        	int[] headerLoc = new int[2];
        	(findViewById(R.id.pageHeader)).getLocationOnScreen(headerLoc);
        	int[] quickOrderLoc = new int[2];
        	(findViewById(R.id.linQuickOrder)).getLocationOnScreen(quickOrderLoc);
        	
        	vGuide.initScreenWidth(dm.widthPixels, dm.heightPixels);
        	if(ServerConfig.STORE_TYPE != 1){
        		// The change-store hint is drawn only when STORE_TYPE is not 1.
        		vGuide.initParams1(0,R.drawable.guide_change_store,1);
        	}
        	
        	// This is the quick-order area's vertical offset from the page header. For example, a
        	// header at y=100 and the area at y=400 give 300.
        	vGuide.initParams2(quickOrderLoc[1] - headerLoc[1],R.drawable.guide_quick_order,1);
        	vGuide.setVisibility(View.VISIBLE);
        	vGuide.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissGuide();
				}
			});
        	
        }
    }
    /**
     * Hides the overlay, frees its images, and records the dismissal. commit writes synchronously,
     * so the flag holds even if the activity finishes right after.
     */
    private void dismissGuide(){
    	vGuide.setVisibility(View.GONE);
    	vGuide.releasePics();
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("FindFoodActivity", true);
		edit.commit();
    }
    
    /**
     * Follows the same flow as getDefaultStore but without the missing-id check, so every
     * successful response fills the views and schedules the guide.
     */
    private void getStoreDetail(String storeId){
        showProgress("Loading data");
        addOperation(shoppingService.getStoreDetail(storeId,
                new AsyncCallback() {
                    @Override
                    public void success(Object result, Object id) {
                        closeProgress();
                        if(SsoCheckUtil.isLoginOtherPhone (result)){
                            return;
                        }
                        storeVo= DefaultStoreVO.parseDetail(result);
                        if(storeVo.isSuccess()){
                            initStore(storeVo);
							new Handler().postDelayed(new Runnable(){
								@Override
								public void run() {
									showGuide();
								}
							},200);
                        }else{
                            toast(storeVo.getRespDesc());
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
    public void onClick(View v) {
        if(v.getId()==R.id.btnFindFoodMenu){
            if(storeVo!=null){
            	
            	// An ORDER_FLOW value of "3" opens the multi-menu screen. Any other value,
            	// including null, opens the group menu.
            	String orderFlow = ServerConfig.getBrandsParamValue(this, "ORDER_FLOW");
                if("3".equals(orderFlow)){
                    OrderNavigator.gotoMultiMenuActivity(storeVo.getStoreId(),storeVo.getName(),"FindFoodActivity",1);
                }else{
                    OrderNavigator.gotoGroupMenuActivity(storeVo.getStoreId(),storeVo.getName(),"FindFoodActivity");
                }
                
            }
        }else if(v.getId()==R.id.linOrderMyUsual|| v.getId()==R.id.btnFindFoodOrderMyUsual){
            // A user who is not logged in is sent to sign-in with a request code. onActivityResult
            // resumes the trip after a successful login.
            if(SessionManager.getInstance(this).isLogin()){
                BaseNavigator.gotoActivityByPath("com.taltador.android.qis.me.FavoriteOrdersActivity");
            }else{
                BaseNavigator.goToSignInActivity(REQUEST_FAVORITE_ORDERS);
            }
        }else if(v.getId()==R.id.linOrderHistory || v.getId()==R.id.btnFindFoodOrderHistory){
            if(SessionManager.getInstance(this).isLogin()){
                OrderNavigator.goToOrderHistoryActivity();
            }else{
                BaseNavigator.goToSignInActivity(REQUEST_ORDER_HISTORY);
            }
        } else if (v.getId() == R.id.tvDetailAddress) {
            // The address comes from the view's text, as set by initStore from the loaded store.
            String adr = txtAddress.getText().toString();
            String geoUri = "geo:0,0?q=%s";
			// The address is the geo query text, e.g. "geo:0,0?q=Main St 1" for "Main St 1".
			geoUri =  String.format(geoUri,adr);
            Uri geo = Uri.parse(geoUri);
            Intent geoMap = new Intent(Intent.ACTION_VIEW, geo);
            // A chooser lets the user pick which installed app handles the geo intent.
            startActivity(Intent.createChooser(geoMap, "Locating Map"));
        }
    }

    @Override
    protected void backKeyCallBack() {
    	// With the guide visible, back dismisses it and saves that choice. Only the next back
    	// finishes the activity.
    	if(vGuide != null && vGuide.getVisibility() == View.VISIBLE){
    		dismissGuide();
    	}else{
    		finish();
    	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK continues to the destination. A cancelled sign-in leaves the user on this
        // screen.
        if(resultCode==RESULT_OK){
            if(requestCode==REQUEST_FAVORITE_ORDERS){
                BaseNavigator.gotoActivityByPath("com.taltador.android.qis.me.FavoriteOrdersActivity");
            }else if(requestCode==REQUEST_ORDER_HISTORY){
                OrderNavigator.goToOrderHistoryActivity();
            }
        }
    }
}

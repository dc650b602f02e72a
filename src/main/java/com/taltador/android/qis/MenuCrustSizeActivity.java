/*
 * Lets the user pick a pizza crust, a size within that crust and one choice in each option group,
 * then hands the pizza on to the sauce-and-cheese step. The pizza data either comes in the intent
 * or is fetched through menuService, by store and product when no cart id is given and by cart id
 * otherwise. loadViewData builds the crust list, size grid and option groups from the shared
 * PizzaVO. Each selection is written back onto that object: the crust index onto the PizzaVO and
 * child indexes onto each OrderDetails, so the same object carries them forward. A RESULT_OK from
 * a later screen closes this one and, when there is no cart id, opens the shopping cart.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.OrderNavigator;
import com.taltador.android.qis.service.MenuService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.view.WrapLayout;
import com.taltador.android.qis.vo.OrderDetails;
import com.taltador.android.qis.vo.PizzaVO;
import com.taltador.android.qis.vo.ToppingSizeVO;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

public class MenuCrustSizeActivity extends AppActivity {
    /**
     * Intent extra keys, written by createIntent and read back in onCreate.
     */
    public static final String EXTRA_STORE_ID = "extra_store_id";
    public static final String EXTRA_PRODUCT_ID = "extra_product_id";
    public static final String EXTRA_PIZZA_VO= "extra_pizza_vo";
    public static final String EXTRA_CAR_ID= "extra_car_id";

    /**
     * Proxy for the menu REST calls, obtained once when the activity object is constructed.
     */
    private MenuService menuService = RESTfulClient.getInstance().getClientProxy(MenuService.class);

    private LinearLayout linCrust;
    private LinearLayout linSize;
    private LinearLayout linPizzaOptions;
    private LinearLayout lvCrust;
    private WrapLayout wlSize;
    private String mStoreId;
    private String mProductId;
    private String mCarId;
    private PizzaVO mPizzaVO;
    /**
     * mOptionsList holds first-level option groups, mCrustSizeList holds crusts whose getDetails
     * are their sizes, and mSizeList holds the sizes of the current crust, which only decides the
     * size section's visibility.
     */
    private List<OrderDetails> mOptionsList;
    private List<OrderDetails> mCrustSizeList;
    private List<OrderDetails> mSizeList;

    /**
     * -1 means no crust chosen; crust clicks keep this in step with the PizzaVO's crust choose
     * index.
     */
    private int curCrustIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_crust_size);
        initActionBar();
        // Views must be looked up before loadViewData runs, since it fills them directly.
        initView();
        mStoreId = getIntent().getStringExtra(EXTRA_STORE_ID);
        mProductId = getIntent().getStringExtra(EXTRA_PRODUCT_ID);
        mCarId = getIntent().getStringExtra(EXTRA_CAR_ID);
        mPizzaVO= (PizzaVO) getIntent().getSerializableExtra(EXTRA_PIZZA_VO);
        // A PizzaVO passed in is shown with whatever selections it already carries; only when it
        // is absent is the data fetched.
        if (mPizzaVO == null) {
            loadData();
        } else {
            loadViewData();
        }
    }

    private void loadData() {
        showWaitingProgress();
        // With no cart id the product customisation is requested; otherwise the cart entry's
        // detail is requested. Both callbacks handle the reply the same way.
        if(StringUtil.isEmpty(mCarId)) {
            addOperation(menuService.getPizzaCustomize(mStoreId, mProductId, new AsyncCallback() {
                @Override
                public void success(Object result, Object request) {
                    closeProgress();
                    // When this check is true, the callback does nothing beyond closing the
                    // progress indicator.
                    if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                        PizzaVO pizzaVO = PizzaVO.parsePizzaVO(result);
                        if (pizzaVO.isSuccess()) {
                            mPizzaVO = pizzaVO;
                            // The product id is replaced by the one in the reply, so later
                            // navigation uses the server's value.
                            mProductId = mPizzaVO.getProductId();
                            // A pizza with no crusts leaves nothing to choose, so the screen
                            // closes and shows the server's message.
                            if(mPizzaVO.getPizzaCrustSizeList() != null && mPizzaVO.getPizzaCrustSizeList().size()>0) {
                                loadViewData();
                            } else {
                                finish();
                                toastShort(pizzaVO.getRespDesc());
                            }
                        } else {
                            finish();
                            toastShort(pizzaVO.getRespDesc());
                        }
                    }
                }

                @Override
                public void error(Exception ex, Object request) {
                    // On a network failure the screen stays open with no data, and proceeding does
                    // nothing because mPizzaVO is still null.
                    closeProgress();
                    App.toastNetworkError();
                }
            }));
        }else{
            addOperation(menuService.getOrderCarDetail(mCarId, new AsyncCallback() {
                @Override
                public void success(Object result, Object request) {
                    closeProgress();
                    if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                        PizzaVO pizzaVO = PizzaVO.parsePizzaVO(result);
                        if (pizzaVO.isSuccess()) {
                            mPizzaVO = pizzaVO;
                            mProductId = mPizzaVO.getProductId();
                            if(mPizzaVO.getPizzaCrustSizeList() != null && mPizzaVO.getPizzaCrustSizeList().size()>0) {
                                loadViewData();
                            } else {
                                finish();
                                toastShort(pizzaVO.getRespDesc());
                            }
                        } else {
                            finish();
                            toastShort(pizzaVO.getRespDesc());
                        }
                    }
                }

                @Override
                public void error(Exception ex, Object request) {
                    closeProgress();
                    App.toastNetworkError();
                }
            }));
        }
    }
    
    private void initView() {
        linCrust = (LinearLayout) findViewById(R.id.linCrust);
        linSize = (LinearLayout) findViewById(R.id.linSize);
        linPizzaOptions = (LinearLayout) findViewById(R.id.linPizzaOptions);
        lvCrust = (LinearLayout) findViewById(R.id.lvCrust);
        wlSize = (WrapLayout) findViewById(R.id.wlSize);
        findViewById(R.id.btnSelectSauceCheese).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the tap when data has not loaded or no crusts exist.
                if (mPizzaVO == null || mCrustSizeList == null || mCrustSizeList.size() <= 0) {
                    return;
                }
                // Checks run in order: crust, then size, then each option group. The first missing
                // choice shows a toast and stops.
                if (curCrustIndex < 0 || curCrustIndex >= mCrustSizeList.size()) {
                    toast("Please choose your crust");
                    return;
                }
                List<OrderDetails> sizeList = mCrustSizeList.get(curCrustIndex).getDetails();
                if (sizeList == null || sizeList.size() <= 0) {
                    return;
                }
                // The size choice is stored on the crust's own OrderDetails by initOptionWrapView.
                int chooseSize = mCrustSizeList.get(curCrustIndex).getCurChooseChildIndex();
                if (chooseSize < 0 || chooseSize >= sizeList.size()) {
                    toast("Please choose your size");
                    return;
                }
                if (mOptionsList!=null && mOptionsList.size() > 0) {
                    for (int i = 0; i < mOptionsList.size(); i++) {
                        OrderDetails entry = mOptionsList.get(i);
                        if (entry == null) {
                            continue;
                        }
                        // Groups without children are skipped here, just as loadViewData leaves
                        // them off screen, so they never block proceeding.
                        if (entry.getDetails() == null || entry.getDetails().size() <= 0) {
                            continue;
                        }
                        if (entry.getCurChooseChildIndex() < 0 || entry.getCurChooseChildIndex() >= entry.getDetails().size()) {
                            toast("Please choose your " + entry.getName());
                            return;
                        }
                    }
                }
                
                // 区分topping和size，更改三级的逻辑
                if (mPizzaVO.getProductToppingSize() == 1) {
                    String sizeId = sizeList.get(chooseSize).getExtraSizeId();
                    List<OrderDetails> toppingGroupList = mPizzaVO.getPizzaThirdList();
                    List<OrderDetails> newToppingGroupList = new ArrayList<OrderDetails>();
                    // Counts only the groups that are kept, so each copied topping records its
                    // group's position in the filtered list. With groups A (no match), B and C,
                    // B's toppings get 0 and C's get 1.
                    int curToppingSizeGroupIndex = 0;
                    for (int i = 0; i < toppingGroupList.size(); i++) {
                        OrderDetails toppingGroupItem = toppingGroupList.get(i);
                        List<OrderDetails> toppingList = toppingGroupItem.getDetails();
                        ArrayList<OrderDetails> newToppingList = new ArrayList<OrderDetails>();
                        for (int j = 0; j < toppingList.size(); j++) {
                            OrderDetails toppingItem = toppingList.get(j);
                            List<ToppingSizeVO> toppingSizeList = toppingItem.getToppingSizeList();
                            for (int k = 0; k < toppingSizeList.size(); k++) {
                                ToppingSizeVO toppingSizeItem = toppingSizeList.get(k);
                                if (sizeId.equals(toppingSizeItem.getSizeDetailId())) {
                                    OrderDetails newToppingItem = OrderDetails.copyOrderDetail(toppingItem);
                                    newToppingItem.setPrice(toppingSizeItem.getPrice());
                                    newToppingItem.setCurToppingTypeIndex(curToppingSizeGroupIndex);
                                    newToppingList.add(newToppingItem);
                                }
                            }
                        }
                        // A group with no topping for the chosen size is dropped and does not
                        // advance the index.
                        if (newToppingList.size() > 0) {
                            OrderDetails newToppingGroupItem = OrderDetails.copyOrderDetail(toppingGroupItem);
                            newToppingGroupItem.setDetails(newToppingList);
                            newToppingGroupList.add(newToppingGroupItem);
                            curToppingSizeGroupIndex++;
                        }
                    }
                    // The full topping list stays untouched and the filtered result is stored
                    // separately, so picking another size and proceeding again rebuilds it from
                    // the complete list.
                    mPizzaVO.setPizzaThirdBySizeList(newToppingGroupList);
                }
                
                OrderNavigator.gotoMenuSauceCheeseActivity(mStoreId, mProductId, mPizzaVO, mCarId);
            }
        });
    }

    private void loadViewData() {
        // The crust index is restored from the PizzaVO, so a passed-in pizza reopens with its
        // earlier crust selected.
        mCrustSizeList = mPizzaVO.getPizzaCrustSizeList();
        mOptionsList = mPizzaVO.getPizzaFirstList();
        curCrustIndex = mPizzaVO.getCurCrustChooseIndex();
        
        initCrustView();
        initSizeView();
        
        // Group views are appended without clearing linPizzaOptions; each path through onCreate
        // runs this method once.
        if (mOptionsList!=null && mOptionsList.size() > 0) {
            for (int i = 0; i < mOptionsList.size(); i++) {
                OrderDetails entry = mOptionsList.get(i);
                if (entry == null) {
                    continue;
                }
                if (entry.getDetails() == null || entry.getDetails().size() <= 0) {
                    continue;
                }
                linPizzaOptions.addView(getOptionsView(entry));
            }
        }
    }
    
    /**
     * 初始化actionBar
     */
    private void initActionBar() {
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });
    }
    
    /**
     * Both the bar's back button and the back key finish without setting a result.
     */
    @Override
    protected void backKeyCallBack() {
        finish();
    }
    
    private void initSizeView() {
        // The size section is hidden whenever no valid crust is selected, as with the initial -1.
        if (mCrustSizeList != null && curCrustIndex >= 0 && curCrustIndex < mCrustSizeList.size()) {
            mSizeList = mCrustSizeList.get(curCrustIndex).getDetails();
        } else {
            mSizeList = null;
        }
        
        if (mSizeList != null && mSizeList.size() > 0) {
            linSize.setVisibility(View.VISIBLE);
            // The crust's OrderDetails is passed so the size choice is stored per crust; switching
            // back to a crust shows that crust's earlier size choice.
            initOptionWrapView(wlSize, mCrustSizeList.get(curCrustIndex));
        } else {
            linSize.setVisibility(View.GONE);
        }
    }

    private void initCrustView() {
        if (mCrustSizeList != null && mCrustSizeList.size() > 0) {
            linCrust.setVisibility(View.VISIBLE);
            // All rows are rebuilt on each call, which is how the check mark moves to the newly
            // chosen crust.
            lvCrust.removeAllViews();
            for (int i = 0; i < mCrustSizeList.size(); i++) {
                View crustItemView = App.getLayoutInflater().inflate(R.layout.adapter_crust_item, null);
                View rlLogo = crustItemView.findViewById(R.id.rlLogo);
                ImageView ivLogo = (ImageView) crustItemView.findViewById(R.id.ivLogo);
                TextView tvName = (TextView) crustItemView.findViewById(R.id.tvName);
                View vDiv = crustItemView.findViewById(R.id.vDiv);
                ImageView ivSelect = (ImageView) crustItemView.findViewById(R.id.ivSelect);
                
                OrderDetails entry = mCrustSizeList.get(i);
                final int index = i;
                // A value of 1 shows each crust's logo; any other value hides the logo area.
                if (mPizzaVO.getIsShowImageExtraOptions() == 1) {
                    rlLogo.setVisibility(View.VISIBLE);
                    loadImage(entry.getLogoUrl(), ivLogo);
                } else {
                    rlLogo.setVisibility(View.GONE);
                }
                
                tvName.setText(entry.getName());
                
                ivSelect.setVisibility(curCrustIndex == index ? View.VISIBLE : View.GONE);
                // The divider shows under every row except the last; with three crusts, rows 0 and
                // 1 get one.
                vDiv.setVisibility(i<(mCrustSizeList.size()-1) ? View.VISIBLE : View.GONE);
                
                crustItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the crust that is already selected does nothing; otherwise the
                        // crust list and size grid are both rebuilt for the new crust.
                        if (index != curCrustIndex) {
                            curCrustIndex = index;
                            mPizzaVO.setCurCrustChooseIndex(curCrustIndex);
                            initCrustView();
                            initSizeView();
                        }
                    }
                });
                
                lvCrust.addView(crustItemView);
            }
        } else {
            linCrust.setVisibility(View.GONE);
        }
    }

    /**
     * Renders each child of ordertails as one item in which either the selected or the normal
     * button is visible. A tap stores the index on ordertails and re-renders the whole wrap, so
     * the choice lives in the data and not in the views.
     */
    private void initOptionWrapView(final WrapLayout wrapView, final OrderDetails ordertails) {
        List<OrderDetails> opList = ordertails.getDetails();

        // 将子按钮加入进去
        wrapView.removeAllViews();
        for (int i = 0; i < opList.size(); i++) {
            View optionItemView = App.getLayoutInflater().inflate(R.layout.adapter_pizza_menu_type,
                    null);
            Button tvSelected = (Button) optionItemView.findViewById(R.id.tvSelected);
            Button tvNormal = (Button) optionItemView.findViewById(R.id.tvNormal);
            final int index = i;
            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View v) {
                    // Re-rendering is skipped when the tapped item is already chosen.
                    if (ordertails.getCurChooseChildIndex() != index) {
                        ordertails.setCurChooseChildIndex(index);
                        initOptionWrapView(wrapView, ordertails);
                    }
                }
            };
            if (ordertails.getCurChooseChildIndex() == i) {
                tvSelected.setVisibility(View.VISIBLE);
                // 默认选中
                tvSelected.setText(opList.get(i).getName());
                tvSelected.setOnClickListener(listener);
                tvNormal.setVisibility(View.GONE);
            } else {
                tvSelected.setVisibility(View.GONE);
                tvNormal.setVisibility(View.VISIBLE);
                tvNormal.setText(opList.get(i).getName());
                tvNormal.setOnClickListener(listener);
            }
            // The whole item shares the listener, so taps outside the buttons also select it.
            optionItemView.setOnClickListener(listener);

            wrapView.addView(optionItemView);
        }
    }

    /**
     * Builds one option group row titled with the group's name, with its choices laid out by
     * initOptionWrapView.
     */
    private View getOptionsView(final OrderDetails ordertails) {
        View opView = App.getLayoutInflater().inflate(R.layout.adapter_menu_pizza_option, null);
        TextView tvPizzaOptionName = (TextView) opView.findViewById(R.id.tvPizzaOptionName);
        WrapLayout wlPizzaOptions = (WrapLayout) opView.findViewById(R.id.wlPizzaOptions);
        tvPizzaOptionName.setText(ordertails.getName());

        initOptionWrapView(wlPizzaOptions, ordertails);

        return opView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply acts. It is passed back to this screen's caller, the screen
        // closes, and without a cart id the shopping cart is opened next.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
            if (StringUtil.isEmpty(mCarId)) {
                OrderNavigator.gotoShoppingCartActivity();
            }
        }
    }
    
    /**
     * Uses the current activity from App as context; a null PizzaVO makes the new screen fetch its
     * data.
     */
    public static Intent createIntent(String storeId, String productId, PizzaVO pizaVO, String carId) {
        Intent intent = new Intent(App.getCurrentActivity(), MenuCrustSizeActivity.class);
        intent.putExtra(EXTRA_STORE_ID, storeId);
        intent.putExtra(EXTRA_PRODUCT_ID, productId);
        intent.putExtra(EXTRA_PIZZA_VO, pizaVO);
        intent.putExtra(EXTRA_CAR_ID,carId);
        return intent;
    }
}

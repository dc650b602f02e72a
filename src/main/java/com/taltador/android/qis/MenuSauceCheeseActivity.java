/*
 * Shows the sauce-and-cheese step of building a pizza. onCreate reads a store id, product id, car
 * id and a PizzaVO from the launching Intent, then prints a summary of the chosen crust, size and
 * first-list options. It lists each group of the pizza's second option list as a row of option
 * buttons. Tapping an option writes its index into that group's OrderDetails and redraws the row.
 * The Select Toppings button checks that each group with choices has a valid index, then hands the
 * same PizzaVO on to the toppings screen; a RESULT_OK coming back is passed up and this screen
 * closes.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.OrderNavigator;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.view.WrapLayout;
import com.taltador.android.qis.vo.OrderDetails;
import com.taltador.android.qis.vo.PizzaVO;

import java.util.List;

public class MenuSauceCheeseActivity extends AppActivity {

    /**
     * Intent extra keys: createIntent writes them and onCreate reads them back, so both sides must
     * use these same constants.
     */
    public static final String EXTRA_STORE_ID = "extra_store_id";
    public static final String EXTRA_PRODUCT_ID = "extra_product_id";
    public static final String EXTRA_CAR_ID = "extra_car_id";
    public static final String EXTRA_PIZZA_VO = "extra_pizza_vo";

    /**
     * The pizza being configured; choices made here change its OrderDetails in place, and this
     * same object is passed to the toppings screen.
     */
    private PizzaVO mPizzaVO;
    private OptionAdapter mOptionAdapter;
    private String mStoreId;
    private String mProductId;
    private String mCarId;
    /**
     * The pizza's second option list, one OrderDetails per group with its choices in getDetails();
     * it backs OptionAdapter and the check run by the Select Toppings button.
     */
    private List<OrderDetails> mOptionsList;

    // UI references.
    private TextView tvCrustAndSize;
    private TextView tvCutAndBake;
    private ListView lvPizzaOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_sauce_cheese);
        mStoreId = getIntent().getStringExtra(EXTRA_STORE_ID);
        mProductId = getIntent().getStringExtra(EXTRA_PRODUCT_ID);
        mCarId = getIntent().getStringExtra(EXTRA_CAR_ID);
        // The PizzaVO extra must be present, since the next line reads from it.
        mPizzaVO = (PizzaVO) getIntent().getSerializableExtra(EXTRA_PIZZA_VO);
        mOptionsList = mPizzaVO.getPizzaSecondList();
        initActionBar();
        // initView runs after the fields above are set because initInfoView and the adapter read
        // mPizzaVO and mOptionsList.
        initView();
    }

    private void initActionBar() {
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               backKeyCallBack();
            }
        });
    }

    /**
     * Fills the two summary lines from the current selections. Nothing is written unless a crust
     * is chosen and that crust has a chosen size inside its list; in that case the views keep
     * their layout state.
     */
    private void initInfoView() {
        if (null != mPizzaVO) {
            List<OrderDetails> mCrustSizeList = mPizzaVO.getPizzaCrustSizeList();
            int curCrustIndex = mPizzaVO.getCurCrustChooseIndex();
            // A crust index below zero or past the end means nothing usable is chosen, so the
            // summary is skipped.
            if (null != mCrustSizeList && mCrustSizeList.size() > 0 && curCrustIndex >= 0 && curCrustIndex < mCrustSizeList.size()) {
                List<OrderDetails> sizeList = mCrustSizeList.get(curCrustIndex).getDetails();
                if (null != sizeList && sizeList.size() > 0) {
                    int chooseSize = mCrustSizeList.get(curCrustIndex).getCurChooseChildIndex();
                    if (chooseSize >= 0 && chooseSize < sizeList.size()){
                        // The size name comes first, then a space and the crust name.
                        String crustSizeTxt = sizeList.get(chooseSize).getName() + " " + mCrustSizeList.get(curCrustIndex).getName();
                        tvCrustAndSize.setText(crustSizeTxt);
                        String cutBakeTxt = "";
                        List<OrderDetails> firstOptionsList = mPizzaVO.getPizzaFirstList();
                        if (null != firstOptionsList && firstOptionsList.size() > 0) {
                            // Each first-list group whose chosen child index is in range adds a
                            // bold "Name: " and the chosen child's name, plus four spaces. For
                            // example, groups A and B with choices x and y give "<b>A: </b>x
                            // <b>B: </b>y    ". Groups without a valid choice are left out.
                            for (int i = 0; i < firstOptionsList.size(); i++) {
                                OrderDetails entry = firstOptionsList.get(i);
                                if (null != entry && null != entry.getDetails() && entry.getDetails().size() > 0
                                        && (entry.getCurChooseChildIndex() >= 0 && entry.getCurChooseChildIndex() < entry.getDetails().size())) {
                                    cutBakeTxt += "<b>" + entry.getName() + ": </b>" + entry.getDetails().get(entry.getCurChooseChildIndex()).getName() + "    ";
                                }
                            }
                        }
                        // An empty string means no group had a valid choice, so the line is hidden
                        // instead of being shown blank.
                        if (StringUtil.isEmpty(cutBakeTxt)) {
                            tvCutAndBake.setVisibility(View.GONE);
                        } else {
                            tvCutAndBake.setVisibility(View.VISIBLE);
                            // Html.fromHtml renders the <b> tags, so group names appear bold.
                            tvCutAndBake.setText(Html.fromHtml(cutBakeTxt));
                        }
                    }
                }
            }
        }
    }

    private void initView() {
        // The summary views are bound before initInfoView is called, because that method writes to
        // them.
        tvCrustAndSize = (TextView) findViewById(R.id.tvCrustAndSize);
        tvCutAndBake = (TextView) findViewById(R.id.tvCutAndBake);
        initInfoView();

        mOptionAdapter = new OptionAdapter();
        lvPizzaOptions = (ListView) findViewById(R.id.lvPizzaOptions);
        lvPizzaOptions.setAdapter(mOptionAdapter);

        findViewById(R.id.btnSelectToppings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // A null or empty option list returns without navigating.
               if (null != mOptionsList && mOptionsList.size() > 0) {
                   for (int i = 0; i < mOptionsList.size(); i++) {
                       OrderDetails entry = mOptionsList.get(i);
                       // A group with choices whose index is out of range, such as -1 when nothing
                       // was picked, stops the check with a toast naming that group. Groups with
                       // no details are skipped.
                       if (null != entry && null != entry.getDetails() && entry.getDetails().size() > 0
                               && (entry.getCurChooseChildIndex() < 0 || entry.getCurChooseChildIndex() >= entry.getDetails().size())) {
                           toast("Please choose your " + entry.getName());
                           return;
                       }
                   }
               } else {
                   return;
               }
                // Each group passed the check, so the edited PizzaVO and the ids from the Intent
                // go to the toppings screen.
                OrderNavigator.gotoMenuToppingsActivity(mStoreId, mProductId, mCarId, mPizzaVO);
            }
        });
    }

    @Override
    protected void backKeyCallBack() {
        finish();
    }

    /**
     * One row per group in mOptionsList. getItem and getItemId both return the position, so rows
     * are identified by index, not by object.
     */
    class OptionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return null != mOptionsList ? mOptionsList.size() : 0;
        }
        @Override
        public Object getItem(int position) {
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row for the position, sets the group name as its title and builds that
            // group's option buttons.
            View view = App.getLayoutInflater().inflate(R.layout.adapter_menu_pizza_option, null);
            TextView tvPizzaOptionName = (TextView) view.findViewById(R.id.tvPizzaOptionName);
            WrapLayout wlPizzaOptions = (WrapLayout) view.findViewById(R.id.wlPizzaOptions);
            tvPizzaOptionName.setText(mOptionsList.get(position).getName());
            initOptionWrapView(wlPizzaOptions, mOptionsList.get(position));
            return view;
        }
    }

    /**
     * Rebuilds one group's option buttons. Each option gets an item layout that shows tvSelected
     * for the chosen index and tvNormal for the others. The item view and both buttons share one
     * listener, which records the tapped index and redraws only this wrap view. Tapping the option
     * that is already chosen does nothing.
     */
    private void initOptionWrapView(final WrapLayout wrapView, final OrderDetails ordertails) {
        final List<OrderDetails> opList = ordertails.getDetails();
        // Clearing first keeps a redraw from adding a second set of buttons.
        wrapView.removeAllViews();
        for (int i = 0; i < opList.size(); i++) {
            View optionItemView = App.getLayoutInflater().inflate(R.layout.adapter_pizza_menu_type, null);
            Button tvSelected = (Button) optionItemView.findViewById(R.id.tvSelected);
            Button tvNormal = (Button) optionItemView.findViewById(R.id.tvNormal);
            // The loop index is copied into a final local so each listener keeps its own option
            // index.
            final int index = i;
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ordertails.getCurChooseChildIndex() != index) {
                        ordertails.setCurChooseChildIndex(index);
                        // The recursive call redraws only this group's buttons; the list adapter
                        // is not told of the change.
                        initOptionWrapView(wrapView, ordertails);
                    }
                }
            };
            if (ordertails.getCurChooseChildIndex() == i) {
                tvSelected.setVisibility(View.VISIBLE);
                tvSelected.setText(opList.get(i).getName());
                tvSelected.setOnClickListener(listener);
                tvNormal.setVisibility(View.GONE);
            } else {
                tvSelected.setVisibility(View.GONE);
                tvNormal.setVisibility(View.VISIBLE);
                tvNormal.setText(opList.get(i).getName());
                tvNormal.setOnClickListener(listener);
            }
            optionItemView.setOnClickListener(listener);
            wrapView.addView(optionItemView);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Starts from the current activity and puts in the four extras onCreate reads. The argument
     * order is store, product, pizza, car, which differs from the order of the extra constants.
     */
    public static Intent createIntent(String storeId, String productId, PizzaVO pizaVO, String carId) {
        Intent intent = new Intent(App.getCurrentActivity(), MenuSauceCheeseActivity.class);
        intent.putExtra(EXTRA_STORE_ID, storeId);
        intent.putExtra(EXTRA_PRODUCT_ID, productId);
        intent.putExtra(EXTRA_PIZZA_VO, pizaVO);
        intent.putExtra(EXTRA_CAR_ID, carId);
        return intent;
    }
}

/*
 * Shows one past order fetched from the server by the id in the intent extra, and lets the user
 * copy it back into the cart or save it as a named favorite. onCreate calls loadData, whose
 * success callback parses the response into mOrderHistoryVo and passes it to initView, which fills
 * each section and hides the ones without data. Three adapters draw the screen: one row per
 * ordered item, one row per option under an item, and a numbered list of instructions. The item
 * rows and the instruction list share arrExplain and the number drawables, so an item's marker
 * matches its note. Add-to-cart runs checkAddToCart and then doAfterChecked; a signed-out user
 * goes through sign-in first, and the flow resumes in onActivityResult, or in loadData through
 * mPendingAddToCart when the details have not arrived yet.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.DialogUtils;
import com.taltador.android.qis.orderUtils.OrderNavigator;
import com.taltador.android.qis.service.MenuService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.OHDetailsNextVO;
import com.taltador.android.qis.vo.OHDetailsVO;
import com.taltador.android.qis.vo.OHOptions;
import com.taltador.android.qis.vo.OrderHistoryDetailsVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.view.MeasuredListView;
import com.taltador.utils.StringTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrderDetailsActivity extends AppActivity {

    /**
     * Proxy for the order and menu endpoints, built when the field is initialized; each request
     * made with it is registered through addOperation with an AsyncCallback.
     */
    private MenuService menuService = RESTfulClient.getInstance().getClientProxy(MenuService.class);
    /**
     * Null until loadData succeeds. onActivityResult and the favorite dialog check it for null.
     * doAfterChecked reads it directly and is reached only through checkAddToCart, whose callers
     * all run after this is set.
     */
    private OrderHistoryDetailsVO mOrderHistoryVo;
    /**
     * Non-empty item instructions in item order, rebuilt by initView. Index i is drawn with
     * number[i] both in ExptiondAdapter and in the marker that EmbedAdapter looks up by matching
     * text.
     */
    private ArrayList<String> arrExplain;

    public static final String ORDER_STATUS_CASH_VALUE = "cash";
    public static final String ORDER_STATUS_UNPAID_VALUE = "unpaid";
    public static final String ORDER_STATUS_PAID_VALUE = "paid";
    public static final String ORDER_STATUS_CANCEL_VALUE = "cancel";

    public static final String ORDER_STATUS_CASH_CODE = "1";
    public static final String ORDER_STATUS_UNPAID_CODE = "2";
    public static final String ORDER_STATUS_PAID_CODE = "3";
    public static final String ORDER_STATUS_CANCEL_CODE = "4";

    /**
     * Maps each status code to its status word, for example "3" to "paid", filled once by the
     * static block below.
     */
    static HashMap<String, String> orderStatus = new HashMap<String, String>();
    static {
        orderStatus.put(ORDER_STATUS_CASH_CODE, ORDER_STATUS_CASH_VALUE);
        orderStatus.put(ORDER_STATUS_UNPAID_CODE, ORDER_STATUS_UNPAID_VALUE);
        orderStatus.put(ORDER_STATUS_PAID_CODE, ORDER_STATUS_PAID_VALUE);
        orderStatus.put(ORDER_STATUS_CANCEL_CODE, ORDER_STATUS_CANCEL_VALUE);
    }

    /**
     * Type codes for the favorite-saving call; saveAsFav always sends TYPE_ORDER_TO_FAV.
     */
    public static final String TYPE_SHOPCART_TO_FAV = "1";
    public static final String TYPE_ORDER_TO_FAV = "2";

    /**
     * Request code for the sign-in screen, matched in onActivityResult to resume add-to-cart.
     */
    private static int REQUEST_SIGNIN_ADD_CART = 0x53;

    /**
     * Set when sign-in returns before the order details have loaded, so loadData can retry
     * add-to-cart once they arrive.
     */
    private boolean mPendingAddToCart = false;

    /**
     * Ten marker drawables. Index 0 labels the first instruction, so at most ten instructions get
     * a numbered image and later ones show none.
     */
    private int[] number = new int[]{R.drawable.num_1, R.drawable.num_2, R.drawable.num_3,
            R.drawable.num_4, R.drawable.num_5, R.drawable.num_6, R.drawable.num_7,
            R.drawable.num_8, R.drawable.num_9, R.drawable.num_10};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);
        initActionBar();
        loadData();
    }

    /**
     * Fills every section from one parsed order and wires the two buttons. It relies on
     * mOrderHistoryVo already being set, since the favorite dialog reads that field rather than
     * the parameter.
     */
    private void initView(final OrderHistoryDetailsVO orderhVO) {

        // Built fresh on each call so a second load does not append to old entries; repeated
        // instruction texts are each added.
        arrExplain = new ArrayList<String>();

        for (int i = 0; i < orderhVO.getArrOHOptions().size(); i++) {

            OHOptions ohoptions = orderhVO.getArrOHOptions().get(i);
            if (!StringTools.isEmpty(ohoptions.getInstruction())) {
                arrExplain.add(ohoptions.getInstruction());
            }
        }

        TextView txtTitle = (TextView) findViewById(R.id.txtOrderDetailsTitle);
        txtTitle.setText("NO." + orderhVO.getOrderNum());

        TextView txtState = (TextView) findViewById(R.id.txtOrderDetailsState);
        String state = getResources().getString(R.string.txt_order_h_detail_state);

        txtState.setText(String.format(state, orderhVO.getDisplayStatus()));

        TextView tvOrderType = (TextView) findViewById(R.id.tvOrderType);
        tvOrderType.setText(orderhVO.getOrderType());

        TextView txtTime = (TextView) findViewById(R.id.txtOrderDetailsTime);
        String time = getResources().getString(R.string.txt_order_h_detail_time);

        txtTime.setText(String.format(time, orderhVO.getDisplayTime()));

        MeasuredListView lsvOrderList = (MeasuredListView) findViewById(R.id.lsvOrderHDetails);
        lsvOrderList.setAdapter(new EmbedAdapter(orderhVO.getArrOHOptions()));

        TextView txtSubTotal = (TextView) findViewById(R.id.txtOrderlogSubTotal);
        txtSubTotal.setText(orderhVO.getDisplaySubTotal());

        TextView txtTax = (TextView) findViewById(R.id.txtOrderlogTax);
        txtTax.setText(orderhVO.getDisplayTax());



        /**
         * deliver fee
         */
        View linDeliveryFee = findViewById(R.id.linDeliveryFee);
        // The fee row is shown only when the order has both a delivery address and a fee text;
        // either one empty hides it.
        if (StringUtil.isEmpty(orderhVO.getDeliveryAddress()) ||
                StringUtil.isEmpty(orderhVO.getDisplayDeliveryFee())) {
            linDeliveryFee.setVisibility(View.GONE);
        } else {
            linDeliveryFee.setVisibility(View.VISIBLE);

            TextView txtOrderDeliveryFee = (TextView) findViewById(R.id.txtOrderDeliveryFee);

            txtOrderDeliveryFee.setText(orderhVO.getDisplayDeliveryFee());
        }


        /***
         * saved amount
         */
        View linOrderLogSaved = findViewById(R.id.linOrderLogSaved);
        // The savings row needs a positive discount and a display string. When isPoint is 1, the
        // label becomes the brand's "loyaltyName" value followed by a colon, and the amount is
        // shown in parentheses, so "2.00" becomes "(2.00)".
        if (orderhVO.getDiscount() <= 0.0 ||
                StringUtil.isEmpty(orderhVO.getDisplayDiscount())) {
            linOrderLogSaved.setVisibility(View.GONE);
        } else {
            linOrderLogSaved.setVisibility(View.VISIBLE);

            TextView txtSavedTitle = (TextView) findViewById(R.id.tvOrderLogSavedTitle);
            if (orderhVO.getIsPoint() == 1) {
                txtSavedTitle.setText(ServerConfig.getBrandsParamValue(this, "loyaltyName") + ":");
            }

            TextView txtSaved = (TextView) findViewById(R.id.txtOrderlogSaved);
            txtSaved.setText("(" + orderhVO.getDisplayDiscount() + ")");

        }


        View linOrderLogTip = findViewById(R.id.linOrderLogTip);
        TextView txtOrderLogTip = (TextView) findViewById(R.id.txtOrderLogTip);

        // The tip row needs three things: the brand parameter SHOW_TIP must equal "1", the tip
        // must be positive, and its text must be non-empty. If any one fails, the row is hidden.
        if (!("1".equals(ServerConfig.getBrandsParamValue(this, "SHOW_TIP")))
                || orderhVO.getTip() <= 0 || StringUtil.isEmpty(orderhVO.getDisplayTip())) {
            linOrderLogTip.setVisibility(View.GONE);
        } else {
            linOrderLogTip.setVisibility(View.VISIBLE);
            txtOrderLogTip.setText(orderhVO.getDisplayTip());
        }


        TextView txtPaid = (TextView) findViewById(R.id.txtOrderlogPaid);
        txtPaid.setText(orderhVO.getDisplayPayment());


        // The instruction list and its separator line appear only when at least one item has an
        // instruction.
        if (arrExplain.size() != 0) {

            MeasuredListView lsvExption = (MeasuredListView) findViewById(R.id.lsvOrderLogExplain);
            lsvExption.setVisibility(View.VISIBLE);
            lsvExption.setAdapter(new ExptiondAdapter(arrExplain));
            findViewById(R.id.viewLine).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.viewLine).setVisibility(View.GONE);
        }



        /**
         * extra charge
         */
        View linExtraCharge = findViewById(R.id.linExtraCharge);
        ArrayList<OrderHistoryDetailsVO.ExtraChargeVO> extraChargeList = orderhVO.getExtraChargeList();
        // A null or empty extra-charge list hides the section. removeAllViews runs before adding
        // rows so that repeated calls do not stack duplicate rows.
        if(extraChargeList != null && extraChargeList.size() > 0) {
            linExtraCharge.setVisibility(View.VISIBLE);
            TextView txtFinalPrice = (TextView) findViewById(R.id.txtFinalPrice);
            txtFinalPrice.setText(orderhVO.getFinalPrice());

            LinearLayout lvExtraCharge = (LinearLayout) findViewById(R.id.lvExtraCharge);
            lvExtraCharge.removeAllViews();

            for (int i = 0; i < extraChargeList.size(); i++) {
                OrderHistoryDetailsVO.ExtraChargeVO evo = extraChargeList.get(i);

                // Each charge row is inflated without a parent and then added by hand, one row per
                // charge in list order.
                View ecView = App.getLayoutInflater().inflate(R.layout.adapter_extra_charge, null);
                TextView txtChargeReason = (TextView) ecView.findViewById(R.id.txtChargeReason);
                TextView txtChargeTime = (TextView) ecView.findViewById(R.id.txtChargeTime);

                TextView txtExtraCharge = (TextView) ecView.findViewById(R.id.txtExtraCharge);
                TextView txtExtraTax = (TextView) ecView.findViewById(R.id.txtExtraTax);
                TextView txtExtraTotal = (TextView) ecView.findViewById(R.id.txtExtraTotal);

                txtChargeReason.setText("Extra Charge For " + evo.getInstruction());
                txtChargeTime.setText("Charge Time: " + evo.getCreateTime());
                txtExtraCharge.setText(evo.getDisplayPrice());
                txtExtraTax.setText(evo.getDisplayTax());
                txtExtraTotal.setText(evo.getDisplayPayment());

                lvExtraCharge.addView(ecView);
            }
        }else{
            linExtraCharge.setVisibility(View.GONE);
        }


        /**
         * make store detail
         */
        TextView tvStoreName = (TextView) findViewById(R.id.tvStoreName);
        initTextView(tvStoreName, orderhVO.getStoreName());

        TextView tvStoreAddress = (TextView) findViewById(R.id.tvStoreAddress);
        initTextView(tvStoreAddress, orderhVO.getStoreAddress());

        TextView tvStorePhone = (TextView) findViewById(R.id.tvStorePhone);
        initTextView(tvStorePhone, orderhVO.getStorePhone());


        /**
         * make delivery info
         */
        TextView tvContactInfoTitle = (TextView) findViewById(R.id.tvContactInfoTitle);

        TextView tvContactName = (TextView) findViewById(R.id.tvContactName);
        initTextView(tvContactName, orderhVO.getUserName());

        TextView tvContactPhone = (TextView) findViewById(R.id.tvContactPhone);
        initTextView(tvContactPhone, orderhVO.getPhone());

        TextView tvDeliveryAddress = (TextView) findViewById(R.id.tvDeliveryAddress);

        TextView tvContactTime = (TextView) findViewById(R.id.tvContactTime);
        initTextView(tvContactTime, orderhVO.getDisplayContactTime());

        TextView tvTableNumber = (TextView) findViewById(R.id.tvTableNumber);



        // The order type string picks the contact layout. Delivery shows the address and hides the
        // table number. Dine In hides the address and shows the table number, which is still
        // hidden when it is empty. Pickup hides both. Any other type leaves the title, address and
        // table views as the layout defines them.
        if("Delivery".equals(orderhVO.getOrderType())){
            tvContactInfoTitle.setText(getString(R.string.txtOrderDeliveryInfo));

            tvDeliveryAddress.setVisibility(View.VISIBLE);
            initTextView(tvDeliveryAddress, orderhVO.getDeliveryAddress());

            tvTableNumber.setVisibility(View.GONE);

        }else if("Dine In".equals(orderhVO.getOrderType())){
            tvContactInfoTitle.setText(getString(R.string.txtOrderContactInfo));

            tvDeliveryAddress.setVisibility(View.GONE);

            initTextView(tvTableNumber, orderhVO.getTableNumber());

        }else if("Pickup".equals(orderhVO.getOrderType())){
            tvContactInfoTitle.setText(getString(R.string.txtOrderContactInfo));

            tvDeliveryAddress.setVisibility(View.GONE);
            tvTableNumber.setVisibility(View.GONE);
        }


        /**
         * get payment info
         */
        View linPaymentInfo = findViewById(R.id.linPaymentInfo);
        // Payment details are shown only when a card number is present; the name, phone and
        // address below are each hidden if empty.
        if(StringUtil.isEmpty(orderhVO.getCardNum())){
            linPaymentInfo.setVisibility(View.GONE);


        }else{
            linPaymentInfo.setVisibility(View.VISIBLE);

            TextView tvPlaymentCardNumber = (TextView) findViewById(R.id.tvPlaymentCardNumber);
            initTextView(tvPlaymentCardNumber, orderhVO.getCardNum());

            TextView tvPlaymentName = (TextView) findViewById(R.id.tvPlaymentName);
            initTextView(tvPlaymentName, orderhVO.getFullName());

            TextView tvPlaymentPhone = (TextView) findViewById(R.id.tvPlaymentPhone);
            initTextView(tvPlaymentPhone, orderhVO.getDisplayPhone());

            TextView tvPlaymentAddress = (TextView) findViewById(R.id.tvPlaymentAddress);
            initTextView(tvPlaymentAddress, orderhVO.getDetailAddress());
        }

        /**
         * add to shopping cart
         */
        Button btnAdd = (Button) findViewById(R.id.btnOrderLogAddTocart);
        // A signed-in user goes straight to the pre-check, with "init" sent as the product id when
        // the order has none. Otherwise sign-in opens with REQUEST_SIGNIN_ADD_CART so the result
        // can resume this flow.
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SessionManager.getInstance(OrderDetailsActivity.this).isLogin()) {
                    checkAddToCart(orderhVO.getStoreId(), StringUtil.isEmpty(orderhVO.getProductId()) ? "init" : orderhVO.getProductId());
                } else {
                    BaseNavigator.goToSignInActivity(REQUEST_SIGNIN_ADD_CART);
                }
            }
        });


        /**
         * save as favorite
         */
        Button btnSaveAsFav = (Button) findViewById(R.id.btnSaveAsFav);

        btnSaveAsFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty name shows the hint as a toast and leaves the dialog open. A non-empty
                // name is saved when the details are loaded, and the dialog is then dismissed.
                DialogUtils.showReNameGoodsOrderDialog(OrderDetailsActivity.this, getString(R.string.hint_new_favorite_order), new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        String s = sweetAlertDialog.getContentEditText();
                        if(StringUtil.isEmpty(s)){
                            toast(getString(R.string.hint_new_favorite_order));
                        }else{

                            if (mOrderHistoryVo != null) {
                                saveAsFav(s, mOrderHistoryVo.getOrderId());
                            }
                            sweetAlertDialog.dismiss();
                        }
                    }
                });

            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Resumes the add-to-cart that was interrupted by sign-in. If the details have not loaded
        // yet, for example after the activity was recreated, loadData retries once they arrive.
        if (requestCode == REQUEST_SIGNIN_ADD_CART && resultCode == RESULT_OK) {
            if (mOrderHistoryVo == null) {
                mPendingAddToCart = true;
                return;
            }
            // Uses the same argument choice as the add-to-cart button, so both paths send "init"
            // for an order without a product id.
            checkAddToCart(mOrderHistoryVo.getStoreId(), StringUtil.isEmpty(mOrderHistoryVo.getProductId()) ? "init" : mOrderHistoryVo.getProductId());
        }
    }


    /**
     * Lists the collected instructions, each with its numbered marker, in the order initView
     * gathered them.
     */
    public class ExptiondAdapter extends BaseAdapter {

        private LayoutInflater myInflater = null;
        private ArrayList<String> arrDetails;

        public ExptiondAdapter(ArrayList<String> arr) {
            this.arrDetails = arr;
            myInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return arrDetails.size();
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
            // The new holder is used only when a fresh view is inflated; a recycled view brings
            // its own holder from its tag.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {

                convertView = myInflater.inflate(R.layout.adapter_order_h_exption, null);
                holder.txtInfo = (TextView) convertView.findViewById(R.id.txtOrderHExption);
                holder.imgInfo = (ImageView) convertView.findViewById(R.id.imvOrderHNumber);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Logs each row's text at error level under the tag "bs".
            Log.e("bs", " : " + arrDetails.get(position));
            holder.txtInfo.setText(arrDetails.get(position));
            // Row 0 shows num_1 and row 9 shows num_10; rows from index 10 hide the image so the
            // array is never read out of range.
            if (position < number.length) {
                holder.imgInfo.setImageResource(number[position]);
                holder.imgInfo.setVisibility(View.VISIBLE);
            } else {
                holder.imgInfo.setVisibility(View.GONE);
            }
            return convertView;
        }

        class ViewHolder {
            private TextView txtInfo;
            private ImageView imgInfo;
        }

    }

    /**
     * One row per ordered item, showing quantity, name and price, a marker tied to its
     * instruction, and a nested list of its options.
     */
    public class EmbedAdapter extends BaseAdapter {

        private LayoutInflater myInflater = null;
        private ArrayList<OHOptions> arrDetails;

        public EmbedAdapter(ArrayList<OHOptions> arr) {
            this.arrDetails = arr;
            myInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return arrDetails.size();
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

            ViewHolder holder = new ViewHolder();
            if (convertView == null) {

                convertView = myInflater.inflate(R.layout.adapter_order_h_goods, null);


                holder.txtGoods = (TextView) convertView.findViewById(R.id.txtOrderHGoods);

                holder.txtPrice = (TextView) convertView.findViewById(R.id.txtOrderHPrice);

                holder.lvBurdening = (MeasuredListView) convertView.findViewById(R.id.lvOrderHGoodsburdening);

                holder.imgInfo = (ImageView) convertView.findViewById(R.id.imvOrderInfoNumber);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            OHOptions odetails = arrDetails.get(position);

            holder.txtGoods.setText(odetails.getQuantity() + " x " + odetails.getName());

            holder.txtPrice.setText(odetails.getDisplayPrice());


            // The marker is found by comparing the item's instruction with each entry of
            // arrExplain, checking only the first ten indexes. The drawable is cleared first so a
            // recycled row does not keep an old number when nothing matches. For example, with
            // arrExplain ["no ice", "extra hot"], an item marked "extra hot" gets num_2. If two
            // entries have the same text, the later index wins.
            if (StringTools.isEmpty(odetails.getInstruction())) {

                holder.imgInfo.setVisibility(View.GONE);

            } else {

                holder.imgInfo.setImageDrawable(null);
                for (int i = 0; i < arrExplain.size(); i++) {

                    if (i < number.length && arrExplain.get(i).equals(odetails.getInstruction())) {
                        holder.imgInfo.setImageResource(number[i]);
                    }

                }

                holder.imgInfo.setVisibility(View.VISIBLE);

            }


            // A new option adapter is set on every bind, so each nested list always reflects the
            // item now at this position.
            holder.lvBurdening.setAdapter(new BurAdapter(odetails.getArrdetail()));
            return convertView;
        }

        class ViewHolder {

            private TextView txtGoods;
            private TextView txtPrice;
            private ImageView imgInfo;
            private MeasuredListView lvBurdening;
        }
    }

    /**
     * Option rows under one item. No view recycling is done here: each getView call inflates a new
     * row.
     */
    public class BurAdapter extends BaseAdapter {

        private LayoutInflater myInflater = null;
        private ArrayList<OHDetailsVO> burArr;

        public BurAdapter(ArrayList<OHDetailsVO> arr) {
            this.burArr = arr;
            myInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return burArr.size();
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
            convertView = myInflater.inflate(R.layout.adapter_order_h_goods_burdening,
                    null);

            TextView txtBurGoods = (TextView) convertView
                    .findViewById(R.id.txtBurGoods);
            TextView txtBurPrice = (TextView) convertView
                    .findViewById(R.id.txtBurPrice);

            OHDetailsVO ohDetailsVO = burArr.get(position);

            String titleTxt = "";
            String detailsTxt = "";

            // The quantity prefix appears only above 1, so a single option shows just its name.
            if (ohDetailsVO.getQuantity() > 1) {
                titleTxt = ohDetailsVO.getQuantity() + " x " + ohDetailsVO.getAdditionName();

            } else {
                titleTxt = ohDetailsVO.getAdditionName();
            }


            // Joins the sub-options with ", " between them and none after the last. For example,
            // Cheese with quantity 2 and Onion with quantity 1 give "2 x Cheese, Onion".
            List<OHDetailsNextVO> nextList = ohDetailsVO.getoHDetailsNextVoList();
            for (int i = 0; i < nextList.size(); i++) {

                OHDetailsNextVO nextVO = nextList.get(i);

                if (nextVO.getQuantity() > 1) {
                    detailsTxt = detailsTxt + nextVO.getQuantity() + " x " + nextVO.getAdditionDetailName();
                } else {
                    detailsTxt = detailsTxt + nextVO.getAdditionDetailName();
                }



                if (i != (nextList.size() - 1)) {
                    detailsTxt = detailsTxt + ", ";
                }

            }


            // A colon is added only when there are sub-options, giving for example "Sauce: 2 x
            // Cheese, Onion", while a bare option keeps just its name.
            if (!StringUtil.isEmpty(detailsTxt)) {
                titleTxt = titleTxt + ": ";
            }

            // The option title is wrapped in a font tag using the system_title_color value, and
            // the sub-option text follows it without styling.
            txtBurGoods.setText(Html.fromHtml("<font color=" + getResources().getColor(R.color.system_title_color) + ">" + titleTxt
                    + "</font>"
                    + detailsTxt));

            txtBurPrice.setText(ohDetailsVO.getAdditionPrice());

            return convertView;
        }
    }



    /**
     * Null views are ignored. An empty string hides the view, and any other string shows the view
     * with that text, so missing order fields leave no blank lines.
     */
    private void initTextView(TextView tv, String s){
        if(tv != null){
            if(StringUtil.isEmpty(s)){
                tv.setVisibility(View.GONE);
            }else{
                tv.setVisibility(View.VISIBLE);
                tv.setText(s);
            }
        }

    }

    /**
     * save as favorite
     */
    private void saveAsFav(String orderName, String orderId) {
        showWaitingProgress();
        addOperation(menuService.saveAsFavOrder(orderName, TYPE_ORDER_TO_FAV, "", orderId, new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();

                if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                    Response resp = Response.parse(result);
                    toast(resp.getRespDesc());
                }
            }

            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                App.toastNetworkNotAvailable();
            }
        }));
    }


    /**
     * Copies the loaded order into the cart. On success it opens the cart and finishes this
     * screen; the server's description is toasted in both outcomes. A network error shows a toast
     * and closes the progress indicator.
     */
    protected void doAfterChecked() {
        showWaitingProgress();
        addOperation(menuService.addFromOrder(mOrderHistoryVo.getOrderId(), true, new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {

                closeProgress();

                if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                    Response response = Response.parse(result);
                    if (response.isSuccess()) {

                        OrderNavigator.gotoShoppingCartActivity();
                        finish();
                    }
                    String respDesc = response.getRespDesc();
                    toast(respDesc);


                }

            }

            @Override
            public void error(Exception ex, Object id) {
                toast(getString(R.string.network_not_available));
                closeProgress();

            }
        }));
    }

    /**
     * Pre-check before the cart copy. On success it moves straight to doAfterChecked. On failure
     * it shows the server's message in a Yes/No dialog, where Yes still goes ahead with the copy
     * and No leads to nothing further here. The progress indicator is closed first because
     * doAfterChecked opens its own.
     */
    protected void checkAddToCart(String storeId, String productId) {
        showWaitingProgress();
        addOperation(menuService.addToCartFirst(storeId, productId, new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                    Response rs = Response.parse(result);
                    if (rs.isSuccess()) {
                        doAfterChecked();
                    } else {
                        App.buildSweetDialog().setContentText(rs.getRespDesc())
                                .setCancelText(getString(R.string.btnNo)).showCancelButton(true)
                                .setConfirmText(getString(R.string.btnYes))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        doAfterChecked();
                                    }
                                }).show();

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
     * Routes the action bar's back control to backKeyCallBack, which closes this screen.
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
     * Reads the "orderID" extra written by createIntent. On success it parses the order, draws it,
     * and then runs any add-to-cart left waiting by sign-in. A failed response shows its
     * description, and a network error shows the network toast.
     */
    private void loadData() {
        showProgress("Loading");
        String orderId = getIntent().getStringExtra("orderID");
        addOperation(menuService.getOrderDetailV2(orderId, new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                    Response response = Response.parse(result);
                    if (response.isSuccess()) {
                        mOrderHistoryVo = OrderHistoryDetailsVO.parseOrderHistoryVo(response);
                        initView(mOrderHistoryVo);
                        // The flag is cleared before the call so that a later successful load does
                        // not repeat the add-to-cart.
                        if (mPendingAddToCart) {
                            mPendingAddToCart = false;
                            checkAddToCart(mOrderHistoryVo.getStoreId(), StringUtil.isEmpty(mOrderHistoryVo.getProductId()) ? "init" : mOrderHistoryVo.getProductId());
                        }
                    } else {
                        toast(response.getRespDesc());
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
    protected void backKeyCallBack() {
        finish();
    }


    /**
     * Builds the launch intent with the current activity as context. The extra key here must match
     * the one loadData reads.
     */
    public static Intent createIntent(String orderID) {
        Intent intent = new Intent(App.getCurrentActivity(), OrderDetailsActivity.class);
        intent.putExtra("orderID", orderID);
        return intent;
    }

}

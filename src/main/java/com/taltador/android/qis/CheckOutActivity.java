/*
 * Runs the checkout screen: it shows the cart total, lists the user's saved payment cards, lets
 * the user pick, edit, delete or add a card, and then charges the chosen card and reports the paid
 * order. onCreate picks one of three inner CheckOutListener strategies from the "PAY_TYPE" brand
 * parameter, builds the views and list adapter, then fetches brand parameters; only once that
 * fetch succeeds does loadData let the strategy load credentials and cards. The strategies are
 * non-static inner classes that read and write the activity's shared state (page, cardInfo,
 * transactionId, selectPosition, isCardEdit, the credential fields) and drive the shared views.
 * When reporting the paid order fails, they insert a row into the local t_order table.
 */
package com.taltador.android.qis;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.APIUtilities;
import com.taltador.android.qis.orderUtils.DatabaseHelper;
import com.taltador.android.qis.orderUtils.DomXmlUtils;
import com.taltador.android.qis.orderUtils.OrderNavigator;
import com.taltador.android.qis.orderUtils.PayException;
import com.taltador.android.qis.orderUtils.ViewUtils;
import com.taltador.android.qis.service.ProPayService;
import com.taltador.android.qis.service.ShoppingService;
import com.taltador.android.qis.service.SystemService;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.utils.TrustUtil;
import com.taltador.android.qis.vo.BrandsVO;
import com.taltador.android.qis.vo.CustomerProfileVO;
import com.taltador.android.qis.vo.ProPayBaseResponse;
import com.taltador.android.qis.vo.ProfilesVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.ShoppingCarVO;
import com.taltador.android.qis.vo.TrustVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshScrollView;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.SimpleAsyncAction;
import com.taltador.android.utils.thread.SimpleAsyncAction2;
import com.taltador.android.utils.thread.TaskFactory;
import com.taltador.utils.Base64;
import com.taltador.utils.StringTools;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serves as its own click listener for the pay button and the "select credit card" text; the
 * selected listener strategy does all work that depends on the payment backend.
 */
public class CheckOutActivity extends AppActivity implements OnClickListener {

    /**
     * Intent extra key under which createIntent stores the cart and onCreate reads it back.
     */
    private static final String EXTRA_CARTEGORY = "extra_cartegory";
    public static final String EXTRA_OPERATION = "extra_operation";
    public static final String EXTR_EDITED = "extra_edited";
    /**
     * Values stored in operation: OP_RECHOOSE when a row is picked, OP_UPDATE when a row is opened
     * for editing, OP_DELETE when a row's delete icon is tapped.
     */
    public static final int OP_RECHOOSE = 1;
    public static final int OP_UPDATE = 2;
    public static final int OP_DELETE = 3;
    /**
     * Request codes matched in onActivityResult: a successful add moves the selection index and
     * scrolls to the top before reloading, while a successful edit only reloads.
     */
    public static final int REQUEST_ADD_CARD = 1203;
    public static final int REQUEST_EDIT_CARD = 1204;
    /**
     * Static and reassigned by ProPayCheckOutListener.loadProPayAuthorization from the server
     * response, so every instance of this activity shares the value, and it persists after the
     * activity finishes.
     */
    public static       String PROPAY_URI       = "https://xmltestapi.propay.com/ProtectPayTTTT";
    private Button      btnPayDone;

    private TextView       txtSelectCreaditCard;
    private TextView       txtCheckoutDetailTotal;
    /**
     * Proxies obtained from the RESTfulClient singleton; each call takes an AsyncCallback and
     * returns an operation that is registered through addOperation.
     */
    private ShoppingService       shopService = RESTfulClient.getInstance().getClientProxy(ShoppingService.class);
    private ProPayService         proPayService = RESTfulClient.getInstance().getClientProxy(ProPayService.class);
    private SystemService         systemService = RESTfulClient.getInstance().getClientProxy(SystemService.class);
    /**
     * Cart handed over by createIntent; it must be present because initView reads its payment as
     * soon as the screen is built.
     */
    private ShoppingCarVO         mShoppingCarVo;
    private ListView              mLsvPayMentCards;
    private SimpleListAdapter<ProfilesVO> mAdapter;
    /**
     * These four credential fields are filled only by
     * ProPayCheckOutListener.loadProPayAuthorization; mAuthorization holds a complete HTTP Basic
     * header value, built from the biller id and the token.
     */
    private String                mAuthenticationToken;
    private String                mAuthorization;
    private String                mPayerAccountId;
    private String                mBillerAccountId;
    /**
     * Set by whichever strategy charged the card and read afterwards by its payEnd and
     * addOrderInDb; the default strategy sets it to "free" for a zero total.
     */
    private String                transactionId    = null;
    private int                   operation        = OP_RECHOOSE;
    /**
     * Backing list for the adapter; each strategy replaces its entries after loading cards and
     * then calls notifyDataSetChanged.
     */
    private Page<ProfilesVO>      page             = new Page<ProfilesVO>();
    /**
     * Index of the chosen row, or -1 when none is chosen; the adapter rebuilds cardInfo from this
     * index every time that row is bound.
     */
    private int                   selectPosition   = -1;
    /**
     * When true, rows show a delete icon and open the edit screen on tap; when false, rows show
     * the selection mark and choose the card on tap.
     */
    private boolean               isCardEdit       = false;
    private Handler               handler          = new Handler();
    /**
     * Card that will be charged, already passed through listener.getPaymentCreditCard so that it
     * carries the strategy's credentials; onClick starts payment only when this is non-null.
     */
    private ProfilesVO            cardInfo;
    private PullToRefreshScrollView svPtr;
    /**
     * Stays null when PAY_TYPE is not "1", "2" or "3"; loadData checks for this, so no cards are
     * loaded in that case.
     */
    private CheckOutListener listener = null;
    private ProfilesVO mEditProfileVO = null;
    private int mMerchantProfileId;
    /**
     * Brand-parameter load state: NO means not loaded or failed, ING means a request is in flight,
     * END means loaded; pull-to-refresh chooses its action from this.
     */
    private final int LOAD_BRAND_NO  = 0;
    private final int LOAD_BRAND_ING = 1;
    private final int LOAD_BRAND_END = 2;
    private int loadBrandState = LOAD_BRAND_NO;
    /**
     * One-shot flag set after a card is added; listViewScrollToFirst consumes it and clears it.
     */
    private boolean scrollToFirst = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        QISApplication.getInstance().addActivity(this);
        // Resets the flag that limits the automatic "add card" screen, so each new checkout screen
        // can open that screen once when there are no cards.
        SharedPreferencesUtils.getInstent(this).setBooleanSP("isHasCreate", false);
        this.initActionBar();
        this.mShoppingCarVo = (ShoppingCarVO)this.getIntent().getSerializableExtra(EXTRA_CARTEGORY);

        // "1" selects the authorize-and-transact strategy, "2" the TrustUtil billing strategy and
        // "3" the proPayService strategy; each comparison reads the parameter again from
        // ServerConfig.
        if("1".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE"))) {
            listener = new DefaultCheckOutListener();
        } else if ("2".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE"))){
            listener = new TrustCheckOutListener();
        } else if ("3".equals(ServerConfig.getBrandsParamValue(this, "PAY_TYPE"))){
            listener = new ProPayCheckOutListener();
        }

        // The order matters: initView finds mLsvPayMentCards, which initData needs for setAdapter;
        // loadingBrandParam runs last because its success calls loadData, and loadData needs the
        // adapter and the listener.
        this.initView();
        this.initData();
        this.loadingBrandParam();

    }

    /**
     * Fetches brand parameters and, on success, saves them through ServerConfig, moves the state
     * to END and loads cards; a failed response or a network error resets the state to NO so that
     * a later pull-to-refresh retries.
     */
    private void loadingBrandParam() {
        loadBrandState = LOAD_BRAND_ING;
        this.showWaitingProgress();
        this.
                addOperation(this.systemService.getBrandsParam(new AsyncCallback() {

                    public void success(Object result, Object id) {
                        closeProgress();
                        // When isLoginOtherPhone is true, neither branch runs, so loadBrandState
                        // stays at ING and pull-to-refresh does nothing after that.
                        if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                            Response response = Response.parse(result);
                            if (response.isSuccess()) {
                                BrandsVO brands = BrandsVO.parseAll(response);
                                // Saved before loadData so that the strategy and the adapter,
                                // which both read PAY_TYPE through ServerConfig, see the new
                                // values.
                                ServerConfig.updateServicData(CheckOutActivity.this, brands);
                                loadBrandState = LOAD_BRAND_END;
                                loadData();
                            } else {
                                loadBrandState = LOAD_BRAND_NO;
                                toast(response.getRespDesc());
                            }
                        }
                    }

                    public void error(Exception ex, Object id) {
                        loadBrandState = LOAD_BRAND_NO;
                        closeProgress();
                        App.toastNetworkError();
                    }
                }));
    }

    private void initActionBar() {
        // The back arrow goes through the same confirmation dialog as the back key.
        this.setBarBackOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                CheckOutActivity.this.backKeyCallBack();
            }
        });
        this.setRightBarText(R.string.title_check_out_edit);
        // The right bar item toggles between edit mode (label becomes Done) and selection mode
        // (label becomes Edit).
        this.setBarHomeOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (!CheckOutActivity.this.isCardEdit) {
                    CheckOutActivity.this.goEditState();
                    if (mAdapter != null) mAdapter.notifyDataSetChanged();
                } else {
                    CheckOutActivity.this.goNotEditState();
                }
            }
        });
    }

    private void initView() {
        this.svPtr = (PullToRefreshScrollView)this.findViewById(R.id.svPtr);
        this.btnPayDone = (Button)this.findViewById(R.id.btnCheckOutPayNow);
        this.btnPayDone.setOnClickListener(this);
        this.txtSelectCreaditCard = (TextView)this.findViewById(R.id.txtSelectCreaditCard);
        this.txtSelectCreaditCard.setOnClickListener(this);
        this.txtCheckoutDetailTotal = (TextView)this.findViewById(R.id.txtCheckoutDetailTotal);
        String totalFormat = this.getResources().getString(R.string.txt_menu_detail_total);
        // Formats the cart payment to two decimals and inserts it into the total string; for
        // example, 12.5 becomes "$12.50".
        this.txtCheckoutDetailTotal.setText(String.format(totalFormat, String.format("$%.2f", this.mShoppingCarVo.getPayment())));
        this.mLsvPayMentCards = (ListView)this.findViewById(R.id.lsvPaymentCards);
        // Nothing is selected on first build, so the pay button starts disabled and dimmed.
        if (selectPosition < 0) this.changeBtnAlphaFalse();

        this.svPtr.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // During a refresh, a failed or missing brand load retries the whole chain, a
                // completed one reloads only the cards, and a load still in flight is left to
                // finish.
                new Handler().post(new Runnable() {
                    public void run() {
                        if (loadBrandState == LOAD_BRAND_NO) {
                            CheckOutActivity.this.loadingBrandParam();
                        } else if (loadBrandState == LOAD_BRAND_END) {
                            CheckOutActivity.this.loadData();
                        } else if (loadBrandState == LOAD_BRAND_ING) {
                        }

                    }
                });
            }
        });
    }

    /**
     * Disables and dims the pay button (alpha 80 out of 255) by posting to the activity handler,
     * which runs on the main thread because the activity was created there.
     */
    private void changeBtnAlphaFalse() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                CheckOutActivity.this.btnPayDone.setEnabled(false);
                CheckOutActivity.this.btnPayDone.getBackground().setAlpha(80);
                CheckOutActivity.this.btnPayDone.invalidate();
            }
        });
    }

    /**
     * Strategy for PAY_TYPE "1": it looks up the customer profile id through shopService, reads
     * the cards with a getCustomerProfileRequest XML call through APIUtilities, and charges
     * through DomXmlUtils. The steps of a payment are passed as messages to its own handler, which
     * runs them on the main thread.
     */
    public class DefaultCheckOutListener implements CheckOutListener {
        private String customerProfileId;
        private static final int H_PAY_ONE      = 2;
        private static final int H_PAY_TWO      = 3;
        private static final int H_PAY_TWO_FREE = 4;
        private double   payment;
        /**
         * Runs each step for its message code: DEL_CARD_UPDATE reloads cards, H_PAY_ONE starts the
         * charge, H_PAY_TWO reports a paid order and H_PAY_TWO_FREE reports a free order.
         */
        private Handler  h                      = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case DEL_CARD_UPDATE:
                        loadCardData();
                        break;
                    case H_PAY_ONE:
                        payProgresss();
                        break;
                    case H_PAY_TWO:
                        payEnd();
                        break;
                    case H_PAY_TWO_FREE:
                        payFreeEnd();
                        break;
                    default:
                        break;
                }
            }

        };
        private DatabaseHelper dbHelper;
        /**
         * Declared after the handler but usable in its switch because it is a compile-time
         * constant; 3001 does not clash with the payment codes 2, 3 and 4.
         */
        private static final int    DEL_CARD_UPDATE = 3001;

        {
            this.payment = 0.00;
        }

        @Override
        public void loadCard() {
            this.getCustomerProfileId();
        }

        @Override
        public void payment() {
            // Payment does nothing until getCustomerProfileId has stored a non-empty profile id.
            if (!StringUtil.isEmpty(customerProfileId)) {
                CheckOutActivity.this.showProgress("Loading pay...");
                this.payment = mShoppingCarVo.getPayment();
                // A zero total skips the charge entirely: transactionId becomes "free" and the
                // order is reported through payFreeEnd; any other amount, for example 12.50, first
                // goes through payProgresss.
                if (payment == 0.00) {
                    transactionId = "free";
                    h.sendEmptyMessage(H_PAY_TWO_FREE);
                } else {
                    h.sendEmptyMessage(H_PAY_ONE);
                }

            }
        }

        @Override
        public void delCard(final ProfilesVO profiles) {
            CheckOutActivity.this.showProgress("Loading");
            // Deletes the payment profile on a background task; a false result from DomXmlUtils is
            // turned into an exception so that the error callback shows "Delete failed.".
            addOperation(TaskFactory.excuteAsyTask(new SimpleAsyncAction() {
                public void act(Object... _args) throws Exception {
                    boolean isSuccess = false;
                    isSuccess = DomXmlUtils.deleteCustomerPaymentProfileRequest(CheckOutActivity.this,
                            profiles.getCustomerProfileId(), profiles.getCustomerPaymentProfileId());
                    if (!isSuccess) throw new Exception();
                }

                @Override
                public void success(Object result, Object id) {
                    CheckOutActivity.this.closeProgress();
                    // Clears the current selection only when the stored profile id equals the
                    // deleted card's payment profile id; after that, the list reloads through
                    // DEL_CARD_UPDATE in every case.
                    if (!StringTools.isEmpty(customerProfileId)
                            && customerProfileId.equalsIgnoreCase(profiles.getCustomerPaymentProfileId())) {
                        isCardEdit = true;
                        cardInfo = null;
                    }
                    h.sendEmptyMessage(DEL_CARD_UPDATE);
                }

                @Override
                public void error(Exception ex, Object id) {
                    CheckOutActivity.this.closeProgress();
                    CheckOutActivity.this.toast("Delete failed.");
                }
            }));
        }

        @Override
        public void addOrderInDb() {
            // Writes the order to the local database on a background task; the success and error
            // callbacks are empty, so the caller gets no result back.
            TaskFactory.excuteAsyTask(new SimpleAsyncAction() {

                @Override
                public void success(Object result, Object id) {

                }

                @Override
                public void act(Object... _args) throws Exception {
                    if (dbHelper == null) {
                        dbHelper = new DatabaseHelper(CheckOutActivity.this);
                    }
                    SQLiteDatabase db = dbHelper.getWritableDatabase();

                    // Values are bound as parameters, not concatenated into the SQL, and
                    // order_type is always "1"; this strategy fills the profile columns with its
                    // customer profile id and the card's payment profile id.
                    db.execSQL(
                            "insert into t_order(order_id,payment,card_num,transaction_id,favorite_id,customerProfileId,customerPaymentProfileId,firstName,lastName,phone,address,zipCode,city,state,order_type,billingId) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                            new String[] { mShoppingCarVo.getOrderId(), Double.toString(mShoppingCarVo.getPayment()),
                                    cardInfo.getCardNumber(), transactionId, mShoppingCarVo.getBeUseCouponId(), customerProfileId,
                                    cardInfo.getCustomerPaymentProfileId(), cardInfo.getFirstName(), cardInfo.getLastName(),
                                    cardInfo.getPhoneNumber(), cardInfo.getAddress(), cardInfo.getZip(), cardInfo.getCity(),
                                    cardInfo.getState(), Integer.toString(1),
                                    cardInfo.getBillingId() });
                    db.close();

                }

                @Override
                public void error(Exception ex, Object id) {
                }
            });

        }

        /**
         * First step of loadCard: it fetches the customer profile id, stores the pay data through
         * ServerConfig, then loads the cards; it also ends the pull-to-refresh animation.
         */
        private void getCustomerProfileId() {
            CheckOutActivity.this.showProgress("Loading data...");
            CheckOutActivity.this.addOperation(CheckOutActivity.this.shopService.getCustomerProfileId(new AsyncCallback() {

                public void success(Object result, Object id) {
                    closeProgress();
                    svPtr.onRefreshComplete();
                        if(!SsoCheckUtil.isLoginOtherPhone(result)) {
                            CustomerProfileVO response = CustomerProfileVO.parseAll(result);
                            if(response.isSuccess()) {
                                customerProfileId = response.getCustomerProfileId();
                                // An empty profile id hides the "select credit card" text and
                                // skips the card load, which also keeps payment() inactive.
                                if (!StringUtil.isEmpty(customerProfileId)) {
                                    ServerConfig.updatePayData(CheckOutActivity.this, response);
                                    loadCardData();
                                    txtSelectCreaditCard.setVisibility(View.VISIBLE);
                                } else {
                                    txtSelectCreaditCard.setVisibility(View.GONE);
                                }
                            } else {
                                CheckOutActivity.this.toast(response.getRespDesc());
                            }
                        }
                }

                public void error(Exception ex, Object id) {
                    closeProgress();
                    App.toastNetworkError();
                }
            }));

        }

        /**
         * Fills page on a background task through getCustomerProfile, then resizes the list,
         * refreshes the adapter and may scroll to the top.
         */
        private void loadCardData() {
            CheckOutActivity.this.showProgress("Loading ...");
            TaskFactory.excuteAsyTask(new SimpleAsyncAction() {

                public void success(Object result, Object id) {
                    ViewUtils.setFactLvHeight(mLsvPayMentCards, -1);
                    mAdapter.notifyDataSetChanged();
                    listViewScrollToFirst();
                    closeProgress();
                    boolean isHasCreate = SharedPreferencesUtils.getInstent(CheckOutActivity.this).getBooleanSP("isHasCreate");
                    // When the list is empty and the add screen has not been opened yet, the
                    // new-card screen opens once after a delay of 1000 ms, and the flag is saved
                    // so that later empty reloads do not open it again.
                    if(page.getEntries().size() == 0 && !isHasCreate) {
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                goNotEditState();
                                OrderNavigator.goToNewCreditCardActivity(getNewCreditCard(), REQUEST_ADD_CARD);
                                SharedPreferencesUtils.getInstent(CheckOutActivity.this).setBooleanSP("isHasCreate", true);
                            }
                        }, 1000);
                    }
                }

                public void error(Exception ex, Object id) {
                    closeProgress();
                    if (ex != null) {
                        CheckOutActivity.this.toast(ex.getMessage());
                    }
                }

                @Override
                public void act(Object... _args) throws Exception {
                    getCustomerProfile(customerProfileId);
                }
            });
        }

        private void getCustomerProfile(String profileId) throws Exception {
            // Template whose $customerProfileId$ placeholder is replaced with the XML-escaped id
            // before APIUtilities.prepareXml handles the rest of the template.
            String xml = "$xmldecl$<getCustomerProfileRequest $xmlns$>$merchauth$<customerProfileId>$customerProfileId$</customerProfileId></getCustomerProfileRequest>";
            xml = xml.replace("$customerProfileId$", APIUtilities.escapeXml(profileId));
            xml = APIUtilities.prepareXml(CheckOutActivity.this, xml);
            Document doc = APIUtilities.sendRequest(CheckOutActivity.this, xml);
            // A null response document leaves page as it was.
            if (doc != null) {
                Element root = doc.getDocumentElement();
                List<ProfilesVO> list = DomXmlUtils.AnalyzeCardList(root);

                // Show the returned cards in reverse order
                List<ProfilesVO> tempList = new ArrayList<ProfilesVO>();
                // For example, [A, B, C] becomes [C, B, A]; a null or empty result gives an empty
                // list, which clears the page.
                if(list != null && !list.isEmpty()) {
                    for (int i = (list.size() - 1); i >= 0; i--) {
                        tempList.add(list.get(i));
                    }
                }
                page.setEntries(tempList);

            }
        }

        /**
         * Charges the selected card on a background task; success moves on to H_PAY_TWO only when
         * a transaction id came back, otherwise it just closes the progress dialog.
         */
        private void payProgresss() {

            TaskFactory.excuteAsyTask(new SimpleAsyncAction() {

                public void success(Object result, Object id) {
                    if (!StringTools.isEmpty(transactionId)) {
                        h.sendEmptyMessage(H_PAY_TWO);
                    } else {
                        CheckOutActivity.this.closeProgress();
                    }
                }

                public void error(Exception ex, Object id) {
                    closeProgress();
                    // A PayException's own message is shown to the user; every other failure shows
                    // the generic network error.
                    if (ex instanceof PayException) {
                        toast(ex.getMessage());
                    } else {
                        App.toastNetworkError();
                    }
                }

                @Override
                public void act(Object... _args) throws Exception {
                    transactionId = DomXmlUtils.createCustomerProfileTransactionRequest(CheckOutActivity.this, String.valueOf(payment),
                            cardInfo.getCustomerProfileId(), cardInfo.getCustomerPaymentProfileId());
                }

            });
        }

        /**
         * Reports the paid order with the card holder's details; dashes are stripped from the
         * phone number, so "555-123-4567" is sent as "5551234567".
         */
        private void payEnd() {
            String phone = cardInfo.getPhoneNumber().replaceAll("-", "");
            addOperation(shopService.paidOrderCIM(mShoppingCarVo.getOrderId(), cardInfo.getCardNumber(), transactionId, customerProfileId,
                    cardInfo.getCustomerPaymentProfileId(), cardInfo.getFirstName(), cardInfo.getLastName(), phone,
                    cardInfo.getAddress(), cardInfo.getZip(), cardInfo.getCity(), cardInfo.getState(), "",
                    new AsyncCallback() {

                        public void success(Object result, Object id) {
                            closeProgress();
                            if(!SsoCheckUtil.isLoginOtherPhone(result)) {
                                Response response = Response.parse(result);
                                toast(response.getRespDesc());
                                // Both outcomes leave checkout for the order history screen; a
                                // failure response also saves the order locally first.
                                if (response.isSuccess()) {
                                    QISApplication.getInstance().exit();
                                    OrderNavigator.goToOrderHistoryActivity();
                                    finish();
                                } else {
                                    addOrderInDb();
                                    QISApplication.getInstance().exit();
                                    OrderNavigator.goToOrderHistoryActivity();
                                    finish();
                                }

                            }
                        }

                        // On a network error the user stays on checkout, and the order is still
                        // saved locally.
                        public void error(Exception ex, Object id) {
                            closeProgress();
                            App.toastNetworkError();
                            addOrderInDb();
                        }
                    }));
        }

        /**
         * Reports a zero-total order with "free" as the transaction id and empty card and holder
         * fields.
         */
        private void payFreeEnd() {
            CheckOutActivity.this.addOperation(CheckOutActivity.this.shopService.paidOrderCIM(mShoppingCarVo.getOrderId(), "",
                    transactionId, "", "", "", "", "", "", "", "", "", "", new AsyncCallback() {

                        public void success(Object result, Object id) {
                            closeProgress();
                            if(!SsoCheckUtil.isLoginOtherPhone(result)) {
                                Response response = Response.parse(result);
                                if (response.isSuccess()) {
                                    toast(response.getRespDesc());
                                    QISApplication.getInstance().exit();
                                    OrderNavigator.goToOrderHistoryActivity();
                                    finish();

                                } else {
                                    // Unlike the paid flow, a failure response here keeps the user
                                    // on checkout after saving the order locally.
                                    addOrderInDb();
                                    toast(response.getRespDesc());
                                }
                            }
                        }

                        public void error(Exception ex, Object id) {
                            closeProgress();
                            App.toastNetworkError();
                            addOrderInDb();
                        }
                    }));
        }

        /**
         * Seed for the new-card screen: a blank profile that carries only the customer profile id,
         * so the new card is attached to that profile.
         */
        @Override
        public ProfilesVO getNewCreditCard() {
            ProfilesVO profilesVo = new ProfilesVO();
            profilesVo.setCustomerProfileId(this.customerProfileId);
            return profilesVo;
        }

        /**
         * This strategy needs no extra credentials on a card, so the row's object is used as it
         * is.
         */
        @Override
        public ProfilesVO getPaymentCreditCard(ProfilesVO vo) {
            return vo;
        }

    }

    /**
     * Strategy for PAY_TYPE "3": loadProPayAuthorization obtains the account ids and the token
     * from shopService and builds mAuthorization. Card listing, charging and deletion then go
     * through proPayService with that header and mPayerAccountId, so none of them can work before
     * loadProPayAuthorization succeeds.
     */
    public class ProPayCheckOutListener implements CheckOutListener {
        private DatabaseHelper dbHelper;

        @Override
        public void loadCard() {
            this.loadProPayAuthorization();
        }

        @Override
        public void payment() {
            CheckOutActivity.this.showWaitingProgress();
            // The amount is sent in cents, rounded rather than truncated: 19.99 * 100 evaluates to
            // 1998.9999999999998, which rounds to 1999.
            CheckOutActivity.this.addOperation(CheckOutActivity.this.proPayService.processPaymentMethod(mAuthorization, mPayerAccountId, cardInfo.getProPayProcessBody(mMerchantProfileId, (int) Math.round(mShoppingCarVo.getPayment()*100)), new AsyncCallback() {

                public void success(Object result, Object id) {
                    closeProgress();
                    ProPayBaseResponse response = ProPayBaseResponse.parse(result);
                    if(response.isSuccess()) {
                        try {
                            // Reads Transaction.TransactionId from the response; if that lookup
                            // throws, transactionId keeps whatever value it held before.
                            transactionId = String.valueOf(((JSONObject)response.getParam("Transaction")).get("TransactionId"));
                        } catch (Exception e) {

                        }
                        // The order is reported even when no transaction id could be read.
                        ProPayCheckOutListener.this.payEnd();
                    } else {
                        CheckOutActivity.this.toast(response.getResultMessage());
                    }
                }

                public void error(Exception ex, Object id) {
                    closeProgress();
                    App.toastNetworkError();
                }

            }));
        }

        private void payEnd() {
            CheckOutActivity.this.showWaitingProgress();
            final String phone = cardInfo.getPhoneNumber().replaceAll("-", "");
            // Sends the payer account id and the payment method id in the places where the default
            // strategy sends its profile ids.
            CheckOutActivity.this.addOperation(CheckOutActivity.this.shopService.paidOrderCIM(mShoppingCarVo.getOrderId(), cardInfo.getCardNumber(), transactionId, mPayerAccountId, cardInfo.getPaymentMethodID(), cardInfo.getFirstName(), cardInfo.getLastName(), phone, cardInfo.getAddress(), cardInfo.getZip(), cardInfo.getCity(), cardInfo.getState(), "", new AsyncCallback() {
                public void success(Object result, Object id) {
                    closeProgress();
                    if(!SsoCheckUtil.isLoginOtherPhone(result)) {
                        Response response = Response.parse(result);
                        toast(response.getRespDesc());
                        if (response.isSuccess()) {
                            QISApplication.getInstance().exit();
                            OrderNavigator.goToOrderHistoryActivity();
                            finish();
                        } else {
                            addOrderInDb();
                            QISApplication.getInstance().exit();
                            OrderNavigator.goToOrderHistoryActivity();
                            finish();
                        }

                    }

                }

                public void error(Exception ex, Object id) {
                    closeProgress();
                    App.toastNetworkError();
                    addOrderInDb();
                }
            }));
        }

        /**
         * Deletes through proPayService and reloads the methods whatever the response says; the
         * selection is cleared only on success.
         */
        @Override
        public void delCard(ProfilesVO profiles) {
            CheckOutActivity.this.showProgress("Loading data...");
            CheckOutActivity.this.addOperation(CheckOutActivity.this.proPayService.deletePaymentMethod(mAuthorization, mPayerAccountId, profiles.getPaymentMethodID(), new AsyncCallback() {
                public void success(Object result, Object id) {
                    closeProgress();
                    Response response = Response.parse(result);
                    if (response.isSuccess()) {
                        isCardEdit = true;
                        cardInfo = null;
                    }
                    ProPayCheckOutListener.this.loadPaymentMethods();
                }

                public void error(Exception ex, Object id) {
                    closeProgress();
                    CheckOutActivity.this.toast("Delete failed.");
                }
            }));
        }

        @Override
        public void addOrderInDb() {
            TaskFactory.excuteAsyTask(new SimpleAsyncAction() {

                @Override
                public void success(Object result, Object id) {

                }

                @Override
                public void act(Object... _args) throws Exception {
                    if (dbHelper == null) {
                        dbHelper = new DatabaseHelper(CheckOutActivity.this);
                    }
                    SQLiteDatabase db = dbHelper.getWritableDatabase();

                    // Stores mPayerAccountId and the payment method id in the customerProfileId
                    // and customerPaymentProfileId columns.
                    db.execSQL(
                            "insert into t_order(order_id,payment,card_num,transaction_id,favorite_id,customerProfileId,customerPaymentProfileId,firstName,lastName,phone,address,zipCode,city,state,order_type,billingId) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                            new String[] { mShoppingCarVo.getOrderId(), Double.toString(mShoppingCarVo.getPayment()),
                                    cardInfo.getCardNumber(), transactionId, mShoppingCarVo.getBeUseCouponId(), mPayerAccountId,
                                    cardInfo.getPaymentMethodID(), cardInfo.getFirstName(), cardInfo.getLastName(),
                                    cardInfo.getPhoneNumber(), cardInfo.getAddress(), cardInfo.getZip(), cardInfo.getCity(),
                                    cardInfo.getState(), Integer.toString(1),
                                    cardInfo.getBillingId() });
                    db.close();
                }

                @Override
                public void error(Exception ex, Object id) {
                }
            });
        }

        /**
         * Both methods attach the payer account id and the Basic header, so the card screens can
         * call proPayService themselves.
         */
        @Override
        public ProfilesVO getNewCreditCard() {
            ProfilesVO vo = new ProfilesVO();
            vo.setPayerAccountId(mPayerAccountId);
            vo.setAuthorization(mAuthorization);
            return vo;
        }

        @Override
        public ProfilesVO getPaymentCreditCard(ProfilesVO vo) {
            vo.setPayerAccountId(mPayerAccountId);
            vo.setAuthorization(mAuthorization);
            return vo;
        }

        /**
         * Loads the store-specific account data, saves the ids, the merchant profile id and the
         * endpoint, and builds mAuthorization as "Basic " plus the Base64 of
         * "<billerAccountId>:<authenticationToken>" in US-ASCII.
         */
        private void loadProPayAuthorization() {
            CheckOutActivity.this.showWaitingProgress();
            CheckOutActivity.this.addOperation(CheckOutActivity.this.shopService.getCustomerProfileIdWithStoreId(mShoppingCarVo.getStoreId(),
                    new AsyncCallback() {

                public void success(Object result, Object id) {
                    closeProgress();
                    svPtr.onRefreshComplete();
                    if(!SsoCheckUtil.isLoginOtherPhone(result)) {
                        CustomerProfileVO response = CustomerProfileVO.parseAll(result);
                        if (response.isSuccess()) {
                            mPayerAccountId = response.getPayerAccountId();
                            mBillerAccountId = response.getBillerAccountId();
                            mAuthenticationToken = response.getAuthenticationToken();
                            mMerchantProfileId = response.getMerchantProfileId();
                            // Overwrites the shared static endpoint with the URL that the server
                            // returned.
                            PROPAY_URI = response.getProPayUrl();
                            String token = mBillerAccountId + ":" + mAuthenticationToken;
                            try {
                                mAuthorization = "Basic " + Base64.encodeBytes(token.getBytes("US-ASCII"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            ProPayCheckOutListener.this.loadPaymentMethods();
                            txtSelectCreaditCard.setVisibility(View.VISIBLE);
                        } else {
                            txtSelectCreaditCard.setVisibility(View.GONE);
                            CheckOutActivity.this.toast(response.getRespDesc());
                        }
                    }
                }

                public void error(Exception ex, Object id) {
                    closeProgress();
                    App.toastNetworkError();
                }
            }));

        }

        /**
         * Loads the payer's payment methods into page; the success and failure branches both end
         * the progress dialog and the refresh animation.
         */
        private void loadPaymentMethods() {
            CheckOutActivity.this.showWaitingProgress();
            CheckOutActivity.this.addOperation(CheckOutActivity.this.proPayService.getPaymentMethods(mAuthorization, mPayerAccountId, new AsyncCallback() {
                @Override
                public void success(Object result, Object id) {
                    ProPayBaseResponse prp = ProPayBaseResponse.parse(result);
                    if(!prp.isSuccess()) {
                        toastShort(prp.getResultMessage());
                        closeProgress();
                        svPtr.onRefreshComplete();
                    } else {
                        List<ProfilesVO> list = ProfilesVO.parseProPaymentList(result);
                        page.setEntries(list);
                        ViewUtils.setFactLvHeight(mLsvPayMentCards, -1);
                        mAdapter.notifyDataSetChanged();
                        listViewScrollToFirst();
                        closeProgress();
                        svPtr.onRefreshComplete();
                        boolean isHasCreate = SharedPreferencesUtils.getInstent(CheckOutActivity.this).getBooleanSP("isHasCreate");
                        // Same one-time automatic opening of the add-card screen as the default
                        // strategy, posted on the activity handler after a delay of 1000 ms.
                        if(page.getEntries().size() == 0 && !isHasCreate) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    goNotEditState();
                                    OrderNavigator.goToNewCreditCardActivity(getNewCreditCard(), REQUEST_ADD_CARD);
                                    SharedPreferencesUtils.getInstent(CheckOutActivity.this).setBooleanSP("isHasCreate", true);
                                }
                            }, 1000);
                        }
                    }

                }


                @Override
                public void error(Exception ex, Object id) {
                    closeProgress();
                    svPtr.onRefreshComplete();
                    App.toastNetworkError();
                }
            }));
        }

    }

    /**
     * Strategy for PAY_TYPE "2": loadTrustConfig fetches the store's TrustVO credentials, then
     * loadTrustCard lists the cards through shopService. Charging runs TrustUtil.saleBilling with
     * those credentials and the card's billing id; deletion and the card screens also read
     * trustVo, so they require that the config has loaded.
     */
    public class TrustCheckOutListener implements CheckOutListener {
        private TrustVO trustVo = null;
        private byte searchTimes = 0;
        private DatabaseHelper dbHelper;
        /**
         * Message 1 reloads the card list; no other code is handled.
         */
        private Handler h = new Handler() {

            public void handleMessage(android.os.Message msg) {
                int what = msg.what;

                switch (what) {
                    case 1:
                        loadTrustCard();
                        break;

                }
            }

        };

        @Override
        public void loadCard() {
            this.loadTrustConfig();
        }

        @Override
        public void payment() {
            payTrust();
        }

        /**
         * Copies the store credentials onto the card before the delete request, which identifies
         * the card by its billing id.
         */
        @Override
        public void delCard(final ProfilesVO profiles) {
            profiles.setMaster_custid(trustVo.getMaster_custId());
            profiles.setMaster_password(trustVo.getMaster_password());
            profiles.setCustid(trustVo.getCustId());
            profiles.setPassword(trustVo.getPassword());
            CheckOutActivity.this.showProgress("Loading data...");
            CheckOutActivity.this.addOperation(CheckOutActivity.this.shopService.deleteTrustCard(profiles.getBillingId(),
                    new AsyncCallback() {

                        public void success(Object result, Object id) {
                            closeProgress();
                            Response response = Response.parse(result);
                            if (response.isSuccess()) {
                                isCardEdit = true;
                                cardInfo = null;
                            }
                            loadTrustCard();
                        }

                        public void error(Exception ex, Object id) {
                            closeProgress();
                            CheckOutActivity.this.toast("Delete failed.");
                        }
                    }));
        }

        @Override
        public void addOrderInDb() {
            TaskFactory.excuteAsyTask(new SimpleAsyncAction() {

                @Override
                public void success(Object result, Object id) {

                }

                @Override
                public void act(Object... _args) throws Exception {
                    if (dbHelper == null) {
                        dbHelper = new DatabaseHelper(CheckOutActivity.this);
                    }
                    SQLiteDatabase db = dbHelper.getWritableDatabase();

                    // Leaves both profile columns empty and records the billing id in the last
                    // column.
                    db.execSQL(
                            "insert into t_order(order_id,payment,card_num,transaction_id,favorite_id,customerProfileId,customerPaymentProfileId,firstName,lastName,phone,address,zipCode,city,state,order_type,billingId) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                            new String[] { mShoppingCarVo.getOrderId(), Double.toString(mShoppingCarVo.getPayment()),
                                    cardInfo.getCardNumber(), transactionId, mShoppingCarVo.getBeUseCouponId(), "", "",
                                    cardInfo.getFirstName(), cardInfo.getLastName(), cardInfo.getPhoneNumber(),
                                    cardInfo.getAddress(), cardInfo.getZip(), cardInfo.getCity(), cardInfo.getState(),
                                    Integer.toString(1), cardInfo.getBillingId() });
                    db.close();
                }

                @Override
                public void error(Exception ex, Object id) {
                }
            });
        }

        /**
         * Runs the sale on a background task whose act returns a result map; success takes the
         * transaction id from the map and reports the order, and a failure shows TrustUtil's error
         * text.
         */
        private void payTrust() {
            CheckOutActivity.this.showProgress("Load");
            TaskFactory.excuteAsyTask2(new SimpleAsyncAction2() {

                public void success(Object result, Object id) {
                    closeProgress();
                    Map mapResult = (Map)result;
                    if (TrustUtil.isSuccessful(mapResult)) {
                        transactionId = TrustUtil.getTransId(mapResult);
                        payEnd();
                    } else {
                        toast(TrustUtil.getError(mapResult));
                    }
                }

                public void error(Exception ex, Object id) {
                    closeProgress();
                    App.toastNetworkError();
                }

                @Override
                public Object act(Object... _args) throws Exception {
                    // The amount is given as a string of whole cents, so 12.50 is sent as "1250".
                    return TrustUtil.saleBilling(trustVo.getMaster_custId(), trustVo.getMaster_password(), trustVo.getCustId(),
                            trustVo.getPassword(), cardInfo.getBillingId(), String.valueOf((int) Math.round(mShoppingCarVo.getPayment() * 100)));
                }
            });
        }

        /**
         * Fetches the store's credentials; the result is parsed before the login check, but
         * trustVo is stored and the cards are loaded only when the session check passes and the
         * response succeeds.
         */
        private void loadTrustConfig() {
            CheckOutActivity.this.showProgress("Loading data...");
            CheckOutActivity.this.addOperation(CheckOutActivity.this.shopService.getCustId(mShoppingCarVo.getStoreId(),
                    new AsyncCallback() {

                        @Override
                        public void success(Object result, Object id) {
                            svPtr.onRefreshComplete();
                            TrustVO response = TrustVO.parseVo(result);
                            closeProgress();
                            if(!SsoCheckUtil.isLoginOtherPhone(result)) {
                                if (response.isSuccess()) {
                                    trustVo = response;
                                    loadTrustCard();
                                    txtSelectCreaditCard.setVisibility(View.VISIBLE);
                                } else {
                                    txtSelectCreaditCard.setVisibility(View.GONE);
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

        /**
         * Lists the cards and applies the same refresh steps and one-time add-card opening as the
         * other strategies; unlike them, it does not end the pull-to-refresh animation.
         */
        private void loadTrustCard() {
            CheckOutActivity.this.showProgress("Loading data...");
            CheckOutActivity.this.addOperation(CheckOutActivity.this.shopService.getTrustCardList(new AsyncCallback() {

                public void success(Object result, Object id) {
                    List<ProfilesVO> list = ProfilesVO.parseAllTrust(Response.parse(result));
                    page.setEntries(list);
                    ViewUtils.setFactLvHeight(mLsvPayMentCards, -1);
                    mAdapter.notifyDataSetChanged();
                    listViewScrollToFirst();
                    closeProgress();
                    boolean isHasCreate = SharedPreferencesUtils.getInstent(CheckOutActivity.this).getBooleanSP("isHasCreate");
                    if (page.getEntries().size() == 0 && !isHasCreate) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                goNotEditState();
                                OrderNavigator.goToNewCreditCardActivity(getNewCreditCard(), REQUEST_ADD_CARD);
                                SharedPreferencesUtils.getInstent(CheckOutActivity.this).setBooleanSP("isHasCreate", true);
                            }
                        }, 1000);
                    }
                }

                public void error(Exception ex, Object id) {
                    closeProgress();
                    App.toastNetworkError();
                }
            }));
        }

        /**
         * Sends empty profile ids, uses getName for the first-name field and passes the card's
         * billing id as the last argument.
         */
        private void payEnd() {
            String phone = cardInfo.getPhoneNumber().replaceAll("-", "");
            CheckOutActivity.this.addOperation(CheckOutActivity.this.shopService.paidOrderCIM(mShoppingCarVo.getOrderId(),
                    cardInfo.getCardNumber(), transactionId, "", "", cardInfo.getName(), cardInfo.getLastName(), phone,
                    cardInfo.getAddress(), cardInfo.getZip(), cardInfo.getCity(), cardInfo.getState(), cardInfo.getBillingId(),
                    new AsyncCallback() {

                        public void success(Object result, Object id) {
                            closeProgress();

                            if(!SsoCheckUtil.isLoginOtherPhone(result)) {
                                Response response = Response.parse(result);
                                toast(response.getRespDesc());
                                if (response.isSuccess()) {
                                    QISApplication.getInstance().exit();
                                    OrderNavigator.goToOrderHistoryActivity();
                                    finish();
                                } else {
                                    addOrderInDb();
                                    QISApplication.getInstance().exit();
                                    OrderNavigator.goToOrderHistoryActivity();
                                    finish();
                                }
                            }
                        }

                        public void error(Exception ex, Object id) {
                            closeProgress();
                            App.toastNetworkError();
                            addOrderInDb();
                        }
                    }));
        }

        /**
         * Hands the store's master and customer credentials to the new-card screen;
         * getPaymentCreditCard adds the same credentials to an existing card.
         */
        @Override
        public ProfilesVO getNewCreditCard() {
            ProfilesVO profilesVo = new ProfilesVO();
            profilesVo.setMaster_custid(trustVo.getMaster_custId());
            profilesVo.setMaster_password(trustVo.getMaster_password());
            profilesVo.setCustid(trustVo.getCustId());
            profilesVo.setPassword(trustVo.getPassword());
            return profilesVo;
        }

        @Override
        public ProfilesVO getPaymentCreditCard(ProfilesVO vo) {
            vo.setMaster_custid(trustVo.getMaster_custId());
            vo.setMaster_password(trustVo.getMaster_password());
            vo.setCustid(trustVo.getCustId());
            vo.setPassword(trustVo.getPassword());
            return vo;
        }
    }

    /**
     * Builds the adapter over page's entries; createView binds one card row and takes its labels
     * and mode from PAY_TYPE, isCardEdit and selectPosition.
     */
    private void initData() {
        this.mAdapter = new SimpleListAdapter<ProfilesVO>(this.page.getEntries(), new ListViewCreator<ProfilesVO>() {
            public View createView(final ProfilesVO entry, View convertView, final int position) {
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_payment_cards_item, null);

                }
                String number = "";
                // Only for PAY_TYPE "2" is the card number split into two groups by
                // getNumberFormat; other types show it as it is.
                if("2".equals(ServerConfig.getBrandsParamValue(CheckOutActivity.this, "PAY_TYPE"))) {
                    number = getNumberFormat(entry.getCardNumber());
                } else {
                    number = entry.getCardNumber();
                }
                ((TextView)convertView.findViewById(R.id.txtPayMentCardsNumber)).setText(number);
                StringBuffer showBuffer = new StringBuffer();
                showBuffer.append(entry.getAddress());
                showBuffer.append("\n");
                showBuffer.append(entry.getCity() + "," + entry.getState() + " " + entry.getZip());
                ((TextView)convertView.findViewById(R.id.txtPayMentCardInfo)).setText(showBuffer.toString());
                final ImageView imvDel = (ImageView)convertView.findViewById(R.id.imvPayMentCardEditDel);
                final ImageView mChbCard = (ImageView)convertView.findViewById(R.id.imvStoreSelect);

                final TextView txName = (TextView)convertView.findViewById(R.id.txtCardsName);
                // PAY_TYPE "1" shows first and last name; the other types show the single name
                // field.
                if("1".equals(ServerConfig.getBrandsParamValue(CheckOutActivity.this, "PAY_TYPE"))) {
                    txName.setText(entry.getFirstName() + " " + entry.getLastName());
                } else {
                    txName.setText(entry.getName());
                }
                final TextView txPhone = (TextView)convertView.findViewById(R.id.txtCardsPhone);
                txPhone.setText(StringUtil.foramtTelephone(entry.getPhoneNumber()));
                // In edit mode the delete icon replaces the selection mark.
                if (CheckOutActivity.this.isCardEdit) {
                    imvDel.setVisibility(View.VISIBLE);
                    mChbCard.setVisibility(View.GONE);
                } else {
                    imvDel.setVisibility(View.GONE);
                    mChbCard.setVisibility(View.VISIBLE);
                }
                // Records OP_DELETE and asks for confirmation; nothing is deleted until the dialog
                // is confirmed.
                imvDel.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        CheckOutActivity.this.operation = CheckOutActivity.OP_DELETE;
                        CheckOutActivity.this.showDelAskDialog(entry);
                    }
                });
                View line = convertView.findViewById(R.id.viewListline);
                // The last row hides its divider; with 3 entries, only position 2 hides it.
                if ((position == CheckOutActivity.this.page.getEntries().size() - 1)) {
                    line.setVisibility(View.GONE);
                } else {
                    line.setVisibility(View.VISIBLE);
                }
                // Binding the selected row sets cardInfo again and enables the pay button, so the
                // selection survives adapter refreshes and reloads as long as the index still
                // points at a card.
                if (CheckOutActivity.this.selectPosition == position) {
                    mChbCard.setVisibility(View.VISIBLE);
                    cardInfo = listener.getPaymentCreditCard(entry);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            CheckOutActivity.this.btnPayDone.setEnabled(true);
                            CheckOutActivity.this.btnPayDone.getBackground().setAlpha(255);
                            CheckOutActivity.this.btnPayDone.invalidate();
                        }
                    });
                } else {
                    mChbCard.setVisibility(View.GONE);
                }
                // In edit mode a tap opens the edit screen with a card that carries the
                // credentials; otherwise it selects the card, enables pay and refreshes the list
                // to move the selection mark.
                convertView.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        Intent data = new Intent();
                        data.putExtra("cardinfo", entry);
                        if (CheckOutActivity.this.isCardEdit) {
                            operation = OP_UPDATE;
                            OrderNavigator.goToConfirmPaymentEditActivity(listener.getPaymentCreditCard(entry), REQUEST_EDIT_CARD);

                        } else {
                            operation = OP_RECHOOSE;
                            data.putExtra(EXTRA_OPERATION, OP_RECHOOSE);
                            cardInfo = listener.getPaymentCreditCard(entry);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    CheckOutActivity.this.btnPayDone.setEnabled(true);
                                    CheckOutActivity.this.btnPayDone.getBackground().setAlpha(255);
                                    CheckOutActivity.this.btnPayDone.invalidate();
                                }
                            });
                            selectPosition = position;
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });

                return convertView;
            }
        });

        this.mLsvPayMentCards.setAdapter(this.mAdapter);
        this.mLsvPayMentCards.setEmptyView(new TextView(this));
    }

    /**
     * An 8-character number such as "12345678" becomes "1234  5678" with two spaces; empty values
     * and any other length are returned unchanged.
     */
    private String getNumberFormat(String number) {
        if(!StringTools.isEmpty(number)&&number.length() == 8 ) {
            String head = number.substring(0,4);
            String foot = number.substring(4, 8);
            number = head + "  " + foot;
        }
        return number;
    }

    /**
     * Loads cards only after brand parameters have loaded and a strategy exists.
     */
    private void loadData() {
        if(loadBrandState == LOAD_BRAND_END && listener != null) {
            listener.loadCard();
        }
    }

    /**
     * Asks before leaving checkout; on Yes it exits the app's tracked activities, finishes and
     * opens the shopping cart.
     */
    @Override
    protected void backKeyCallBack() {
        App.buildSweetDialog().setTitleText(this.getString(R.string.title_check_out)).setContentText(this.getString(R.string.titleordercancel)).setCancelText(this.getString(R.string.btnNo)).
                showCancelButton(true).setConfirmText(this.getString(R.string.btnYes)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        QISApplication.getInstance().exit();
                        finish();
                        OrderNavigator.gotoShoppingCartActivity();
                    }
                }).show();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Adding a card uses the strategy's seed profile, and paying requires a selected card.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.txtSelectCreaditCard) {
            OrderNavigator.goToNewCreditCardActivity(listener.getNewCreditCard(), REQUEST_ADD_CARD);
        }
        else if(v.getId() == R.id.btnCheckOutPayNow) {
            if(cardInfo != null) {
                pay();
            }
        } else if(v.getId() == R.id.imvCheckOutDelete){

        }
    }

    /**
     * Scrolls the outer scroll view to the top 200 ms after a reload that follows a card add, and
     * clears the flag so the scroll happens only once.
     */
    private void listViewScrollToFirst() {
        if(scrollToFirst) {
            scrollToFirst = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    svPtr.getRefreshableView().scrollTo(0, 0);
                }
            }, 200);
        }
    }

    /**
     * Only RESULT_OK responses trigger a reload; cancelled add or edit screens leave the list
     * untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ADD_CARD) {
                // The selection index moves down by one, so -1 becomes 0 and 2 becomes 3, on the
                // expectation that the refreshed list has one more entry at or before the old
                // selection.
                if (selectPosition < 0) {
                    selectPosition = 0;
                } else {
                    selectPosition++;
                }
                scrollToFirst = true;
                loadData();
            } else if (requestCode == REQUEST_EDIT_CARD) {
                loadData();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Leaves edit mode, restores the Edit label and rebinds the rows so they show selection marks
     * again.
     */
    private void goNotEditState() {
        this.isCardEdit = false;
        this.setRightBarText(R.string.title_check_out_edit);
        this.mAdapter.notifyDataSetChanged();
    }

    /**
     * Enters edit mode, relabels the bar item Done and rebinds the rows so they show delete icons.
     */
    private void goEditState() {
        this.isCardEdit = true;
        this.setRightBarText(R.string.btnDone);
        this.mAdapter.notifyDataSetChanged();
    }

    private void showDelAskDialog(final ProfilesVO profiles) {
        App.buildSweetDialog().setTitleText(this.getString(R.string.app_name)).
                setContentText(this.getString(R.string.titledelcard)).setCancelText("No").showCancelButton(true).setConfirmText("Yes").
                setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // The selection and the pay button are cleared before the delete starts,
                        // so the card being deleted cannot be charged in the meantime.
                        cardInfo = null;
                        selectPosition = -1;
                        changeBtnAlphaFalse();
                        deleteCard(profiles);
                    }
                }).show();
    }

    private void deleteCard(final ProfilesVO profiles) {

        listener.delCard(profiles);
    }

    /**
     * Entry point for opening checkout: it stores the cart under the key that onCreate reads,
     * using the current activity as the context.
     */
    public static Intent createIntent(ShoppingCarVO spco) {
        Intent intent = new Intent(App.getCurrentActivity(), CheckOutActivity.class);
        intent.putExtra(CheckOutActivity.EXTRA_CARTEGORY, spco);
        return intent;
    }

    private void pay() {
        listener.payment();
    }

    /**
     * Contract that each payment strategy fulfils: loading cards, charging the selected card,
     * deleting a card, saving an order locally, and preparing card objects for the add and edit
     * screens.
     */
    public interface CheckOutListener extends Serializable {

        public void loadCard();

        public void payment();

        public void delCard(ProfilesVO profiles);

        public void addOrderInDb();

        public ProfilesVO getNewCreditCard();

        public ProfilesVO getPaymentCreditCard(ProfilesVO vo);

    }
}

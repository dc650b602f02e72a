/*
 * Lets the user customise one pizza's toppings and extra instructions, shows a live summary and
 * price, and then adds the pizza to the cart or updates an existing cart item through MenuService.
 * onCreate flattens the topping groups of the PizzaVO from the intent into one list of
 * OrderDetails and records where each group starts. initView wires the views and calls
 * initLastInfoView before initThirdInfoView, because the topping pricing adds to the crust price
 * the first one stores. The two adapters share curToppingType to show one group at a time. Topping
 * clicks change the shared OrderDetails and the running count curChooseQuantity, then rebuild the
 * summary, price and JSON that are sent with the cart request.
 */
package com.taltador.android.qis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.MathUtil;
import com.taltador.android.qis.service.MenuService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.OrderDetails;
import com.taltador.android.qis.vo.PizzaVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qis.widget.view.GuideView;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.view.MeasuredGridView;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

@SuppressLint({ "NewApi", "SimpleDateFormat", "InflateParams" })
public class MenuToppingsActivity extends AppActivity implements
		OnClickListener {

	// Intent extra keys: createIntent writes them and onCreate reads them back.
	public static final String EXTRA_STORE_ID = "extra_store_id";
	public static final String EXTRA_CAR_ID = "extra_car_id";
	public static final String EXTRA_PRODUCT_ID = "extra_product_id";
	public static final String EXTRA_PIZZA_VO = "extra_pizza_vo";
	// Position codes compared with getDefautlPosition(): they sort toppings into the Left, Whole
	// and Right summary lines and pick which half/whole pizza icon is shown as selected.
	public static final int POS_LEFT = 1;
	public static final int POS_CENTER = 2;
	public static final int POS_RIGHT = 3;

	// Request code for the sign-in screen; onActivityResult continues with checkAddToCart only
	// when that screen returns RESULT_OK with this code.
	private static int REQUEST_SIGNIN_ADD_CART = 83;

	private MenuService menuService = RESTfulClient.getInstance()
			.getClientProxy(MenuService.class);

	// Data
	private String mStoreId;
	private String mCarId;
	private String mProductId;
	private PizzaVO mPizzaVO;

	// For topping group i, mToppingTypeRangeArr[i] is the index in mToppingList where its toppings
	// start and mToppingTypeSizeArr[i] is how many it has. For example, groups with 3, 0 and 5
	// details give starts 0, 3, 3 and sizes 3, 0, 5.
	private int[] mToppingTypeRangeArr;
	private int[] mToppingTypeSizeArr;
	// mToppingList holds every non-null topping of all groups in group order, and the adapters
	// index into it. mProductToppingList holds the toppings flagged as the product's defaults.
	private List<OrderDetails> mToppingTypeList;
	private List<OrderDetails> mToppingList;
	private List<OrderDetails> mProductToppingList;
	// Sum of default copies over the product's default toppings; in quantity-first pricing it is
	// the free allowance. The used part is recomputed on each initThirdInfoView call.
	private int mProductToppingQuantity;
	private int mProductToppinUsedQuantity;

	private boolean expandTvs = false;
	// Number of pizzas; the subtract button never takes it below 1.
	private int mQuantity = 1;
	// Index of the selected topping group tab; ToppingTypeAdapter highlights it and ToppingAdapter
	// lists only that group's toppings.
	private int curToppingType = 0;
	// Set by initLastInfoView from the chosen size's discount or regular price; initThirdInfoView
	// adds the topping cost to it.
	private double mCrustSizePrice;
	private double mTotalPrice;
	private double mTotalSinglePrice;
	// Kept as the sum of quantity × default copies over checked toppings; every add path checks it
	// against PizzaVO.getMaxTopping() before allowing more.
	private int curChooseQuantity; // 当前选择Topping的总量

	// Rebuilt by initLastInfoView with the size and option choices, while mToppingJsonArray is
	// rebuilt by the two topping refresh methods; getAdditionJsonData sends both together.
	private JSONArray mPizzaJsonArray = new JSONArray(); // 该批量下单的所有Size
															// Json数据
	private JSONArray mToppingJsonArray = new JSONArray(); // 该批量下单的所有Topping
															// Json数据
	private String mInstructions = ""; // 额外说明

	// Views
	private TextView tvCrustAndSize;
	private TextView tvTotalPrice;
	private TextView tvCutAndBake;
	private TextView tvToppingsLeft;
	private TextView tvToppingsCenter;
	private TextView tvToppingsRight;
	private TextView tvAddIns;
	private TextView tvQuantityNum;
	private Button btnAddToCart;
	private EditText etAddIns;
	private View linAddIns;
	private View linAddToCart;
	private MeasuredGridView mgvToppingType;
	private ListView lvToppings;
	private ToppingTypeAdapter mToppingTyperAdapter;
	private ToppingAdapter mToppingAdapter;

	// First-run guide overlay. isShowing makes showGuide act at most once per activity instance,
	// and sp is assigned there and read again by dismissGuide.
	private GuideView vGuide;
	private boolean isShowing = false;
	private SharedPreferences sp; // 加载Preferences

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initView looks up its views at the end of this method.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_toppings);

		mStoreId = getIntent().getStringExtra(EXTRA_STORE_ID);
		mCarId = getIntent().getStringExtra(EXTRA_CAR_ID);
		mProductId = getIntent().getStringExtra(EXTRA_PRODUCT_ID);
		mPizzaVO = (PizzaVO) getIntent().getSerializableExtra(EXTRA_PIZZA_VO);

		// The topping groups come from the per-size list when the product's topping set changes by
		// size, otherwise from the general list.
		if(mPizzaVO.getProductToppingSize()==PizzaVO.PRODUCT_TOPPING_SIZE_CHANGE_BY_SIZE){
			mToppingTypeList = mPizzaVO.getPizzaThirdBySizeList();
		}else{
			mToppingTypeList = mPizzaVO.getPizzaThirdList();
		}
		mToppingList = new ArrayList<OrderDetails>();
		mProductToppingList = new ArrayList<OrderDetails>();
		mProductToppingQuantity = 0;

		// Editing an existing cart item starts from its saved instructions; a saved quantity is
		// adopted only when above 1, so mQuantity keeps its default of 1 otherwise.
		mInstructions = mPizzaVO.getInstruction();
		if (mPizzaVO.getQuantity() > 1) {
			mQuantity = mPizzaVO.getQuantity();
		}

		if (mToppingTypeList != null && mToppingTypeList.size() > 0) {
			mToppingTypeRangeArr = new int[mToppingTypeList.size()];
			mToppingTypeSizeArr = new int[mToppingTypeList.size()];

			// r is the running start offset of the next group in mToppingList; groups with a null
			// detail list get size 0 and share the next group's start.
			int r = 0;
			for (int i = 0; i < mToppingTypeList.size(); i++) {
				List<OrderDetails> perToppingList = mToppingTypeList.get(i)
						.getDetails();
				mToppingTypeRangeArr[i] = r;
				if (perToppingList != null) {
					int s = perToppingList.size();
					r += perToppingList.size();
					mToppingTypeSizeArr[i] = s;

					for (int j = 0; j < perToppingList.size(); j++) {
						OrderDetails od = perToppingList.get(j);
						if (od != null) {
							// Toppings already checked in the PizzaVO count toward the limit from
							// the start, weighted by their default copies.
							if (od.isChecked()) {
								curChooseQuantity += od.getQuantity()
										* od.getDefautlCopiesNums();
							}
							// Default toppings are recorded whatever their checked state, so the
							// allowance is the full default set even if some are already
							// unchecked.
							if (od.isDefautlProduct()) {
								mProductToppingList.add(od);
								mProductToppingQuantity += od
										.getDefautlCopiesNums();
							}
							mToppingList.add(od);
						}
					}
				}
			}
		}

		// Action bar setup first, then initView, which needs the lists built above for pricing and
		// the adapters.
		initActionBar();
		initView();
	}

	private void initActionBar() {
		// The back arrow goes through backKeyCallBack so it can close the guide instead of the
		// screen.
		setBarBackOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});

		setRightBarDrawable(R.drawable.icon_add_ins);
		// The right bar button swaps the add-to-cart bar for the instructions editor.
		setBarHomeOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				linAddIns.setVisibility(View.VISIBLE);
				linAddToCart.setVisibility(View.GONE);

				// Delayed so the add-ins panel just made visible is in place before the field is
				// focused and the keyboard shown. The cursor goes to the end of the field's
				// text.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						etAddIns.requestFocus();
						etAddIns.setSelection(etAddIns.getText().length());

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(etAddIns, 0);
					}
				}, 200);
			}
		});
	}

	// While the guide overlay is visible, back only dismisses it (and stores the seen flag);
	// otherwise it closes the screen.
	@Override
	protected void backKeyCallBack() {
		if (vGuide != null && vGuide.getVisibility() == View.VISIBLE) {
			dismissGuide();
		} else {
			finish();
		}
	}

	// Hides the line when txt is empty; otherwise drops the last character, the trailing comma
	// every caller appends, and bolds the prefix. For example "2x Ham,1x Olive," with "Left: "
	// shows "Left: " in bold followed by "2x Ham,1x Olive".
	private void initToppingsTxt(String txt, String pre, TextView tv) {
		if (StringUtil.isEmpty(txt)) {
			tv.setVisibility(View.GONE);
		} else {
			String s = txt.substring(0, txt.length() - 1);
			tv.setVisibility(View.VISIBLE);
			tv.setText(Html.fromHtml("<b>" + pre + "</b>" + s));
		}
	}

	// Rebuilds the three position lines and the topping JSON after a position change only;
	// position does not enter the price, so the price work of initThirdInfoView is skipped.
	private void refreshThirdInfoViewWithoutPrice() {
		if (mPizzaVO != null) {
			mToppingJsonArray.clear();
			String leftTxt = "";
			String centerTxt = "";
			String rightTxt = "";
			for (int i = 0; i < mToppingList.size(); i++) {
				OrderDetails odt = mToppingList.get(i);
				if (odt.isChecked()) {
					String str = odt.getQuantity() + "x " + odt.getName() + ",";
					if (POS_LEFT == odt.getDefautlPosition()) {
						leftTxt += str;
					} else if (POS_CENTER == odt.getDefautlPosition()) {
						centerTxt += str;
					} else if (POS_RIGHT == odt.getDefautlPosition()) {
						rightTxt += str;
					}
					mToppingJsonArray.add(getAdditionJsonObject(odt));
				}
			}
			initToppingsTxt(leftTxt, "Left: ", tvToppingsLeft);
			initToppingsTxt(centerTxt, "Whole: ", tvToppingsCenter);
			initToppingsTxt(rightTxt, "Right: ", tvToppingsRight);
		}
	}

	// Rebuilds the summary lines and topping JSON, then reprices one pizza from mCrustSizePrice
	// and the checked toppings and shows the total for mQuantity pizzas.
	private void initThirdInfoView() {
		if (mPizzaVO != null) {
			String leftTxt = "";
			String centerTxt = "";
			String rightTxt = "";

			List<OrderDetails> mChoosedToppingList = new ArrayList<OrderDetails>();
			mProductToppinUsedQuantity = 0;
			mToppingJsonArray.clear();
			for (int i = 0; i < mToppingList.size(); i++) {
				OrderDetails odt = mToppingList.get(i);
				if (odt.isChecked()) {
					String str = odt.getQuantity() + "x " + odt.getName() + ",";
					if (POS_LEFT == odt.getDefautlPosition()) {
						leftTxt += str;
					} else if (POS_CENTER == odt.getDefautlPosition()) {
						centerTxt += str;
					} else if (POS_RIGHT == odt.getDefautlPosition()) {
						rightTxt += str;
					}
					mToppingJsonArray.add(getAdditionJsonObject(odt));

					// When a product id is set, a checked default topping enters the paid list
					// only for its units beyond the first, through a copy with quantity minus 1,
					// so the shared OrderDetails is not changed. In quantity-first mode its
					// default copies also count as used allowance.
					if (!StringUtil.isEmpty(mProductId)) {
						if (odt.isDefautlProduct()) {
							int qt = odt.getQuantity();
							if (qt > 1) {
								OrderDetails odt2 = OrderDetails
										.copyOrderDetail(odt);
								odt2.setQuantity(qt - 1);
								mChoosedToppingList.add(odt2);
							}
							if (PizzaVO.TOPPING_TYPE_QUANTITY_FIRST == mPizzaVO.getProductToppingType()) {
								mProductToppinUsedQuantity += odt
										.getDefautlCopiesNums();
							}
						} else {
							mChoosedToppingList.add(odt);
						}
					} else {
						mChoosedToppingList.add(odt);
					}
				}
			}

			initToppingsTxt(leftTxt, "Left: ", tvToppingsLeft);
			initToppingsTxt(centerTxt, "Whole: ", tvToppingsCenter);
			initToppingsTxt(rightTxt, "Right: ", tvToppingsRight);

			// Sorts the paid list by price per copy, cheapest first, by swapping pairs, so the
			// free allowance below covers the cheapest copies. No sort is done in value-first
			// product mode, where there is no allowance.
			double toppingPrice = 0;
			// Topping排序
			if (StringUtil.isEmpty(mProductId)
					|| PizzaVO.TOPPING_TYPE_QUANTITY_FIRST == mPizzaVO.getProductToppingType()) {
				for (int i = 0; i < mChoosedToppingList.size(); i++) {
					for (int j = i + 1; j < mChoosedToppingList.size(); j++) {
						OrderDetails od_i = mChoosedToppingList.get(i);
						OrderDetails od_j = mChoosedToppingList.get(j);
						double p_i = od_i.getPrice()
								/ od_i.getDefautlCopiesNums();
						double p_j = od_j.getPrice()
								/ od_j.getDefautlCopiesNums();
						if (p_i > p_j) {
							mChoosedToppingList.set(i, od_j);
							mChoosedToppingList.set(j, od_i);
						}
					}
				}
			}

			// 计算Topping总价
			if (StringUtil.isEmpty(mProductId)) {
				int freeNum = mPizzaVO.getFreeTopping();
				for (int i = 0; i < mChoosedToppingList.size(); i++) {
					OrderDetails od_a = mChoosedToppingList.get(i); // 增项
					if (freeNum <= 0) {
						toppingPrice += (od_a.getPrice() * od_a.getQuantity());
					} else {
						int nums = od_a.getQuantity()
								* od_a.getDefautlCopiesNums();
						if (freeNum >= nums) {
							freeNum -= nums;
						} else {
							toppingPrice += od_a.getPrice() * (nums - freeNum)
									/ od_a.getDefautlCopiesNums();
							freeNum = 0;
						}
					}
				}
			} else if (PizzaVO.TOPPING_TYPE_QUANTITY_FIRST == mPizzaVO.getProductToppingType()) {
				// The allowance left for extra toppings is the default copies minus those still
				// taken by checked defaults. For example, defaults worth 4 copies with 3 kept
				// leave 1 free copy, used the same way as in the branch above.
				int freeNum = mProductToppingQuantity - mProductToppinUsedQuantity;
				for (int i = 0; i < mChoosedToppingList.size(); i++) {
					OrderDetails od_a = mChoosedToppingList.get(i); // 增项
					if (freeNum <= 0) {
						toppingPrice += (od_a.getPrice() * od_a.getQuantity());
					} else {
						int nums = od_a.getQuantity()
								* od_a.getDefautlCopiesNums();
						if (freeNum >= nums) {
							freeNum -= nums;
						} else {
							toppingPrice += od_a.getPrice() * (nums - freeNum)
									/ od_a.getDefautlCopiesNums();
							freeNum = 0;
						}
					}
				}
			} else if (PizzaVO.TOPPING_TYPE_VALUE_FIRST == mPizzaVO.getProductToppingType()) {
				// Value-first: every paid entry costs full price × quantity. If the product type
				// matches neither mode, toppingPrice stays 0 and only the crust price is charged.
				for (int i = 0; i < mChoosedToppingList.size(); i++) {
					OrderDetails od_a = mChoosedToppingList.get(i); // 增项
					toppingPrice += (od_a.getPrice() * od_a.getQuantity());
				}
			}
			// The unit price is rounded to two places before multiplying, so the total equals the
			// shown unit price × quantity; for example 10.50 × 3 shows $31.50.
			mTotalSinglePrice = mCrustSizePrice + toppingPrice;
			mTotalSinglePrice = MathUtil.round(mTotalSinglePrice, 2);
			mTotalPrice = mTotalSinglePrice * mQuantity;
			double displayTotal = MathUtil.round(mTotalPrice, 2);
			tvTotalPrice.setText("$"
					+ String.format("%.2f", Double.valueOf(displayTotal)));
		}
	}

	// Reads the chosen crust and its chosen size, sets mCrustSizePrice and restarts
	// mPizzaJsonArray with the size entry followed by the chosen option of each first and second
	// option group.
	private void initLastInfoView() {
		if (mPizzaVO != null) {
			mPizzaJsonArray.clear();

			List<OrderDetails> mCrustSizeList = mPizzaVO.getPizzaCrustSizeList();
			int curCrustIndex = mPizzaVO.getCurCrustChooseIndex();
			List<OrderDetails> sizeList = mCrustSizeList.get(curCrustIndex)
					.getDetails();
			int chooseSize = mCrustSizeList.get(curCrustIndex)
					.getCurChooseChildIndex();
			OrderDetails sizeDetail = sizeList.get(chooseSize);
			String crustSizeTxt = sizeDetail.getName()
					+ " "
					+ mCrustSizeList.get(curCrustIndex).getName();
			// A discount price of zero or more replaces the regular price; a negative value means
			// the regular price is used.
			if (sizeDetail.getDiscountPrice() >= 0) {
				mCrustSizePrice = sizeDetail.getDiscountPrice();
			} else {
				mCrustSizePrice = sizeDetail.getPrice();
			}
			mPizzaJsonArray.add(getAdditionJsonObject(sizeDetail));

			tvCrustAndSize.setText(crustSizeTxt);

			String cutBakeTxt = "";
			List<OrderDetails> firstOptionsList = mPizzaVO.getPizzaFirstList();
			// Each first-option group with an in-range choice adds "Name: choice" followed by four
			// non-breaking spaces; groups without a valid choice are left out of both the text and
			// the JSON.
			if (firstOptionsList != null && firstOptionsList.size() > 0) {
				for (int i = 0; i < firstOptionsList.size(); i++) {
					OrderDetails entry = firstOptionsList.get(i);
					if (entry != null && entry.getDetails() != null
							&& entry.getDetails().size() > 0) {
						if (entry.getCurChooseChildIndex() >= 0
								&& entry.getCurChooseChildIndex() < entry
										.getDetails().size()) {
							OrderDetails child = entry.getDetails().get(
									entry.getCurChooseChildIndex());
							cutBakeTxt += "<b>" + entry.getName() + ": </b>"
									+ child.getName() + "&nbsp;&nbsp;&nbsp;&nbsp;";
							mPizzaJsonArray.add(getAdditionJsonObject(child));
						}
					}
				}
			}

			String secondOptionsTxt = "";
			List<OrderDetails> secondOptionList = mPizzaVO.getPizzaSecondList();
			if (secondOptionList != null && secondOptionList.size() > 0) {
				for (int i = 0; i < secondOptionList.size(); i++) {
					OrderDetails entry = secondOptionList.get(i);
					if (entry != null && entry.getDetails() != null
							&& entry.getDetails().size() > 0) {
						if (entry.getCurChooseChildIndex() >= 0
								&& entry.getCurChooseChildIndex() < entry
										.getDetails().size()) {
							OrderDetails child = entry.getDetails().get(
									entry.getCurChooseChildIndex());

							// The first three second-option groups are labelled by index, giving
							// for example "Sauce & Cheese: X, Y Sauce, Z Cheese". Groups after the
							// third still go into the JSON but add no text.
							if (i == 0) {
								secondOptionsTxt += "<b>Sauce & Cheese: </b>"
										+ child.getName() + ", ";
							} else if (i == 1) {
								secondOptionsTxt += child.getName()
										+ " Sauce, ";
							} else if (i == 2) {
								secondOptionsTxt += child.getName() + " Cheese";
							}

							mPizzaJsonArray.add(getAdditionJsonObject(child));
						}
					}
				}
			}

			// The line break goes between the two parts only when both have text.
			if (StringUtil.isEmpty(cutBakeTxt)
					&& StringUtil.isEmpty(secondOptionsTxt)) {
				tvCutAndBake.setVisibility(View.GONE);
			} else {
				tvCutAndBake.setVisibility(View.VISIBLE);
				String div = "";
				if (!StringUtil.isEmpty(cutBakeTxt)
						&& !StringUtil.isEmpty(secondOptionsTxt))
					div = "<br/>";
				tvCutAndBake.setText(Html.fromHtml(cutBakeTxt + div
						+ secondOptionsTxt));
			}
		}
	}

	// Binds the views and fills them from the state built in onCreate; initLastInfoView must run
	// before initThirdInfoView because the price builds on mCrustSizePrice.
	private void initView() {
		tvCrustAndSize = (TextView) findViewById(R.id.tvCrustAndSize);
		tvTotalPrice = (TextView) findViewById(R.id.tvTotalPrice);
		tvCutAndBake = (TextView) findViewById(R.id.tvCutAndBake);
		tvToppingsLeft = (TextView) findViewById(R.id.tvToppingsLeft);
		tvToppingsCenter = (TextView) findViewById(R.id.tvToppingsCenter);
		tvToppingsRight = (TextView) findViewById(R.id.tvToppingsRight);
		tvAddIns = (TextView) findViewById(R.id.tvAddIns);

		linAddIns = findViewById(R.id.linAddIns);
		linAddToCart = findViewById(R.id.linAddToCart);
		etAddIns = (EditText) findViewById(R.id.etAddIns);
		etAddIns.setText(mInstructions);
		tvQuantityNum = (TextView) findViewById(R.id.tvQuantityNum);
		tvQuantityNum.setText(mQuantity + "");
		btnAddToCart = (Button) findViewById(R.id.btnAddToCart);
		// A cart id means an existing cart item is being edited, so the button reads Done and
		// sends an update instead of an add.
		if (!StringUtil.isEmpty(mCarId))
			btnAddToCart.setText(R.string.btnDone);

		vGuide = (GuideView) findViewById(R.id.vGuide);

		initInsView();
		initLastInfoView();
		initThirdInfoView();

		mToppingTyperAdapter = new ToppingTypeAdapter();
		mgvToppingType = (MeasuredGridView) findViewById(R.id.mgvToppingType);
		// One grid column per topping group keeps every group tab in a single row.
		if (mToppingTypeList != null && mToppingTypeList.size() > 0)
			mgvToppingType.setNumColumns(mToppingTypeList.size());
		mgvToppingType.setAdapter(mToppingTyperAdapter);

		lvToppings = (ListView) findViewById(R.id.lvToppings);
		mToppingAdapter = new ToppingAdapter();
		lvToppings.setAdapter(mToppingAdapter);

		findViewById(R.id.btnQuantitySubtract).setOnClickListener(this);
		findViewById(R.id.btnQuantityAdd).setOnClickListener(this);
		findViewById(R.id.linInfoTextViews).setOnClickListener(this);
		findViewById(R.id.btnAddIns).setOnClickListener(this);
		btnAddToCart.setOnClickListener(this);

		// The guide is shown after a short delay, once the layout it draws over is in place.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showGuide();
			}
		}, 200);
	}

	// Shows the saved instructions under a bold label, or hides the line when there are none.
	private void initInsView() {
		if (StringUtil.isEmpty(mInstructions)) {
			tvAddIns.setVisibility(View.GONE);
		} else {
			tvAddIns.setVisibility(View.VISIBLE);
			tvAddIns.setText(Html.fromHtml("<b>Special Instructions: </b>"
					+ mInstructions));
		}
	}

	// Shows the overlay only until the "MenuToppingsActivity" flag in the guide preferences
	// becomes true. That happens when it is dismissed.
	private void showGuide() {
		if (!isShowing) {
			isShowing = true;
			// 第一次运行加载Guide页面
			sp = getSharedPreferences(
					getString(R.string.guide_order_preferences),
					Context.MODE_PRIVATE);
			// On API levels above 9 the same preferences file is opened again in multi-process
			// mode, and that instance is the one kept in sp.
			if (Build.VERSION.SDK_INT > 9) {
				sp = getSharedPreferences(
						getString(R.string.guide_order_preferences),
						Context.MODE_MULTI_PROCESS);
			}
			if (!sp.getBoolean("MenuToppingsActivity", false)) {
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);

				int[] headerLoc = new int[2];
				findViewById(R.id.pageHeader).getLocationOnScreen(headerLoc);

				vGuide.initScreenWidth(dm.widthPixels, dm.heightPixels);
				vGuide.initParams1(0.0f, R.drawable.guide_add_ins, 1);
				vGuide.setVisibility(View.VISIBLE);
				
				vGuide.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissGuide();
					}
				});
			}
		}
	}

	// Only reachable after showGuide has made the guide visible, so sp is set. commit writes the
	// seen flag synchronously, so the guide does not come back on the next visit.
	private void dismissGuide() {
		vGuide.setVisibility(View.GONE);
		vGuide.releasePics();

		Editor edit = sp.edit();
		edit.putBoolean("MenuToppingsActivity", true);
		edit.commit();
	}

	@Override
	public void onClick(View v) {
		// Quantity changes reprice from the cached unit price; toppings are not recalculated.
		if (v.getId() == R.id.btnQuantitySubtract) {
			if (mQuantity > 1) {
				mQuantity--;
				tvQuantityNum.setText(mQuantity + "");

				mTotalPrice = mTotalSinglePrice * mQuantity;
				double displayTotal = MathUtil.round(mTotalPrice, 2);
				tvTotalPrice.setText("$"
						+ String.format("%.2f", Double.valueOf(displayTotal)));
			}
		} else if (v.getId() == R.id.btnQuantityAdd) {
			mQuantity++;
			tvQuantityNum.setText(mQuantity + "");

			mTotalPrice = mTotalSinglePrice * mQuantity;
			double displayTotal = MathUtil.round(mTotalPrice, 2);
			tvTotalPrice.setText("$"
					+ String.format("%.2f", Double.valueOf(displayTotal)));
		} else if (v.getId() == R.id.btnAddToCart) {
			// Editing a cart item updates it directly; a new item requires login, and after
			// sign-in onActivityResult resumes with checkAddToCart.
			if (!StringUtil.isEmpty(mCarId))
				updateShoppingCar();
			else {
				if (SessionManager.getInstance(this).isLogin()) {
					checkAddToCart();
				} else {
					BaseNavigator.goToSignInActivity(REQUEST_SIGNIN_ADD_CART);
				}
			}
		} else if (v.getId() == R.id.linInfoTextViews) {
			// Toggles the summary between single-line entries with 2 instruction lines and wrapped
			// entries with up to 10.
			expandTvs = !expandTvs;
			tvToppingsCenter.setSingleLine(!expandTvs);
			tvToppingsLeft.setSingleLine(!expandTvs);
			tvToppingsRight.setSingleLine(!expandTvs);
			tvAddIns.setMaxLines(expandTvs ? 10 : 2);
		} else if (v.getId() == R.id.btnAddIns) {
			// The typed text is kept only when this button is pressed; closing the panel another
			// way keeps the previous instructions.
			mInstructions = etAddIns.getText().toString();
			linAddIns.setVisibility(View.GONE);
			linAddToCart.setVisibility(View.VISIBLE);
			hideKeyboard();

			initInsView();
		}
	}

	// Sends the current quantity, instructions and combined JSON for the cart item mCarId. On a
	// successful response it returns RESULT_OK and closes, otherwise it shows the server message.
	private void updateShoppingCar() {
		String addtionData = getAdditionJsonData();
		addOperation(menuService.updateCart(mCarId, mQuantity, "",
				mInstructions, "", addtionData, new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						// When the login check on the result reports true, nothing more is done
						// here.
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							Response rs = Response.parse(result);
							if (rs.isSuccess()) {
								setResult(RESULT_OK);
								finish();
							} else {
								toast(rs.getRespDesc());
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

	// Asks the server whether this product can be added; the literal "init" is sent when there is
	// no product id.
	protected void checkAddToCart() {
		showWaitingProgress();
		String tempProductId = "init";
		if (!StringUtil.isEmpty(mProductId))
			tempProductId = mProductId;

		addOperation(menuService.addToCartFirst(mStoreId, tempProductId,
				new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							Response rs = Response.parse(result);
							if (rs.isSuccess()) {
								addCard(false);
							} else {
								// On a refused check the server message is shown with No and Yes
								// buttons; Yes proceeds with addCard(true), and No adds nothing.
								App.buildSweetDialog()
										.setContentText(rs.getRespDesc())
										.setCancelText(
												getString(R.string.btnNo))
										.showCancelButton(true)
										.setConfirmText(
												getString(R.string.btnYes))
										.setConfirmClickListener(
												new SweetAlertDialog.OnSweetClickListener() {
													@Override
													public void onClick(
															SweetAlertDialog sweetAlertDialog) {
														addCard(true);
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

	// Sends the add request with the current configuration; isClear is passed through as given by
	// checkAddToCart.
	private void addCard(boolean isClear) {
		String addtionData = getAdditionJsonData();
		showWaitingProgress();

		addOperation(menuService.addToCartGeneral(mQuantity, mStoreId,
				mProductId, addtionData, mInstructions, isClear,
				new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							Response response = Response.parse(result);
							// Response code "0" shows the message, returns RESULT_OK and closes;
							// "1" only shows the message; any other code gets no feedback.
							if (response.getRespCode().equals("0")) {
								toast(response.getRespDesc());
								setResult(RESULT_OK);
								finish();
							} else if (response.getRespCode().equals("1")) {
								toast(response.getRespDesc());
							}
						}
					}

					@Override
					public void error(Exception ex, Object id) {
						toast(getString(R.string.network_not_available));
						closeProgress();
					}
				}));
	}

	// Size and option entries come first, then toppings; both arrays must already have been
	// rebuilt by the refresh methods for the current selections.
	private final String getAdditionJsonData() {
		JSONArray array = new JSONArray();
		array.addAll(mPizzaJsonArray);
		array.addAll(mToppingJsonArray);

		return array.toJSONString();
	}

	// Maps a choice to {additionId, nums, position}, and returns null for a null input.
	private JSONObject getAdditionJsonObject(OrderDetails od) {
		JSONObject jobj = null;
		if (od == null)
			return jobj;
		jobj = new JSONObject();
		jobj.put("additionId", od.getAdditionId());
		jobj.put("nums", od.getQuantity());
		jobj.put("position", od.getDefautlPosition());
		return jobj;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SIGNIN_ADD_CART && resultCode == RESULT_OK) {
			// 用户登录成功后，接着去把当前的商品加入到购物车
			// 检查该商品是否可以加入
			checkAddToCart();
		}
	}

	// Uses App's current activity as the Context, so the caller should be that activity.
	public static Intent createIntent(String storeId, String productId,
			String carId, PizzaVO pizaVO) {
		Intent intent = new Intent(App.getCurrentActivity(),
				MenuToppingsActivity.class);
		intent.putExtra(EXTRA_STORE_ID, storeId);
		intent.putExtra(EXTRA_PRODUCT_ID, productId);
		intent.putExtra(EXTRA_CAR_ID, carId);
		intent.putExtra(EXTRA_PIZZA_VO, pizaVO);

		return intent;
	}

	// //////////////////////// Adapter ////////////////////////////////////
	class ToppingTypeAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mToppingTypeList != null ? mToppingTypeList.size() : 0;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = App.getLayoutInflater().inflate(
					R.layout.adapter_topping_type, null);

			TextView tvToppingTypeName = (TextView) view
					.findViewById(R.id.tvToppingTypeName);
			View vLine = view.findViewById(R.id.vLine);
			tvToppingTypeName.setText(mToppingTypeList.get(position).getName());
			
			if(curToppingType == position){
				vLine.setBackgroundColor(getResources().getColor(R.color.system_font_mark_color));
				tvToppingTypeName.setTextColor(getResources().getColor(R.color.system_font_mark_color));
				tvToppingTypeName.setBackgroundColor(getResources().getColor(R.color.coupon_tab_bg_select_color));
			}else{
				vLine.setBackgroundColor(getResources().getColor(R.color.system_listview_line_bg));
				tvToppingTypeName.setTextColor(getResources().getColor(R.color.system_content_color));
				tvToppingTypeName.setBackgroundColor(getResources().getColor(R.color.coupon_tab_bg_color));
			}

			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Switching tabs redraws the highlight and makes ToppingAdapter list the newly
					// selected group.
					if(curToppingType != position){
						curToppingType = position;
						notifyDataSetChanged();
						mToppingAdapter.notifyDataSetChanged();
					}
				}
			});

			return view;
		}
	}

	// Lists only the toppings of the group at curToppingType, mapping each row to its index in
	// mToppingList.
	class ToppingAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mToppingTypeSizeArr != null ? mToppingTypeSizeArr[curToppingType] : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int rowPosition, View convertView, ViewGroup parent) {
			View view = App.getLayoutInflater().inflate(
					R.layout.adapter_topping, null);

			TextView tvToppingName = (TextView) view
					.findViewById(R.id.tvToppingName);
			final ImageView ivCloseTopping = (ImageView) view
					.findViewById(R.id.ivCloseTopping);
			final ImageView ivOpenTopping = (ImageView) view
					.findViewById(R.id.ivOpenTopping);
			final View linToppingSet = view
					.findViewById(R.id.linToppingSet);
			final ImageView ivLeftTopping = (ImageView) view
					.findViewById(R.id.ivLeftTopping);
			final ImageView ivCenterTopping = (ImageView) view
					.findViewById(R.id.ivCenterTopping);
			final ImageView ivRightTopping = (ImageView) view
					.findViewById(R.id.ivRightTopping);
			final TextView tvToppingNum = (TextView) view
					.findViewById(R.id.tvToppingNum);
			View vDiv = view.findViewById(R.id.vDiv);
			View vDiv2 = view.findViewById(R.id.vDiv2);
			
			// Flat index = group start + row; with starts 0, 3, 3, row 1 of group 2 is
			// mToppingList index 4.
			final int position = mToppingTypeRangeArr[curToppingType] + rowPosition;
			tvToppingName.setText(mToppingList.get(position).getName());
			if (mToppingList.get(position).isChecked()) {
				ivCloseTopping.setVisibility(View.VISIBLE);
				ivOpenTopping.setVisibility(View.GONE);
				linToppingSet.setVisibility(View.VISIBLE);
				if (POS_LEFT == mToppingList.get(position).getDefautlPosition()) {
					ivLeftTopping.setImageResource(R.drawable.icon_pizza_left);
					ivCenterTopping
							.setImageResource(R.drawable.icon_pizza_full_unselect);
					ivRightTopping
							.setImageResource(R.drawable.icon_pizza_right_unselect);
				} else if (POS_CENTER == mToppingList.get(position)
						.getDefautlPosition()) {
					ivLeftTopping
							.setImageResource(R.drawable.icon_pizza_left_unselect);
					ivCenterTopping.setImageResource(R.drawable.icon_pizza_full);
					ivRightTopping
							.setImageResource(R.drawable.icon_pizza_right_unselect);
				} else if (POS_RIGHT == mToppingList.get(position)
						.getDefautlPosition()) {
					ivLeftTopping
							.setImageResource(R.drawable.icon_pizza_left_unselect);
					ivCenterTopping
							.setImageResource(R.drawable.icon_pizza_full_unselect);
					ivRightTopping.setImageResource(R.drawable.icon_pizza_right);
				}

				tvToppingNum.setText(mToppingList.get(position).getQuantity()
						+ "");
			} else {
				ivCloseTopping.setVisibility(View.GONE);
				ivOpenTopping.setVisibility(View.VISIBLE);
				linToppingSet.setVisibility(View.GONE);
			}
			
			// Compared with the last index of the whole flat list, not of the current group.
			if(position == mToppingList.size()-1){
				vDiv.setVisibility(View.GONE);
				vDiv2.setVisibility(View.VISIBLE);
			}else{
				vDiv.setVisibility(View.VISIBLE);
				vDiv2.setVisibility(View.GONE);
			}

			// One listener for all of the row's controls. Each branch updates the shared
			// OrderDetails and curChooseQuantity together before repricing, so the limit check
			// stays consistent.
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.ivCloseTopping) {
						mToppingList.get(position).setChecked(false);
						ivCloseTopping.setVisibility(View.GONE);
						ivOpenTopping.setVisibility(View.VISIBLE);
						linToppingSet.setVisibility(View.GONE);

						curChooseQuantity -= mToppingList.get(position)
								.getDefautlCopiesNums()
								* mToppingList.get(position).getQuantity();
						mToppingList.get(position).setQuantity(0);

						initThirdInfoView();
					} else if (v.getId() == R.id.ivOpenTopping) {
						// A new topping is accepted only if its copies still fit: with a max of 5,
						// a count of 4 and 2 copies, 6 > 5 shows the limit toast.
						if (curChooseQuantity
								+ mToppingList.get(position)
										.getDefautlCopiesNums() <= mPizzaVO
										.getMaxTopping()) {
							mToppingList.get(position).setChecked(true);
							ivCloseTopping.setVisibility(View.VISIBLE);
							ivOpenTopping.setVisibility(View.GONE);
							linToppingSet.setVisibility(View.VISIBLE);

							mToppingList.get(position).setQuantity(1);
							tvToppingNum.setText("1");
							curChooseQuantity += mToppingList.get(position)
									.getDefautlCopiesNums();
							initThirdInfoView();
						} else {
							toast(getString(R.string.alertMaxPizzaTopping));
						}
					} else if (v.getId() == R.id.btnToppingSubtract) {
						// Above 1 one unit is removed; at 1 the topping is unchecked and its count
						// returned, exactly as the close button does.
						int q = mToppingList.get(position).getQuantity();
						if (q > 1) {
							q--;
							curChooseQuantity -= mToppingList.get(position)
									.getDefautlCopiesNums();
							mToppingList.get(position).setQuantity(q);
							tvToppingNum.setText(q + "");
							initThirdInfoView();
						} else {
							mToppingList.get(position).setChecked(false);
							ivCloseTopping.setVisibility(View.GONE);
							ivOpenTopping.setVisibility(View.VISIBLE);
							linToppingSet.setVisibility(View.GONE);

							curChooseQuantity -= mToppingList.get(position)
									.getDefautlCopiesNums()
									* q;
							mToppingList.get(position).setQuantity(0);

							initThirdInfoView();
						}
					} else if (v.getId() == R.id.btnToppingAdd) {
						// Each extra unit adds its default copies to the count, so it must pass
						// the same limit check as a first unit.
						if (curChooseQuantity
								+ mToppingList.get(position)
										.getDefautlCopiesNums() <= mPizzaVO
										.getMaxTopping()) {
							int q = mToppingList.get(position).getQuantity();
							q++;
							mToppingList.get(position).setQuantity(q);
							tvToppingNum.setText(q + "");
							curChooseQuantity += mToppingList.get(position)
									.getDefautlCopiesNums();
							initThirdInfoView();
						} else {
							toast(getString(R.string.alertMaxPizzaTopping));
						}
					} else if (v.getId() == R.id.ivLeftTopping) {
						mToppingList.get(position).setDefautlPosition(POS_LEFT);
						ivLeftTopping.setImageResource(R.drawable.icon_pizza_left);
						ivCenterTopping
								.setImageResource(R.drawable.icon_pizza_full_unselect);
						ivRightTopping
								.setImageResource(R.drawable.icon_pizza_right_unselect);
						refreshThirdInfoViewWithoutPrice();
					} else if (v.getId() == R.id.ivCenterTopping) {
						mToppingList.get(position).setDefautlPosition(POS_CENTER);
						ivLeftTopping
								.setImageResource(R.drawable.icon_pizza_left_unselect);
						ivCenterTopping.setImageResource(R.drawable.icon_pizza_full);
						ivRightTopping
								.setImageResource(R.drawable.icon_pizza_right_unselect);
						refreshThirdInfoViewWithoutPrice();
					} else if (v.getId() == R.id.ivRightTopping) {
						mToppingList.get(position).setDefautlPosition(POS_RIGHT);
						ivLeftTopping
								.setImageResource(R.drawable.icon_pizza_left_unselect);
						ivCenterTopping
								.setImageResource(R.drawable.icon_pizza_full_unselect);
						ivRightTopping.setImageResource(R.drawable.icon_pizza_right);
						refreshThirdInfoViewWithoutPrice();
					}
				}
			};
			ivCloseTopping.setOnClickListener(listener);
			ivOpenTopping.setOnClickListener(listener);
			ivLeftTopping.setOnClickListener(listener);
			ivCenterTopping.setOnClickListener(listener);
			ivRightTopping.setOnClickListener(listener);
			view.findViewById(R.id.btnToppingSubtract).setOnClickListener(
					listener);
			view.findViewById(R.id.btnToppingAdd).setOnClickListener(listener);

			// Tapping a row only turns on an unchecked topping, under the same limit check;
			// tapping an already checked row does nothing.
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mToppingList.get(position).isChecked()) {
						if (curChooseQuantity
								+ mToppingList.get(position)
										.getDefautlCopiesNums() <= mPizzaVO
										.getMaxTopping()) {
							mToppingList.get(position).setChecked(true);
							ivCloseTopping.setVisibility(View.VISIBLE);
							ivOpenTopping.setVisibility(View.GONE);
							linToppingSet.setVisibility(View.VISIBLE);

							mToppingList.get(position).setQuantity(1);
							tvToppingNum.setText("1");
							curChooseQuantity += mToppingList.get(position)
									.getDefautlCopiesNums();
							initThirdInfoView();
						} else {
							toast(getString(R.string.alertMaxPizzaTopping));
						}
					}
				}
			});
			return view;
		}
	}

}

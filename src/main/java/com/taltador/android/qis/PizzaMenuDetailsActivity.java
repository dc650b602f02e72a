/*
 * Shows one pizza product, loaded either by menu id or by an existing cart item id, and lets the
 * user pick a crust, then a size of that crust, set a quantity and a special request, and then add
 * it to the cart or update the cart item. onCreate reads the extras and builds the views and the
 * popup, and onResume calls reload while no menu is held. loadPizzaFinish passes the result to
 * setMenuData, which picks the default crust and size, builds the two option rows and prices them,
 * and then schedules the guide overlay. crustDetail, sizeDetail, crustAdditionIds and the
 * popuAdapter flag array carry the selection between the option rows, the shared popup list and
 * its OK button. The size choices come from the chosen crust, so a crust must be chosen before a
 * size can be.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.MathUtil;
import com.taltador.android.qis.orderUtils.OrderNavigator;
import com.taltador.android.qis.orderUtils.PopuWinUtils;
import com.taltador.android.qis.orderUtils.ViewUtils;
import com.taltador.android.qis.service.MenuService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringFormatUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.view.ImeEditText;
import com.taltador.android.qis.vo.OrderDetails;
import com.taltador.android.qis.vo.PizzaVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qis.widget.view.GuideView;
import com.taltador.android.qis.widget.view.TitleBar;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.DensityUtil;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class PizzaMenuDetailsActivity extends AppActivity implements android.view.View.OnClickListener {

	/**
	 * Intent extra keys written by createIntent and read in onCreate; a non-empty car id puts the
	 * screen in edit-cart-item mode.
	 */
	private static final String EXTRA_MENU_ID = "extra_menu_id";
	private static final String EXTRA_CARID = "extra_car_id";
	/**
	 * Request code passed to the sign-in screen; onActivityResult resumes the add-to-cart flow
	 * when that screen returns RESULT_OK.
	 */
	private static final int REQUEST_ADD_CART = 86;
	private TextView txtGoodsNumber, txtMenuDetailTotal;
	private ImageView ivMenuLogo, imvMenuDetailOnsale;
	private TextView tvMenuTitle, tvDesc;
	private TextView txtPrice;
	private TextView tvDiscountPrice;
	private LinearLayout lvOptions;
	private Button btnAddToCart;
	private TitleBar mTitleBar = null;
	private MenuService service = RESTfulClient.getInstance().getClientProxy(MenuService.class);
	private String menuId, carId;
	/**
	 * Quantity starts at 1, and setMenuData replaces it. The subtract button never takes it below
	 * 1.
	 */
	private int goodsNumber = 1;
	/**
	 * Crust entries from the server; each crust's getDetails() list holds the sizes offered for
	 * that crust.
	 */
	private Page<OrderDetails> page = new Page<OrderDetails>();
	/**
	 * Backs the popup list; its entries are swapped for the crust list or the chosen crust's size
	 * list each time an option row is tapped.
	 */
	private Page<OrderDetails> popuPage = new Page<OrderDetails>();
	/**
	 * Minimum order quantity, enforced by checkDetail only when it is greater than 1.
	 */
	private int minOrderNum = 1;

	private TextView tvMenuDetailspecial;
	private ImeEditText edtMenuDetailspecial;
	private TextView tvMinimum;
	private Button imvcFoodType;
	private TextView tvPromotionName;
	private LinearLayout lvPromotion;
	private LinearLayout linAdditionalView;
	private RelativeLayout relMenuDiscountPrice;

	private PizzaVO menu;

	private PopupWindow popupWindow;
	private TextView txtPopuTitle;
	private ListView lsvDialogChoose;
	private LinearLayout layoutPopupMenuBlank, layoutPopupMenu;
	private SimpleListAdapter<OrderDetails> popuWindowAdapter;
	/**
	 * Cap on checked rows in multi-select mode; a value of 0 or below means no cap.
	 */
	private int mMaxChoice;
	/**
	 * One flag per popup row, 1 for selected and 0 for not; it is reallocated to the list length
	 * each time the popup opens.
	 */
	private int[] popuAdapter;

	private GuideView vGuide;
	/**
	 * Which guide pages the current overlay shows, so that dismissGuide marks only those as seen.
	 */
	private boolean isGuidingCustomize, isGuidingOptions, isGuidingRequest;
	private SharedPreferences sp;
	/**
	 * Stops showGuide from starting again while an overlay is up; dismissGuide clears it before
	 * chaining to the next pages.
	 */
	private boolean isShowing;
	/**
	 * 1 means checkbox multi-select in the popup and 0 means single choice; the option rows always
	 * set 0.
	 */
	private int isMultiple; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_pizza_menu_detail);
		Intent it = getIntent();
		// Exactly one of these ids is expected: reload fetches by menu id when it is present and
		// falls back to the cart id.
		menuId = it.getStringExtra(EXTRA_MENU_ID);
		carId = getIntent().getStringExtra(EXTRA_CARID);
		initActionBar();
		initView();
		// No data is loaded here; onResume sees menu is still null and calls reload.
		initAdapter();
	}

	/**
	 * Shows onboarding overlays for customizing, for the options list and for the special request,
	 * skipping pages whose seen flag is already set in shared preferences.
	 */
	private void showGuide() {
		if (isShowing) {
			return;
		}
		isGuidingCustomize = false;
		isGuidingOptions = false;
		isGuidingRequest = false;
		isShowing = true;

		sp = getSharedPreferences(getString(R.string.guide_order_preferences),
				0);
		// On newer platforms the preferences are reopened with MODE_MULTI_PROCESS so that flags
		// written by another process are read again; mode 0 is private mode.
		if (Build.VERSION.SDK_INT > 9) {
			sp = getSharedPreferences(
					  getString(R.string.guide_order_preferences),
					MODE_MULTI_PROCESS);
		}

		boolean guideCustomize = sp.getBoolean("PizzaMenuDetailsActivityCustomize", false);

		// In edit-cart-item mode the customize page counts as seen and is never shown.
		if (!StringUtil.isEmpty(carId)) {
			guideCustomize = true;
		}
		boolean guideOptions = sp.getBoolean("MenuDetailsActivityOptions",false);
		boolean guideRequest = sp.getBoolean("MenuDetailsActivityRequest",false);

		if (guideCustomize && guideOptions && guideRequest) {
			return;
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Screen positions are measured so that the highlights can be placed relative to the title
		// bar.
		int[] headerLoc = new int[2];
		mTitleBar.getLocationOnScreen(headerLoc);

		int[] tvMenuDetailspecialLoc = new int[2];
		tvMenuDetailspecial.getLocationOnScreen(tvMenuDetailspecialLoc);
		float tvMenuDetailspecialLocHeight = tvMenuDetailspecial.getHeight();

		int[] linTotalAddCartLoc = new int[2];
		findViewById(R.id.linTotalAddCart).getLocationOnScreen(linTotalAddCartLoc);

		vGuide.initScreenWidth(dm.widthPixels, dm.heightPixels);

		// The customize page is shown on its own; while it is up, the options and request pages
		// wait until dismissGuide calls back into showGuide.
		if (!guideCustomize) {
			isGuidingCustomize = vGuide.initParams1(0, R.drawable.guide_detail_customize, 1);
		}

		if (!isGuidingCustomize) {
			
			// The options page needs at least one crust entry.
			if (!guideOptions && !page.getEntries().isEmpty()) {
				int[] lvOptionsLoc = new int[2];
				lvOptions.getLocationOnScreen(lvOptionsLoc);
				float firstOptionHeight = 0;
				// If the options container has no child yet, getChildAt returns null and the call
				// throws; the catch keeps the row height at 0.
				try {
					firstOptionHeight = lvOptions.getChildAt(0).getHeight();
				} catch (Exception e) {

				}
				// Offset is the list's y minus the header's y plus the first row's height; for
				// example, 400 - 100 + 120 = 420.
				isGuidingOptions = vGuide.initParams1(lvOptionsLoc[1]- headerLoc[1] + firstOptionHeight,R.drawable.guide_choose_option, 2);
			}

			// The request page is used only when the bottom bar starts at or below the middle of
			// the request label, that is, when the label is not covered; a label at y 900 with
			// height 60 needs the bar at y 930 or lower.
			if (!guideRequest&& linTotalAddCartLoc[1] >= tvMenuDetailspecialLoc[1]+ tvMenuDetailspecialLocHeight / 2) {
				isGuidingRequest = vGuide.initParams2(tvMenuDetailspecialLoc[1]- headerLoc[1] + tvMenuDetailspecialLocHeight,R.drawable.guide_provide_request, 2);
				// When neither page was set up, the images are released and the overlay stays
				// hidden.
				if (!isGuidingOptions && !isGuidingRequest) {
					vGuide.releasePics();
					return;
				}
			} else if (!isGuidingOptions) {
				vGuide.releasePics();
				return;
			}
		}

		vGuide.setVisibility(View.VISIBLE);
		vGuide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissGuide();
			}
		});
	}

	/**
	 * Hides the overlay and stores the flags of the pages just shown; commit writes them at once,
	 * so the next showGuide call reads them.
	 */
	private void dismissGuide() {
		vGuide.setVisibility(View.GONE);
		vGuide.releasePics();
		Editor edit = sp.edit();
		if (isGuidingCustomize) {
			edit.putBoolean("PizzaMenuDetailsActivityCustomize", true);
		}
		if (isGuidingOptions) {
			edit.putBoolean("MenuDetailsActivityOptions", true);
		}
		if (isGuidingRequest) {
			edit.putBoolean("MenuDetailsActivityRequest", true);
		}
		edit.commit();

		// Unless both the options and the request pages were just shown, the guide runs again;
		// showGuide itself returns early when every page is already marked seen.
		if (!isGuidingOptions || !isGuidingRequest) {
			isShowing = false;
			showGuide();
		}
	}

	private void initView() {

		mTitleBar = (TitleBar) findViewById(R.id.pageHeader);

		// Edit mode hides the title bar's home button, and the main button later reads "Done".
		if (!StringUtil.isEmpty(carId)) {
			mTitleBar.setBarHomeVisiable(false);
		}

		vGuide = (GuideView) findViewById(R.id.vGuide);
		imvMenuDetailOnsale = (ImageView) findViewById(R.id.imvMenuDetailOnsale);
		tvMenuTitle = (TextView) findViewById(R.id.tvMenuTitle);
		txtPrice = (TextView) findViewById(R.id.txtMenuDetailTopPrice);
		tvDiscountPrice = (TextView) findViewById(R.id.tvDiscountPrice);
		lvOptions = (LinearLayout) findViewById(R.id.lvOptions);

		tvDesc = (TextView) findViewById(R.id.tvDesc);
		ivMenuLogo = (ImageView) findViewById(R.id.ivMenuLogo);
		txtGoodsNumber = (TextView) findViewById(R.id.txtDetailGoodsNumber);
		txtGoodsNumber.setText(String.valueOf(goodsNumber));
		txtMenuDetailTotal = (TextView) findViewById(R.id.txtMenuDetailTotal);

		findViewById(R.id.btnMenuDetailSubtract).setOnClickListener(this);
		findViewById(R.id.btnMenuDetailAdd).setOnClickListener(this);

		btnAddToCart = (Button) findViewById(R.id.btnMenuDetailAddCart);
		btnAddToCart.setOnClickListener(this);

		if (!StringUtil.isEmpty(carId)) {
			btnAddToCart.setText(R.string.btnDone);
		}

		tvMenuDetailspecial = (TextView) findViewById(R.id.tvMenuDetailspecial);
		edtMenuDetailspecial = (ImeEditText) findViewById(R.id.edtMenuDetailspecial);
		// Tapping the request label swaps it for the editor, puts the caret at the end of the text
		// and opens the keyboard.
		tvMenuDetailspecial.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tvMenuDetailspecial.setVisibility(View.GONE);
				edtMenuDetailspecial.setVisibility(View.VISIBLE);
				edtMenuDetailspecial.requestFocus();
				edtMenuDetailspecial.setSelection(edtMenuDetailspecial.getText().length());
				InputMethodManager imm = (InputMethodManager)
						getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(edtMenuDetailspecial, 0);
			}
		});
		// When the editor loses focus, its text is copied back to the label, which is shown again.
		edtMenuDetailspecial.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					tvMenuDetailspecial.setText(edtMenuDetailspecial.getText().toString());
					tvMenuDetailspecial.setVisibility(View.VISIBLE);
					edtMenuDetailspecial.setVisibility(View.GONE);
				}
			}
		});

		edtMenuDetailspecial.setOnKeyPreImeListener(new ImeEditText.OnKeyPreImeListener() {
			@Override
			public boolean onKeyPreIme(int keyCode, KeyEvent event) {
				// Enter or Back is caught before the keyboard handles it, so the typed text moves
				// to the label; returning false still lets the key act as usual.
				if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
					tvMenuDetailspecial.setText(edtMenuDetailspecial.getText().toString());
					tvMenuDetailspecial.setVisibility(View.VISIBLE);
					edtMenuDetailspecial.setVisibility(View.GONE);
				}
				return false;
			}
		});

		imvcFoodType = (Button) findViewById(R.id.imvcFoodType);
		imvcFoodType.setVisibility(View.GONE);

		tvMinimum = (TextView) findViewById(R.id.tvMinimum);
		tvMinimum.setVisibility(View.GONE);

		linAdditionalView = (LinearLayout) findViewById(R.id.linAdditionalView);
		relMenuDiscountPrice =(RelativeLayout) findViewById(R.id.relMenuDiscountPrice);

		// When checkMenuState("menu") is true, the total bar, the add-on section, the quantity and
		// the request controls are hidden, so the screen only displays the product.
		if (checkMenuState("menu")) {
			LinearLayout linTotalAddCart = (LinearLayout) findViewById(R.id.linTotalAddCart);
			linTotalAddCart.setVisibility(View.GONE);

			linAdditionalView.setVisibility(View.GONE);

			LinearLayout linquantity = (LinearLayout) findViewById(R.id.linquantity);
			linquantity.setVisibility(View.GONE);
			LinearLayout linspecial = (LinearLayout) findViewById(R.id.linspecial);
			linspecial.setVisibility(View.GONE);
		}

		lvPromotion = (LinearLayout) findViewById(R.id.lv_promotion);
		tvPromotionName=(TextView) findViewById(R.id.tv_promotion_name);

		lvPromotion.setOnClickListener(this);
	}


	private void initActionBar() {
		setBarBackOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				backKeyCallBack();
			}
		});
		setBarHomeOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Home does nothing until the product has loaded, because it needs the store and
				// product ids.
				if (menu == null) {
					return;
				}
				OrderNavigator.gotoMenuCrustSizeActivity(menu.getStoreId(), menu.getProductId(), null, "");
			}
		});
	}

	/**
	 * The current crust and size selection; both are null until a default or a user choice sets
	 * them.
	 */
	private OrderDetails crustDetail = null;
	private OrderDetails sizeDetail = null;
	/**
	 * Display price of the chosen size, shown as the old price when a discount applies.
	 */
	private String oldEachPrince;
	/**
	 * Unit price of the chosen size, rounded to 2 decimals; reCalPlayPrice multiplies it by the
	 * quantity.
	 */
	private double sumEeachPrice = 0;
	/**
	 * Addition id of the chosen crust, used to pre-check that crust when the crust popup opens;
	 * the size's id is stored on the crust through setAdditionIds.
	 */
	private String crustAdditionIds = null;

	/**
	 * Builds one option row, for crust or for size, whose title shows the current choice and whose
	 * click opens the shared popup filled for that kind.
	 */
	private View getConvertView( final boolean isCrust){

		int prefix;
		if (isCrust) {
			prefix = R.string.menu_detail_crust;
		} else {
			prefix = R.string.menu_detail_size;
		}

		OrderDetails detail;
		if (isCrust) {
			detail = crustDetail;
		} else {
			detail = sizeDetail;
		}
		String optionName = "";
		if(detail != null){
			optionName =  detail.getName();
			final String additio = (isCrust) ? crustAdditionIds : crustDetail.getAdditionIds();
		}
		View convertView = App.getLayoutInflater().inflate(R.layout.adapter_food_order, null);
		TextView tvOrderTitle = (TextView) convertView.findViewById(R.id.txtFoodOrderTitle);
		TextView tvMenuContent = (TextView) convertView.findViewById(R.id.txtFoodOrderContent);
		TextView tvMenuPrice = (TextView) convertView.findViewById(R.id.txtFoodOrderPrice);
		tvMenuPrice.setVisibility(View.GONE);
		tvMenuContent.setVisibility(View.GONE);
		View line = convertView.findViewById(R.id.viewLine);
		// Only the crust row shows the divider line.
		if (!isCrust) {
			line.setVisibility(View.GONE);
		} else {
			line.setVisibility(View.VISIBLE);
		}

		// When the choice is required, a suffix is appended and middle ellipsizing keeps the end
		// of the text, and so the suffix, visible.
		if (detail != null && detail.getIsNeedChoice() == 1) {
			optionName += this.getString(R.string.fond_order_required);
     		tvOrderTitle.setEllipsize(TruncateAt.MIDDLE);
		} else {
			tvOrderTitle.setEllipsize(TruncateAt.END);
		}

		tvOrderTitle.setText(getString(prefix, optionName));
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Option rows always use single choice with at most one selection.
				isMultiple=0;
				mMaxChoice=1;
				List<OrderDetails> detailList=new ArrayList<OrderDetails>();
				String additionsIds="";
				if (isCrust) {
					detailList=page.getEntries();
					additionsIds=crustAdditionIds;
				}else {
					// With no crust chosen, the size popup gets an empty list and its OK button
					// yields index -1.
					if (crustDetail!=null) {

						detailList=crustDetail.getDetails();
						additionsIds=crustDetail.getAdditionIds();
					}
				}

				popuPage.setEntries(detailList);
				// Lists of more than two entries get a fixed 300dp height and scroll; shorter ones
				// wrap their content.
				if (popuPage.getEntries().size() > 2) {
					layoutPopupMenu.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dip2px(PizzaMenuDetailsActivity.this, 300.0f)));
				} else {
					layoutPopupMenu.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
				// Fresh flags are sized to this list, cleared, and then set for entries whose
				// additionId appears in the stored ids, so the current choice shows as checked.
				popuAdapter = new int[detailList.size()];
				initPopuAdapter();
				initLastAdapterData(additionsIds);
				popuWindowAdapter.notifyDataSetChanged();
				ViewUtils.setPullLvHeight(lsvDialogChoose, 2);
				txtPopuTitle.setText(isCrust?"Crust":"Size");
				// The tag tells the OK handler whether the crust or the size selection is being
				// applied.
				txtPopuTitle.setTag(isCrust);

				popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
			}
		});
		return convertView;
	}

	/**
	 * Rebuilds both option rows from the current selection; it is called after each change so that
	 * the titles stay current.
	 */
	private void refreshOptionsView() {
		lvOptions.removeAllViews();
		lvOptions.addView(getConvertView(true));
		lvOptions.addView(getConvertView(false));
	}


	private void initAdapter() {

		// Renders the popup rows from popuPage entries, with the check state read from the
		// popuAdapter flags by position.
		popuWindowAdapter= new SimpleListAdapter<OrderDetails>(popuPage.getEntries(), new ListViewCreator<OrderDetails>() {
			@Override
			public View createView(final OrderDetails entry, View convertView, final int position) {
				if (convertView == null) {
					convertView = App.getLayoutInflater().inflate(R.layout.adapter_choose_item2, null);
				}

				TextView tvMenuTitle = (TextView) convertView.findViewById(R.id.txtChooseName);
				TextView tvMenuPrice = (TextView) convertView.findViewById(R.id.txtChoosePrice);
				TextView tvMenuDiscountPrice = (TextView) convertView.findViewById(R.id.txtChooseDiscountPrice);
				ImageView ivMenuLogo = (ImageView) convertView.findViewById(R.id.ivMenuLogo);

				tvMenuDiscountPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

				final ImageView btnChoose = (ImageView) convertView.findViewById(R.id.btnChooseItem);
				tvMenuTitle.setText(entry.getName());
				loadImage(entry.getLogoUrl(),ivMenuLogo);
				// A negative discount price means no discount, so only the regular price shows;
				// otherwise the discounted price is the main price and the regular price appears
				// struck through.
				if(entry.getDiscountPrice()<0){
					tvMenuDiscountPrice.setVisibility(View.GONE);
					tvMenuPrice.setText(entry.getDisplayPrice());
				}else{
					tvMenuDiscountPrice.setVisibility(View.VISIBLE);
					tvMenuPrice.setText(entry.getDisplayDiscountPrice());
					tvMenuDiscountPrice.setText(entry.getDisplayPrice());
				}
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The whole row toggles the selection at this position.
						itemOnClick(btnChoose, position);
					}
				});

				// Multi-select shows a checkbox on every row; single choice shows the check mark
				// only on the selected row, and INVISIBLE keeps the other rows' layout unchanged.
				if (popuAdapter[position] == 1) {
					if (isMultiple == 1) {
						btnChoose.setImageResource(R.drawable.check_box_checked);
						btnChoose.setVisibility(View.VISIBLE);
					} else {
						btnChoose.setImageResource(R.drawable.global_check);
						btnChoose.setVisibility(View.VISIBLE);
					}
				} else {
					if (isMultiple == 1) {
						btnChoose.setImageResource(R.drawable.check_box_unchecked);
						btnChoose.setVisibility(View.VISIBLE);
					} else {
						btnChoose.setImageResource(R.drawable.global_check);
						btnChoose.setVisibility(View.INVISIBLE);
					}
				}
				return convertView;
			}
		});
		initPopWindow(popuWindowAdapter);
	}

	/**
	 * Tapping a selected row clears it. In single-choice mode every flag is cleared before the
	 * tapped one is set, so at most one row stays selected; in multi-select mode the tap is
	 * refused with a toast once mMaxChoice rows are already checked.
	 */
	private void itemOnClick(ImageView btnChoose, int position) {
		if (popuAdapter[position] == 1) {
			popuAdapter[position] = 0;
			btnChoose.setImageResource(R.drawable.check_box_checked);
		} else {

			if (isMultiple == 0) {
				initPopuAdapter();
				popuAdapter[position] = 1;
				btnChoose.setImageResource(R.drawable.check_box_unchecked);
			} else {
				int checkCount = 0;
				for (int i = 0; i < popuAdapter.length; i++) {
					if (popuAdapter[i] == 1) {
						checkCount++;
					}
				}
				Logger.e("bs", "mMaxChoice."+mMaxChoice);
				if (mMaxChoice > 0 && checkCount >= mMaxChoice) {
					toast(getString(R.string.order_option_out_range));
				} else {
					popuAdapter[position] = 1;
					btnChoose.setImageResource(R.drawable.check_box_unchecked);
				}
			}
		}
		// The redraw sets every row's icon from the flags again.
		popuWindowAdapter.notifyDataSetChanged();
	}

	/**
	 * Fetches by menu id when present, otherwise by cart item id; both successes go to
	 * loadPizzaFinish, and a failure shows a network toast and closes the progress.
	 */
	private void reload() {
		showWaitingProgress();
		if (!StringUtil.isEmpty(menuId)) {
			addOperation(service.getOrderMenuDetail(menuId, new AsyncCallback() {
				@Override
				public void success(Object result, Object id) {
					loadPizzaFinish(result, id);
				}

				@Override
				public void error(Exception ex, Object id) {
					toast(getString(R.string.network_not_available));
					closeProgress();
				}
			}));
		} else {
			addOperation(service.getOrderCarDetail(carId, new AsyncCallback() {
				@Override
				public void success(Object result, Object id) {
					loadPizzaFinish(result, id);
				}

				@Override
				public void error(Exception ex, Object id) {
					toast(getString(R.string.network_not_available));
					closeProgress();
				}
			}));
		}
	}

	private void loadPizzaFinish(Object result, Object id) {
		closeProgress();
		// Results flagged by SsoCheckUtil.isLoginOtherPhone are not processed further here.
		if (!SsoCheckUtil.isLoginOtherPhone(result)) {
			PizzaVO menu = PizzaVO.parsePizzaVO(result);
			if (menu.isSuccess()) {
				setMenuData(menu);
				// The 200 ms delay lets the newly filled views be laid out before showGuide reads
				// their positions and heights.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showGuide();
					}
				}, 200);
			} else {
				toast(menu.getRespDesc());
			}
		}
	}

	/**
	 * Returns true only when a crust and a size are chosen and the quantity meets a minimum above
	 * 1; a missing crust is reported before a missing size. For example, with a minimum of 3 and a
	 * quantity of 2, it shows a toast and returns false.
	 */
	private final boolean checkDetail() {
		boolean isNeedout = false;
		if (crustDetail == null) {
			toast(String.format(getString(R.string.order_addtocart_failed_001), "Crust"));
			isNeedout = true;
		} else if (sizeDetail == null) {
			toast(String.format(getString(R.string.order_addtocart_failed_001), "Size"));
			isNeedout = true;
		}
		if (!isNeedout) {
			if (minOrderNum > 1 && goodsNumber < minOrderNum) {
				toast(getString(R.string.order_addtocart_failed_lessthanminnum, minOrderNum));
			} else {
				return true;
			}
		}
		return false;
	}


	/**
	 * Validates, then asks the server first; on success it adds directly, and otherwise it shows
	 * the server's message with Yes/No, where Yes adds with the clear flag set to true.
	 */
	protected void checkAddToCart(final String storeId) {
		if (checkDetail()) {
			showWaitingProgress();
			addOperation(service.addToCartFirst(storeId, menu.getProductId(), new AsyncCallback() {
				@Override
				public void success(Object result, Object id) {
					closeProgress();
					if (!SsoCheckUtil.isLoginOtherPhone(result)) {
						Response rs = Response.parse(result);
						if (rs.isSuccess()) {
							addCard(false);
						} else {
							App.buildSweetDialog()
								.setContentText(rs.getRespDesc())
								.setCancelText(getString(R.string.btnNo))
								.showCancelButton(true)
								.setConfirmText(getString(R.string.btnYes))
								.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sweetAlertDialog) {
										addCard(true);
									}
								})
								.show();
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
	}

	/**
	 * Sends the quantity, ids, the size's addition JSON and the trimmed request text. Code "0"
	 * shows the message, opens the cart and closes this screen; code "1" only shows the message,
	 * and other codes show nothing.
	 */
	private void addCard(boolean isClear) {
		final String instruction = String.valueOf(edtMenuDetailspecial.getText().toString().trim());
		String addtionData = getAdditionJsonData();

		showWaitingProgress();
		addOperation(service.addToCartGeneral(goodsNumber, menu.getStoreId(), menu.getProductId(), addtionData, instruction, isClear, new AsyncCallback() {
			@Override
			public void success(Object result, Object id) {
				closeProgress();
				if (!SsoCheckUtil.isLoginOtherPhone(result)) {
					Response response =	Response.parse(result);
					if (response.getRespCode().equals("0")) {
						toast(response.getRespDesc());
						OrderNavigator.gotoShoppingCartActivity();
						finish();
					} else if(response.getRespCode().equals("1")) {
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

	/**
	 * Edit mode: updates the existing cart item with the new quantity, request and size, and on
	 * success returns RESULT_OK to the caller and closes.
	 */
	private void updateShoppingCar() {
		if (checkDetail()) {
			final String instruction = String.valueOf(edtMenuDetailspecial.getText().toString().trim());
			final String addtionData = getAdditionJsonData();
			addOperation(service.updateCart(carId, goodsNumber, "", instruction, "", addtionData, new AsyncCallback() {
				@Override
				public void success(Object result, Object id) {
					closeProgress();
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
	}


	/**
	 * Builds a one-element JSON array holding the chosen size's additionId with nums 1 and
	 * position 0; both callers run checkDetail first, so sizeDetail is non-null.
	 */
	private final  String getAdditionJsonData() {
		JSONObject jobj=new JSONObject();
		jobj.put("additionId",sizeDetail.getAdditionId());
		jobj.put("nums",1);
		jobj.put("position",0);
		JSONArray array=new JSONArray();
		array.add(jobj);
		return  array.toJSONString();
	}


	private void initPopuAdapter() {
		for (int i = 0; i < popuAdapter.length; i++) {
			popuAdapter[i] = 0;
		}
	}

	/**
	 * Returns the indices of the flagged rows in ascending order, or {-1} when none is flagged;
	 * callers read only the first element.
	 */
	private Integer[] getPopuSelected() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < popuAdapter.length; i++) {
			if (popuAdapter[i] == 1) {
				list.add(i);
			}
		}
		if (list.size() == 0) {
			return new Integer[] { -1 };
		}
		return list.toArray(new Integer[] { list.size() });
	}

	/**
	 * Splits the comma-separated ids and flags each popup row whose additionId is among them; for
	 * "A,B", rows with id A or B are checked, and an empty string flags nothing.
	 */
	private void initLastAdapterData(String names) {
		if (!StringTools.isEmpty(names)) {
			String[] str = names.split(",");
			ArrayList<String> selected = new ArrayList<String>();
			for (String nameStr : str) {
				selected.add(nameStr);
			}
			for (int j = 0; j < popuPage.getEntries().size(); j++) {
				if (selected.contains(popuPage.getEntries().get(j).getAdditionId())) {
					popuAdapter[j] = 1;
				}
			}
		}
	}

	/**
	 * Fills the screen from a loaded product. The steps run in order: crust entries, then the
	 * default selection and unit price, then the option rows, then the total.
	 */
	private void setMenuData(PizzaVO pizza) {
		menu = pizza;
		minOrderNum = pizza.getMinOrderQty();
		// The quantity is the larger of the minimum order and the server's quantity; a minimum of
		// 2 with a quantity of 1 gives 2.
		goodsNumber = minOrderNum > pizza.getQuantity() ? minOrderNum : pizza.getQuantity();
		txtGoodsNumber.setText(String.valueOf(goodsNumber));

		// The saved request text fills both the label and the editor so that the two stay in step.
		if (!StringUtil.isEmpty(pizza.getInstruction())) {
			tvMenuDetailspecial.setText(pizza.getInstruction());
			edtMenuDetailspecial.setText(pizza.getInstruction());
		}
		tvMenuTitle.setText(menu.getName());
		tvDesc.setText(menu.getDescription());
		loadImage(menu.getLogoUrl(),ivMenuLogo);
		// The crust and size section is hidden in display-only state, for source 2, or when there
		// are no crust entries.
		if (checkMenuState("menu") || pizza.getSource() == 2 ||pizza.getPizzaCrustSizeList().size() == 0) {
			linAdditionalView.setVisibility(View.GONE);
		} else {
			linAdditionalView.setVisibility(View.VISIBLE);
		}

		page.setEntries(pizza.getPizzaCrustSizeList());
		updateDefaultCrust();

		refreshOptionsView();
		reCalPlayPrice();

		// A non-empty display total from the server replaces the computed total.
		if(!StringUtil.isEmpty(pizza.getDisplayTotal())){
			txtMenuDetailTotal.setText(pizza.getDisplayTotal());
		}



		// The promotion banner shows only when a promotion type id exists, with the promotion name
		// colored inside the sentence.
		if (!StringUtil.isEmpty(menu.getPromotionTypeId())) {
			lvPromotion.setVisibility(View.VISIBLE);
			String wholeStr="This item is participating in "+menu.getPromotionTypeName()+
					" promotion.";
			StringFormatUtil spanStr =new StringFormatUtil(this, wholeStr,menu.getPromotionTypeName(),
					R.color.system_font_mark_color).fillColor();
			tvPromotionName.setText(spanStr.getResult());
		} else {
			lvPromotion.setVisibility(View.GONE);
			tvPromotionName.setText("");
		}


	}

	/**
	 * Builds the popup once, and each option row reuses it; the close button and the blank area
	 * dismiss it without applying anything.
	 */
	private void initPopWindow(SimpleListAdapter<OrderDetails> orderAdapter) {
		View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_menu_list2, null);
		popupWindow = PopuWinUtils.newInstance(PizzaMenuDetailsActivity.this, contentView);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				System.out.println("popupWindow close");
			}
		});

		lsvDialogChoose = (ListView) contentView.findViewById(R.id.lsvPopopMenuList);
		lsvDialogChoose.setAdapter(orderAdapter);
		lsvDialogChoose.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				popupWindow.dismiss();
			}
		});

		txtPopuTitle = (TextView) contentView.findViewById(R.id.txtPopuTitle);
		Button btnClose = (Button) contentView.findViewById(R.id.btnPopuClose);
		layoutPopupMenuBlank = (LinearLayout) contentView.findViewById(R.id.layout_popup_menu_blank);
		layoutPopupMenu = (LinearLayout) contentView.findViewById(R.id.layout_popup_menu);

		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		layoutPopupMenuBlank.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		Button btnOk = (Button) contentView.findViewById(R.id.btnPopuOk);
		// Applies the first selected row to the kind stored in the tag and then refreshes prices
		// and rows.
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Boolean isCrust = (Boolean) txtPopuTitle.getTag();

				int index = getPopuSelected()[0];
				if (isCrust) {
					// No crust selected clears the crust, the size and the stored crust id.
					if(index == -1){
						crustDetail = null;
						sizeDetail=null;
						crustAdditionIds = "";
					}else{
						crustDetail = page.getEntries().get(index);
						crustAdditionIds = crustDetail.getAdditionId();
					}

					// A new crust always resets the size to its first entry, so a size chosen
					// under the old crust is dropped.
					updateChoosePizzaSize();
					updateEechPrice();
					reCalPlayPrice();
					refreshOptionsView();
				} else {
					// No size selected clears the size and the size id stored on the crust.
					if(index == -1){
						sizeDetail=null;
						if (crustDetail!=null) {
							crustDetail.setAdditionIds("");
						}
					}else{
						// The index can only be 0 or more here when the size list was non-empty,
						// which requires a chosen crust.
						sizeDetail = crustDetail.getDetails().get(index);
						crustDetail.setAdditionIds(sizeDetail.getAdditionId());
					}

					updateEechPrice();
					reCalPlayPrice();
					refreshOptionsView();
				}
				popupWindow.dismiss();
			}
		});

	}

	/**
	 * Scans the crusts in order and, inside each, its sizes; the first size marked default selects
	 * both it and its crust, and the labeled break ends both loops. If none is marked, the
	 * selection stays as it was.
	 */
	private void updateDefaultCrust() {
		OUT: for (OrderDetails curstDetails : page.getEntries()) {
			for (OrderDetails sizeDetails : curstDetails.getDetails()) {
				if (sizeDetails.isDefaultSelect()) {
					crustDetail = curstDetails;
					sizeDetail = sizeDetails;
					crustAdditionIds = crustDetail.getAdditionId();
					crustDetail.setAdditionIds(sizeDetail.getAdditionId());
					updateEechPrice();
					break OUT;
				}
			}
		}
	}

	/**
	 * Picks the first size of the chosen crust, so each crust is expected to offer at least one
	 * size.
	 */
	private void updateChoosePizzaSize() {
		if(crustDetail == null){
			sizeDetail=null;
		}else{
			sizeDetail = crustDetail.getDetails().get(0);
			crustDetail.setAdditionIds(sizeDetail.getAdditionId());
		}

	}

	/**
	 * The unit price is the discount price when it is 0 or more, otherwise the regular price. For
	 * example, a price of 12.99 with a discount of 9.5 shows $9.50 with the sale badge and the old
	 * price; with no size it shows $0.00 and no badge.
	 */
	private void updateEechPrice() {
		oldEachPrince = (sizeDetail == null) ? "" : sizeDetail.getDisplayPrice();
		sumEeachPrice = sizeDetail == null ? 0 : (sizeDetail.getDiscountPrice() < 0 ? sizeDetail.getPrice() : sizeDetail.getDiscountPrice());
		sumEeachPrice = MathUtil.round(sumEeachPrice, 2);

		String money = String.format("$%.2f", sumEeachPrice);
		txtPrice.setText(money);
		tvDiscountPrice.setText("");
		imvMenuDetailOnsale.setVisibility(View.GONE);
		relMenuDiscountPrice.setVisibility(View.GONE);


		if(sizeDetail != null&& sizeDetail.getDiscountPrice()>=0){
			imvMenuDetailOnsale.setVisibility(View.VISIBLE);
			relMenuDiscountPrice.setVisibility(View.VISIBLE);
			tvDiscountPrice.setText(oldEachPrince);
		}
	}

	/**
	 * Back first closes a visible guide, which also marks its pages seen, before it leaves the
	 * screen.
	 */
	@Override
	protected void backKeyCallBack() {
		if (vGuide != null && vGuide.getVisibility() == View.VISIBLE) {
			dismissGuide();
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful return from sign-in retries the add-to-cart; any other RESULT_OK closes
		// this screen.
		if (requestCode == REQUEST_ADD_CART && resultCode == RESULT_OK) {
			if (menu != null) {
				checkAddToCart(menu.getStoreId());
			}
		} else if (resultCode == RESULT_OK) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loads only while no product is held, so a failed load retries on the next resume and a
		// loaded one is not fetched again.
		if (menu == null) {
			reload();
		}
	}

	/**
	 * Pass a menu id for a new item or a cart id to edit one; the current activity is used as the
	 * context.
	 */
	public static Intent createIntent(String menuId, String cardId) {
		Intent intent = new Intent(App.getCurrentActivity(), PizzaMenuDetailsActivity.class);
		intent.putExtra(EXTRA_MENU_ID, menuId);
		intent.putExtra(EXTRA_CARID, cardId);
		return intent;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnMenuDetailSubtract) {
			// The floor here is 1; the minimum order quantity is checked only when adding.
			if (goodsNumber > 1) {
				goodsNumber--;
			}
			txtGoodsNumber.setText(String.valueOf(goodsNumber));
			reCalPlayPrice();

		} else if (v.getId() == R.id.btnMenuDetailAdd) {
			goodsNumber++;
			txtGoodsNumber.setText(String.valueOf(goodsNumber));
			reCalPlayPrice();

		} else if (v.getId() == R.id.btnMenuDetailAddCart) {

			// Edit mode updates the cart item; otherwise a logged-in user adds, and a guest is
			// sent to sign in with REQUEST_ADD_CART.
			if (!StringUtil.isEmpty(carId)) {
				updateShoppingCar();
			} else if (SessionManager.getInstance(this).isLogin()) {
				if (menu != null) {
					checkAddToCart(menu.getStoreId());
				}
			} else {
				BaseNavigator.goToSignInActivity(REQUEST_ADD_CART);
			}
		} else if (v.getId() == R.id.lv_promotion) {
			Intent intent = SaleItemsActivity.createIntent(menu.getPromotionId(), menu.getStoreid(), 0L);
			startActivity(intent);
		}
	}

	/**
	 * Total is the unit price times the quantity, rounded to 2 decimals and placed into the
	 * resource template; for example, 9.50 × 3 gives $28.50.
	 */
	private void reCalPlayPrice() {
		String totalFormat = this.getResources().getString(R.string.txt_menu_detail_total);
		double all = MathUtil.round(sumEeachPrice* goodsNumber, 2);
		String money = String.format("$%.2f", all);
		txtMenuDetailTotal.setText(String.format(totalFormat, money));
	}
}

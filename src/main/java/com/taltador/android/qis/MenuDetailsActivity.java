/*
 * Shows one menu item's details and lets the user pick options, set a quantity and a special
 * instruction, then add it to the cart. onCreate reads the menu id and the from-cart flag, builds
 * the views and one reusable option popup. onResume fetches the item through MenuService while
 * nothing is loaded, and setMenuData fills the page and the option-group rows. Tapping a group row
 * loads its choices into the popup, with per-choice counts held in popuAdapter. The OK button
 * writes the selection and its price back into that group's entry and recomputes the total. Add to
 * cart checks login, required groups and the minimum quantity, then calls addToCartFirst followed
 * by upload.
 */
package com.taltador.android.qis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.DialogUtils;
import com.taltador.android.qis.orderUtils.MathUtil;
import com.taltador.android.qis.orderUtils.OrderNavigator;
import com.taltador.android.qis.orderUtils.PopuWinUtils;
import com.taltador.android.qis.orderUtils.ViewUtils;
import com.taltador.android.qis.service.MenuService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringFormatUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.view.ImeEditText;
import com.taltador.android.qis.view.ImeEditText.OnKeyPreImeListener;
import com.taltador.android.qis.vo.OrderDetails;
import com.taltador.android.qis.vo.OrderVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog.OnSweetClickListener;
import com.taltador.android.qis.widget.view.GuideView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.DensityUtil;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.util.ArrayList;

public class MenuDetailsActivity extends AppActivity implements OnClickListener {
	/**
	 * Intent extra keys: createIntent writes the menu id and the from-cart flag, and onCreate
	 * reads them back.
	 */
	private static final String EXTRA_MENU_ID = "extra_menu_id";
	private static final String EXTRA_FROMCART = "from_cart";
	private static final String EXTRA_SOURCE = "source";

	/**
	 * Request code for the sign-in screen; onActivityResult resumes the add-to-cart when it
	 * returns RESULT_OK with this code.
	 */
	private static final int REQUEST_ADD_CART = 86;

	/**
	 * When true, a successful add only finishes this screen instead of also opening the shopping
	 * cart.
	 */
	private boolean isFromCart;

	/**
	 * Null until reload succeeds; onResume uses null to decide whether to fetch, and
	 * reCalPlayPrice and the add-to-cart button do nothing while it is null.
	 */
	private OrderVO menu;
	private MenuService service = RESTfulClient.getInstance().getClientProxy(MenuService.class);
	private String menuId;

	private Button btnAddToCart;

	private LinearLayout layoutMenuOption;
	private LinearLayout layoutPopupMenuBlank;
	private LinearLayout layoutPopupMenu;
	private TextView tvMenuTitle;
	private TextView tvDesc;
	private TextView txtPrice;
	private TextView tvDiscountPrice;

	private LinearLayout lvOptions;
	private ImageView ivMenuLogo;
	private ImageView ivPrescription;
	private TextView txtGoodsNumber;
	private TextView txtMenuDetailTotal;
	private TextView tvMenuDetailspecial;
	private ImeEditText edtMenuDetailspecial;
	private Button imvcFoodType;
	private TextView tvMinimum;
	private LinearLayout linAdditionalView;
	private RelativeLayout relMenuDiscountPrice;
	private TextView txtPopuTitle;
	private TextView txtPopuSubTitle;

	/**
	 * Item quantity; the subtract button keeps it at 1 or more, and setMenuData raises it to
	 * minOrderNum when that is above 1.
	 */
	private int goodsNumber = 1;
	/**
	 * page holds the option groups drawn into lvOptions; popuPage holds the choices of the group
	 * whose popup is currently open.
	 */
	private Page<OrderDetails> page = new Page<>();
	private Page<OrderDetails> popuPage = new Page<>();
	/**
	 * Server minimum quantity; only values above 1 are enforced, in checkAddToCart.
	 */
	private int minOrderNum = 1;
	private ListView lsvDialogChoose;

	private SimpleListAdapter<OrderDetails> popuWindowAdapter;
	private PopupWindow popupWindow;

	// 多选时最多可选数，0 表示不限
	private int mMaxChoice;

	/**
	 * 1 when the open group allows several choices, 0 for a single choice; copied from the group
	 * entry each time its popup opens.
	 */
	private int isMultiple;

	/**
	 * Selection count per choice, indexed like popuPage entries; a fresh zeroed array is made
	 * whenever a group opens. Toggle choices hold 0 or 1, quantity choices hold any count.
	 */
	private int[] popuAdapter;

	/**
	 * Lets only one guide pass run at a time; dismissGuide clears it before starting the next
	 * pass.
	 */
	private boolean isShowing = false;

	/**
	 * Opened in showGuide and used by dismissGuide, so dismissGuide relies on showGuide having run
	 * first. The two guiding flags record which hints the visible overlay shows, and only those
	 * are saved as seen.
	 */
	private SharedPreferences sp;
	private boolean isGuidingOptions;
	private boolean isGuidingRequest;
	private GuideView vGuide;

	/**
	 * Shows the first-use overlay with a hint for the option list and one for the instruction
	 * field, skipping hints already saved as seen. Positions are measured on screen relative to
	 * the page header. The options hint needs at least one option. The request hint needs the
	 * instruction label's middle to lie above the top of the bottom add-to-cart bar. If neither
	 * hint could be set up, the overlay images are released and nothing is shown.
	 */
	private void showGuide() {
		if (isShowing)
			return;
		isGuidingOptions = false;
		isGuidingRequest = false;
		isShowing = true;
		sp = getSharedPreferences(getString(R.string.guide_order_preferences), Context.MODE_PRIVATE);
		// Above API level 9 the same preferences are reopened with MODE_MULTI_PROCESS.
		if (Build.VERSION.SDK_INT > 9) {
			sp = getSharedPreferences(getString(R.string.guide_order_preferences), Context.MODE_MULTI_PROCESS);
		}
		boolean guideOptions = sp.getBoolean("MenuDetailsActivityOptions", false);
		boolean guideRequest = sp.getBoolean("MenuDetailsActivityRequest", false);
		// Both hints already seen, so there is nothing to show.
		if (guideOptions && guideRequest) {
			return;
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Additional requests
		int headerLoc[] = new int[2];
		findViewById(R.id.pageHeader).getLocationOnScreen(headerLoc);

		// TextView tvMenuDetailspecial
		int tvMenuDetailspecialLoc[] = new int[2];
		tvMenuDetailspecial.getLocationOnScreen(tvMenuDetailspecialLoc);
		float tvMenuDetailspecialLocHeight = tvMenuDetailspecial.getHeight();

		// LinearLayout linTotalAddCart
		int linTotalAddCartLoc[] = new int[2];
		findViewById(R.id.linTotalAddCart).getLocationOnScreen(linTotalAddCartLoc);

		vGuide.initScreenWidth(dm.widthPixels, dm.heightPixels);
		// Choose options
		if (!guideOptions) {
			if (!page.getEntries().isEmpty()) {
				int lvOptionsLoc[] = new int[2];
				lvOptions.getLocationOnScreen(lvOptionsLoc);
				// Stays 0 if the first option row cannot be measured.
				float firstOptionHeight = 0;
				try {
					firstOptionHeight = lvOptions.getChildAt(0).getHeight();
				} catch (Exception e) {

				}
				// Hint offset below the header, e.g. list top 400, header top 100 and first row 80
				// tall give 380.
				isGuidingOptions = vGuide.initParams1(lvOptionsLoc[1] - headerLoc[1] + firstOptionHeight, R.drawable.guide_choose_option, 2);
			}
		}
		// Provide requests
		if (!guideRequest) {
			// Example: label top 900 and height 60 give a middle at 930, so the hint is used only
			// when the bar's top is at 930 or lower.
			if (linTotalAddCartLoc[1] >= tvMenuDetailspecialLoc[1] + tvMenuDetailspecialLocHeight / 2) {
				isGuidingRequest = vGuide.initParams2(tvMenuDetailspecialLoc[1] - headerLoc[1] + tvMenuDetailspecialLocHeight, R.drawable.guide_provide_request, 2);
				// Each of the three exits below fires when no hint is active for this pass, so an
				// empty overlay is never made visible.
				if (!isGuidingOptions && !isGuidingRequest) {
					vGuide.releasePics();
					return;
				}
			} else if (!isGuidingOptions) {
				vGuide.releasePics();
				return;
			}
		} else if (!isGuidingOptions) {
			vGuide.releasePics();
			return;
		}
		// A tap anywhere on the overlay dismisses it and saves the shown hints.
		vGuide.setVisibility(View.VISIBLE);
		vGuide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissGuide();
			}
		});
	}

	/**
	 * Hides the overlay and saves the hints it showed as seen. If this pass did not show both
	 * hints, it clears isShowing and calls showGuide again. That call re-reads the saved flags, so
	 * it either shows the remaining hint or returns at once when both are now saved.
	 */
	private void dismissGuide() {
		vGuide.setVisibility(View.GONE);
		vGuide.releasePics();
		Editor edit = sp.edit();
		if (isGuidingOptions) {
			edit.putBoolean("MenuDetailsActivityOptions", true);
		}
		if (isGuidingRequest) {
			edit.putBoolean("MenuDetailsActivityRequest", true);
		}
		edit.commit();
		if (!isGuidingOptions || !isGuidingRequest) {
			isShowing = false;
			showGuide();
		}
	}

	/**
	 * initAdapter must run after initView: it creates the popup and its views, which the option
	 * rows use on click. The item data itself is fetched later, from onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_menu_detail);
		menuId = getIntent().getStringExtra(EXTRA_MENU_ID);
		isFromCart = getIntent().getBooleanExtra(EXTRA_FROMCART, false);

		initActionBar();
		initView();
		initAdapter();
	}

	/**
	 * Binds the page views. The instruction field swaps between a label and an edit box: tapping
	 * the label opens the box with the cursor at the end and the keyboard shown. Losing focus, or
	 * Enter or Back before the IME, copies the text to the label and swaps back.
	 */
	private void initView() {
		vGuide = (GuideView) findViewById(R.id.vGuide);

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

		tvMenuDetailspecial = (TextView) findViewById(R.id.tvMenuDetailspecial);
		edtMenuDetailspecial = (ImeEditText) findViewById(R.id.edtMenuDetailspecial);
		tvMenuDetailspecial.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tvMenuDetailspecial.setVisibility(View.GONE);
				edtMenuDetailspecial.setVisibility(View.VISIBLE);
				edtMenuDetailspecial.requestFocus();
				edtMenuDetailspecial.setSelection(edtMenuDetailspecial.getText().length());
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(edtMenuDetailspecial, 0);
			}
		});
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
		edtMenuDetailspecial.setOnKeyPreImeListener(new OnKeyPreImeListener() {
			@Override
			public boolean onKeyPreIme(int keyCode, KeyEvent event) {
				// Returning false leaves the key event unconsumed, so it keeps its normal handling
				// after the swap.
				if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
					tvMenuDetailspecial.setText(edtMenuDetailspecial.getText().toString());
					tvMenuDetailspecial.setVisibility(View.VISIBLE);
					edtMenuDetailspecial.setVisibility(View.GONE);
				}
				return false;
			}
		});
		imvcFoodType = (Button) findViewById(R.id.imvcFoodType);
		tvMinimum = (TextView) findViewById(R.id.tvMinimum);
		linAdditionalView = (LinearLayout) findViewById(R.id.linAdditionalView);
		relMenuDiscountPrice = (RelativeLayout) findViewById(R.id.relMenuDiscountPrice);
		if (checkMenuState("menu")) {
			// 仅浏览菜单时隐藏下单相关的视图
			LinearLayout linTotalAddCart = (LinearLayout) findViewById(R.id.linTotalAddCart);
			linTotalAddCart.setVisibility(View.GONE);
			linAdditionalView.setVisibility(View.GONE);
			LinearLayout linquantity = (LinearLayout) findViewById(R.id.linquantity);
			linquantity.setVisibility(View.GONE);
			LinearLayout linspecial = (LinearLayout) findViewById(R.id.linspecial);
			linspecial.setVisibility(View.GONE);
		}

		// The promotion row opens the sale items screen through onClick.
		lvPromotion = (LinearLayout) findViewById(R.id.lv_promotion);
		tvPromotionName = (TextView) findViewById(R.id.tv_promotion_name);
		lvPromotion.setOnClickListener(this);
	}

	private LinearLayout lvPromotion;

	private TextView tvPromotionName;

	private void initActionBar() {
		// Toolbar back goes through backKeyCallBack, so a visible guide is closed before the
		// screen is.
		setBarBackOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				backKeyCallBack();
			}
		});
	}

	/**
	 * Builds one option-group row for lvOptions. The divider is hidden on the last row. The
	 * chosen-choices summary and its price appear only when the group has a saved selection. A tap
	 * opens the shared popup with this group's choices, restoring the counts saved from an earlier
	 * confirmation.
	 */
	private View getConvertView(final OrderDetails entry, final int position) {

		View convertView = App.getLayoutInflater().inflate(R.layout.adapter_food_order, null);
		TextView tvOrderTitle = (TextView) convertView.findViewById(R.id.txtFoodOrderTitle);
		TextView tvMenuContent = (TextView) convertView.findViewById(R.id.txtFoodOrderContent);
		TextView tvMenuPrice = (TextView) convertView.findViewById(R.id.txtFoodOrderPrice);
		View line = convertView.findViewById(R.id.viewLine);
		if (position == (page.getEntries().size() - 1)) {
			line.setVisibility(View.GONE);
		} else {
			line.setVisibility(View.VISIBLE);
		}

		tvMenuContent.setText(entry.getAdditionInfo());
		if (StringTools.isEmpty(entry.getAdditionInfo())) {
			tvMenuContent.setVisibility(View.GONE);
			tvMenuPrice.setVisibility(View.GONE);
		} else {
			tvMenuContent.setVisibility(View.VISIBLE);
			tvMenuPrice.setVisibility(View.VISIBLE);
		}

		String optionName = entry.getName();
		// Required groups get a suffix and middle ellipsis so the suffix stays visible on long
		// names.
		if (entry.getIsNeedChoice() == 1) {
			// If required
			optionName += getString(R.string.fond_order_required);
			tvOrderTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		} else {
			tvOrderTitle.setEllipsize(TextUtils.TruncateAt.END);
		}
		tvOrderTitle.setText(optionName);

		// A zero group price shows no price text.
		if (entry.getPrice() == 0.0) {
			tvMenuPrice.setText("");
		} else {
			tvMenuPrice.setText(entry.getDisplayPrice());
		}

		// Click to order options
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 选择是否多选
				isMultiple = entry.getIsMultiple();
				// 多选时最多可选数
				mMaxChoice = entry.getMaxChoice();
				popuPage.setEntries(entry.getDetails());

				// More than two choices give the popup a fixed 300dp height; two or fewer let it
				// wrap its content.
				if (popuPage.getEntries().size() > 2) {
					LayoutParams mParams = new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dip2px(MenuDetailsActivity.this, 300));
					layoutPopupMenu.setLayoutParams(mParams);
				} else {
					LayoutParams mParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					layoutPopupMenu.setLayoutParams(mParams);
				}

				// The zeroed count array is refilled by initLastAdapterData from the group's saved
				// ids and counts, so reopening a group shows its earlier picks.
				popuAdapter = new int[popuPage.getEntries().size()];
				initPopuAdapter();
				initLastAdapterData(entry);
				popuWindowAdapter.notifyDataSetChanged();
				ViewUtils.setPullLvHeight(lsvDialogChoose, 2);
				getResources().getString(R.string.titlepopu);
				String upNum = "";
				// For a multi-choice group with a limit of 3 the title becomes the group title
				// plus " (up to 3)", with middle ellipsis so the limit stays visible.
				if (isMultiple == 1 && mMaxChoice > 0) {
					upNum = " (up to " + mMaxChoice + ")";
					txtPopuTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				} else {
					txtPopuTitle.setEllipsize(TextUtils.TruncateAt.END);
				}
				txtPopuTitle.setText(entry.getTitle() + upNum);
				// The tag carries the group name; the OK button matches it against page entries to
				// find which group to update.
				txtPopuTitle.setTag(entry.getName());

				StringBuilder sb = new StringBuilder();
				// Example: 1 free and extra price 1.5 give "Pick any 1 items free,extra
				// $1.5/each".
				if (entry.getIsMultiple() == 1 && entry.getFreeOfSelections() > 0) {
					// 选项分多种，有些有免点数量：
					// "Pick any 1 items free, extra $1.50/each";
					sb.append("Pick any " + entry.getFreeOfSelections() + " items free,");
				}

				if (entry.getExtraPrice() > 0) {
					sb.append("extra $" + entry.getExtraPrice() + "/each");
				}

				// The subtitle row is hidden when neither part applies.
				if (!StringTools.isEmpty(sb.toString())) {
					txtPopuSubTitle.setText(sb.toString());
					layoutMenuOption.setVisibility(View.VISIBLE);
				} else {
					txtPopuSubTitle.setText("");
					layoutMenuOption.setVisibility(View.GONE);
				}

				popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);

			}
		});
		return convertView;
	}

	/**
	 * Rebuilds every row from page; called after loading and after each popup confirmation.
	 */
	private void refreshOptionsView() {
		lvOptions.removeAllViews();

		for (int i = 0; i < page.getEntries().size(); i++) {
			OrderDetails entry = page.getEntries().get(i);
			lvOptions.addView(getConvertView(entry, i));
		}

	}

	/**
	 * Creates the popup list adapter. Quantity choices (ALLOW_QUANTITIES) show an add icon at
	 * count 0 and a minus/plus stepper with the count otherwise; tapping the row only moves 0 to
	 * 1. Toggle choices go through itemOnClick. Multi-choice toggles show a checkbox, and
	 * single-choice toggles show a check mark only when selected.
	 */
	private void initAdapter() {
		popuWindowAdapter = new SimpleListAdapter<>(popuPage.getEntries(), new ListViewCreator<OrderDetails>() {
			@Override
			public View createView(final OrderDetails entry, View convertView, final int position) {
				if (convertView == null) {
					convertView = App.getLayoutInflater().inflate(R.layout.adapter_choose_item2, null);
				}
				TextView tvMenuTitle = (TextView) convertView.findViewById(R.id.txtChooseName);
				TextView tvMenuPrice = (TextView) convertView.findViewById(R.id.txtChoosePrice);
				ImageView ivMenuLogo = (ImageView) convertView.findViewById(R.id.ivMenuLogo);
				LinearLayout llSubAdd = (LinearLayout) convertView.findViewById(R.id.llSubAdd);
				Button btnQuantitySubtract = (Button) convertView.findViewById(R.id.btnQuantitySubtract);
				TextView tvQuantityNum = (TextView) convertView.findViewById(R.id.tvQuantityNum);
				Button btnQuantityAdd = (Button) convertView.findViewById(R.id.btnQuantityAdd);
				final ImageView btnChoose = (ImageView) convertView.findViewById(R.id.btnChooseItem);
				tvMenuTitle.setText(entry.getName());
				tvMenuPrice.setText(entry.getDisplayPrice());

				if (entry.getIsShowOptionImage() == OrderDetails.SHOW_OPTION_IMAGE) {
					ivMenuLogo.setVisibility(View.VISIBLE);
					loadImage(entry.getLogoUrl(), ivMenuLogo);
				} else {
					ivMenuLogo.setVisibility(View.GONE);
				}
				if (entry.getAllowAllocateQuantities() == OrderDetails.ALLOW_QUANTITIES) {
					// Every bind reads popuAdapter, so after any count change notifyDataSetChanged
					// redraws the rows from the array.
					if (popuAdapter[position] == 0) {
						llSubAdd.setVisibility(View.GONE);
						btnChoose.setVisibility(View.VISIBLE);
						btnChoose.setImageResource(R.drawable.icon_menu_detail_add);
					} else {
						llSubAdd.setVisibility(View.VISIBLE);
						tvQuantityNum.setText(popuAdapter[position] + "");
						btnChoose.setVisibility(View.GONE);
					}
					btnQuantityAdd.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							popuAdapter[position] = popuAdapter[position] + 1;
							popuWindowAdapter.notifyDataSetChanged();
						}
					});
					btnQuantitySubtract.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							popuAdapter[position] = popuAdapter[position] - 1;
							popuWindowAdapter.notifyDataSetChanged();
						}
					});
					convertView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (popuAdapter[position] == 0) {
								popuAdapter[position] = popuAdapter[position] + 1;
								popuWindowAdapter.notifyDataSetChanged();
							}
						}
					});
				} else {
					llSubAdd.setVisibility(View.GONE);
					convertView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							itemOnClick(btnChoose, position);
						}
					});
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
				}
				// Choices marked NOT_UNIQUE_PRICE show no price of their own; the OK button
				// charges them through the group's free count and extra price.
				if (entry.getIsUniquePrice() == OrderDetails.NOT_UNIQUE_PRICE) {
					tvMenuPrice.setText("");
				}
				return convertView;
			}

		});
		// The popup is built once here and reused for every option group.
		initPopWindow(popuWindowAdapter);
	}

	/**
	 * Toggles one choice. A selected choice is cleared. In single mode all counts are cleared and
	 * this one set to 1. In multi mode the selected choices are counted first: with a limit of 2
	 * and two already chosen, a third tap only shows a toast. The icon set here is replaced by the
	 * rebind from notifyDataSetChanged, which reads popuAdapter.
	 */
	private void itemOnClick(ImageView btnChoose, int position) {
		if (popuAdapter[position] == 1) {
			popuAdapter[position] = 0;
			btnChoose.setImageResource(R.drawable.check_box_checked);
		} else {
			// 单选时先清空所有选择
			if (isMultiple == 0) {
				initPopuAdapter();
				popuAdapter[position] = 1;
				btnChoose.setImageResource(R.drawable.check_box_unchecked);
			} else {
				int checkCount = 0;
				for (int j = 0; j < popuAdapter.length; j++) {
					if (popuAdapter[j] == 1) {
						checkCount++;
					}
				}

				Logger.e("bs", "mMaxChoice." + mMaxChoice);
				if (mMaxChoice > 0 && checkCount >= mMaxChoice) {
					// 上限不为0，且已达到上限
					toast(getString(R.string.order_option_out_range));
				} else {
					popuAdapter[position] = 1;
					btnChoose.setImageResource(R.drawable.check_box_unchecked);
				}
			}
		}
		popuWindowAdapter.notifyDataSetChanged();
	}

	/**
	 * Fetches the item by menuId with a progress indicator. Results are dropped when SsoCheckUtil
	 * reports a login on another phone. On success the data is shown, and the guide runs 200ms
	 * later so the new rows are laid out before showGuide measures their positions.
	 */
	private void reload() {
		showWaitingProgress();
		addOperation(service.getOrderMenuDetail(menuId, new AsyncCallback() {
			@Override
			public void success(Object result, Object id) {
				closeProgress();
				if (SsoCheckUtil.isLoginOtherPhone(result))
					return;
				OrderVO orderMenu = OrderVO.parseMenu(result);
				if (orderMenu.isSuccess()) {
					setMenuData(orderMenu);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							showGuide();
						}
					}, 200);
				} else {
					toast(orderMenu.getRespDesc());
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
	 * Sends the item to the cart. Each group's comma lists of ids and counts are appended into one
	 * list of each. For example, group A "3,5"/"1,2" and group B "7"/"1" give "3,5,7" and "1,2,1".
	 * Both lists stay index-aligned while each group has both lists filled or both empty, as the
	 * OK button writes them together.
	 */
	private void upload(boolean isClear) {
		showWaitingProgress();
		String instruction = String.valueOf(edtMenuDetailspecial.getText().toString().trim());
		String additionId = "";
		String additionIdNum = "";
		for (int i = 0; i < page.getEntries().size(); i++) {
			if (!StringTools.isEmpty(page.getEntries().get(i).getAdditionIds())) {
				additionId = additionId + page.getEntries().get(i).getAdditionIds() + ",";
			}
			if (!StringTools.isEmpty(page.getEntries().get(i).getAdditionIdNums())) {
				additionIdNum = additionIdNum + page.getEntries().get(i).getAdditionIdNums() + ",";
			}
		}

		additionId = removeSign(additionId);
		additionIdNum = removeSign(additionIdNum);
		addOperation(service.addtocart(menuId, goodsNumber, additionId, instruction, isClear, additionIdNum, new AsyncCallback() {
			@Override
			public void success(Object result, Object id) {
				closeProgress();
				if (SsoCheckUtil.isLoginOtherPhone(result))
					return;
				Response response = Response.parse(result);
				// Code "0": show the message, open the cart unless opened from it, and close. Code
				// "1": only the message. Any other code shows nothing.
				if (response.getRespCode().equals("0")) {
					toast(response.getRespDesc());
					if (!isFromCart) {
						OrderNavigator.gotoShoppingCartActivity();
					}
					finish();
				} else if (response.getRespCode().equals("1")) {
					toast(response.getRespDesc());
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
	 * Drops one trailing comma, e.g. "3,5," becomes "3,5"; empty input is returned unchanged.
	 */
	@Nullable
	private String removeSign(String additionId) {
		if (!StringUtil.isEmpty(additionId) && additionId.endsWith(",")) {
			additionId = additionId.substring(0, additionId.length() - 1);
		}
		return additionId;
	}

	/**
	 * Validates and then starts the add. It stops at the first required group with no selection,
	 * with a toast naming it, and also stops when a minimum above 1 is not met. addToCartFirst is
	 * then called with the store and product. Success goes straight to upload(false); otherwise
	 * the server message is shown in a yes/no dialog, and yes calls upload(true).
	 */
	protected void checkAddToCart(final String storeId) {
		OrderDetails oDetial;
		boolean isNeedout = false;
		for (int i = 0; i < page.getEntries().size(); i++) {
			oDetial = page.getEntries().get(i);
			if (oDetial.getIsNeedChoice() == 1 && StringUtil.isEmpty(oDetial.getAdditionInfo())) {
				toast(String.format(getString(R.string.order_addtocart_failed_001), oDetial.getName()));
				isNeedout = true;
				break;
			}
		}
		if (isNeedout) {
			return;
		}
		if (minOrderNum > 1 && (goodsNumber < minOrderNum)) {
			toast(getString(R.string.order_addtocart_failed_lessthanminnum, minOrderNum));
			return;
		}

		showWaitingProgress();
		addOperation(service.addToCartFirst(storeId, menu.getProductId(), new AsyncCallback() {
			@Override
			public void success(Object result, Object id) {
				closeProgress();
				if (SsoCheckUtil.isLoginOtherPhone(result))
					return;
				Response rs = Response.parse(result);
				if (rs.isSuccess()) {
					// upload cart
					upload(false);
				} else {
					App.buildSweetDialog().setContentText(rs.getRespDesc()).setCancelText(getString(R.string.btnNo)).showCancelButton(true).setConfirmText(getString(R.string.btnYes))
							.setConfirmClickListener(new OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									upload(true);
								}
							}).show();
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
	 * Resets every choice count to 0; single-choice selection also uses it to clear earlier picks.
	 */
	private void initPopuAdapter() {
		for (int i = 0; i < popuAdapter.length; i++) {
			popuAdapter[i] = 0;
		}
	}

	/**
	 * Restores saved counts for the open group. The saved id and count strings are split on commas
	 * and matched by index: with ids "3,7" and counts "1,2", the choice with id 7 gets 2. Runs
	 * only when saved counts exist.
	 */
	private void initLastAdapterData(OrderDetails orderDetails) {
		if (!StringTools.isEmpty(orderDetails.getAdditionIdNums())) {
			String[] addtionNum = orderDetails.getAdditionIdNums().split(",");
			String[] additionIds = orderDetails.getAdditionIds().split(",");
			ArrayList<String> addtionIdList = Arrays2List(additionIds);

			for (int j = 0; j < popuPage.getEntries().size(); j++) {
				if (addtionIdList.contains(popuPage.getEntries().get(j).getAdditionId())) {
					int index = addtionIdList.indexOf(popuPage.getEntries().get(j).getAdditionId());
					popuAdapter[j] = Integer.valueOf(addtionNum[index]);
				}
			}
		}
	}

	/**
	 * Copies the split ids into a list so contains and indexOf can find a choice's position.
	 */
	@NonNull
	private ArrayList<String> Arrays2List(String[] names) {
		ArrayList<String> selected = new ArrayList<>();
		for (String nameStr : names) {
			selected.add(nameStr);
		}
		return selected;
	}

	/**
	 * Fills the page from the loaded item and keeps it in menu. The total first shows the bare
	 * item price and is recomputed when the minimum is above 1 or no discount price is set. The
	 * options section is hidden in browse mode or when there are no options.
	 */
	private void setMenuData(OrderVO orderVO) {
		menu = orderVO;
		if (StringTools.isEmpty(orderVO.getCategoryTimeName())) {
			imvcFoodType.setVisibility(View.GONE);
		} else {
			imvcFoodType.setVisibility(View.VISIBLE);
		}
		imvcFoodType.setText(orderVO.getCategoryTimeName());

		minOrderNum = orderVO.getMinOrderQty();
		// The minimum tip is shown only for source 2 with a non-empty tip text.
		if (orderVO.getSource() == 2 && !StringTools.isEmpty(orderVO.getMinOrderQtyTip())) {
			tvMinimum.setVisibility(View.VISIBLE);
			tvMinimum.setText(orderVO.getMinOrderQtyTip());
		} else {
			tvMinimum.setVisibility(View.GONE);
		}
		txtMenuDetailTotal.setText(String.format("$%.2f", menu.getPrice()));
		if (minOrderNum > 1) {
			goodsNumber = minOrderNum;
			txtGoodsNumber.setText(String.valueOf(goodsNumber));
			reCalPlayPrice();
		}
		tvMenuTitle.setText(menu.getName());
		tvDesc.setText(menu.getDescription());
		loadImage(menu.getLogoUrl(), ivMenuLogo);
		tvMenuDetailspecial.setText(orderVO.getInstruction());
		edtMenuDetailspecial.setText(orderVO.getInstruction());
		if (checkMenuState("menu") || orderVO.getOptions().size() == 0) {
			linAdditionalView.setVisibility(View.GONE);
		} else {
			linAdditionalView.setVisibility(View.VISIBLE);
		}
		page.setEntries(orderVO.getOptions());
		refreshOptionsView();

		ImageView imvMenuDetailOnsale = (ImageView) findViewById(R.id.imvMenuDetailOnsale);

		// With a discount price, that price becomes the main price, the regular display price
		// moves to the secondary row and the on-sale badge shows.
		if (StringUtil.isEmpty(menu.getDiscountPrice())) {
			relMenuDiscountPrice.setVisibility(View.GONE);
			tvDiscountPrice.setText("");
			txtPrice.setText(menu.getDisplayPrice());
			imvMenuDetailOnsale.setVisibility(View.GONE);
		} else {
			tvDiscountPrice.setText(menu.getDisplayPrice());
			relMenuDiscountPrice.setVisibility(View.VISIBLE);
			txtPrice.setText(menu.getDiscountPrice());
			imvMenuDetailOnsale.setVisibility(View.VISIBLE);
		}
		if (menu.getIsRequiredPrice() != 1) {
			TextView tvEach = (TextView) findViewById(R.id.tvEach);
			tvEach.setVisibility(View.GONE);
		}
		if (StringUtil.isEmpty(menu.getDiscountPrice())) {
			reCalPlayPrice();
		}

		// 上面那个promotion
		if (!StringUtil.isEmpty(menu.getPromotionTypeId())) {
			lvPromotion.setVisibility(View.VISIBLE);
			String wholeStr = "This item is participating in " + menu.getPromotionTypeName() + " promotion.";
			StringFormatUtil spanStr = new StringFormatUtil(this, wholeStr, menu.getPromotionTypeName(), R.color.system_font_mark_color).fillColor();
			tvPromotionName.setText(spanStr.getResult());
		} else {
			lvPromotion.setVisibility(View.GONE);
			tvPromotionName.setText("");
		}
	}

	/**
	 * Wires the popup's views. Close and the blank area dismiss it without applying anything; OK
	 * applies the selection to the matching group.
	 */
	private void initPopWindow(SimpleListAdapter<OrderDetails> orderAdapter) {
		View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_menu_list2, null);
		lsvDialogChoose = (ListView) contentView.findViewById(R.id.lsvPopopMenuList);

		lsvDialogChoose.setAdapter(orderAdapter);
		lsvDialogChoose.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				popupWindow.dismiss();
			}
		});
		txtPopuTitle = (TextView) contentView.findViewById(R.id.txtPopuTitle);
		txtPopuSubTitle = (TextView) contentView.findViewById(R.id.txtPopuSubTitle);
		layoutMenuOption = (LinearLayout) contentView.findViewById(R.id.layout_menu_option);
		layoutPopupMenuBlank = (LinearLayout) contentView.findViewById(R.id.layout_popup_menu_blank);
		layoutPopupMenu = (LinearLayout) contentView.findViewById(R.id.layout_popup_menu);

		popupWindow = PopuWinUtils.newInstance(this, contentView);
		Button btnClose = (Button) contentView.findViewById(R.id.btnPopuClose);
		btnClose.setOnClickListener(new OnClickListener() {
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
		// Applies the popup to the group found by the title tag. Selected names are joined with ",
		// ", ids and counts with ",". A toggle choice adds its price once, and a quantity choice
		// with a positive price adds count times price. Zero-priced NOT_UNIQUE_PRICE quantity
		// choices are pooled, and units beyond the free count cost the extra price. For example, 3
		// pooled units, 1 free and extra 1.5 add 3.0. Too many picks in a multi group shows a
		// toast and keeps the popup open.
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String showTitle = "";
				String additionId = "";
				String additionIdNum = "";
				int chooseNum = 0;
				int extraNum = 0;
				double price = 0;
				double extraPrice = 0;
				int freeOfSelection = 0;
				for (int i = 0; i < page.getEntries().size(); i++) {
					if (page.getEntries().get(i).getName().equals(String.valueOf(txtPopuTitle.getTag()))) {
						for (int j = 0; j < popuAdapter.length; j++) {
							if (popuAdapter[j] >= 1) {
								if (showTitle.length() == 0) {
									showTitle = showTitle + popuPage.getEntries().get(j).getName();
									additionId = additionId + popuPage.getEntries().get(j).getAdditionId();
									additionIdNum = additionIdNum + popuAdapter[j];
								} else {
									showTitle = showTitle + ", " + popuPage.getEntries().get(j).getName();
									additionId = additionId + "," + popuPage.getEntries().get(j).getAdditionId();
									additionIdNum = additionIdNum + "," + popuAdapter[j];
								}
								double curPrice = popuPage.getEntries().get(j).getPrice();
								if (popuPage.getEntries().get(j).getAllowAllocateQuantities() == OrderDetails.NOT_ALLOW_QUANTITIES) {
									price = price + curPrice;
								} else {
									if (curPrice > 0) {
										price = price + popuAdapter[j] * curPrice;
									} else {
										if (popuPage.getEntries().get(j).getIsUniquePrice() == OrderDetails.NOT_UNIQUE_PRICE) {
											extraNum = extraNum + popuAdapter[j];
											extraPrice = popuPage.getEntries().get(j).getExtraPrice();
											freeOfSelection = popuPage.getEntries().get(j).getFreeOfSelections();
										}
									}
								}

								chooseNum = chooseNum + popuAdapter[j];
							}
						}
						price += (extraNum - freeOfSelection > 0 ? extraNum - freeOfSelection : 0) * extraPrice;
						if (page.getEntries().get(i).getIsMultiple() > 0 && mMaxChoice > 0 && chooseNum > mMaxChoice) {
							toast(getString(R.string.order_option_out_range));
							return;
						}
						// The rounded price is written into the matching entry of
						// menu.getOptions(), then page is reset from that list, the rows are
						// rebuilt and the total recomputed.
						price = MathUtil.round(price, 2);
						ArrayList<OrderDetails> arr = menu.getOptions();
						OrderDetails odl = arr.get(i);
						odl.setAdditionInfo(showTitle);
						if (showTitle.length() >= 0) {
							odl.setPrice(price);
							// Price is formatted as a plain string, so 3.0 shows as "$3.0".
							odl.setDisplayPrice(String.format("$%1s", price));
						} else {
							odl.setPrice(0);
							odl.setDisplayPrice("");
						}
						odl.setAdditionIds(additionId);
						odl.setAdditionIdNums(additionIdNum);
						arr.set(i, odl);
						page.setEntries(arr);
						refreshOptionsView();
						reCalPlayPrice();
					}

				}

				popupWindow.dismiss();

			}
		});
	}

	@Override
	protected void backKeyCallBack() {
		if (vGuide != null && vGuide.getVisibility() == View.VISIBLE) {
			dismissGuide();
		} else {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (menu == null) {
			reload();
		}
	}

	/**
	 * Create an intent to start this activity.
	 * 
	 * @param menuId
	 *            the menu id of the selected menu
	 * @param fromCart
	 *            true if the activity is opened from the shopping cart
	 */
	public static Intent createIntent(String menuId, boolean fromCart) {
		Intent intent = new Intent(App.getCurrentActivity(), MenuDetailsActivity.class);
		intent.putExtra(EXTRA_MENU_ID, menuId);
		intent.putExtra(EXTRA_FROMCART, fromCart);
		return intent;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnMenuDetailSubtract) {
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
			if (SessionManager.getInstance(this).isLogin()) {
				if (menu != null) {
					checkAddToCart(menu.getStoreid());
				}
			} else {
				BaseNavigator.goToSignInActivity(REQUEST_ADD_CART);
			}

		} else if (v.getId() == R.id.lv_promotion) {
			Intent intent = SaleItemsActivity.createIntent(menu.getPromotionId(), menu.getStoreid(), 0L);
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Resumes the add to cart with the store id of the menu, once it is loaded.
		if (requestCode == REQUEST_ADD_CART && resultCode == Activity.RESULT_OK && menu != null) {
			checkAddToCart(menu.getStoreid());
		}
	}

	/**
	 * Total = quantity × (item price + sum of option group prices), rounded to 2 places and put
	 * into the total format string. For example, price 8.5, options 1.5 and 0, and quantity 2 give
	 * $20.00. Uses menu.getPrice(), not the discount price.
	 */
	private void reCalPlayPrice() {
		if (menu == null) {
			return;
		}
		String totalFormat = getResources().getString(R.string.txt_menu_detail_total);
		double all = 0;
		for (int i = 0; i < page.getEntries().size(); i++) {
			all += page.getEntries().get(i).getPrice();
		}
		all = MathUtil.round((goodsNumber * all + menu.getPrice() * goodsNumber), 2);
		String money = String.format("$%.2f", all);
		txtMenuDetailTotal.setText(String.format(totalFormat, money));
	}

	/**
	 * Asks in a dialog titled "Add to Cart" with the given message; confirming calls upload(true).
	 */
	private void resutlClearOrder(String messgae) {
		DialogUtils.showAskClearGoodsDialog(this, "Add to Cart", messgae, new OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				upload(true);
			}
		});
	}

}

/*
 * Lets the user pick options for one menu product and submit them, either as a new cart entry from
 * the menu or as an edit of an existing cart entry. onCreate reads the intent extras, and loadData
 * fetches the product detail from the endpoint that matches the mode. doAfterLoad then splits the
 * result into section headers and a flat display list, builds a per-section pricing list and binds
 * the adapter. Each tap in the adapter must update the quantity in both mItemList and
 * mItemsInfoList, then recompute the total. The submit button runs checkValue, which validates
 * required sections and login before addToCart sends the selection.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.OrderNavigator;
import com.taltador.android.qis.service.MenuService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.view.AddSubView;
import com.taltador.android.qis.vo.FillItItemInfo;
import com.taltador.android.qis.vo.FillItPinnedListItem;
import com.taltador.android.qis.vo.FoodDetailVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.PinnedSectionListView;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

public class FillItActivity extends AppActivity {

	/**
	 * Intent extra keys shared by createIntent and onCreate; both sides must use the same strings
	 * or the values arrive as defaults.
	 */
	private static String EXTRA_PRODUCT_ID = "extra_product_id";
	private static String EXTRA_CARD_ID = "extra_card_id";
	private static String EXTRA_QUANTITY = "extra_quantity";
	private static String EXTRA_COME_FROM = "extra_come_from";
	/**
	 * Selects one of the two modes. A value other than COME_FROM_MENU or COME_FROM_CART makes
	 * loadData and addToCart send no request.
	 */
	private int mComeFrom;
	public static final int COME_FROM_MENU = 0;
	public static final int COME_FROM_CART = 1;

	/**
	 * Request codes passed to the sign-in screen. onActivityResult matches them to resume the
	 * action that needed a login.
	 */
	private static int REQUEST_SIGNIN_HOME_CLICK = 82;
	private static int REQUEST_SIGNIN_ADD_CART = 83;
	private PinnedSectionListView mPslv;
	private FoodDetailVO mFoodDetailVO;
	/**
	 * Section headers, indexed by the section index that each option carries in getSectionIndex.
	 */
	private List<FillItPinnedListItem> mSectionList;
	/**
	 * Flat list shown by the adapter, mixing section headers and options; its quantities are what
	 * generateAdditionInfos sends.
	 */
	private List<FillItPinnedListItem> mItemList;
	/**
	 * One inner list per section, in mSectionList order, holding that section's options in
	 * mItemList order. Option getItemIndex values are used as positions in the inner list, so they
	 * must match that order.
	 */
	private List<List<FillItItemInfo>> mItemsInfoList;
	private MenuService menuService = RESTfulClient.getInstance()
			.getClientProxy(MenuService.class);
	private TextView tvFoodName;
	private TextView tvFoodPrice;
	private TextView tvTotal;
	private Button btnAddTocart;
	private EditText edtSpecialIns;
	/**
	 * Cart entry id, used only in cart mode.
	 */
	private String mCarId;
	private MyAdapter mAdapter;
	private int mQuantity;
	/**
	 * Parallel comma-joined ids and counts, rebuilt by generateAdditionInfos just before each
	 * upload.
	 */
	private String mAdditionIds;
	private String mAdditionIdNums;
	private String mProductId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fill_it);
		QISApplication.getInstance().addActivity(this);
		mProductId = getIntent().getStringExtra(EXTRA_PRODUCT_ID);
		mCarId = getIntent().getStringExtra(EXTRA_CARD_ID);
		// Defaults to 1 when the caller passed no quantity.
		mQuantity = getIntent().getIntExtra(EXTRA_QUANTITY, 1);
		mComeFrom = getIntent().getIntExtra(EXTRA_COME_FROM, COME_FROM_MENU);
		initActionBar();
		// initView reads mComeFrom, so the extras must be read first; loadData's callbacks write
		// into the views found here.
		initView();
		loadData();
	}

	private void loadData() {
		showWaitingProgress();
		if (mComeFrom == COME_FROM_CART) {
			addOperation(menuService.getOrderCarDetail(mCarId,
					new AsyncCallback() {

						@Override
						public void success(Object result, Object id) {
							doAfterLoad(result, true);
						}

						@Override
						public void error(Exception ex, Object id) {
							toast(getString(R.string.network_not_available));
							closeProgress();
						}
					}));
		} else if (mComeFrom == COME_FROM_MENU) {
			addOperation(menuService.getOrderMenuDetail(mProductId,
					new AsyncCallback() {

						@Override
						public void success(Object result, Object id) {
							doAfterLoad(result, false);
						}

						@Override
						public void error(Exception ex, Object id) {
							toast(getString(R.string.network_not_available));
							closeProgress();
						}
					}));
		}
	}

	/**
	 * Cart mode passes refreshPrice true so the loaded quantities are priced at once. In menu mode
	 * tvTotal shows the base price until the first selection change calls refreshTotalPrice.
	 */
	private void doAfterLoad(Object result, boolean refreshPrice) {
		closeProgress();
		// When the session check flags the result, nothing is parsed and the screen keeps its
		// empty state.
		if (!SsoCheckUtil.isLoginOtherPhone(result)) {
			mFoodDetailVO = FoodDetailVO.parseMenu(result);
			if (mFoodDetailVO.isSuccess()) {
				mSectionList = mFoodDetailVO.getFillItSectionList();
				mItemList = mFoodDetailVO.getFillItList();
				// Must run before initAdapter and refreshTotalPrice, because both index
				// mItemsInfoList by section.
				generateItemInfo();
				tvFoodName.setText(mFoodDetailVO.getName());
				tvFoodPrice.setText("$" + mFoodDetailVO.getPrice());
				tvTotal.setText("$" + mFoodDetailVO.getPrice());
				initAdapter(mFoodDetailVO.getInstruction());
				if (refreshPrice) {
					refreshTotalPrice();
				}

			} else {
				toast(mFoodDetailVO.getRespDesc());
			}
		}

	}

	/**
	 * For each section i, scans all of mItemList and collects the options whose section index is
	 * i, in list order. A section with no options still gets an empty list, so the outer indexes
	 * stay aligned with mSectionList.
	 */
	private void generateItemInfo() {
		mItemsInfoList = new ArrayList<List<FillItItemInfo>>();
		for (int i = 0; i < mSectionList.size(); i++) {
			FillItPinnedListItem sec = mSectionList.get(i);
			List<FillItItemInfo> infoArr = new ArrayList<FillItItemInfo>();
			for (int j = 0; j < mItemList.size(); j++) {
				FillItPinnedListItem it = mItemList.get(j);
				if (!it.isSection() && it.getSectionIndex() == i) {
					FillItItemInfo ifo = new FillItItemInfo();
					boolean isup = it.getIsUniquePrice() == 1 ? true : false;
					ifo.setUniquePrice(isup);
					ifo.setQuantity(it.getQuantity());
					// An option with getIsUniquePrice 1 keeps its own price; any other option
					// takes its section's extra price. refreshTotalPrice only reads the price of
					// unique-priced options.
					ifo.setPrice(isup ? it.getPrice() : sec.getExtraPrice());
					infoArr.add(ifo);
				}
			}
			mItemsInfoList.add(infoArr);
		}
	}

	private void initAdapter(String ins) {
		mPslv.setShadowVisible(true);
		mPslv.setDivider(null);
		mPslv.setFastScrollEnabled(false);
		View view = App.getLayoutInflater().inflate(R.layout.view_special_ins,
				null);
		edtSpecialIns = (EditText) view.findViewById(R.id.edtSpecialIns);
		// Pre-fills the instruction saved with the loaded detail, such as an existing cart entry's
		// note.
		if (!StringUtil.isEmpty(ins)) {
			edtSpecialIns.setText(ins);
		}
		// The footer holds the special instructions box and is added before setAdapter.
		mPslv.addFooterView(view);
		mAdapter = new MyAdapter(this,
				android.R.layout.simple_list_item_1, mItemList);
		mPslv.setAdapter(mAdapter);
	}

	private void initView() {
		mPslv = (PinnedSectionListView) findViewById(R.id.lvPs);
		tvFoodName = (TextView) findViewById(R.id.tvFoodName);
		tvFoodPrice = (TextView) findViewById(R.id.tvFoodPrice);
		tvTotal = (TextView) findViewById(R.id.tvTotal);
		btnAddTocart = (Button) findViewById(R.id.btnAddTocart);
		// In cart mode the same button saves the edit, so it is relabelled Done.
		if (mComeFrom == COME_FROM_CART) {
			btnAddTocart.setText(getString(R.string.btnDone));
		}
		btnAddTocart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkValue();

			}
		});
	}

	private void checkValue() {
		// Clicks that arrive before the detail has loaded are ignored.
		if (mFoodDetailVO != null && mItemList != null) {
			for (int i = 0; i < mSectionList.size(); i++) {
				FillItPinnedListItem sectionItem = mSectionList.get(i);
				// Sections with getIsNeedChoice 1 are required. Their option quantities are
				// summed, e.g. 0 and 0 give 0, which shows the toast and stops. Only the first
				// failing section is reported.
				if (sectionItem.getIsNeedChoice() == 1) {
					List<FillItItemInfo> infoArr = mItemsInfoList.get(i);
					int num = 0;
					for (int j = 0; j < infoArr.size(); j++) {
						num = num + infoArr.get(j).getQuantity();
					}
					if (num <= 0) {
						toast("You must choose at least one "
								+ sectionItem.getName() + ".");
						return;
					}
				}
			}

			if (SessionManager.getInstance(this).isLogin()) {
				addToCart();
			} else {
				// After a successful sign-in, onActivityResult runs checkValue again.
				BaseNavigator.goToSignInActivity(REQUEST_SIGNIN_ADD_CART);
			}
		}
	}

	private void addToCart() {
		showWaitingProgress();
		// Menu mode makes two calls. addToCartFirst checks the store and product; on success
		// upload(false) follows. On failure the server message is shown with Yes/No, and Yes calls
		// upload(true).
		if (mComeFrom == COME_FROM_MENU) {
			addOperation(menuService.addToCartFirst(
					mFoodDetailVO.getStoreId(), mFoodDetailVO.getProductId(), new AsyncCallback() {

						@Override
						public void success(Object result, Object id) {
							closeProgress();
							if (!SsoCheckUtil.isLoginOtherPhone(result)) {
								Response rs = Response.parse(result);
								if (rs.isSuccess()) {
									upload(false);
								} else {
									App.buildSweetDialog()
											.setContentText(
													rs.getRespDesc())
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
															upload(true);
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
		} else if (mComeFrom == COME_FROM_CART) {
			// Rebuilds the id strings so updateCart sends the current selections.
			generateAdditionInfos();
			String instruction = String.valueOf(edtSpecialIns.getText()
					.toString().trim());
			addOperation(menuService.updateCart(mCarId, mQuantity,
					mAdditionIds, instruction, mAdditionIdNums, "",
					new AsyncCallback() {

						@Override
						public void success(Object result, Object id) {
							closeProgress();
							if (!SsoCheckUtil.isLoginOtherPhone(result)) {
								Response rs = Response.parse(result);
								if (rs.isSuccess()) {
									// RESULT_OK tells the launching screen that the cart entry was
									// saved.
									FillItActivity.this.setResult(RESULT_OK);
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
	 * Base price, plus price times quantity for each unique-priced option, plus the section's
	 * extra price for each other option chosen beyond its free count. Example: base 5.00, a
	 * section with 2 free and extra 1.50, other options at quantities 1 and 2 (3 in total, 1
	 * over), plus a unique option at 2.00 times 1, gives 5.00 + 2.00 + 1.50 = 8.50.
	 */
	private void refreshTotalPrice() {
		double totalPrice = mFoodDetailVO.getPrice() +0.0d;
		for (int i = 0; i < mSectionList.size(); i++) {
			int freeCount = 0;
			double singlePrice = 0.0d;
			FillItPinnedListItem sectionItem = mSectionList.get(i);
			List<FillItItemInfo> infoArr = mItemsInfoList.get(i);
			for (int j = 0; j < infoArr.size(); j++) {
				FillItItemInfo ifo = infoArr.get(j);
				if (ifo.isUniquePrice()) {
					singlePrice = singlePrice + ifo.getPrice()
							* ifo.getQuantity();
				} else {
					freeCount = freeCount + ifo.getQuantity();
				}
			}
			totalPrice += singlePrice;
			// Only the count above getFreeOfSelections is charged; at or below it, these options
			// add nothing.
			if (freeCount > sectionItem.getFreeOfSelections()) {
				totalPrice += (freeCount - sectionItem.getFreeOfSelections())
						* sectionItem.getExtraPrice();
			}
		}
		String p = String.format("$%.2f", totalPrice);
		// The quantity is appended as " x 3" and never multiplied into the amount, so the label
		// shows a per-unit price.
		if (mQuantity > 1) {
			p = p + " x " + mQuantity;
		}
		tvTotal.setText(p);
	}

	/**
	 * Walks mItemList and keeps options with a quantity above zero, joining ids and counts in
	 * matching positions. Example: A(id 7, qty 2), B(qty 0), C(id 9, qty 1) give "7,9" and "2,1".
	 * With nothing selected, both strings are empty.
	 */
	private void generateAdditionInfos() {
		mAdditionIds = "";
		mAdditionIdNums = "";
		for (int i = 0; i < mItemList.size(); i++) {
			FillItPinnedListItem item = mItemList.get(i);
			if (!item.isSection() && item.getQuantity() > 0) {
				String ex = "";
				if (!StringUtil.isEmpty(mAdditionIds)) {
					ex = ",";
				}
				mAdditionIds = mAdditionIds + ex + item.getAdditionId();
				mAdditionIdNums = mAdditionIdNums + ex + item.getQuantity();
			}
		}
	}

	private void upload(boolean isClear) {
		showWaitingProgress();
		generateAdditionInfos();
		String instruction = String.valueOf(edtSpecialIns.getText().toString()
				.trim());
		// This call sends a quantity of 1, whatever mQuantity holds. On success it shows the
		// server message, opens the cart and closes this screen.
		addOperation(menuService.addtocart(mFoodDetailVO.getProductId(), 1,
				mAdditionIds, instruction, isClear, mAdditionIdNums,
				new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							Response response = Response.parse(result);
							if (response.isSuccess()) {
								toast(response.getRespDesc());
								OrderNavigator.gotoShoppingCartActivity();
								finish();
							} else {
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

	@Override
	protected void backKeyCallBack() {
		// Back leaves without sending anything; selections are lost.
		finish();
	}

	private void initActionBar() {
		super.setBarBackOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				backKeyCallBack();
			}
		});
		// Home needs a login. In cart mode it closes this screen; in menu mode it opens the cart
		// and leaves this screen on the stack.
		super.setBarHomeOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!SessionManager.getInstance(FillItActivity.this)
						.isLogin()) {
					BaseNavigator
							.goToSignInActivity(REQUEST_SIGNIN_HOME_CLICK);
				} else {
					if (mComeFrom == COME_FROM_CART) {
						finish();
					} else {
						OrderNavigator.gotoShoppingCartActivity();
					}
				}
			}
		});
	}

	/**
	 * Uses App.getCurrentActivity as the context, so it must be called while an activity is
	 * current. comeFrom should be one of the COME_FROM constants.
	 */
	public static Intent createIntent(String productId, String cardId, int quantity, int comeFrom) {
		Intent intent = new Intent(App.getCurrentActivity(), FillItActivity.class);
		intent.putExtra(EXTRA_PRODUCT_ID, productId);
		intent.putExtra(EXTRA_CARD_ID, cardId);
		intent.putExtra(EXTRA_QUANTITY, quantity);
		intent.putExtra(EXTRA_COME_FROM, comeFrom);
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled sign-in does nothing, and the pending action is dropped.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_SIGNIN_HOME_CLICK) {
				if (mComeFrom == COME_FROM_CART) {
					finish();
				} else {
					OrderNavigator.gotoShoppingCartActivity();
				}
			} else if (requestCode == REQUEST_SIGNIN_ADD_CART) {
				// Calls checkValue again instead of addToCart directly, so validation and the
				// login check both run again.
				checkValue();
			}
		}
	}

	/**
	 * Adapter over mItemList with two view types; type 1 marks section headers that stay pinned
	 * while scrolling.
	 */
	class MyAdapter extends
			ArrayAdapter<FillItPinnedListItem>
			implements PinnedSectionListView.PinnedSectionListAdapter {

		public MyAdapter(Context context, int textViewResourceId,
				List<FillItPinnedListItem> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			return viewType == 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// getViewTypeCount returns 2, so getViewType must return 0 or 1.
			return getItem(position).getViewType();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reads mItemList directly; it is the same list given to the constructor. convertView
			// is ignored, so each call inflates a fresh row and attaches new listeners bound to
			// this position.
			final FillItPinnedListItem item = mItemList.get(position);
			View view;
			if (item.isSection()) {
				view = App.getLayoutInflater().inflate(
						R.layout.adapter_fill_it_section, null);
				TextView tvTitle = (TextView) view
						.findViewById(R.id.tvSection);
				String upNum = "";
				// Example: a multiple-choice section with max choice 3 shows "Sauces (up to 3)"; a
				// max of 0 adds nothing.
				if (item.getIsMultiple() == 1 && item.getMaxChoice() > 0) {
					upNum = " (up to " + item.getMaxChoice() + ")";
				}
				tvTitle.setText(item.getName() + upNum);
				TextView tvDescription = (TextView) view
						.findViewById(R.id.tvDescription);
				if (StringUtil.isEmpty(item.getDescription())) {
					tvDescription.setVisibility(View.GONE);
				} else {
					tvDescription.setVisibility(View.VISIBLE);
					tvDescription.setText(item.getDescription());
				}
			} else {
				view = App.getLayoutInflater().inflate(
						R.layout.adapter_fill_it_item, null);
				View rlLogo = view.findViewById(R.id.rlLogo);
				ImageView ivLogo = (ImageView) view.findViewById(R.id.ivLogo);
				TextView tvName = (TextView) view.findViewById(R.id.tvName);
				TextView tvPrice = (TextView) view.findViewById(R.id.tvPrice);
				final CheckBox cbChooseIt = (CheckBox) view
						.findViewById(R.id.cbChooseIt);
				final AddSubView vAddSub = (AddSubView) view
						.findViewById(R.id.vAddSub);
				final ImageView ivSelect = (ImageView) view.findViewById(R.id.ivSelect);
				if (item.getIsShowOptionImage() == 1) {
					rlLogo.setVisibility(View.VISIBLE);
					loadImage(item.getLogoUrl(), ivLogo);
				} else {
					rlLogo.setVisibility(View.GONE);
				}
				tvName.setText(item.getName());
				if (item.getIsUniquePrice() == 1) {
					tvPrice.setVisibility(View.VISIBLE);
					tvPrice.setText(item.getDisplayPrice());
				} else {
					tvPrice.setVisibility(View.GONE);
				}
				// The owning section, captured for the max-choice checks in the listeners below.
				final FillItPinnedListItem sec = mSectionList.get(item
						.getSectionIndex());
				// There are three ways to choose an option: a quantity stepper, a checkbox for
				// multiple choice, or a single-choice tick.
				if (item.getAllowAllocateQuantities() == 1) {
					cbChooseIt.setVisibility(View.GONE);
					ivSelect.setVisibility(View.GONE);
					vAddSub.setVisibility(View.VISIBLE);
					vAddSub.setNum(item.getQuantity(), false);
					vAddSub.setOnNumChangedListener(new AddSubView.OnNumChangedListener() {
						@Override
						public void onNumChanged(int beforeNum, int afterNum) {
							// Adds up the section's quantities with afterNum in place of this
							// option's old value. Example: with max 3, other options at 1 and 1,
							// and this one going from 1 to 2, the total is 4. That exceeds 3, so
							// the stepper reverts to beforeNum. A max of 0 means no limit.
							List<FillItItemInfo> infoArr = mItemsInfoList
									.get(mItemList.get(position)
											.getSectionIndex());
							int itemIndex = mItemList.get(position)
									.getItemIndex();
							int total = 0;
							for (int k = 0; k < infoArr.size(); k++) {
								total = total
										+ (itemIndex == k ? afterNum : infoArr
												.get(k).getQuantity());
							}
							if (sec.getMaxChoice() > 0
									&& total > sec.getMaxChoice()) {
								vAddSub.setNum(beforeNum, false);
								toastShort(getString(R.string.alertQuantityOverflow));
							} else {
								// Both lists are updated in step; the set call puts back the same
								// inner list after it was changed in place.
								mItemList.get(position).setQuantity(afterNum);
								infoArr.get(itemIndex).setQuantity(afterNum);
								mItemsInfoList.set(mItemList.get(position)
										.getSectionIndex(), infoArr);
							}
							// These run on the revert path too, so the rows rebind from the stored
							// quantities.
							refreshTotalPrice();
							notifyDataSetChanged();
						}

						@Override
						public void onNumOverflow() {
						}
					});
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping an unselected row starts its stepper at 1; a row already
							// above zero is left alone.
							if (mItemList.get(position).getQuantity() <= 0) {
								vAddSub.setNum(1);
							}
						}
					});
				} else {
					vAddSub.setVisibility(View.GONE);
					if (item.getIsMultiple() == 1) {
						cbChooseIt.setVisibility(View.VISIBLE);
						ivSelect.setVisibility(View.GONE);
						cbChooseIt.setChecked(item.getQuantity() > 0);
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								List<FillItItemInfo> infoArr = mItemsInfoList
										.get(mItemList.get(position)
												.getSectionIndex());
								// Unchecking sets this option's quantity to 0 in both lists, with
								// no limit check.
								if (cbChooseIt.isChecked()) {
									cbChooseIt.setChecked(false);
									mItemList.get(position).setQuantity(0);
									infoArr.get(
											mItemList.get(position)
													.getItemIndex())
											.setQuantity(0);
									mItemsInfoList.set(mItemList.get(
											position).getSectionIndex(), infoArr);
								} else {
									int total = 0;
									for (int k = 0; k < infoArr.size(); k++) {
										total = total
												+ infoArr.get(k).getQuantity();
									}
									// Uses >= because checking one more would exceed the limit.
									// Example: with max 2 and two options already checked, a third
									// is refused.
									if (sec.getMaxChoice() > 0
											&& total >= sec.getMaxChoice()) {
										toastShort(getString(R.string.alertQuantityOverflow));
									} else {
										cbChooseIt.setChecked(true);
										mItemList.get(position)
												.setQuantity(1);
										infoArr.get(
												mItemList.get(position)
														.getItemIndex())
												.setQuantity(1);
										mItemsInfoList.set(
												mItemList.get(position)
														.getSectionIndex(),
												infoArr);
									}
								}
								refreshTotalPrice();
								notifyDataSetChanged();
							}
						});
					} else {
						cbChooseIt.setVisibility(View.GONE);
						ivSelect.setVisibility(item.getQuantity() > 0 ? View.VISIBLE : View.GONE);
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								List<FillItItemInfo> infoArr = mItemsInfoList
										.get(mItemList.get(position)
												.getSectionIndex());
								int itemIndex = mItemList.get(position)
										.getItemIndex();
								// The visible tick is read as the selection state; tapping a
								// selected option clears it and leaves the section with no choice.
								if (ivSelect.getVisibility() == View.VISIBLE) {
									ivSelect.setVisibility(View.GONE);
									mItemList.get(position).setQuantity(0);
									infoArr.get(
											mItemList.get(position)
													.getItemIndex())
											.setQuantity(0);
									mItemsInfoList.set(mItemList.get(
											position).getSectionIndex(), infoArr);
								} else {
									ivSelect.setVisibility(View.VISIBLE);
									// single choice: only the tapped option in this section stays selected
									for (int q=0; q<infoArr.size(); q++) {
										infoArr.get(q).setQuantity(0);
										if (q==itemIndex) {
											infoArr.get(q).setQuantity(1);
										}
									}
									// Repeats the reset in mItemList, which drives rendering and
									// the uploaded ids, so both lists agree. Single choice does
									// not check max choice.
									for (int xx=0; xx<mItemList.size(); xx++) {
										if (!mItemList.get(xx).isSection()&&mItemList.get(xx).getSectionIndex()==mItemList.get(position).getSectionIndex()) {
											mItemList.get(xx).setQuantity(xx==position?1:0);
										}
									}
									mItemsInfoList.set(mItemList.get(
											position).getSectionIndex(), infoArr);
								}
								refreshTotalPrice();
								notifyDataSetChanged();
							}
						});
					}

				}
			}

			return view;
		}
	}

}

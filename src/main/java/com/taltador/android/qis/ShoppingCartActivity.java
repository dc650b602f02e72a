/*
 * Shows the user's server-side cart and lets them change quantities, remove lines, save the cart
 * as a named favourite, add upsell products and choose an order type before moving to the
 * order-time step. onResume calls load, which fetches the cart through ShoppingService and passes
 * the parsed ShoppingCarVO to initView(ShoppingCarVO). That method fills the swipe list (through
 * the shared page field), the order-type check boxes and the upsell rows. On success, each change
 * (modifyQuantity, delete, upload) reloads the whole cart instead of patching views. The Next
 * button runs loadCheckTime, which asks the server for available times and opens the screen for
 * the checked order type, while a one-time overlay guide is scheduled after each render and its
 * dismissal is stored in SharedPreferences.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.DialogUtils;
import com.taltador.android.qis.orderUtils.OrderNavigator;
import com.taltador.android.qis.orderUtils.OrderTask;
import com.taltador.android.qis.orderUtils.ViewUtils;
import com.taltador.android.qis.service.MenuService;
import com.taltador.android.qis.service.ShoppingService;
import com.taltador.android.qis.utils.ImageSize;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.CarVo;
import com.taltador.android.qis.vo.PickTimeVO;
import com.taltador.android.qis.vo.PickTimeVO.TimeListVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.ShoppingCarVO;
import com.taltador.android.qis.vo.UpSellProductsVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshScrollView;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qis.widget.swipemenu.BaseSwipListAdapter;
import com.taltador.android.qis.widget.swipemenu.MySwipeMenuListView;
import com.taltador.android.qis.widget.swipemenu.SwipeMenu;
import com.taltador.android.qis.widget.swipemenu.SwipeMenuCreator;
import com.taltador.android.qis.widget.swipemenu.SwipeMenuItem;
import com.taltador.android.qis.widget.swipemenu.SwipeMenuListView;
import com.taltador.android.qis.widget.view.PiecesGuideView;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.MathUtils;
import com.taltador.utils.StringTools;

import java.util.ArrayList;

/**
 * The favourite dialog, loadCheckTime and the row click routes read mShoppingCar without a null
 * check, so they depend on load having succeeded at least once before they run.
 */
public class ShoppingCartActivity extends AppActivity implements OnClickListener {

	/**
	 * Rows shown by MyAdapter; initView(ShoppingCarVO) replaces its entries with the cart's list
	 * on every successful load, and that list mixes product lines with promotion header rows whose
	 * carId is empty.
	 */
	private Page<CarVo> page = new Page<>();
	private PullToRefreshScrollView svPtr;
	/**
	 * Both service proxies return an operation that is handed to addOperation; results come back
	 * through AsyncCallback success or error.
	 */
	private ShoppingService shopService = RESTfulClient.getInstance().getClientProxy(ShoppingService.class);
	private MenuService menuService = RESTfulClient.getInstance().getClientProxy(MenuService.class);

	private MySwipeMenuListView lsvGoodOrders;
	private MyAdapter mAdapter;
	private CheckBox cbDelivery, cbPickUp, cbDinein;
	private Drawable pickupBg, dineinBg, deliveryBg;
	private TextView txtShoppingCartMgs, txtEmptyCart;
	private Button btnShoppingCartNext;
	private View linTxtNeedMore;
	private LinearLayout rgShoppingCart, linShoppingView, layoutPickup, layoutDin, layoutDelivery;
	private RelativeLayout rlDiscountTotal;
	private TextView tvOriginalTotal;
	private TextView tvShoppingCartTotalSave;

	private LinearLayout lvNeedMore;

	private PiecesGuideView vPiecesGuide;
	/**
	 * Which guide pieces were set up in the current pass; dismissGuide stores a seen flag only for
	 * the pieces whose flag is true here.
	 */
	private boolean isGuidingOrderMore, isGuidingDelItem, isGuidingDoubleUp;
	private SharedPreferences sp;
	/**
	 * SharedPreferences keys; a stored true means that guide piece has already been shown and
	 * dismissed.
	 */
	private final String EXTRA_GUIDE_ORDER_MORE = "ShoppingCartActivityOrderMore";
	private final String EXTRA_GUIDE_DEL_ITEM = "ShoppingCartActivityDelItem";
	private final String EXTRA_GUIDE_DOUBLE_UP = "ShoppingCartActivityDoubleUp";

	/**
	 * Last cart returned by a successful load, replaced on each reload; loadCheckTime changes its
	 * list and type in place before navigating.
	 */
	private ShoppingCarVO mShoppingCar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView() and initAdapter() run here, before onResume calls load, so mAdapter and
		// lsvGoodOrders exist by the time initView(ShoppingCarVO) uses them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_cart);
		QISApplication.getInstance().addActivity(this);
		initView();
		initActionBar();
		initAdapter();
	}

	/**
	 * Wires the three action-bar buttons: back closes the guide or the screen, home returns to the
	 * store menu, and the right button saves the cart as a favourite.
	 */
	private void initActionBar() {
		setBarBackOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Routed through backKeyCallBack so that a visible guide overlay is dismissed
				// first instead of closing the screen.
				backKeyCallBack();
			}
		});
		setRightBarDrawable(R.drawable.icon_shoppingcar_add);
		setBarHomeOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The null check covers a tap before the first load finishes; the ORDER_FLOW brand
				// setting "3" selects the multi-menu screen, and any other value selects the group
				// menu, both passing this class name as the caller.
				if (mShoppingCar != null) {
					if ("3".equals(ServerConfig.getBrandsParamValue(ShoppingCartActivity.this, "ORDER_FLOW"))) {
						OrderNavigator.gotoMultiMenuActivity(mShoppingCar.getStoreId(), mShoppingCar.getStoreName(), "ShoppingCartActivity", mShoppingCar.getSource());
					} else {
						OrderNavigator.gotoGroupMenuActivity(mShoppingCar.getStoreId(), mShoppingCar.getStoreName(), "ShoppingCartActivity", mShoppingCar.getSource());
					}
				}
			}
		});
		setBarRightOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// An empty name leaves the dialog open and repeats the hint as a toast; a
				// non-empty name is set on the cached cart, sent through saveasUsual, and the
				// dialog is dismissed.
				DialogUtils.showReNameGoodsOrderDialog(ShoppingCartActivity.this, getString(R.string.hint_new_favorite_order),
						new SweetAlertDialog.OnSweetClickListener() {

							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {

								String s = sweetAlertDialog.getContentEditText();
								if (StringUtil.isEmpty(s)) {
									toast(getString(R.string.hint_new_favorite_order));
								} else {
									mShoppingCar.setUsualName(s);
									saveasUsual(s);
									sweetAlertDialog.dismiss();
								}
							}
						});
			}
		});
	}

	/**
	 * Pull-to-refresh posts an empty message here; the message's what value is ignored and every
	 * message triggers a full load.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			load();
		}

	};

	/**
	 * Binds the views needed before any data arrives and keeps each order-type box's original
	 * background, so initView(ShoppingCarVO) can put it back after swapping in a disabled
	 * drawable.
	 */
	private void initView() {
		txtEmptyCart = (TextView) findViewById(R.id.txtEmptyCart);
		vPiecesGuide = (PiecesGuideView) findViewById(R.id.vPiecesGuide);
		pickupBg = findViewById(R.id.cb_pickup).getBackground();
		dineinBg = findViewById(R.id.cb_din).getBackground();
		deliveryBg = findViewById(R.id.cb_dilivery).getBackground();
		svPtr = (PullToRefreshScrollView) findViewById(R.id.svPtr);
		svPtr.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Sending through the handler runs load from the handler's message loop, not
				// directly inside the refresh listener.
				handler.sendEmptyMessage(1);
			}
		});

	}

	/**
	 * Runs after every successful load and looks up its views again each time; a null or empty
	 * cart switches to the empty-cart state and hides the list, both right toolbar buttons, the
	 * Next bar and the order-type row.
	 */
	private void initView(ShoppingCarVO shopvo) {
		rgShoppingCart = (LinearLayout) findViewById(R.id.rg_shopping_cart);
		cbPickUp = (CheckBox) findViewById(R.id.cb_pickup);
		cbDinein = (CheckBox) findViewById(R.id.cb_din);
		cbDelivery = (CheckBox) findViewById(R.id.cb_dilivery);
		layoutPickup = (LinearLayout) findViewById(R.id.layout_pickup);
		layoutDin = (LinearLayout) findViewById(R.id.layout_din);
		layoutDelivery = (LinearLayout) findViewById(R.id.layout_delivery);
		linTxtNeedMore = findViewById(R.id.linTxtNeedMore);
		lvNeedMore = (LinearLayout) findViewById(R.id.lvNeedMore);
		linShoppingView = (LinearLayout) findViewById(R.id.linShoppingView);
		// The null check short-circuits, so getArrCars is called only when shopvo is present.
		if (shopvo == null || shopvo.getArrCars().size() == 0) {
			txtEmptyCart.setVisibility(View.VISIBLE);
			linShoppingView.setVisibility(View.GONE);
			((Button) findViewById(R.id.imgRight)).setVisibility(View.GONE);
			((Button) findViewById(R.id.imgRightSecond)).setVisibility(View.GONE);
			findViewById(R.id.linBtnShoppingCartNext).setVisibility(View.GONE);
			rgShoppingCart.setVisibility(View.GONE);
		} else {
			rgShoppingCart.setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.imgRight)).setVisibility(View.VISIBLE);
			findViewById(R.id.linBtnShoppingCartNext).setVisibility(View.VISIBLE);
			txtEmptyCart.setVisibility(View.GONE);
			txtShoppingCartMgs = (TextView) findViewById(R.id.txtShoppingCartMgs);
			TextView txtSubTotal = (TextView) findViewById(R.id.txtShoppingCartSubTotal);
			txtSubTotal.setText(shopvo.getDisplaySubTotal());
			linShoppingView.setVisibility(View.VISIBLE);
			// The adapter reads page directly, so updating its entries and notifying is enough to
			// redraw the rows.
			page.setEntries(shopvo.getArrCars());
			mAdapter.notifyDataSetChanged();

			ViewUtils.setPullLvHeight(lsvGoodOrders, ViewGroup.LayoutParams.FILL_PARENT);

			btnShoppingCartNext = (Button) findViewById(R.id.btnShoppingCartNext);
			btnShoppingCartNext.setOnClickListener(this);

			// The order-type check reads mShoppingCar, which load sets to this same shopvo just
			// before the call; an empty type string hides every option and the Next button and
			// shows the server message instead.
			if (!StringUtil.isEmpty(mShoppingCar.getOrderType())) {
				String allOrderType = mShoppingCar.getOrderType();
				layoutPickup.setVisibility(View.VISIBLE);
				layoutDin.setVisibility(View.VISIBLE);
				layoutDelivery.setVisibility(View.VISIBLE);
				// Each option is matched by substring; a missing option is disabled, unchecked and
				// given its disabled icon, while a present option gets its saved background back
				// and keeps its current checked state.
				if (!allOrderType.contains("Pickup")) {
					layoutPickup.setEnabled(false);
					cbPickUp.setChecked(false);
					cbPickUp.setEnabled(false);
					cbPickUp.setBackgroundResource(R.drawable.icon_pickup_disable);
				} else {
					layoutPickup.setEnabled(true);
					cbPickUp.setEnabled(true);
					cbPickUp.setBackgroundDrawable(pickupBg);
				}
				if (!allOrderType.contains("Dine-in")) {
					layoutDin.setEnabled(false);
					cbDinein.setChecked(false);
					cbDinein.setEnabled(false);
					cbDinein.setBackgroundResource(R.drawable.icon_din_disable);
				} else {
					layoutDin.setEnabled(true);
					cbDinein.setEnabled(true);
					cbDinein.setBackgroundDrawable(dineinBg);
				}
				if (!allOrderType.contains("Delivery")) {
					layoutDelivery.setEnabled(false);
					cbDelivery.setChecked(false);
					cbDelivery.setEnabled(false);
					cbDelivery.setBackgroundResource(R.drawable.icon_dilivery_disable);
				} else {
					layoutDelivery.setEnabled(true);
					cbDelivery.setEnabled(true);
					cbDelivery.setBackgroundDrawable(deliveryBg);
				}
				Logger.e("bs", "allOrderType." + allOrderType);
				// Only a single-value type string is pre-checked: "Delivery" checks the delivery
				// box, while "Pickup,Delivery" contains a comma and leaves the choice to the user.
				if (!allOrderType.contains(",")) {
					if (allOrderType.equals("Pickup")) {
						cbPickUp.setChecked(true);
					} else if (allOrderType.equals("Dine-in")) {
						cbDinein.setChecked(true);
					} else if (allOrderType.equals("Delivery")) {
						cbDelivery.setChecked(true);
					}
				}
				txtShoppingCartMgs.setVisibility(View.GONE);
				btnShoppingCartNext.setVisibility(View.VISIBLE);
			} else {
				// no order type available: hide the type options and the next button, show the message
				layoutPickup.setVisibility(View.GONE);
				layoutDin.setVisibility(View.GONE);
				layoutDelivery.setVisibility(View.GONE);
				txtShoppingCartMgs.setVisibility(View.VISIBLE);
				btnShoppingCartNext.setVisibility(View.GONE);
			}

			// need more
			if (shopvo.getArrUpSellProducts() != null && shopvo.getArrUpSellProducts().size() > 0) {
				linTxtNeedMore.setVisibility(View.VISIBLE);
				lvNeedMore.setVisibility(View.VISIBLE);
				initNeedMoreList(shopvo.getArrUpSellProducts());
			} else {
				linTxtNeedMore.setVisibility(View.GONE);
				lvNeedMore.setVisibility(View.GONE);
			}

			rlDiscountTotal = (RelativeLayout) findViewById(R.id.rl_discount_total);
			tvOriginalTotal = (TextView) findViewById(R.id.tv_original_total);
			tvShoppingCartTotalSave = (TextView) findViewById(R.id.tv_shopping_cart_total_save);
			// The discount block appears only when a save amount is present; the saving is shown
			// with a "Save: " prefix next to the original total.
			if (StringTools.isEmpty(shopvo.getDisplaySavePrice())) {
				rlDiscountTotal.setVisibility(View.GONE);
				tvShoppingCartTotalSave.setVisibility(View.GONE);
			} else {
				rlDiscountTotal.setVisibility(View.VISIBLE);
				tvShoppingCartTotalSave.setVisibility(View.VISIBLE);
				tvOriginalTotal.setText(shopvo.getDisplayOriginalPrice());

				tvShoppingCartTotalSave.setText("Save: " + shopvo.getDisplaySavePrice());
			}

			// showGuide reads on-screen positions and sizes, which are zero before layout, so it
			// runs 200 ms later instead of inline.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					showGuide();
				}
			}, 200);
		}
	}

	/**
	 * Rebuilds the upsell rows from scratch; removeAllViews stops rows from piling up when load
	 * runs again.
	 */
	private void initNeedMoreList(ArrayList<UpSellProductsVO> arUpSellProducts) {
		lvNeedMore.removeAllViews();
		for (int i = 0; i < arUpSellProducts.size(); i++) {
			final UpSellProductsVO item = arUpSellProducts.get(i);
			View view = App.getLayoutInflater().inflate(R.layout.adapter_menu, null);
			ImageView ivLogo = (ImageView) view.findViewById(R.id.ivMenuLogo);
			ImageView ivRecommended = (ImageView) view.findViewById(R.id.ivRecommended);
			TextView tvMenuName = (TextView) view.findViewById(R.id.tvMenuName);
			TextView tvMenuPrice = (TextView) view.findViewById(R.id.tvMenuPrice);
			TextView tvDiscountPrice = (TextView) view.findViewById(R.id.tvDiscountPrice);
			ImageView imgOnsale = (ImageView) view.findViewById(R.id.imvMenuOnsale);
			ImageView vArrow = (ImageView) view.findViewById(R.id.vArrow);
			ImageView vAddToCart = (ImageView) view.findViewById(R.id.vAddToCart);
			Button btnFoodType = (Button) view.findViewById(R.id.imvcFoodType);
			// The last row hides its divider.
			if (i == arUpSellProducts.size() - 1) {
				view.findViewById(R.id.vDiv).setVisibility(View.GONE);
			}
			final RelativeLayout relDiscount = (RelativeLayout) view.findViewById(R.id.relDiscountPrice);
			loadImageSimpleTarget(item.getLogoUrl(), ivLogo, new ImageSize(128, 128));
			tvMenuName.setText(item.getName());
			// With a discount price, the main price shows the discounted amount and the secondary
			// field shows the regular display price; without one, only the display price is shown
			// and the discount block is hidden.
			if (!StringUtil.isEmpty(item.getDiscountPrice())) {
				tvDiscountPrice.setText(item.getDisplayPrice());
				tvMenuPrice.setText(item.getDiscountPrice());
				relDiscount.setVisibility(View.VISIBLE);
			} else {
				tvDiscountPrice.setText("");
				tvMenuPrice.setText(item.getDisplayPrice());
				relDiscount.setVisibility(View.GONE);
			}
			if (!StringUtil.isEmpty(item.getPromotionId())) {
				imgOnsale.setVisibility(View.VISIBLE);
			} else {
				imgOnsale.setVisibility(View.GONE);
			}
			btnFoodType.setVisibility(View.GONE);
			ivRecommended.setVisibility(View.GONE);
			// Only products flagged "1" get the quick-add icon, which goes through checkAddToCart;
			// other products show an arrow and are added from their detail screen.
			if ("1".equals(item.getCanDirectAddToCar())) {
				vArrow.setVisibility(View.GONE);
				vAddToCart.setVisibility(View.VISIBLE);
				vAddToCart.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						checkAddToCart(item);
					}
				});
			} else {
				vArrow.setVisibility(View.VISIBLE);
				vAddToCart.setVisibility(View.GONE);
			}
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// ORDER_FLOW is read on each tap. Product flow 21 opens pizza details and 22
					// opens crust size for this store under every setting. Otherwise, setting "3"
					// sends isEntree 0 to menu details and anything else to the fill-it screen
					// with quantity 1; every other setting sends the product to menu details.
					if ("3".equals(ServerConfig.getBrandsParamValue(ShoppingCartActivity.this, "ORDER_FLOW"))) {
						if (item.getOrderFlow() == 21) {
							OrderNavigator.goToPizzaMenuDetailsActivity(item.getProductId(), "");
						} else if (item.getOrderFlow() == 22) {
							OrderNavigator.gotoMenuCrustSizeActivity(mShoppingCar.getStoreId(), item.getProductId(), null, "");
						} else if (item.getIsEntree() == 0) {
							OrderNavigator.goToMenuDetailsActivity(item.getProductId(), true);
						} else {
							OrderNavigator.goToFillItActivity(item.getProductId(), "", 1, 0);
						}
					} else if ("2".equals(ServerConfig.getBrandsParamValue(ShoppingCartActivity.this, "ORDER_FLOW"))) {
						if (item.getOrderFlow() == 21) {
							OrderNavigator.goToPizzaMenuDetailsActivity(item.getProductId(), "");
						} else if (item.getOrderFlow() == 22) {
							OrderNavigator.gotoMenuCrustSizeActivity(mShoppingCar.getStoreId(), item.getProductId(), null, "");
						} else {
							OrderNavigator.goToMenuDetailsActivity(item.getProductId(), true);
						}
					} else {
						if (item.getOrderFlow() == 21) {
							OrderNavigator.goToPizzaMenuDetailsActivity(item.getProductId(), "");
						} else if (item.getOrderFlow() == 22) {
							OrderNavigator.gotoMenuCrustSizeActivity(mShoppingCar.getStoreId(), item.getProductId(), null, "");
						} else {
							OrderNavigator.goToMenuDetailsActivity(item.getProductId(), true);
						}
					}
				}
			});
			lvNeedMore.addView(view);
		}
	}

	/**
	 * Adds one unit of the product and reloads the cart on success; a failed response shows the
	 * server's description.
	 */
	private void upload(UpSellProductsVO item, boolean isClear) {
		showWaitingProgress();
		addOperation(menuService.addtocart(item.getProductId(), 1, "", "", false, new AsyncCallback() {

			@Override
			public void success(Object result, Object id) {
				closeProgress();
				// When SsoCheckUtil.isLoginOtherPhone returns true for the result, nothing further
				// is done with it.
				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}
				Response response = Response.parse(result);
				if (response.isSuccess()) {
					load();
				} else {
					toast(response.getRespDesc());
				}
			}

			@Override
			public void error(Exception ex, Object id) {

				closeProgress();
				toast(getString(R.string.network_not_available));
			}
		}));
	}

	/**
	 * Checks first with addToCartFirst: a success response adds the product straight away, while a
	 * failure response shows its description in a Yes/No dialog, and Yes adds the product anyway.
	 */
	protected void checkAddToCart(final UpSellProductsVO item) {
		showWaitingProgress();

		addOperation(menuService.addToCartFirst(item.getStoreId(), item.getProductId(), new AsyncCallback() {

			@Override
			public void success(Object result, Object id) {
				closeProgress();
				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}
				Response rs = Response.parse(result);

				if (rs.isSuccess()) {
					upload(item, false);
				} else {

					App.buildSweetDialog().setContentText(rs.getRespDesc()).setCancelText(getString(R.string.btnNo)).showCancelButton(true)
							.setConfirmText(getString(R.string.btnYes)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {

									upload(item, true);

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
	 * Sets up the cart list: every swipe menu has one Remove item 120 dp wide, tapping it asks for
	 * confirmation before deleting, and starting a swipe opens the menu with an animation.
	 */
	private void initAdapter() {
		mAdapter = new MyAdapter();
		lsvGoodOrders = (MySwipeMenuListView) findViewById(R.id.lsvShoppingGoods);
		lsvGoodOrders.setAdapter(mAdapter);
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				deleteItem.setWidth(MathUtils.dp2px(ShoppingCartActivity.this, 120));
				deleteItem.setTitle("Remove");
				deleteItem.setTitleSize(18);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(deleteItem);
			}
		};
		lsvGoodOrders.setMenuCreator(creator);
		lsvGoodOrders.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// The position indexes page's entries, the same list the adapter draws; the delete
				// happens only after the user confirms in askDelete's dialog.
				askDelete(page.getEntries().get(position).getCarId());
				mAdapter.notifyDataSetChanged();
				return false;
			}
		});
		lsvGoodOrders.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
				lsvGoodOrders.smoothOpenMenu(position);
			}

			@Override
			public void onSwipeEnd(int position) {
			}
		});
	}

	/**
	 * Reads straight from page, so counts and items always match what initView last set; the item
	 * id is just the position.
	 */
	class MyAdapter extends BaseSwipListAdapter {

		@Override
		public int getCount() {
			return page.getEntries().size();
		}

		@Override
		public CarVo getItem(int position) {
			return page.getEntries().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The ViewHolder constructor attaches itself with setTag, so the object from new needs
			// no variable and is read back with getTag.
			if (convertView == null) {
				convertView = LayoutInflater.from(ShoppingCartActivity.this).inflate(R.layout.adapter_shopping_car, null);
				new ViewHolder(convertView);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			final CarVo entry = getItem(position);
			// An empty carId marks a promotion header: only the promotion name shows, and tapping
			// it opens SaleItemsActivity for that promotion id (turned into a string) in the
			// cart's store.
			if (StringTools.isEmpty(entry.getCarId())) {
				// promotion header row
				holder.layoutShoppingCarItemContent.setVisibility(View.GONE);
				holder.layoutShoppingCarItemTop.setVisibility(View.VISIBLE);
				holder.tvPromotionTypeName.setText(entry.getPromotionTypeName());
				holder.layoutPromotionTypeName.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent intent = SaleItemsActivity
								.createIntent("" + entry.getPromotionId(), mShoppingCar.getStoreId(), 0L);
						startActivity(intent);
					}
				});

			} else {
				holder.layoutShoppingCarItemContent.setVisibility(View.VISIBLE);
				holder.layoutShoppingCarItemTop.setVisibility(View.GONE);
				holder.tvOrderName.setText(entry.getName());
				holder.tvMenuContent.setText(entry.getAdditionInfo());
				holder.tvGoodPrice.setText(entry.getUnitPriceAll());
				if (StringTools.isEmpty(entry.getAdditionInfo())) {
					holder.tvMenuContent.setVisibility(View.GONE);
				} else {
					holder.tvMenuContent.setVisibility(View.VISIBLE);
				}

				// The original price shows only when the line carries one.
				if (StringTools.isEmpty(entry.getDisPlayOriginalPrice())) {
					holder.relDiscountPrice.setVisibility(View.GONE);
				} else {
					holder.relDiscountPrice.setVisibility(View.VISIBLE);
					holder.tvDiscountPrice.setText(entry.getDisPlayOriginalPrice());
				}

				// All three ORDER_FLOW branches set up the same quantity controls and differ only
				// in where a tap leads; setting "3" adds an isEntree route to the fill-it screen,
				// while the other settings open the cart line's detail screen.
				if ("3".equals(ServerConfig.getBrandsParamValue(ShoppingCartActivity.this, "ORDER_FLOW"))) {
					holder.llShoppingCarCount.setVisibility(View.GONE);
					holder.llSubAdd.setVisibility(View.VISIBLE);
					holder.tvQuantityNum.setText(entry.getQuantity());
					initModifyQuantity(holder, entry);
					convertView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {

							if (entry.getOrderFlow() == 21) {
								OrderNavigator.goToPizzaMenuDetailsActivity("", entry.getCarId());
							} else if (entry.getOrderFlow() == 22) {
								OrderNavigator.gotoMenuCrustSizeActivity(mShoppingCar.getStoreId(), "", null, entry.getCarId());
							} else if (entry.getIsEntree() == 0) {
								OrderNavigator.goToOrderCarDetailsActivity(entry.getCarId());
							} else {
								// The fill-it screen gets the line's quantity, falling back to 1
								// when the quantity text is not an integer.
								int q = 1;
								try {
									q = Integer.parseInt(entry.getQuantity());
								} catch (Exception e) {

								}
								OrderNavigator.goToFillItActivity("", entry.getCarId(), q, 1);
							}
						}
					});
				} else if ("2".equals(ServerConfig.getBrandsParamValue(ShoppingCartActivity.this, "ORDER_FLOW"))){
					holder.llShoppingCarCount.setVisibility(View.GONE);
					holder.llSubAdd.setVisibility(View.VISIBLE);
					holder.tvQuantityNum.setText(entry.getQuantity());
					initModifyQuantity(holder, entry);
					convertView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {

							if (entry.getOrderFlow() == 21) {
								OrderNavigator.goToPizzaMenuDetailsActivity("", entry.getCarId());
							} else if (entry.getOrderFlow() == 22) {
								OrderNavigator.gotoMenuCrustSizeActivity(mShoppingCar.getStoreId(), "", null, entry.getCarId());
							} else {
								OrderNavigator.goToOrderCarDetailsActivity(entry.getCarId());
							}
						}
					});
				} else {
					holder.llShoppingCarCount.setVisibility(View.GONE);
					holder.llSubAdd.setVisibility(View.VISIBLE);
					holder.tvQuantityNum.setText(entry.getQuantity());
					initModifyQuantity(holder, entry);

					convertView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {

							if (entry.getOrderFlow() == 21) {
								OrderNavigator.goToPizzaMenuDetailsActivity("", entry.getCarId());
							} else if (entry.getOrderFlow() == 22) {
								OrderNavigator.gotoMenuCrustSizeActivity(mShoppingCar.getStoreId(), "", null, entry.getCarId());
							} else {
								OrderNavigator.goToOrderCarDetailsActivity(entry.getCarId());
							}
						}
					});
				}
				// A long press also offers to delete the line.
				convertView.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View arg0) {
						askDelete(entry.getCarId());
						return false;
					}
				});
			}
			return convertView;
		}

		/**
		 * The quantity is parsed once when the row is bound (1 if unparsable) and captured in the
		 * listeners, so each tap sends an absolute value based on the last loaded cart, and every
		 * change reloads the list.
		 */
		private void initModifyQuantity(ViewHolder holder, final CarVo entry) {
			int curQuantity = 1;
			try {
				curQuantity = Integer.parseInt(entry.getQuantity());
			} catch (Exception e) {
				;
			}
			final int finalCurQuantity = curQuantity;
			holder.btnQuantityAdd.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String curCarId = entry.getCarId();
					if (v.getId() == R.id.btnQuantityAdd) {
						// Upper limit is 100: at 99 a tap sends 100, and at 100 a tap only shows
						// the overflow toast.
						if (finalCurQuantity < 100) {
							int newQuantity = finalCurQuantity + 1;
							modifyQuantity(curCarId, newQuantity);
						} else {
							toast(getString(R.string.alertQuantityOverflow));
						}
					}
				}
			});

			holder.btnQuantitySubtract.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String curCarId = entry.getCarId();
					if (v.getId() == R.id.btnQuantitySubtract) {
						int minOrderQty;
						// The lower bound is the line's minimum order quantity, or 1 when that is
						// zero or negative. With a minimum of 3, quantity 4 becomes 3, while
						// quantity 3 asks to delete the line.
						if (entry.getMinOrderQty() > 0) {
							minOrderQty = entry.getMinOrderQty();
						} else {
							minOrderQty = 1;
						}
						if (finalCurQuantity > minOrderQty) {
							int newQuantity = finalCurQuantity - 1;
							modifyQuantity(curCarId, newQuantity);
						} else {
							askDelete(curCarId);
						}
					}
				}
			});
		}

		/**
		 * Caches the row's child views once per inflated row; the swap between promotion header
		 * and product content happens in getView through visibility.
		 */
		class ViewHolder {
			public ViewHolder(View convertView) {
				tvOrderName = (TextView) convertView.findViewById(R.id.txtshoppingcarName);

				tvMenuContent = (TextView) convertView.findViewById(R.id.txtshoppingcarContent);

				tvGoodPrice = (TextView) convertView.findViewById(R.id.txtShoppingcarPrice);
				llShoppingCarCount = convertView.findViewById(R.id.llShoppingCarCount);
				tvGoodCount = (TextView) convertView.findViewById(R.id.txtShoppingCarCount);
				relDiscountPrice = (RelativeLayout) convertView.findViewById(R.id.relDiscountPrice);
				tvDiscountPrice = (TextView) convertView.findViewById(R.id.tvDiscountPrice);

				// promotion
				layoutShoppingCarItemTop = (LinearLayout) convertView.findViewById(R.id.layout_shopping_car_item_top);
				layoutPromotionTypeName = (LinearLayout) convertView.findViewById(R.id.layout_promotion_type_name);
				tvPromotionTypeName = (TextView) convertView.findViewById(R.id.tv_promotion_type_name);
				layoutShoppingCarItemContent = (LinearLayout) convertView.findViewById(R.id.layout_shopping_car_item_content);

				// sub/add
				llSubAdd = (LinearLayout) convertView.findViewById(R.id.llSubAdd);
				btnQuantitySubtract = (Button) convertView.findViewById(R.id.btnQuantitySubtract);
				tvQuantityNum = (TextView) convertView.findViewById(R.id.tvQuantityNum);
				btnQuantityAdd = (Button) convertView.findViewById(R.id.btnQuantityAdd);
				convertView.setTag(this);
			}

			TextView tvOrderName;
			TextView tvMenuContent;
			TextView tvGoodPrice;
			View llShoppingCarCount;
			TextView tvGoodCount;
			RelativeLayout relDiscountPrice;
			TextView tvDiscountPrice;

			// sub/add
			LinearLayout llSubAdd;
			Button btnQuantitySubtract;
			Button btnQuantityAdd;
			TextView tvQuantityNum;

			// promotion
			LinearLayout layoutShoppingCarItemTop;
			LinearLayout layoutPromotionTypeName;
			TextView tvPromotionTypeName;
			LinearLayout layoutShoppingCarItemContent;
		}

		@Override
		public boolean getSwipEnableByPosition(int position) {
			// Only rows with a product id can be swiped open.
			return !StringTools.isEmpty(page.getEntries().get(position).getProductId());
		}
	}

	/**
	 * Sends the new absolute quantity for one cart line and reloads on success; a failure shows a
	 * toast only when the server gave a description.
	 */
	private void modifyQuantity(String carId, int quantity) {
		showWaitingProgress();
		addOperation(menuService.modifyQuantity(carId, quantity, new AsyncCallback() {

			@Override
			public void success(Object result, Object obj) {
				closeProgress();
				Response rs = Response.parse(result);
				if (rs.isSuccess()) {
					load();
				} else {
					if (!StringUtil.isEmpty(rs.getRespDesc())) {
						toast(rs.getRespDesc());
					}
				}
			}

			@Override
			public void error(Exception ex, Object obj) {
				closeProgress();
				App.toastNetworkError();
			}

		}));
	}

	/**
	 * Fetches the cart (page argument 1) and is the only place that sets mShoppingCar. Type 1 is
	 * set on each loaded cart, the same value loadCheckTime assigns for Pickup.
	 */
	private void load() {
		showWaitingProgress();
		addOperation(shopService.getShoppingCarList(1, new AsyncCallback() {

			@Override
			public void success(Object object, Object id) {
				closeProgress();
				if (SsoCheckUtil.isLoginOtherPhone(object)) {
					return;
				}
				ShoppingCarVO shopVo;
				shopVo = ShoppingCarVO.parseVo(object);
				if (shopVo.isSuccess()) {
					mShoppingCar = shopVo;
					mShoppingCar.setType(1);
					initView(mShoppingCar);
					// txtShoppingCartMgs is looked up only in initView's non-empty branch, so it
					// stays null until a cart with lines has been shown.
					if (txtShoppingCartMgs != null) {
						txtShoppingCartMgs.setText(shopVo.getRespDesc());
					}
				} else {
					// A failed response or a network error shows the empty-cart state without
					// clearing page or mShoppingCar.
					toast(shopVo.getRespDesc());
					txtEmptyCart.setVisibility(View.VISIBLE);
					linShoppingView.setVisibility(View.GONE);
				}
				svPtr.onRefreshComplete();
			}

			@Override
			public void error(Exception ex, Object id) {
				svPtr.onRefreshComplete();
				toast(getString(R.string.network_not_available));
				closeProgress();
				txtEmptyCart.setVisibility(View.VISIBLE);
				linShoppingView.setVisibility(View.GONE);
			}
		}));
	}

	/**
	 * Confirms before deleting a cart line; only Yes calls delete with the given cart id.
	 */
	private void askDelete(final String id) {
		App.buildSweetDialog().setTitleText(getString(R.string.title_shopping_cart)).setContentText(getString(R.string.alertdeleteitem))
				.setCancelText(getString(R.string.btnNo)).showCancelButton(true).setConfirmText(getString(R.string.btnYes))
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						delete(id);
					}
				}).show();
	}

	/**
	 * Shows the server's text as web content; Continue repeats the time request with isContinue 1,
	 * and loadCheckTime only offers this prompt when isContinue is 0, so it cannot appear twice in
	 * a row.
	 */
	private void askContinue(String desc) {
		App.buildSweetDialog().setTitleText(getString(R.string.txt_friendly_reminder)).setContentWebText(desc).setCancelText(getString(R.string.btnCancel))
				.showCancelButton(true).setConfirmText(getString(R.string.btnContinue)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						loadCheckTime(1);
					}
				}).show();
	}

	private void showErrorAlert(String desc) {
		App.buildSweetDialog().setTitleText(getString(R.string.txt_friendly_reminder)).setContentWebText(desc).showCancelButton(false)
				.setConfirmText(getString(R.string.btnOK)).show();
	}

	/**
	 * Removes one cart line by its cart id and reloads the whole cart when the server reports
	 * success.
	 */
	private void delete(String carId) {
		showWaitingProgress();
		addOperation(shopService.getDeleteShoppingCar(carId, new AsyncCallback() {

			@Override
			public void success(Object object, Object id) {
				closeProgress();

				if (SsoCheckUtil.isLoginOtherPhone(object)) {
					return;
				}

				Response response;
				response = Response.parse(object);
				if (response.isSuccess()) {
					load();
				} else {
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
	 * Reloads on each resume, so changes made on detail or menu screens appear when the user comes
	 * back.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		load();
		OrderTask.onResume(this);
	}

	/**
	 * Turns the tapped order-type layout into the key setType expects; other view ids are ignored.
	 */
	public void onType(View v) {
		int id = v.getId();
		if (id == R.id.layout_pickup) {
			setType("pickup");
		} else if (id == R.id.layout_din) {
			setType("dinein");
		} else if (id == R.id.layout_delivery) {
			setType("delivery");
		}

	}

	/**
	 * Makes the enabled boxes behave like radio buttons, while disabled boxes are left alone and
	 * stay unchecked. Tapping dine-in with all three enabled leaves only dine-in checked.
	 */
	private void setType(String type) {

		if (cbPickUp.isEnabled()) {
			cbPickUp.setChecked(type.equals("pickup"));
		}
		if (cbDinein.isEnabled()) {
			cbDinein.setChecked(type.equals("dinein"));
		}
		if (cbDelivery.isEnabled()) {
			cbDelivery.setChecked(type.equals("delivery"));
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnShoppingCartNext) {
			loadCheckTime(0);
		}
	}

	/**
	 * Joins the cart ids of product lines with commas and skips header rows with empty ids: ids
	 * "a", "" and "b" give "a,b" once the trailing comma is removed. A missing order id is sent as
	 * an empty string.
	 */
	private void saveasUsual(String usualName) {
		showWaitingProgress();
		String cartId = "";
		for (int i = 0; i < mShoppingCar.getArrCars().size(); i++) {
			CarVo car = mShoppingCar.getArrCars().get(i);
			if (!StringTools.isEmpty(car.getCarId())) {
				cartId += car.getCarId() + ",";
			}
		}
		if (cartId.endsWith(",")) {
			cartId = cartId.substring(0, cartId.length() - 1);
		}
		String orderId = StringUtil.isEmpty(mShoppingCar.getOrderId()) ? "" : mShoppingCar.getOrderId();
		addOperation(shopService.saveAsUsual(cartId, usualName, orderId, "1", new AsyncCallback() {

			@Override
			public void success(Object result, Object obj) {
				Response response = Response.parse(result);
				closeProgress();

				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}

				// Success and failure both just show the server's description.
				if (response.isSuccess()) {
					toast(response.getRespDesc());
				} else {
					toast(response.getRespDesc());
				}
			}

			@Override
			public void error(Exception ex, Object obj) {
				toast(getString(R.string.network_not_available));
				closeProgress();
			}

		}));

	}

	/**
	 * Maps the checked box to an order-type code, checked in order pickup "1", dine-in "3",
	 * delivery "2", with "1" when nothing is checked. ALLOW_ADVANCED_ORDER is sent as an int (0
	 * when not numeric) and used locally as a flag that is true only for exactly "1", so "2" sends
	 * 2 but counts as off.
	 */
	private void loadCheckTime(final int isContinue) {
		String orderType = "1";
		if (cbPickUp.isChecked()) {
			orderType = "1";
		} else if (cbDinein.isChecked()) {
			orderType = "3";
		} else if (cbDelivery.isChecked()) {
			orderType = "2";
		}
		showProgress("Loading Time");
		final String strAllowAdvancedOrder = ServerConfig.getBrandsParamValue(this, "ALLOW_ADVANCED_ORDER");
		final boolean isAllowAdvancedOrder = "1".equals(strAllowAdvancedOrder);
		int allowAdvancedOrder = 0;
		try {
			allowAdvancedOrder = Integer.parseInt(strAllowAdvancedOrder);
		} catch (Exception e) {

		}
		addOperation(shopService.getPickupTime(mShoppingCar.getStoreId(), orderType, mShoppingCar.getSource(), allowAdvancedOrder, isContinue, new AsyncCallback() {

			@Override
			public void success(Object object, Object obj) {
				closeProgress();
				if (SsoCheckUtil.isLoginOtherPhone(object)) {
					return;
				}
				// A successful response still stops silently when the time list it depends on is
				// empty: for source 1, the date-time list when advanced ordering is on or the menu
				// time list when it is off; for source 2, the catering array.
				PickTimeVO vo = PickTimeVO.parseVO(object, isAllowAdvancedOrder, mShoppingCar.getSource());
				if (vo.isSuccess()) {
					if (mShoppingCar.getSource() == 1) {
						if (isAllowAdvancedOrder) {
							ArrayList<PickTimeVO.DateTimeListVO> dtList = vo.getDateTimeList();
							if (dtList == null || dtList.size() <= 0) {
								return;
							}
						} else {
							ArrayList<TimeListVO> list = vo.getMenuTimeList();
							if (list == null || list.size() <= 0) {
								return;
							}
						}
					} else if (mShoppingCar.getSource() == 2) {
						ArrayList<ArrayList<TimeListVO>> array = vo.getCateringTimeArray();
						if (array == null || array.size() <= 0) {
							return;
						}
					}
					// Promotion header rows (empty cart id) are removed from the cached cart
					// before it is passed on; the next load restores the full list.
					ArrayList<CarVo> newArrCars = new ArrayList<CarVo>();
					for (CarVo carVo : mShoppingCar.getArrCars()) {
						if (!StringTools.isEmpty(carVo.getCarId())) {
							newArrCars.add(carVo);
						}
					}
					mShoppingCar.setArrCars(newArrCars);

					// The order screen follows the checked box and sets the matching cart type.
					// Delivery is blocked with the server message when the time is invalid and the
					// ASAP flag is 0, and with no box checked only a toast appears even though the
					// request went out as "1".
					if (cbPickUp.isChecked()) {
						mShoppingCar.setType(1);
						OrderNavigator.gotoPlaceOrderActivity(mShoppingCar, vo, isContinue);
					} else if (cbDelivery.isChecked()) {
						if (vo.isInvalidTime() && vo.getIsShowASAPBtn() == 0) {
							toast(vo.getRespDesc());
						} else {
							mShoppingCar.setType(2);
							OrderNavigator.gotoDeliverOrderActivity(mShoppingCar, vo, isContinue);
						}
					} else if (cbDinein.isChecked()) {
						mShoppingCar.setType(3);
						OrderNavigator.gotoDineInOrderActivity(mShoppingCar, vo, isContinue);
					} else {
						toast(getString(R.string.cart_uncheck_order_type));
					}
				} else {
					// A failure offers to continue only when advanced ordering is on, this is the
					// first attempt and the server asks for confirmation; every other failure
					// shows a plain alert.
					if (isAllowAdvancedOrder && isContinue == 0 && vo.isNeedContinue()) {
						askContinue(vo.getRespDesc());
					} else {
						showErrorAlert(vo.getRespDesc());
					}

				}
			}

			@Override
			public void error(Exception ex, Object obj) {
				toast(getString(R.string.network_not_available));
				closeProgress();

			}
		}));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The isShowing guard stops the guide from being set up again on the reload that calls this
	 * after each load. A seen flag comes from preferences, and the double-up flag counts as seen
	 * unless ORDER_FLOW is "2" or "3". Only the order-more piece is configured here, and the
	 * overlay appears only if at least one guiding flag ends up true.
	 */
	private void showGuide() {

		if (!isShowing) {

			isGuidingOrderMore = isGuidingDelItem = isGuidingDoubleUp = false;
			isShowing = true;

			sp = getSharedPreferences(getString(R.string.guide_order_preferences), MODE_PRIVATE);

			// On SDK versions above 9 the preferences are opened again in multi-process mode,
			// replacing the first handle.
			if (Build.VERSION.SDK_INT > 9) {
				sp = getSharedPreferences(getString(R.string.guide_order_preferences), Context.MODE_MULTI_PROCESS);
			}

			boolean guideOrderMore = sp.getBoolean(EXTRA_GUIDE_ORDER_MORE, false);
			boolean guideDelItem = sp.getBoolean(EXTRA_GUIDE_DEL_ITEM, false);
			boolean guideDoubleUp = sp.getBoolean(EXTRA_GUIDE_DOUBLE_UP, false);
			// the double-up guide only applies to order flows 2 and 3
			if (!"3".equals(ServerConfig.getBrandsParamValue(this, "ORDER_FLOW")) && !"2".equals(ServerConfig.getBrandsParamValue(this, "ORDER_FLOW"))) {
				guideDoubleUp = true;
			}
			if (!guideOrderMore || !guideDelItem || !guideDoubleUp) {

				// The display size goes to the guide view, and the page header's screen position
				// is the origin for its y values.
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				final int[] headerLoc = new int[2];
				findViewById(R.id.pageHeader).getLocationOnScreen(headerLoc);

				lsvGoodOrders.getChildAt(0);

				if (!guideDelItem || !guideOrderMore) {

					vPiecesGuide.initScreenWidth(dm.widthPixels, dm.heightPixels);

					if (!guideOrderMore) {
						View vImgRight = findViewById(R.id.imgRight);
						final int[] imgRightLoc = new int[2];
						vImgRight.getLocationOnScreen(imgRightLoc);
						// The highlight uses the right button's screen x and its y relative to the
						// header. With the button at (900, 80), 100 by 60, and the header at y 50,
						// the circle starts at (900, 30) and the text anchor is (1000, 90).
						isGuidingOrderMore = vPiecesGuide.initParams2(imgRightLoc[0], imgRightLoc[1] - headerLoc[1], vImgRight.getWidth(), vImgRight.getHeight(),
								R.drawable.guide_circle, imgRightLoc[0] + vImgRight.getWidth(), imgRightLoc[1] + vImgRight.getHeight() - headerLoc[1],
								R.drawable.guide_order_more_txt, 2);
					}
				}

				// Tapping anywhere on the overlay dismisses it.
				if (isGuidingDelItem || isGuidingOrderMore || isGuidingDoubleUp) {
					vPiecesGuide.setVisibility(View.VISIBLE);
					vPiecesGuide.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismissGuide();
						}
					});
				}
			}
		}
	}

	/**
	 * Set when showGuide sets up a pass; dismissGuide clears it only when it runs showGuide again.
	 */
	private boolean isShowing = false;

	/**
	 * Hides the overlay, frees its images and saves a seen flag for each piece shown in this pass,
	 * using a synchronous commit. If not all three guiding flags were set, it reruns showGuide,
	 * which skips the pieces now stored as seen.
	 */
	private void dismissGuide() {

		vPiecesGuide.setVisibility(View.GONE);
		vPiecesGuide.releasePics();

		Editor edit = sp.edit();

		if (isGuidingOrderMore) {
			edit.putBoolean(EXTRA_GUIDE_ORDER_MORE, true);
		}
		if (isGuidingDelItem) {
			edit.putBoolean(EXTRA_GUIDE_DEL_ITEM, true);
		}
		if (isGuidingDoubleUp) {
			edit.putBoolean(EXTRA_GUIDE_DOUBLE_UP, true);
		}
		edit.commit();

		if (!isGuidingOrderMore || !isGuidingDelItem || !isGuidingDoubleUp) {
			isShowing = false;
			showGuide();
		}

	}

	/**
	 * Back closes a visible guide first and finishes the screen only when no guide is showing.
	 */
	@Override
	protected void backKeyCallBack() {
		if (vPiecesGuide != null && vPiecesGuide.getVisibility() == View.VISIBLE) {
			dismissGuide();
		} else {
			finish();
		}
	}

	/**
	 * Builds the launch intent with App's current activity as the context.
	 */
	public static Intent createIntent() {
		Intent intent = new Intent(App.getCurrentActivity(), ShoppingCartActivity.class);
		return intent;
	}

}

/*
 * Shows a store's menu as a pull-to-refresh list in which rows are grouped under pinned category
 * headers and loaded page by page from a menu service. onCreate reads the intent extras and brand
 * settings, builds the views and adapter, then settles on a store id (from the logged-in user, the
 * intent, or a default-store request) before it starts two requests: category times, which become
 * filter chips, and the first page of menu items. The two callbacks share the isLoadingItems and
 * isLoadingTimes flags, so each one closes the progress indicator and schedules the guide overlay
 * only when the other request is not pending. Items are flattened into header rows followed by
 * item rows, and mGroupNameList records each header's list position so a popup can jump to it.
 * Guide steps are stored as done in shared preferences, and dismissing one step runs showGuide
 * again for the next.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.OrderNavigator;
import com.taltador.android.qis.service.MenuService;
import com.taltador.android.qis.service.ShoppingService;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.view.WrapLayout;
import com.taltador.android.qis.vo.CateTimesVO;
import com.taltador.android.qis.vo.DefaultStoreVO;
import com.taltador.android.qis.vo.GroupMenuPinnedListItem;
import com.taltador.android.qis.vo.OrderVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.PinnedSectionListView;
import com.taltador.android.qis.widget.PinnedSectionListView.PinnedSectionListAdapter;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase.Mode;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshPinnedSectionListView;
import com.taltador.android.qis.widget.view.GuideView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.util.ArrayList;
import java.util.List;

public class GroupMenuActivity extends AppActivity {

	/** menu 列表 */
	private Page<GroupMenuPinnedListItem> mPage = new Page<GroupMenuPinnedListItem>();
	/** 按下时及第一次移动时的触摸Y坐标 */
	private float mListViewStartY, mListViewStartY2;

	private PullToRefreshPinnedSectionListView lvPtrPs;
	private MyAdapter mAdapter;
	/** 列表为空时显示 */
	private TextView tvEmpty;
	private View layoutEmpty, linTop, lineUpWlMenuType;
	/** 菜单时段选项 */
	private WrapLayout wlMenuType;
	/** 催餐提示 */
	private LinearLayout mLinRQToast;
	private Button btnBuildOwnPizza;

	/**
	 * Intent extra keys written by createIntent and read back in onCreate; they must stay
	 * identical in both places.
	 */
	private static final String EXTRA_STORE_ID = "storeId";
	private static final String EXTRA_STORE_NAME = "storeName";
	private static final String EXTRA_COME_FROM = "comeFrom";
	private static final String EXTRA_SOURCE = "source";
	/** 门店ID */
	private String mStoreId;
	/** 门店名 */
	private String mStoreName;
	/**
	 * Both service proxies come from RESTfulClient, and each call here returns an operation that
	 * is handed to addOperation.
	 */
	private MenuService menuService = RESTfulClient.getInstance().getClientProxy(MenuService.class);
	private ShoppingService shoppingService = RESTfulClient.getInstance().getClientProxy(ShoppingService.class);
	/** 上级页面 */
	private String mComeFrom;
	/** 菜单来源，1 或 2 */
	private int mSource;
	/** 是否支持催餐 */
	private boolean isCateringSupport;
	/**菜单选项*/
	private List<CateTimesVO> menuTypeList;
	/** 下单流程，2：Customization */
	private String mOrderFlow;
	/**RadioGroup外层*/
	private View linRb;
	/**RadioButton外层*/
	private RadioGroup rgTabGroup;
	/**自己构建Pizza*/
	private View linBuildBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_menu);
		QISApplication.getInstance().addActivity(this);
		// The catering tabs appear only when the brand parameter equals exactly "1".
		isCateringSupport = "1".equals(ServerConfig.getBrandsParamValue(this, "IS_SUPPORT_CATERING"));
		mStoreId = getIntent().getStringExtra(EXTRA_STORE_ID);
		mStoreName = getIntent().getStringExtra(EXTRA_STORE_NAME);
		mComeFrom = getIntent().getStringExtra(EXTRA_COME_FROM);
		// When the extra is missing, the menu source defaults to 1.
		mSource = getIntent().getIntExtra(EXTRA_SOURCE, 1);
		mOrderFlow = ServerConfig.getBrandsParamValue(this, "ORDER_FLOW");
		// The order matters: initView reads isCateringSupport and mSource, which are set above.
		// initAdapter sets the adapter on the list view that initView looks up.
		initActionBar();
		initView();
		initAdapter();
		// 来自DesktopActivity
		if ("DesktopActivity".equals(mComeFrom)) {
			// For STORE_TYPE 1, a logged-in user's single store replaces the intent's store id. A
			// guest keeps whatever id the intent carried.
			if (ServerConfig.STORE_TYPE == 1) {
				if (SessionManager.getInstance(this).isLogin()) {
					mStoreId = SessionManager.getInstance(this).getUser().getSingleStoreId();
				}
			} else {
				mStoreId = getIntent().getStringExtra(EXTRA_STORE_ID);
				mStoreName = getIntent().getStringExtra(EXTRA_STORE_NAME);
				setBarTitle(mStoreName);
			}
			// The category-times request and the first item page run in parallel; the loading
			// flags sort out which callback finishes the progress and guide work.
			loadCateTimes();
			loadData(true);
		} else {
			// 没有storeId时获取默认门店
			if (StringUtil.isEmpty(mStoreId)) {
				// With no store id, both loads are deferred until getDefaultStore resolves one.
				getDefaultStore();
			} else {
				loadCateTimes();
				loadData(true);
			}
		}
	}

	private GuideView vGuide;
	/** 是否正在显示guide */
	private boolean isShowing = false;
	/**
	 * These mark which steps the current pass displays, so dismissGuide saves only those steps as
	 * done.
	 */
	private boolean isGuidingLocate;
	private boolean isGuidingMenuItem;
	private boolean isGuidingCustomize;
	/**
	 * Assigned in showGuide and read by dismissGuide. The guide only becomes visible after this
	 * assignment, so dismissing always finds it set.
	 */
	private SharedPreferences sp;

	/** 加载完数据并且全部加载完毕时显示guide层，为了拿到lvPtrPs位置，所以延迟200ms执行 */
	private void showGuide() {
		// Returns early when the list is empty, because the guide needs row 0 of the adapter to
		// measure its position.
		if (isShowing || mPage.getEntries().isEmpty()) {
			return;
		}
		isShowing = true;
		isGuidingLocate = false;
		isGuidingMenuItem = false;
		isGuidingCustomize = false;
		sp = getSharedPreferences(getString(R.string.guide_order_preferences), Context.MODE_PRIVATE);
		// On platform versions above 9, the preferences are reopened with MODE_MULTI_PROCESS.
		if (Build.VERSION.SDK_INT > 9) {
			sp = getSharedPreferences(getString(R.string.guide_order_preferences), Context.MODE_MULTI_PROCESS);
		}
		boolean guideCustomize = sp.getBoolean("GroupMenuActivityCustomize", false);
		// 2：Customization
		if (!"2".equals(mOrderFlow)) {
			guideCustomize = true;
		}
		boolean guideLocate = sp.getBoolean("GroupMenuActivityLocate", false);
		boolean guideMenuItem = sp.getBoolean("GroupMenuActivityMenuItem", false);
		// When all three steps are stored as done, nothing is shown and no pictures are touched.
		if (!guideCustomize || !guideLocate || !guideMenuItem) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			try {
				int[] headerLoc = new int[2];
				findViewById(R.id.pageHeader).getLocationOnScreen(headerLoc);
				int[] lvPtrPsLoc = new int[2];
				lvPtrPs.getLocationOnScreen(lvPtrPsLoc);
				int[] btnBuildOwnPizzaLoc = new int[2];
				findViewById(R.id.btnBuildOwnPizza).getLocationOnScreen(btnBuildOwnPizzaLoc);
				// compute the height required to render the item
				View listItem = mAdapter.getView(0, null, lvPtrPs);
				listItem.measure(0, 0);
				int y = lvPtrPsLoc[1] + listItem.getMeasuredHeight() - headerLoc[1];
				// y2 is the bottom edge of the build-your-own button, measured relative to the
				// page header.
				int y2 = btnBuildOwnPizzaLoc[1] + findViewById(R.id.btnBuildOwnPizza).getHeight() - headerLoc[1];
				vGuide.initScreenWidth(dm.widthPixels, dm.heightPixels);
				// The locate step needs more than one section, because the group icon it points at
				// is shown only in that case.
				if (!guideLocate && mGroupNameList != null && mGroupNameList.size() > 1) {
					vGuide.initParams1(y, R.drawable.guide_group_menu_locate, 2);
					isGuidingLocate = true;
				}
				// If the menu-item step is pending, it is shown in the same pass as the locate
				// step. The customize step is tried only when the menu-item step is already done
				// and the locate step is not shown in this pass.
				if (!guideMenuItem) {
					vGuide.initParams2(y, R.drawable.guide_group_menu_item, 1);
					isGuidingMenuItem = true;
				} else if (!isGuidingLocate) {//build own guide(0,1都完成时)
					// Reaching here with customize done means no step will be shown, so the guide
					// pictures are released and the method stops.
					if (guideCustomize) {// 已完成三次guide，清除资源
						vGuide.releasePics();
						return;
					}
					// initParams1 reports through its return value whether the customize step can
					// be shown. That result decides both this pass and whether the step gets saved
					// later.
					isGuidingCustomize = vGuide.initParams1(y2, R.drawable.guide_customize, 2);
					if (!isGuidingCustomize) {// 不显示buildOwn，清除资源
						vGuide.releasePics();
						return;
					}
				}
				vGuide.setVisibility(View.VISIBLE);
				vGuide.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissGuide();
					}
				});
			} catch (Exception e) {
				// 获取位置失败时不显示guide
			}
		}
	}

	/** 退出GuideView */
	private void dismissGuide() {
		vGuide.setVisibility(View.GONE);
		vGuide.releasePics();
		// Only the steps displayed in this pass are written as done. Steps that were skipped, such
		// as locate with a single section, stay pending.
		Editor edit = sp.edit();
		if (isGuidingCustomize) {
			edit.putBoolean("GroupMenuActivityCustomize", true);
		}
		if (isGuidingLocate) {
			edit.putBoolean("GroupMenuActivityLocate", true);
		}
		if (isGuidingMenuItem) {
			edit.putBoolean("GroupMenuActivityMenuItem", true);
		}
		edit.commit();
		// After a locate or menu-item pass, isShowing is cleared and showGuide runs again so the
		// next pending step (for example customize) follows at once. After a customize pass,
		// nothing is re-shown.
		if (!isGuidingCustomize) {
			isShowing = false;
			showGuide();
		}
	}

	/** 门店ID为空时，获取默认门店 */
	private void getDefaultStore() {
		showProgress("Loading data");
		addOperation(shoppingService.getDefaultStore(new AsyncCallback() {

			@Override
			public void success(Object result, Object id) {
				GroupMenuActivity.this.closeProgress();
				// 处理同一账号在第二台设备登录
				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}
				DefaultStoreVO storeVo = DefaultStoreVO.parseDetail(result);
				// On success the store title falls back to the menu title string when the name is
				// empty. The same two loads as in onCreate then start.
				if (storeVo.isSuccess()) {
					mStoreId = storeVo.getStoreId();
					mStoreName = storeVo.getName();
					if (StringUtil.isEmpty(storeVo.getName())) {
						mStoreName = getString(R.string.title_menu);
					}
					setBarTitle(mStoreName);
					loadCateTimes();
					loadData(true);
				} else {
					// On failure only the server's description is shown, and the menu stays
					// unloaded.
					toast(storeVo.getRespDesc());
				}
			}

			@Override
			public void error(Exception ex, Object id) {
				GroupMenuActivity.this.closeProgress();
				App.toastNetworkError();
			}
		}));
	}

	private void initAdapter() {
		// The adapter wraps mPage's entry list. The layout id passed here is not used for rows,
		// because getView inflates its own layouts.
		mAdapter = new MyAdapter(this, android.R.layout.simple_list_item_1, mPage.getEntries());
		lvPtrPs.setAdapter(mAdapter);
	}

	private void loadData(final boolean isFirst) {
		showWaitingProgress();
		// Pull-down, tab and chip changes pass true to restart at the first page. Pull-up passes
		// false to advance one page.
		if (isFirst) {
			mPage.firstPage();
		} else {
			mPage.nextPage();
		}
		// The category-time filter applies only to source 1. Source 2 always sends an empty id.
		String mtId = "";
		if (mSource == 1) {
			mtId = curMenuTypeId;
		}
		isLoadingItems = true;
		addOperation(menuService.getGroupMenuList(mStoreId, "", "", mtId, "", mSource, mPage.getPageNo(), mPage.getPageSize(), new AsyncCallback() {

			public void success(Object result, Object id) {
				// The progress indicator is closed here only if the category-times request has
				// already finished; otherwise that callback closes it.
				if (!isLoadingTimes) {
					closeProgress();
				}
				isLoadingItems = false;
				// 处理同一账号，第二台登录同一账号处理
				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}
				Response response = Response.parse(result);
				try {
					if (response.isSuccess()) {
						List<OrderVO> orderList = OrderVO.parseAll(response);
						setPageEntries(isFirst, orderList);
						mAdapter.notifyDataSetChanged();
						int totalPage = response.getTotalPage();
						int current = response.getCurrentPage();
						if (mPage.getEntries().isEmpty()) {
							tvEmpty.setText(response.getRespDesc());
						}
						lvPtrPs.onRefreshComplete();
						// Pull-up paging is turned off once the last page arrives. For example,
						// current 3 of total 3 gives PULL_FROM_START only, while current 1 of 3
						// gives BOTH.
						lvPtrPs.setMode(current >= totalPage ? Mode.PULL_FROM_START : Mode.BOTH);
						// The catering tip applies only to source 2, using the response's "tip"
						// parameter as its text.
						if (mSource == 1) {
							showCateringTip(false, "");
						} else {
							showCateringTip(true, response.getParam("tip").toString());
						}
						// The guide is scheduled 200ms later, and only if category times are done,
						// so it is posted once per load cycle by whichever callback finishes last.
						if (!isLoadingTimes) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									showGuide();
								}
							}, 200);
						}
					} else {
						if (mPage.getEntries().isEmpty()) {
							tvEmpty.setText(response.getRespDesc());
						}
						lvPtrPs.onRefreshComplete();
						// On a failed response, pull-up is disabled and the entries already loaded
						// are kept.
						lvPtrPs.setMode(Mode.PULL_FROM_START);
					}
				} catch (Exception e) {
					// Parsing or view errors inside the success path are rethrown unchecked.
					throw new RuntimeException(e);
				}
			}

			public void error(Exception ex, Object id) {
				if (!isLoadingTimes) {
					closeProgress();
				}
				isLoadingItems = false;
				App.toastNetworkError();
				lvPtrPs.onRefreshComplete();
				// A network failure shows a toast, stops the refresh animation and disables
				// pull-up.
				lvPtrPs.setMode(Mode.PULL_FROM_START);
			}
		}));
	}

	private void setPageEntries(boolean isFirst, List<OrderVO> orderList) {
		if (!orderList.isEmpty()) {
			if (isFirst) {
				// A first page restarts the section index list, so group positions match the new
				// list.
				mGroupNameList = new ArrayList<GroupMenuActivity.GroupNameVO>();
				// Emptying the entries first makes getPinnedList see zero existing rows, so
				// section positions start counting from 0.
				mPage.setEntries(new ArrayList<GroupMenuPinnedListItem>());
				mPage.setEntries(getPinnedList("", orderList));
			} else {
				// A later page continues from the last loaded row's category. If a category spans
				// two pages, for example "Pizza" ending page 1 and starting page 2, no second
				// header is added.
				String sectionName = mPage.getEntries().get(mPage.getEntries().size() - 1).getCategoryName();
				mPage.addAllEntries(getPinnedList(sectionName, orderList));
			}
		} else if (isFirst) {
			// An empty first page clears the whole list; an empty later page keeps what is loaded.
			mPage.getEntries().clear();
		}
	}

	/** 回参list转成pinnedListView所需list(section + item + item) */
	private List<GroupMenuPinnedListItem> getPinnedList(String sectionName, List<OrderVO> orderList) {
		List<GroupMenuPinnedListItem> pageList = new ArrayList<GroupMenuPinnedListItem>();
		// The number of rows already loaded is the offset that turns positions within this page
		// into positions in the whole list.
		int beforeLenght = mPage.getEntries().size();
		for (int i = 0; i < orderList.size(); i++) {
			OrderVO vo = orderList.get(i);
			// 每个section load完首先add一个section OR :第一次从添加时sectionName=""
			if (StringUtil.isEmpty(sectionName) || !sectionName.equals(vo.getCategoryName())) {
				sectionName = vo.getCategoryName();
				// 单独加一个section
				GroupMenuPinnedListItem sectionItem = new GroupMenuPinnedListItem();
				sectionItem.setSection(true);
				sectionItem.setCategoryName(vo.getCategoryName());
				// The group index is the count of groups recorded before this one, which is also
				// this header's index in mGroupNameList.
				sectionItem.setGroupIndex(mGroupNameList.size());
				pageList.add(sectionItem);

				GroupNameVO gnVo = new GroupNameVO();
				gnVo.groupName = sectionName;
				// Absolute header position. For example, with 10 rows already loaded and this
				// header as the page's 4th row, the position is 4 + 10 - 1 = 13.
				gnVo.groupPosition = pageList.size() + beforeLenght - 1;// section在整个列表中的位置
				mGroupNameList.add(gnVo);
			}
			pageList.add(switchToPinnedListItem(vo));
		}
		return pageList;
	}

	/** 对象转换，OrderVO->PinnedListItem */
	private GroupMenuPinnedListItem switchToPinnedListItem(OrderVO vo) {
		GroupMenuPinnedListItem item = new GroupMenuPinnedListItem();
		item.setSection(false);
		item.setCategoryName(vo.getCategoryName());
		item.setCategoryTimeName(vo.getCategoryTimeName());
		item.setDescription(vo.getDescription());
		item.setDiscountPrice(vo.getDiscountPrice());
		item.setDisplayPrice(vo.getDisplayPrice());
		item.setLogoUrl(vo.getLogoUrl());
		item.setIsEntree(vo.getIsEntree());
		// An item is marked recommended only when the flag equals 1.
		item.setRecommended(vo.getIsRecommended() == 1);
		item.setName(vo.getName());
		item.setProductId(vo.getProductId());
		// Items whose order flow equals 2, compared as text, are opened through the pizza details
		// route.
		item.setOrderFlowPizza("2".equals("" + vo.getOrderFlow()));
		item.setPromotionId(vo.getPromotionId());
		return item;
	}

	/** 根据menuType列表是否有内容显示或隐藏 */
	private void refreshWlMenuTypeLine() {
		// The chip row and the divider above it are shown or hidden together, depending on whether
		// any chips exist.
		if (wlMenuType.getChildCount() > 0) {
			wlMenuType.setVisibility(View.VISIBLE);
			lineUpWlMenuType.setVisibility(View.VISIBLE);
		} else {
			wlMenuType.setVisibility(View.GONE);
			lineUpWlMenuType.setVisibility(View.GONE);
		}
	}

	private void initView() {
		linTop = findViewById(R.id.linTop);
		mLinRQToast = (LinearLayout) findViewById(R.id.linCateringToast);
		linRb = findViewById(R.id.linRb);
		vGuide = (GuideView) findViewById(R.id.vGuide);
		lineUpWlMenuType = findViewById(R.id.lineUpWlMenuType);
		wlMenuType = (WrapLayout) findViewById(R.id.wlMenuType);
		linBuildBtn = findViewById(R.id.linBuildBtn);
		//是否支持催餐
		if (isCateringSupport) {
			linRb.setVisibility(View.VISIBLE);
			rgTabGroup = (RadioGroup) findViewById(R.id.rgTabGroup);
			// The initial tab is checked before the change listener is attached, so this check
			// does not trigger an extra load.
			if (mSource == 1) {
				RadioButton rbLeft = (RadioButton) findViewById(R.id.rbTabLeft);
				rbLeft.setChecked(true);
			} else if (mSource == 2) {
				RadioButton rbRight = (RadioButton) findViewById(R.id.rbTabRight);
				rbRight.setChecked(true);
			}
			rgTabGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Clears the rows before reloading. loadData is asynchronous, so the entries
					// are still empty at the check below, and notifying shows the cleared list
					// while the request runs.
					mPage.getEntries().clear();
					if (checkedId == R.id.rbTabLeft) {
						mSource = 1;
						// The chip row is made visible, then refreshWlMenuTypeLine hides it again
						// when no chips exist.
						wlMenuType.setVisibility(View.VISIBLE);
						refreshWlMenuTypeLine();
					} else {
						mSource = 2;
						wlMenuType.setVisibility(View.GONE);
						lineUpWlMenuType.setVisibility(View.GONE);
					}
					loadData(true);
					if (mPage.getEntries().size() == 0) {
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		} else {
			linRb.setVisibility(View.GONE);
		}
		// 2：Customization
		if ("2".equals(mOrderFlow)) {
			// 显示自己建造Pizza的菜单层
			linBuildBtn.setVisibility(View.VISIBLE);
			findViewById(R.id.btnBuildOwnPizza).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the build-your-own flow for the current store with empty and null
					// arguments.
					OrderNavigator.gotoMenuCrustSizeActivity(mStoreId, "", null, "");
				}
			});
		} else {
			linBuildBtn.setVisibility(View.GONE);
		}
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		layoutEmpty = findViewById(R.id.layoutEmpty);
		lvPtrPs = (PullToRefreshPinnedSectionListView) findViewById(R.id.lvPtrPs);
		lvPtrPs.setEmptyView(layoutEmpty);
		lvPtrPs.setOnRefreshListener(new OnRefreshListener2<PinnedSectionListView>() {

			public void onPullDownToRefresh(PullToRefreshBase<PinnedSectionListView> refreshView) {
				loadData(true);
			}

			public void onPullUpToRefresh(PullToRefreshBase<PinnedSectionListView> refreshView) {
				loadData(false);
			}
		});
		// Records where the finger went down and where it first moved. On release, a finger that
		// ended above either point hides the top bar (for example, down at 400 and up at 250).
		// Otherwise the top bar is rechecked. Returning false leaves scrolling to the list.
		lvPtrPs.getRefreshableView().setOnTouchListener(new OnTouchListener() {
			private boolean firstTouchMove = false;

			public boolean onTouch(View v, MotionEvent event) {
				float y = event.getY();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mListViewStartY = y;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Only the first move of each gesture is recorded; the flag resets on
					// ACTION_UP.
					if (!firstTouchMove) {// 进入每次触屏只记第一次ACTION_MOVE
						// 的高度
						this.firstTouchMove = true;
						mListViewStartY2 = y;
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					this.firstTouchMove = false;
					if (y < mListViewStartY || y < mListViewStartY2) {
						linTop.setVisibility(View.GONE);
					} else {
						checkAndShowTop((AbsListView) lvPtrPs.getRefreshableView());
					}
				}
				return false;
			}
		});
		lvPtrPs.getRefreshableView().setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Each time scrolling comes to rest, the top bar's visibility is rechecked.
				if (scrollState == SCROLL_STATE_IDLE) {
					checkAndShowTop(view);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/** 延迟200毫秒检查列表是否滚动到顶端，是则显示linTop */
	private void checkAndShowTop(final AbsListView lv) {
		// After a 200ms delay, the top bar is shown only when row 0 is the first visible row and
		// its top has not scrolled above the list's top padding.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (lv.getChildCount() > 0 && lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() >= lv.getPaddingTop()) {// 滚动到顶端
					linTop.setVisibility(View.VISIBLE);
				} else {
					linTop.setVisibility(View.GONE);
				}
			}
		}, 200);
	}

	private void showCateringTip(boolean show, String tip) {
		// The tip shows only when requested, non-empty, and the "cateringToast" preference is
		// true. The close button sets that preference to false, so later loads keep the tip
		// hidden.
		if (show && !StringTools.isEmpty(tip) && SharedPreferencesUtils.getInstent(this).getBooleanSP("cateringToast")) {
			mLinRQToast.setVisibility(View.VISIBLE);
			TextView txtCouponToast = (TextView) findViewById(R.id.tvCateringToast);
			txtCouponToast.setText(tip);

			Button mBtnTosatClose = (Button) findViewById(R.id.btnCateringToastDel);
			mBtnTosatClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferencesUtils.getInstent(GroupMenuActivity.this).setBooleanSP("cateringToast", false);
					mLinRQToast.setVisibility(View.GONE);
				}
			});
		} else {
			mLinRQToast.setVisibility(View.GONE);
		}
	}

	/**
	 * Serves two row types, section headers and menu items, and tells the pinned list which type
	 * stays pinned at the top.
	 */
	class MyAdapter extends ArrayAdapter<GroupMenuPinnedListItem> implements PinnedSectionListAdapter {

		public MyAdapter(Context context, int textViewResourceId, List<GroupMenuPinnedListItem> objects) {
			super(context, textViewResourceId, objects);
		}

		public boolean isItemViewTypePinned(int viewType) {
			// View type 1 is pinned. getItemViewType takes each row's type from the row's own
			// getViewType.
			return viewType == 1;
		}

		public int getViewTypeCount() {
			return 2;
		}

		public int getItemViewType(int position) {
			int i = 0;
			try {
				// Any exception while reading the row, not only an out-of-range position, yields
				// type 0.
				i = getItem(position).getViewType();
			} catch (Exception e) {
				// 越界时返回0
			}
			return i;
		}

		/**
		 * convertView is ignored, so every call inflates a new row. The click listeners capture
		 * that row's item.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final GroupMenuPinnedListItem item = getItem(position);
			View v;
			if (item.isSection()) {
				v = App.getLayoutInflater().inflate(R.layout.adapter_group_menu_section, null);
				TextView tvTitle = (TextView) v.findViewById(R.id.tvSection);
				ImageView ivGroupIcon = (ImageView) v.findViewById(R.id.ivGroupIcon);
				// The group-jump icon appears only with more than one section. Tapping it stores
				// this header's group index, which the popup uses to mark the current group.
				if (mGroupNameList != null && mGroupNameList.size() > 1) {
					ivGroupIcon.setVisibility(View.VISIBLE);
					ivGroupIcon.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							curChoosedGroup = item.getGroupIndex();
							showChooseGroupDialog(v);
						}
					});
				} else {
					ivGroupIcon.setVisibility(View.GONE);
				}
				tvTitle.setText(item.getCategoryName());
				return v;
			} else {
				v = App.getLayoutInflater().inflate(R.layout.adapter_menu, null);
				ImageView ivLogo = (ImageView) v.findViewById(R.id.ivMenuLogo);
				ImageView ivRecommended = (ImageView) v.findViewById(R.id.ivRecommended);
				TextView tvMenuName = (TextView) v.findViewById(R.id.tvMenuName);
				TextView tvMenuPrice = (TextView) v.findViewById(R.id.tvMenuPrice);
				TextView tvDiscountPrice = (TextView) v.findViewById(R.id.tvDiscountPrice);
				ImageView imgOnsale = (ImageView) v.findViewById(R.id.imvMenuOnsale);
				Button btnFoodType = (Button) v.findViewById(R.id.imvcFoodType);
				View vDiv = v.findViewById(R.id.vDiv);
				vDiv.setVisibility(View.GONE);

				RelativeLayout relDiscount = (RelativeLayout) v.findViewById(R.id.relDiscountPrice);
				loadImage(item.getLogoUrl(), ivLogo);
				tvMenuName.setText(item.getName());
				if (!StringUtil.isEmpty(item.getPromotionId())) {
					imgOnsale.setVisibility(View.VISIBLE);
				} else {
					imgOnsale.setVisibility(View.GONE);
				}

				// When a discount price exists, the main price text shows the discount price and
				// the second text shows the regular display price.
				if (!StringUtil.isEmpty(item.getDiscountPrice())) {
					tvDiscountPrice.setText(item.getDisplayPrice());
					tvMenuPrice.setText(item.getDiscountPrice());
					relDiscount.setVisibility(View.VISIBLE);
				} else {
					tvDiscountPrice.setText("");
					tvMenuPrice.setText(item.getDisplayPrice());
					relDiscount.setVisibility(View.GONE);
				}

				// The time-name tag is hidden when the item has no category time name.
				if (StringTools.isEmpty(item.getCategoryTimeName())) {
					btnFoodType.setVisibility(View.GONE);
				} else {
					btnFoodType.setVisibility(View.VISIBLE);
					btnFoodType.setText(item.getCategoryTimeName());
				}

				ivRecommended.setVisibility(item.isRecommended() ? View.VISIBLE : View.GONE);
				v.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (item.isOrderFlowPizza()) {
							// 带Pizza operator路由
							OrderNavigator.goToPizzaMenuDetailsActivity(item.getProductId(), "");
						} else {
							// 原路由
							OrderNavigator.goToMenuDetailsActivity(item.getProductId(), false);
						}
					}
				});
				return v;
			}
		}
	}

	/**
	 * One entry per section header, holding the header's name and its absolute position in the
	 * menu list.
	 */
	class GroupNameVO {
		/** 组名 */
		String groupName;
		/** 组的位置 */
		int groupPosition;
		/** 是否选中 */
		boolean isSelect;
	}

	/** 列表各个section显示的值 */
	private List<GroupNameVO> mGroupNameList = new ArrayList<GroupNameVO>();
	private SimpleListAdapter<GroupNameVO> mChooseGroupAdapter;
	private ListView lvChooseGroup;
	/** 所选组的索引 */
	private int curChoosedGroup;

	/** 显示选择组的列表对话框 */
	private void showChooseGroupDialog(View v) {
		// The adapter is rebuilt before the window on every call, so the popup lists the current
		// groups and highlights the current selection.
		initChooseGroupAdapter();
		initChooseGroupPopWindow();
		chooseGroupWindow.showAtLocation(lvPtrPs, Gravity.CENTER, 0, 0);
	}

	private PopupWindow chooseGroupWindow;

	private void initChooseGroupPopWindow() {
		// Fresh content is inflated on each call. The PopupWindow itself is created only once and
		// just gets the new content.
		View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_menu_list_no_button, null);
		if (chooseGroupWindow == null) {
			chooseGroupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		chooseGroupWindow.setContentView(contentView);
		lvChooseGroup = (ListView) contentView.findViewById(R.id.lsvPopopMenuList);
		// Depends on initChooseGroupAdapter having run first, as showChooseGroupDialog ensures.
		lvChooseGroup.setAdapter(mChooseGroupAdapter);
		contentView.findViewById(R.id.vBg).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				chooseGroupWindow.dismiss();
			}
		});
		TextView txtTitle = ((TextView) contentView.findViewById(R.id.txtPopuTitle));
		txtTitle.setText("Menu Categories");
		Button btnClose = ((Button) contentView.findViewById(R.id.btnPopuClose));
		btnClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				chooseGroupWindow.dismiss();
			}
		});
		// 设置弹框体点击处
		chooseGroupWindow.setFocusable(true);
		chooseGroupWindow.setTouchable(true);
		chooseGroupWindow.setOutsideTouchable(true);
		chooseGroupWindow.getContentView().setFocusableInTouchMode(true);
		chooseGroupWindow.getContentView().setFocusable(true);
		// A background drawable, even an empty one, is what lets a PopupWindow close on outside
		// touches on older platform versions.
		chooseGroupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
		chooseGroupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});
	}

	private void initChooseGroupAdapter() {
		mChooseGroupAdapter = new SimpleListAdapter<GroupNameVO>(mGroupNameList, new ListViewCreator<GroupNameVO>() {

			@Override
			public View createView(final GroupNameVO entry, View convertView, final int position) {
				// Rows are recycled, so every field and listener is reset for each entry.
				if (convertView == null) {
					convertView = App.getLayoutInflater().inflate(R.layout.adapter_choose_group_item, null);
				}
				TextView tvGroupName = (TextView) convertView.findViewById(R.id.tvGroupName);
				ImageView ivSelect = (ImageView) convertView.findViewById(R.id.ivSelect);
				tvGroupName.setText(entry.groupName);
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						chooseGroupWindow.dismiss();
						// Jumping to a header hides the top bar. A jump to position 0 rechecks it,
						// because the list is then at its top.
						linTop.setVisibility(View.GONE);
						lvPtrPs.getRefreshableView().setSelection(entry.groupPosition);
						if (entry.groupPosition == 0) {
							checkAndShowTop((AbsListView) lvPtrPs.getRefreshableView());
						}
					}
				});
				// The checkmark appears on the row whose index equals the group of the header icon
				// that was tapped.
				ivSelect.setVisibility(curChoosedGroup == position ? View.VISIBLE : View.GONE);
				return convertView;
			}
		});
	}

	@Override
	protected void backKeyCallBack() {
		// 消除guide
		if (vGuide != null && vGuide.getVisibility() == View.VISIBLE) {
			dismissGuide();
		} else {
			finish();
		}
	}

	/**菜单选项*/
	private int curMenuTypeIndex = 0;
	private String curMenuTypeId = "";

	/**初始化菜单选项*/
	private void initMenuTypeView() {
		// An index that no longer fits the current list, for example after a reload returns fewer
		// chips, falls back to "All".
		if (curMenuTypeIndex >= menuTypeList.size() || curMenuTypeIndex < 0) {
			curMenuTypeIndex = 0;
			curMenuTypeId = "";
		}
		// All chips are rebuilt on each call. Only the chip at the current index uses the selected
		// button.
		wlMenuType.removeAllViews();
		for (int i = 0; i < menuTypeList.size(); i++) {
			View mt = App.getLayoutInflater().inflate(R.layout.adapter_menu_type, null);
			final Button tvSelected = (Button) mt.findViewById(R.id.tvSelected);
			final Button tvNormal = (Button) mt.findViewById(R.id.tvNormal);
			final int index = i;
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the chip that is already selected does nothing. Any other chip
					// updates the id, redraws the chips and reloads the first page.
					if (curMenuTypeIndex != index) {
						curMenuTypeIndex = index;
						curMenuTypeId = menuTypeList.get(index).getTimeId();
						initMenuTypeView();
						loadData(true);
					}
				}
			};
			if (curMenuTypeIndex == i) {
				tvSelected.setVisibility(View.VISIBLE);
				tvSelected.setText(menuTypeList.get(i).getName());
				tvSelected.setOnClickListener(listener);
				tvNormal.setVisibility(View.GONE);
			} else {
				tvSelected.setVisibility(View.GONE);
				tvNormal.setVisibility(View.VISIBLE);
				tvNormal.setText(menuTypeList.get(i).getName());
				tvNormal.setOnClickListener(listener);
			}
			mt.setOnClickListener(listener);
			wlMenuType.addView(mt);
		}
		refreshWlMenuTypeLine();
	}

	/** 是否正在加载菜品和分类(loadData,loadCateTimes) */
	private boolean isLoadingItems = false, isLoadingTimes = false;

	private void loadCateTimes() {
		// Each call rebuilds the list, starting with a local "All" entry with an empty time id,
		// before the server entries are appended.
		CateTimesVO vo = new CateTimesVO();
		vo.setName("All");
		vo.setTimeId("");
		menuTypeList = new ArrayList<CateTimesVO>();
		menuTypeList.add(vo);
		isLoadingTimes = true;
		addOperation(menuService.getCategoryTimes(mStoreId, new AsyncCallback() {

			@Override
			public void success(Object result, Object id) {
				if (!isLoadingItems) {
					closeProgress();
				}
				isLoadingTimes = false;
				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}
				Response response = Response.parse(result);
				if (response.isSuccess()) {
					menuTypeList.addAll(CateTimesVO.parseAllCate(response));
					// Chips are built only when the server returned at least one entry beyond
					// "All".
					if (menuTypeList != null && menuTypeList.size() > 1) {
						initMenuTypeView();
					}
					// The guide is scheduled from here only when the item page has already
					// finished. An error response schedules nothing.
					if (!isLoadingItems) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								showGuide();
							}
						}, 200);
					}
				}
			}

			@Override
			public void error(Exception ex, Object id) {
				// On a network failure, the flag is cleared and the progress indicator closes only
				// if items are done. The chip row stays unchanged.
				isLoadingTimes = false;
				if (!isLoadingItems) {
					closeProgress();
				}
			}
		}));
	}

	private void initActionBar() {
		setBarBackOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
		// The title is the store name, except for STORE_TYPE 1, which always uses the menu title
		// string.
		setBarTitle(mStoreName);
		if (ServerConfig.STORE_TYPE == 1) {
			setBarTitle(getString(R.string.title_menu));
		}
		setRightBarDrawable(R.drawable.icon_search);
		setBarHomeOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The home-button listener opens the search screen for this store and menu source.
				OrderNavigator.gotoGroupMenuSearchActivity(mStoreId, mStoreName, mSource);
			}
		});
		// The store switcher in the title appears only for STORE_TYPE 2 when
		// checkMenuState("menu") is true.
		if (checkMenuState("menu") && ServerConfig.STORE_TYPE == 2) {
			setTitleRightDrawable(R.drawable.ico_spr_store);
			LinearLayout linTitleName = (LinearLayout) findViewById(R.id.linTitleName);
			linTitleName.setGravity(Gravity.CENTER_HORIZONTAL);
			setBarTitleOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					OrderNavigator.goToChooseAllStoreAct("OrderMenuActivity_change_store");
				}
			});
		}
	}

	public static Intent createIntent(String storeId, String storeName, String comeFrom, int source) {
		// The intent is built from the current activity as its context. Its extras use the same
		// keys that onCreate reads.
		Intent intent = new Intent(App.getCurrentActivity(), GroupMenuActivity.class);
		intent.putExtra(EXTRA_STORE_ID, storeId);
		intent.putExtra(EXTRA_STORE_NAME, storeName);
		intent.putExtra(EXTRA_COME_FROM, comeFrom);
		intent.putExtra(EXTRA_SOURCE, source);
		return intent;
	}
}

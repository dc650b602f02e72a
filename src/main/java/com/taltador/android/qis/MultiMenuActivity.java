/*
 * Shows one store's menu as a paged list. Each run of products that share a category sits under a
 * pinned header row, and a popup lets the user jump between categories. onCreate first finds the
 * store id, from the intent, from the logged-in user's single store, or from a default-store
 * request, and then starts two independent requests. loadData fetches product pages into page, and
 * loadCateTimes fetches the time filters shown as chips in wlMenuType. The two callbacks share the
 * isLoadingItems and isLoadingTimes flags, so the progress dialog is closed by whichever request
 * finishes last. getPinnedList fills mGroupNameList with each header's absolute list position,
 * which the category popup uses to jump by setSelection.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.taltador.android.qis.vo.MultiMenuPinnedListItem;
import com.taltador.android.qis.vo.OrderVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.PinnedSectionListView;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshPinnedSectionListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.util.ArrayList;
import java.util.List;

public class MultiMenuActivity extends AppActivity {
	
	/**
	 * Extra keys shared by createIntent and onCreate; "comeFrom" is written as a literal in both
	 * places instead.
	 */
	private static final String EXTRA_STORE_ID = "storeId";
	private static final String EXTRA_STORE_NAME = "storeName";
	private static final String EXTRA_SOURCE = "source";
	private String mStoreId;
	private String mStoreName;
	private String mComeFrom;
	/**
	 * 1 selects the left tab, where the chosen time filter is sent; 2 selects the right tab, where
	 * the response tip is shown. It defaults to 1 when the extra is absent.
	 */
	private int mSource;
	private PullToRefreshPinnedSectionListView lvPtrPs;
	/**
	 * Holds the list rows; mAdapter is built over the list page.getEntries() returns when
	 * initAdapter runs.
	 */
	private Page<MultiMenuPinnedListItem> page = new Page<MultiMenuPinnedListItem>();
	private MyAdapter mAdapter;
	/**
	 * One entry per header row in list order, holding the row's absolute position. It is replaced
	 * on a non-empty first page and appended to on later pages.
	 */
	private List<GroupNameVO> mGroupNameList = new ArrayList<GroupNameVO>();
	
	private MenuService menuService = RESTfulClient.getInstance().getClientProxy(MenuService.class);
	private ShoppingService shoppingService = RESTfulClient.getInstance().getClientProxy(ShoppingService.class);

	private LinearLayout mLinRQToast;
	private View linRb;
	private View linTop;
	private RadioGroup rgTabGroup;
	private boolean isCateringSupport;
	/**
	 * Each request clears its own flag and closes the progress dialog only if the other is not
	 * still in flight.
	 */
	private boolean isLoadingTimes = false;
	private boolean isLoadingItems = false;
	private WrapLayout wlMenuType;
	private View lineUpWlMenuType;
	/**
	 * Its first entry is always "All" with an empty time id; curMenuTypeIndex indexes this list,
	 * and curMenuTypeId is sent as the filter only when mSource is 1.
	 */
	private List<CateTimesVO> menuTypeList;
	private int curMenuTypeIndex = 0;
	private String curMenuTypeId = "";
	
	private PopupWindow chooseGroupWindow;
	private SimpleListAdapter<GroupNameVO> mChooseGroupAdapter;
	/**
	 * Group index of the header whose icon was tapped; the popup row at this position shows the
	 * check mark.
	 */
	private int curChoosedGroup;
	private ListView lvChooseGroup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_menu);
		QISApplication.getInstance().addActivity(this);
		
		// The tabs and the touch and scroll listeners that toggle linTop exist only when this
		// brand parameter equals "1".
		isCateringSupport = "1".equals(ServerConfig.getBrandsParamValue(this,"IS_SUPPORT_CATERING"));
		mStoreId = this.getIntent().getStringExtra(EXTRA_STORE_ID);
		mStoreName = this.getIntent().getStringExtra(EXTRA_STORE_NAME);
		mSource = this.getIntent().getIntExtra(EXTRA_SOURCE,1);
	    mComeFrom = this.getIntent().getStringExtra("comeFrom");
		// initView reads isCateringSupport and mSource and assigns lvPtrPs, so it must run after
		// the extras are read and before initAdapter, which sets the adapter on lvPtrPs.
		initActionBar();
		initView();
		initAdapter();
		// From the desktop, a store type of 1 uses the logged-in user's single store. Otherwise
		// the extras are re-read and shown as the title. Both loads start without checking the id.
		if ("DesktopActivity".equals(mComeFrom)) {
			// is from Desktop
			if (ServerConfig.STORE_TYPE == 1) {
				if (SessionManager.getInstance(MultiMenuActivity.this).isLogin()) {
					mStoreId = SessionManager.getInstance(MultiMenuActivity.this).getUser().getSingleStoreId();
				}
			} else {
				mStoreId = this.getIntent().getStringExtra(EXTRA_STORE_ID);
				mStoreName = this.getIntent().getStringExtra(EXTRA_STORE_NAME);
				this.setBarTitle(mStoreName);
			}
			loadData(true);
			loadCateTimes();
		} else {
			// An empty id goes through getDefaultStore, whose success handler starts the same two
			// loads.
			if(StringUtil.isEmpty(mStoreId)){
				getDefaultStore();
			}else{
				loadData(true);
				loadCateTimes();
			}
		}
	}
	
	private void getDefaultStore() {
		this.showProgress("Loading data");
		// When SsoCheckUtil flags the result, nothing runs after closing the progress. A store
		// with an empty name falls back to the title_menu string.
		this.addOperation(shoppingService.getDefaultStore(new AsyncCallback() {
			@Override
			public void success(Object result,Object id) {
				MultiMenuActivity.this.closeProgress();
				if (!SsoCheckUtil.isLoginOtherPhone(result)) {
					DefaultStoreVO storeVo = DefaultStoreVO.parseDetail(result); 
					if(storeVo.isSuccess()){
						mStoreId = storeVo.getStoreId();
						mStoreName = storeVo.getName();
						if (StringUtil.isEmpty(storeVo.getName())) {
							mStoreName = getString(R.string.title_menu);
						}
						setBarTitle(mStoreName);
						loadData(true);
						loadCateTimes();
					}else{
						toast(storeVo.getRespDesc());
					}
				}
				
			}
			@Override
			public void error(Exception ex,Object id) {
				MultiMenuActivity.this.closeProgress();
				App.toastNetworkError();
			}
		}));
	}
	
	private void initAdapter() {
		mAdapter = new MyAdapter(this, android.R.layout.simple_list_item_1, page.getEntries());
		lvPtrPs.setAdapter(mAdapter);
	}
	
	/**
	 * isFirst resets the page to the first one, otherwise it advances. The request sends the page
	 * number and size, and the response's current and total page then decide whether pull-up is
	 * offered again.
	 */
	private void loadData(final boolean isFirst) {
		showWaitingProgress();
		if(isFirst){
			page.firstPage();
		}else{
			page.nextPage();
		}
		// Source 2 always sends an empty time id, so the chosen chip only affects source 1.
		String mtId = "";
		if(mSource == 1){
			mtId = curMenuTypeId;
		}
		isLoadingItems = true;
		this.addOperation(menuService.getGroupMenuList(mStoreId, "", "", mtId, "",mSource,page.getPageNo(),page.getPageSize(), new AsyncCallback() {
			
			@Override
			public void success(Object result,Object id) {
				if(!isLoadingTimes){
					closeProgress();
				}
				isLoadingItems = false;
				if(!SsoCheckUtil.isLoginOtherPhone(result)){
					Response response = Response.parse(result);
					try {
						if (response.isSuccess()) {
							@SuppressWarnings("unchecked")
							List<OrderVO> orderList = OrderVO.parseAll(response);
							setPageEntries(isFirst, orderList);
							mAdapter.notifyDataSetChanged();
							int totalPage = response.getTotalPage();
							int current = response.getCurrentPage();
							lvPtrPs.onRefreshComplete();
							// Example: current 2 of total 3 gives BOTH, so pulling up calls
							// loadData(false); current 3 of 3 leaves only pull-down refresh.
							lvPtrPs.setMode(current >= totalPage? PullToRefreshBase.Mode.PULL_FROM_START:PullToRefreshBase.Mode.BOTH);
							if(mSource == 1){
								showCateringTip(false,"");
							}else{
								showCateringTip(true,response.getParam("tip").toString());
							}
							if(!isLoadingTimes){
								new Handler().postDelayed(new Runnable() {
									
									@Override
									public void run() {
									}
								}, 200L);
							}
						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
			
			@Override
			public void error(Exception ex,Object id) {
				// After a failure only pull-down stays enabled, so the page that failed is not
				// offered again by pulling up.
				if(!isLoadingTimes){
					closeProgress();
				}
				isLoadingItems = false;
				App.toastNetworkError();
				lvPtrPs.onRefreshComplete();
				lvPtrPs.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}));
	}

	/**
	 * An empty first page clears the rows, while an empty later page leaves them as they are. A
	 * later page passes the last row's category, so a category that continues across pages gets no
	 * second header.
	 */
	private void setPageEntries(boolean isFirst, List<OrderVO> orderList) {
		if (!orderList.isEmpty()) {
			if (isFirst) {
				mGroupNameList = new ArrayList<GroupNameVO>();
				page.setEntries(getPinnedList("",orderList));
			}else{
				// Example: the last row is in "Drinks" and the new page starts with Drinks items,
				// so those items are appended under the existing header.
				String sectionName = page.getEntries().get(page.getEntries().size()-1).getCategoryName();
				page.addAllEntries(getPinnedList(sectionName,orderList));
			}
		}else if (isFirst) {
			page.getEntries().clear();
		}
	}
	
	/**
	 * Y positions recorded at touch-down and at the first move, compared on release to tell the
	 * drag direction.
	 */
	private float mListViewStartY,mListViewStartY2;
	
	/**
	 * Runs 200 ms later. linTop is shown only when the list has children, the first visible
	 * position is 0, and the first child's top is at or below the top padding, meaning the list is
	 * at its very top.
	 */
	private void checkAndShowTop(final AbsListView lv) {
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(lv.getChildCount()>0&& lv.getFirstVisiblePosition()==0 && lv.getChildAt(0).getTop()>=lv.getPaddingTop()){
					linTop.setVisibility(View.VISIBLE);
				}else{
					linTop.setVisibility(View.GONE);
				}
			}
		}, 200L);
	}
	
	/**
	 * Popup entry for one header row; groupPosition is the row's index within page's entries.
	 */
	class GroupNameVO {
		String groupName;
		int groupPosition;
		boolean isSelect;
	}
	
	/**
	 * Adds a header whenever an item's category differs from the running name, or when the running
	 * name is empty, as on a first page where "" is passed. Header positions count from the entry
	 * count when the call starts. Example: 10 existing rows and categories A, A, B give [hA, a1,
	 * a2, hB, b1]; hA gets position 1+10-1=10 and hB gets 4+10-1=13.
	 */
	private List<MultiMenuPinnedListItem> getPinnedList(String sectionName, List<OrderVO> orderList){
		List<MultiMenuPinnedListItem> pageList = new ArrayList<MultiMenuPinnedListItem>();
		GroupNameVO gnVo;
		int beforeLenght = page.getEntries().size();
		MultiMenuPinnedListItem sectionItem;
		for (int i = 0; i < orderList.size(); i++) {
			OrderVO vo = orderList.get(i);
			if(StringUtil.isEmpty(sectionName)||!sectionName.equals(vo.getCategoryName())){
				sectionName = vo.getCategoryName();
				sectionItem = new MultiMenuPinnedListItem();
				sectionItem.setSection(true);
				sectionItem.setCategoryName(vo.getCategoryName());
				// The header's group index equals the index its GroupNameVO will have in
				// mGroupNameList, because the VO is appended just after.
				sectionItem.setGroupIndex(mGroupNameList.size());
				pageList.add(sectionItem);
				gnVo = new GroupNameVO();
				gnVo.groupName = sectionName;
				gnVo.groupPosition = pageList.size()+beforeLenght -1;
				mGroupNameList.add(gnVo);
			}
			pageList.add(switchToPinnedListItem(vo));
		}
		return pageList;
	}

	/**
	 * Copies an OrderVO's display fields into a non-header row.
	 */
	private MultiMenuPinnedListItem switchToPinnedListItem(OrderVO vo) {
		MultiMenuPinnedListItem item = new MultiMenuPinnedListItem();
		item.setSection(false);
		item.setCategoryName(vo.getCategoryName());
		item.setCategoryTimeName(vo.getCategoryTimeName());
		item.setDescription(vo.getDescription());
		item.setDiscountPrice(vo.getDiscountPrice());
		item.setDisplayPrice(vo.getDisplayPrice());
		item.setLogoUrl(vo.getLogoUrl());
		item.setIsEntree(vo.getIsEntree());
		item.setName(vo.getName());
		item.setProductId(vo.getProductId());
		item.setPromotionId(vo.getPromotionId());
		return item;
	}
	
	/**
	 * The tip shows only when requested, non-empty, and the "cateringToast" preference is true.
	 * Closing it stores false, so later loads keep it hidden.
	 */
	private void showCateringTip(boolean show,String tip) {
		if(show && !StringTools.isEmpty(tip) && SharedPreferencesUtils.getInstent(this).getBooleanSP("cateringToast") ){
			mLinRQToast.setVisibility(View.VISIBLE);
			TextView txtCouponToast = (TextView) findViewById(R.id.tvCateringToast);
			txtCouponToast.setText(tip);
			Button mBtnTosatClose = (Button) findViewById(R.id.btnCateringToastDel);
			mBtnTosatClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferencesUtils.getInstent(
							MultiMenuActivity.this).setBooleanSP("cateringToast", false);
					mLinRQToast.setVisibility(View.GONE);
				}
			});
		}else{
			mLinRQToast.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The chip bar and its divider are shown or hidden together, depending on whether the bar has
	 * any chips.
	 */
	private void refreshWlMenuTypeLine() {
		if(wlMenuType.getChildCount()>0){
			wlMenuType.setVisibility(View.VISIBLE);
			lineUpWlMenuType.setVisibility(View.VISIBLE);
		}else{
			wlMenuType.setVisibility(View.GONE);
			lineUpWlMenuType.setVisibility(View.GONE);
		}
	}

	private void initView() {
		linTop = findViewById(R.id.linTop);
		mLinRQToast = (LinearLayout) findViewById(R.id.linCateringToast);
		linRb = findViewById(R.id.linRb);
		lineUpWlMenuType = findViewById(R.id.lineUpWlMenuType);
		wlMenuType = (WrapLayout) findViewById(R.id.wlMenuType);
		if(isCateringSupport){
			linRb.setVisibility(View.VISIBLE);
			rgTabGroup = (RadioGroup) findViewById(R.id.rgTabGroup);
			if(mSource == 1){
				RadioButton rbLeft = (RadioButton)findViewById(R.id.rbTabLeft);
				rbLeft.setChecked(true);
			}else if(mSource == 2){
				RadioButton rbRight = (RadioButton)findViewById(R.id.rbTabRight);
				rbRight.setChecked(true);
			}
			rgTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// loadData is asynchronous, so the entries are still empty right after the
					// call. Notifying then shows the cleared list at once instead of the old tab's
					// rows.
					page.getEntries().clear();
					if(checkedId == R.id.rbTabLeft){
						mSource = 1;
						// Makes the bar visible, then refreshWlMenuTypeLine hides it again if it
						// has no chips.
						wlMenuType.setVisibility(View.VISIBLE);
						refreshWlMenuTypeLine();
					}else{
						mSource = 2;
						wlMenuType.setVisibility(View.GONE);
						lineUpWlMenuType.setVisibility(View.GONE);
					}
					loadData(true);
					if(page.getEntries().size() == 0){
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}else{
			linRb.setVisibility(View.GONE);
		}
		lvPtrPs = (PullToRefreshPinnedSectionListView) findViewById(R.id.lvPtrPs);
		// handle refresh of pull-to-listview
		lvPtrPs.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<PinnedSectionListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<PinnedSectionListView> refreshView) {
				loadData(true);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<PinnedSectionListView> refreshView) {
				loadData(false);
			}
		});
		if(isCateringSupport){
			// On release, ending above either recorded start Y hides linTop; otherwise the delayed
			// top check decides. Returning false lets the list still scroll and handle taps.
			lvPtrPs.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
				private boolean firstTouchMove = false;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					float y = event.getY(); 
					if(event.getAction() == MotionEvent.ACTION_DOWN){
	  						mListViewStartY = y; 
					}else if(event.getAction() == MotionEvent.ACTION_MOVE){
						if(!firstTouchMove){
							firstTouchMove = true;
							mListViewStartY2 = y;
						}
					}else if(event.getAction() == MotionEvent.ACTION_UP){
						firstTouchMove = false;
						if(y < mListViewStartY || y < mListViewStartY2){ 
							linTop.setVisibility(View.GONE);
						}else{
							checkAndShowTop((AbsListView) lvPtrPs.getRefreshableView());
						}
					}
					return false;
				}
			});
			lvPtrPs.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(final AbsListView view, int scrollState) {
					// Re-checks the banner whenever scrolling comes to rest.
					if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
						checkAndShowTop(view);
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
		}
	}
	
	/**
	 * Rebuilds every chip from menuTypeList. An out-of-range index falls back to 0, the "All"
	 * entry, with an empty id. The selected chip uses the tvSelected button and the others use
	 * tvNormal.
	 */
	private void initMenuTypeView() {
		if(curMenuTypeIndex>=menuTypeList.size()||curMenuTypeIndex<0){
			curMenuTypeIndex = 0;
			curMenuTypeId = "";
		}
		wlMenuType.removeAllViews();
		Button tvSelected;
		Button tvNormal;
		for(int i=0; i<menuTypeList.size(); i++){
			View mt = App.getLayoutInflater().inflate(R.layout.adapter_menu_type, null);
			tvSelected = (Button) mt.findViewById(R.id.tvSelected);
			tvNormal = (Button) mt.findViewById(R.id.tvNormal);
			final int index = i;
			View.OnClickListener listener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping the chip that is already selected does nothing; any other chip
					// rebuilds the bar and reloads from the first page.
					if(curMenuTypeIndex!=index){
						curMenuTypeIndex = index;
						curMenuTypeId = menuTypeList.get(index).getTimeId();
						initMenuTypeView();
						loadData(true);
					}
				}
			};
			if(curMenuTypeIndex == i){
				tvSelected.setVisibility(View.VISIBLE);
				tvSelected.setText(menuTypeList.get(i).getName());
				tvSelected.setOnClickListener(listener);
				tvNormal.setVisibility(View.GONE);
			}else{
				tvSelected.setVisibility(View.GONE);
				tvNormal.setVisibility(View.VISIBLE);
				tvNormal.setText(menuTypeList.get(i).getName());
				tvNormal.setOnClickListener(listener);
			}
			// The whole chip view is clickable as well as its visible button.
			mt.setOnClickListener(listener);
			wlMenuType.addView(mt);
		}
		refreshWlMenuTypeLine();
	}
	
	private void initActionBar() {
		this.setBarBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				backKeyCallBack();
			}
		});
	}
	
	@Override
	protected void backKeyCallBack() {
		finish();
	}
	
	/**
	 * Resets menuTypeList to just "All" before each request and appends the fetched times. Chips
	 * are rebuilt only when at least one time came back, otherwise wlMenuType keeps its current
	 * children.
	 */
	private void loadCateTimes() {
		CateTimesVO vo = new CateTimesVO();
		vo.setName("All");
		vo.setTimeId("");
		menuTypeList = new ArrayList<CateTimesVO>();
		menuTypeList.add(vo);
		isLoadingTimes = true;
		this.addOperation(menuService.getCategoryTimes(mStoreId, new AsyncCallback() {
			@Override
			public void success(Object result,Object id) {
				if(!isLoadingItems){
					closeProgress();
				}
				isLoadingTimes = false;
				if(!SsoCheckUtil.isLoginOtherPhone(result)){
					Response response = Response.parse(result);
					if (response.isSuccess()) {
						menuTypeList.addAll(CateTimesVO.parseAllCate(response));
						if(menuTypeList != null && menuTypeList.size()>1){
							initMenuTypeView();
						}
						if(!isLoadingItems){
							new Handler().postDelayed(new Runnable() {						
								@Override
								public void run() {
								}
							}, 200L);
						}
					}
				}
			}
			@Override
			public void error(Exception ex,Object id) {
				// Unlike loadData's error path, a failure here shows no toast.
				isLoadingTimes = false;
				if(!isLoadingItems){
					closeProgress();
				}
			}
		}));
	}
	
	/**
	 * Wraps the current mGroupNameList. Tapping a row dismisses the popup and selects that
	 * header's absolute position in the product list.
	 */
	private void initChooseGroupAdapter(){
		mChooseGroupAdapter = new SimpleListAdapter<GroupNameVO>(mGroupNameList, new ListViewCreator<GroupNameVO>() {

			@Override
			public View createView(final GroupNameVO entry, View convertView, int position) {
				if(convertView == null){
					convertView = App.getLayoutInflater().inflate(R.layout.adapter_choose_group_item, null);
				}
				TextView tvGroupName = (TextView) convertView.findViewById(R.id.tvGroupName);
				ImageView ivSelect = (ImageView) convertView.findViewById(R.id.ivSelect);
				tvGroupName.setText(entry.groupName);
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						chooseGroupWindow.dismiss();
						lvPtrPs.getRefreshableView().setSelection(entry.groupPosition);
						// Jumping to position 0 re-runs the top check, so linTop is shown again
						// when the list lands on its first header.
						if(isCateringSupport && entry.groupPosition==0){
							checkAndShowTop((AbsListView) lvPtrPs.getRefreshableView());
						}
					}
				});
				ivSelect.setVisibility(curChoosedGroup == position?View.VISIBLE:View.GONE);
				return convertView;
			}
		});
		
	}
	
	/**
	 * Rebuilt on every open, so the popup lists the latest groups and marks the current
	 * curChoosedGroup.
	 */
	private void showChooseGroupDialog( View v) {
		initChooseGroupAdapter();
		initChooseGroupPopWindow();
		chooseGroupWindow.showAtLocation(lvPtrPs, Gravity.CENTER, 0, 0);
	}
	/**
	 * The PopupWindow is created once and reused, but its content is re-inflated on each call. The
	 * dim background and the close button both dismiss it.
	 */
	private void initChooseGroupPopWindow() {
		View contentView = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.popup_menu_list_no_button, null);
		if (chooseGroupWindow == null) {
			chooseGroupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		chooseGroupWindow.setContentView(contentView);
		// ListView and ChoiceAdapter
		lvChooseGroup = (ListView) contentView.findViewById(R.id.lsvPopopMenuList);
		lvChooseGroup.setAdapter(mChooseGroupAdapter);
		contentView.findViewById(R.id.vBg).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						chooseGroupWindow.dismiss();
					}
				});
		TextView txtPopuTitle = (TextView) contentView
				.findViewById(R.id.txtPopuTitle);
		txtPopuTitle.setText("Menu Categories");
		Button btnClose = (Button) contentView.findViewById(R.id.btnPopuClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseGroupWindow.dismiss();
			}
		});
		// popupWindow
		chooseGroupWindow.setFocusable(true);
		chooseGroupWindow.setTouchable(true);
		chooseGroupWindow.setOutsideTouchable(true);
		chooseGroupWindow.getContentView().setFocusableInTouchMode(true);
		chooseGroupWindow.getContentView().setFocusable(true);
		// A non-null background drawable lets a PopupWindow dismiss on outside touches and the
		// back key on older Android versions.
		chooseGroupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
		chooseGroupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
	}
	
	
	/**
	 * Two view types, and rows whose item reports type 1 are pinned by PinnedSectionListView.
	 * getView inflates a new view on every call and does not use convertView.
	 */
	class MyAdapter extends ArrayAdapter<MultiMenuPinnedListItem> implements PinnedSectionListView.PinnedSectionListAdapter {

		public MyAdapter(Context context, int textViewResourceId, List<MultiMenuPinnedListItem> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			return viewType==1;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			// If reading the item fails, for example at a bad position, the row is treated as type
			// 0.
			int temp = 0;
			try {
				temp = getItem(position).getViewType();
			} catch (Exception e) {
			}
			return temp;
		}
		
		@Override
		public View getView(final int position,  View convertView, ViewGroup parent) {
			final MultiMenuPinnedListItem item = getItem(position);
			View view;
			if(item.isSection()){
				view = App.getLayoutInflater().inflate(R.layout.adapter_multi_menu_section, null);
				TextView tvTitle = (TextView)view.findViewById(R.id.tvSection);
				tvTitle.setText(item.getCategoryName());
				ImageView ivGroupIcon = (ImageView) view.findViewById(R.id.ivGroupIcon);
				// The jump icon appears only when there is more than one group, since with a
				// single category there is nowhere to jump.
				if(mGroupNameList!=null&& mGroupNameList.size()>1){
					ivGroupIcon.setVisibility(View.VISIBLE);
					ivGroupIcon.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							curChoosedGroup = item.getGroupIndex();
							showChooseGroupDialog(v);
						}
					});
				}else{
					ivGroupIcon.setVisibility(View.GONE);
				}
			}else{
				view = App.getLayoutInflater().inflate(R.layout.adapter_menu, null);
				ImageView ivLogo = (ImageView)view.findViewById(R.id.ivMenuLogo);
				TextView tvMenuName = (TextView)view.findViewById(R.id.tvMenuName);
				TextView tvMenuPrice = (TextView)view.findViewById(R.id.tvMenuPrice);
				TextView tvDiscountPrice = (TextView)view.findViewById(R.id.tvDiscountPrice);
				ImageView imgOnsale = (ImageView)view.findViewById(R.id.imvMenuOnsale);
				Button btnFoodType = (Button)view.findViewById(R.id.imvcFoodType);
				RelativeLayout relDiscount = (RelativeLayout)view.findViewById(R.id.relDiscountPrice);
				loadImage(item.getLogoUrl(),ivLogo);
				tvMenuName.setText(item.getName());
				//on sale
				if(!StringUtil.isEmpty(item.getPromotionId())){
					imgOnsale.setVisibility(View.VISIBLE);
				}else{
					imgOnsale.setVisibility(View.GONE);
				}
				// With a discount present, the main price shows the discounted value and
				// tvDiscountPrice shows the display price; otherwise only the display price is
				// shown.
				if(!StringUtil.isEmpty(item.getDiscountPrice())){
					tvDiscountPrice.setText(item.getDisplayPrice());
					tvMenuPrice.setText(item.getDiscountPrice());
					relDiscount.setVisibility(View.VISIBLE);
				}else{
					tvDiscountPrice.setText("");
					tvMenuPrice.setText(item.getDisplayPrice());
					relDiscount.setVisibility(View.GONE);
				}
				//food type tag
				if(StringTools.isEmpty(item.getCategoryTimeName())){
					btnFoodType.setVisibility(View.GONE);
				}else{
					btnFoodType.setVisibility(View.VISIBLE);
					btnFoodType.setText(item.getCategoryTimeName());
				}
				
				// menu item on click
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Entree flag 0 opens the product details and 1 opens the fill-it screen;
						// any other value does nothing.
						if(item.getIsEntree() == 0){
							OrderNavigator.goToMenuDetailsActivity(item.getProductId(), false);
						}else if(item.getIsEntree() == 1){
							OrderNavigator.goToFillItActivity(item.getProductId(), "", 1, 0);
						}
					}
				});
			}
			return view;
		}
		
		

		
	}
	
    /**
     * Uses the current activity as the context. The keys match those read in onCreate, and a
     * missing source there defaults to 1.
     */
    public static Intent createIntent(String storeId, String storeName, String comeFrom, int source) {
		Intent intent=new Intent(App.getCurrentActivity(), MultiMenuActivity.class);
		intent.putExtra(EXTRA_STORE_ID,storeId);
		intent.putExtra(EXTRA_STORE_NAME,storeName);
		intent.putExtra("comeFrom", comeFrom);
		intent.putExtra(EXTRA_SOURCE, source);
		return intent;
    }
	

}

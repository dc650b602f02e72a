/*
 * Shows the signed-in user's reward catalogue as a two-column, pull-to-refresh list, with a
 * slide-in filter menu for point range, reward type and (for coupons) store. Each load sends the
 * current filter and page number to the rewards service, and the rewards that come back are packed
 * into pairs that the list adapter draws one row at a time. The filter menu's range options are
 * fetched once and then cached. The chosen store comes back from a separate picker screen through
 * onActivityResult and is displayed in onResume. Filter changes take effect only when Done
 * triggers a refresh.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.rewards.R;
import com.taltador.android.qis.service.RewardsService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.RewardRangeVO;
import com.taltador.android.qis.vo.RewardVO;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.widget.AdapterRadioGroup;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.qisrewards.RewardsNavigator;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

public class qisRewardsAct extends AppActivity implements View.OnClickListener {
	
	/**
	 * Sent unchanged as the type argument of rewardList; ALL is the value used whenever neither
	 * type checkbox is ticked.
	 */
	public static final int REWARD_TYPE_ALL = 0;
	public static final int REWARD_TYPE_COUPON = 1;
	public static final int REWARD_TYPE_MERCHANDISE = 2;
	
	private View layoutPoints;
	private TextView tvPointsValue;
	private PullToRefreshListView lvRewards;
	private TextView tvEmpty;
	
	private View layoutMenu;
	/**
	 * Tracks which page the list has reached; refresh resets it and only a successful load-more
	 * advances it.
	 */
	private Page<RewardVO> page = new Page<RewardVO>();
	
	private SimpleListAdapter<List<RewardVO>> rewardAdapter;
	/**
	 * Each inner list is one row of at most COLUMN_COUNT rewards, built by updateList.
	 */
	private List<List<RewardVO>> rewardItems = new ArrayList<List<RewardVO>>();
	
	private final int COLUMN_COUNT = 2;
	
	private RewardsService rewardsService = RESTfulClient.getInstance().getClientProxy(RewardsService.class);
	private SimpleListAdapter<RewardRangeVO> rangeAdapter;
	private AdapterRadioGroup rgRange;
	private View btnClose;
	private Button btnDone;
	/**
	 * Range options from the server; null means not yet loaded successfully, so the next menu open
	 * fetches them again.
	 */
	private List<RewardRangeVO> items = null;
	public static final int REQUEST_CODE_SELECT_STORE = 0x57;			//!< 选择店铺请求码
	private View linSelectStore;
	private TextView tvSelectStore;
	private Button tvGetPoints;
	/**
	 * Set when the store picker is launched and cleared if it returns without RESULT_OK, so
	 * onResume only redraws the store label after a picker visit.
	 */
	private boolean selectStore = false;
	private View linTypeCoupon;
	private View linTypeMerchandise;
    private CheckBox cbTypeCoupon;
    private CheckBox cbTypeMerchandise;
	/**
	 * Stays null until the user taps a range radio, so loads send 0 and 0 as min and max until
	 * then, even though the first radio is shown checked.
	 */
	private RewardRangeVO rangeVO = null;
	private View ivSelectStore;
	private StoreVO store = null;
	/**
	 * Makes onResume run the initial refresh only on the first resume, not on every return to the
	 * screen.
	 */
	private boolean isInit = true;
	private int mRewardType = REWARD_TYPE_ALL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_rewards);
		initActionBar();
		initView();
		initAdapter();
	}

	private void initActionBar() {
		setRightBarDrawable(R.drawable.filter);
		setBarHomeOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchMenu();
			}
		});
		setBarBackOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}

	/**
	 * Toggles the filter menu; closing it also dismisses the spinner and calls stopAllOperations
	 * on requests registered with addOperation.
	 */
	private void switchMenu() {
		if ( View.GONE == layoutMenu.getVisibility() ) {
			showMenu();
		} else {
			closeProgress();
			stopAllOperations();
			layoutMenu.setVisibility(View.GONE);
		}
	}
	
	private void showMenu() {
		if ( null == items ) {
			loadRange();
		} else {
			initMenu();
		}
	}
	
	/**
	 * On success the parsed ranges are cached in items and the menu opens; on a server or network
	 * failure items stays null and the menu stays hidden.
	 */
	private void loadRange() {
		showWaitingProgress();
		addOperation(rewardsService.rewardsRange(new AsyncCallback() {
			@Override
			public void success(Object result, Object cookie) {
				closeProgress();
				if ( SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}
				Response response = Response.parse(result);
				if ( response.isSuccess() ) {
					List<RewardRangeVO> results = RewardRangeVO.parseAll(response);
					items = results;
					initMenu();
				} else {
					toast(response.getRespDesc());
				}
			}
			
			@Override
			public void error(final Exception ex, Object cookie) {
				closeProgress();
				App.toastNetworkError();
			}
		}));
	}
	
	/**
	 * The range adapter is built only once, on the first open, and the first option is checked
	 * then; later opens just show the menu again and keep the earlier choice.
	 */
	private void initMenu() {
		if ( null == rangeAdapter ) {
			rangeAdapter = new SimpleListAdapter<RewardRangeVO>(items, new ListViewCreator<RewardRangeVO>() {
				@Override
				public View createView(final RewardRangeVO entry, View convertView, final int position) {
					if ( null == convertView ) {
						convertView = App.getLayoutInflater().inflate(R.layout.adapter_reward_range, null);
					}
					RadioButton rb = (RadioButton) convertView;
					rb.setText(entry.getName());
					rb.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The radio is checked and the range is recorded, but nothing reloads
							// until Done is pressed.
							selectRadio(position);
							rangeVO = entry;
						}
					});
					
					return convertView;
				}
			});
			rgRange.setAdapter(rangeAdapter);
			rgRange.notifyAdapter();
			selectRadio(0);
		}
		layoutMenu.setVisibility(View.VISIBLE);
	}
	
	// 选中某一项，并取消其他项为非选中状态
	private void selectRadio(int position) {
		// A position outside 0..total-1 is ignored; with an empty group every call returns here.
		final int total = rgRange.getRadios().size();
		if ( position < 0 || position >= total ) {
			return;
		}
		for ( int i = 0; i < total; i++ ) {
			final RadioButton rb = rgRange.getRadios().get(i);
			if ( i == position && null != rb ) {
				rb.setChecked(true);
			} else {
				rb.setChecked(false);
			}
		}
	}
	
	private void initView() {
		
		layoutPoints = findViewById(R.id.layoutPoints);
		tvPointsValue = (TextView) layoutPoints.findViewById(R.id.tvPointsValue);
		lvRewards = (PullToRefreshListView) findViewById(R.id.lvRewards);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		
		layoutMenu = findViewById(R.id.layoutMenu);
		linSelectStore = findViewById(R.id.linSelectStore);
		// The store row starts hidden and appears only after the coupon type is ticked.
		showSelectStore(false);
		ivSelectStore = findViewById(R.id.ivSelectStore);
		btnClose = layoutMenu.findViewById(R.id.btnClear);
		tvSelectStore = (TextView) findViewById(R.id.tvSelectStore);
		rgRange = (AdapterRadioGroup) layoutMenu.findViewById(R.id.rgRange);
		btnDone = (Button) layoutMenu.findViewById(R.id.btnDone);
		tvGetPoints = (Button) findViewById(R.id.tvGetPoints);
		
		linSelectStore.setOnClickListener(this);
		btnDone.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		tvGetPoints.setOnClickListener(this);
		
		linTypeCoupon = findViewById(R.id.linTypeCoupon);
		linTypeMerchandise = findViewById(R.id.linTypeMerchandise);
        cbTypeCoupon = (CheckBox) findViewById(R.id.cbTypeCoupon);
        cbTypeMerchandise = (CheckBox) findViewById(R.id.cbTypeMerchandise);
		
        // The two type checkboxes exclude each other; ticking coupon unticks merchandise and
        // reveals the store row, and unticking either falls back to REWARD_TYPE_ALL.
        linTypeCoupon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cbTypeCoupon.setChecked(!cbTypeCoupon.isChecked());
                if (cbTypeCoupon.isChecked()) {
                    mRewardType = REWARD_TYPE_COUPON;
                    cbTypeMerchandise.setChecked(false);
                    showSelectStore(true);
                } else {
                    showSelectStore(false);
                    mRewardType = REWARD_TYPE_ALL;
                }
			}
		});
        
        linTypeMerchandise.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cbTypeMerchandise.setChecked(!cbTypeMerchandise.isChecked());
                if (cbTypeMerchandise.isChecked()) {
                    cbTypeCoupon.setChecked(false);
                    showSelectStore(false);
                    mRewardType = REWARD_TYPE_MERCHANDISE;
                } else {
                    showSelectStore(false);
                    mRewardType = REWARD_TYPE_ALL;
                }
			}
		});
	}
	
	private void showSelectStore(boolean isShow) {
	    // The store row is shown only when the coupon type is on and ServerConfig.STORE_TYPE is 2;
	    // any other case hides it.
	    if (isShow && ServerConfig.STORE_TYPE == 2) {
	        linSelectStore.setVisibility(View.VISIBLE);
	    } else {
	        linSelectStore.setVisibility(View.GONE);
	    }
	}
	
	private void initAdapter() {
		rewardAdapter = new SimpleListAdapter<List<RewardVO>>(rewardItems, new ListViewCreator<List<RewardVO>>() {
			@Override
			public View createView(List<RewardVO> entry, View convertView, int position) {
				View v;
				if ( null != convertView ) {
					v = convertView;
				} else {
					v = App.getLayoutInflater().inflate(R.layout.adapter_rewards_pair, null);
				}
				
				View rewardItem1 = v.findViewById(R.id.rewardItem1);
				View rewardItem2 = v.findViewById(R.id.rewardItem2);
				
				// Every row holds at least one reward; the second cell is set INVISIBLE rather
				// than GONE when it has none, so the lone item keeps its half-width place.
				final RewardVO reward1 = entry.get(0);
				initReward(reward1, rewardItem1);
				if (entry.size() <= 1) {
					rewardItem2.setVisibility(View.INVISIBLE);
				} else {
					rewardItem2.setVisibility(View.VISIBLE);
					
					// 第二个商品
					final RewardVO reward2 = entry.get(1);
					initReward(reward2, rewardItem2);
				}
				
				return v;
			}
		});
		lvRewards.setAdapter(rewardAdapter);
		lvRewards.setEmptyView(tvEmpty);
		lvRewards.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMore();
			}
		});
	}
	
	/**
	 * Fills one reward cell with its points, name and logo; taps open the detail screen only while
	 * the filter menu is hidden, so taps behind the open menu do nothing.
	 */
	private void initReward(final RewardVO reward, View rewardView) {
		// logo
		final ImageView ivReward = (ImageView) rewardView.findViewById(R.id.ivReward);
		TextView tvReward = (TextView) rewardView.findViewById(R.id.tvReward);
		tvReward.setText(String.format("%d Points", reward.getPoints()));
		
		TextView tvProductName = (TextView) rewardView.findViewById(R.id.tvProductName);
		tvProductName.setText(reward.getRewardName());
		loadImage(reward.getLogoUrl(), ivReward);
		
		rewardView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( View.GONE == layoutMenu.getVisibility() ) {
					RewardsNavigator.goToRewardDetailAct(reward.getRewardId());
				}
			}
		});
	}
	
	/**
	 * Shows points from the session, which loadData updates after each successful load; logged-out
	 * users get no points panel.
	 */
	private void initPoints() {
		if ( !SessionManager.getInstance(this).isLogin() ) {
			layoutPoints.setVisibility(View.GONE);	
		} else {
			layoutPoints.setVisibility(View.VISIBLE);
			tvPointsValue.setText(Integer.toString(SessionManager.getInstance(this).getPoints()));
		}
	}
	
	@Override
	protected void menuKeyCallBack() {
		super.menuKeyCallBack();
		switchMenu();
	}
	
	@Override
	protected void backKeyCallBack() {
		finish();
	}
	
	@Override
	protected void showAlert() {
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Store and range edits made while a picker was open are not reloaded here; only the first
		// resume triggers a load.
		if ( isInit ) {
			refresh();
			isInit = false;
		}
		initPoints();
		if ( selectStore ) {
		    setStoreName();
		}
	}
	
	public static Intent createIntent() {
		Intent intent = new Intent(App.getCurrentActivity(), qisRewardsAct.class);
		return intent;
	}

	@Override
	public void onClick(View v) {
		// Done is the only control that applies the filter: it hides the menu and reloads from the
		// first page.
		if ( v.getId() == R.id.btnDone ) {
			layoutMenu.setVisibility(View.GONE);
			refresh();
		} else if ( v.getId() == R.id.linSelectStore ) {
			selectStore = true;
			Intent intent = new Intent(this, qisRewardStoresAct.class);
			startActivityForResult(intent, REQUEST_CODE_SELECT_STORE);
		} else if ( v.getId() == R.id.btnClear ) {
			// Clearing the store makes the next refresh send an empty store id.
			store = null;
			setStoreName();
		} else if ( v.getId() == R.id.tvGetPoints) {
			// Like reward taps, the get-points shortcut is ignored while the filter menu is open.
			if ( layoutMenu.getVisibility() != View.VISIBLE ) {
				RewardsNavigator.gotoGetPointsAct();
			}
		}
	}
	
	private void setStoreName() {
	    if ( store == null) {
	        btnClose.setVisibility(View.GONE);
            ivSelectStore.setVisibility(View.VISIBLE);
	        tvSelectStore.setText(getString(R.string.tvSelectStore));
	    } else {
	    	btnClose.setVisibility(View.VISIBLE);
            ivSelectStore.setVisibility(View.GONE);
	        tvSelectStore.setText(store.getName());
	    }
	}
	
	private void refresh() {
		page.firstPage();
		loadData(true);
	}
	
	private void loadMore() {
		// The page is advanced only when the next page loads, so a failed load can be retried.
		loadData(false);
	}

	/**
	 * isClear true reloads from the current first page and replaces the list; false requests the
	 * page after the current one and appends. Every request asks for 16 rewards.
	 */
	private void loadData(final boolean isClear) {
		int minVal = 0;
		int maxVal = 0;
		// With no range chosen both bounds are sent as 0; with no store an empty id is sent.
		if ( null != rangeVO ) {
			minVal = rangeVO.getMinValue();
			maxVal = rangeVO.getMaxValue();
		}
		String storeId = "";
		if ( null != store ) {
			storeId = store.getStoreId();
		}
		
		showWaitingProgress();
		addOperation(rewardsService.rewardList(storeId, minVal, maxVal, mRewardType, isClear ? page.getPageNo() : page.getPageNo() + 1, 16, new AsyncCallback() {

			@Override
			public void success(Object result, Object cookie) {
				closeProgress();
				if ( SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}
				Response response = Response.parse(result);
				boolean hasMore = true;
				if ( response.isSuccess() ) {
					// Page advance happens here, after success and before the results are checked,
					// so an empty later page still moves the page on.
					if ( !isClear ) {
						page.nextPage();
					}
					// A missing or non-numeric points parameter is skipped silently, leaving the
					// stored points as they were.
					try {
						int point = Integer.parseInt(response.getParam("points").toString());
						SessionManager.getInstance(qisRewardsAct.this).setPoints(point);
						SessionManager.getInstance(qisRewardsAct.this).save(qisRewardsAct.this);
						initPoints();
					} catch (Exception e) {
					}
					List<RewardVO> results = RewardVO.parseAll(response);
					// An empty result ends paging; the server message becomes the empty-view text,
					// and on pages after the first it is also toasted because the list is not
					// empty there.
					if ( results.isEmpty() ) {
						hasMore = false;
						if ( 1 < page.getPageNo() ) {
							toast(response.getRespDesc());
						}
						tvEmpty.setText(response.getRespDesc());
					} else {
						int current = response.getCurrentPage();
						int totalPage = response.getTotalPage();
						// For example, current 3 of totalPage 3 sets hasMore to false, so
						// refreshCompleted switches off pull-up loading.
						if ( current >= totalPage ) {
							hasMore = false;
						}
					}
					
					updateList(isClear, results);
					refreshCompleted(hasMore);
				} else {
					// The pull indicator must be stopped on every outcome, or the list stays stuck
					// in its refreshing state.
					lvRewards.onRefreshComplete();
					toast(response.getRespDesc());
				}
			}
			
			@Override
			public void error(final Exception ex, Object cookie) {
				closeProgress();
				lvRewards.onRefreshComplete();
				App.toastNetworkError();
			}
		}));
	}
	
	/**
	 * 刷新数据
	 * @param isClear 是否清空原来的数据
	 * @param results 最新数据
	 */
	private void updateList(boolean isClear, List<RewardVO> results) {
		if (isClear) {
			rewardItems.clear();
		}

		// Packs results into rows of COLUMN_COUNT. For example, 5 rewards give ceil(5/2.0) = 3
		// rows: [0,1], [2,3] and [4], and the short last row hides its second cell.
		final int TOTAL_SIZE = results.size();
		// 两个一组
		final int size = (int) Math.ceil(TOTAL_SIZE / (double)COLUMN_COUNT);
		for (int i = 0; i < size; i++) {
			// 每个组有COLUMN_COUNT个元素
			List<RewardVO> list = new ArrayList<RewardVO>();
			for (int j = 0; j < COLUMN_COUNT; j++) {
				int col = i * COLUMN_COUNT + j;
				if (TOTAL_SIZE > col) {
					RewardVO reward = results.get(col);
					list.add(reward);
				}
			}
			rewardItems.add(list);
		}
		rewardAdapter.notifyDataSetChanged();
	}

	private void refreshCompleted(boolean isMore) {
		if ( null != lvRewards) {
			lvRewards.onRefreshComplete();
			// BOTH keeps pull-up load-more available; PULL_FROM_START leaves only pull-down
			// refresh once the last page is reached.
			lvRewards.setMode(isMore ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch ( requestCode ) {
		case REQUEST_CODE_SELECT_STORE:
			// Runs before onResume, which then shows the stored store name because selectStore is
			// still true; a cancelled pick clears selectStore so the label is left as it was.
			if ( RESULT_OK == resultCode ) {
				store = (StoreVO)data.getSerializableExtra("data_store");
			} else {
				selectStore = false;
			}
			break;
		default:
			break;
		}
	}

}

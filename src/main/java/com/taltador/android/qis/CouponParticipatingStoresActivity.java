/*
 * Shows the stores that take part in one coupon, fetched 15 at a time from a store service and
 * filtered by a search keyword and the cached location. On start it checks whether GPS or network
 * location is on. If so, it waits up to ten seconds for a fix, caches it rounded to six decimals
 * and then loads page one; otherwise it loads page one at once. Pull-down, the search button and
 * the keyboard search action reload page one, while pull-up appends the next page. The shared Page
 * object holds both the page number and the entries the adapter shows, and a failed request steps
 * the page number back so the same page is asked for again.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.GpsService;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.coupon.R;
import com.taltador.android.qis.service.StoreService;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.ResourceImageUtil;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.math.BigDecimal;
import java.util.List;

public class CouponParticipatingStoresActivity extends AppActivity {
	
	/**
	 * Intent extra key: createIntent writes the coupon id under it and onCreate reads it back.
	 */
	private static final String EXTRA_COUPON_ID = "extra_coupon_id";
	
	private PullToRefreshListView lvStores;
	private EditText etSearch;
	private TextView tvEmpty;
	private BitmapDrawable icoClose;
		
	private String couponId;
	/**
	 * Holds the current page number and the loaded entries; the adapter is built on
	 * page.getEntries(), so those entries are what the list shows.
	 */
	private Page<StoreVO> page = new Page<StoreVO>();
	private SimpleListAdapter<StoreVO> adapter;
	private StoreService storeService = RESTfulClient.getInstance().getClientProxy(StoreService.class);
	
	/**
	 * Set true once a location fix arrives; the timeout in waitSecond and refreshCompleted read it
	 * to decide whether to load without location and whether to record that no fix was had.
	 */
	private boolean isGetGPS = false;
	private String mKeyword;
	/**
	 * Created on the thread that builds the activity, so the timeout runnable is posted to that
	 * thread's looper.
	 */
	private final Handler mHd = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_participating_stores);
		
		// The id is passed unchanged to every store request.
		couponId = getIntent().getStringExtra(EXTRA_COUPON_ID);
		
		initActionBar();
		// Views must be found before initAdapter and initSearchButton, which use lvStores,
		// tvEmpty, etSearch and icoClose.
		initView();
		initAdapter();
		initSearchButton(); // 檢索 按鈕
		// Runs last because it can call reload at once, which needs the adapter already in place.
		detectGPS(); //開啟定位
	}
	
	// 偵測GPS
	private void detectGPS(){
		LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // With neither provider on there is no fix to wait for, so the list loads straight away
        // without location.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER ) 
        		&& !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
        	isGetGPS = false;
			reload();
        }else{
        	int t = 10 ; // 設定定位時間秒數
			waitSecond(t);
		}
	}
	
	 // 開始定位，second 秒後停止定位，若仍未取得定位則重新載入
	 private void waitSecond(int second) {
		 loadGpsData();
		 // Example: second = 10 gives a 10000 ms delay. The listener already reloads when a fix
		 // arrives, so the timeout reloads only when no fix came in time.
		 mHd.postDelayed(new Runnable() {
			 public void run() {
				 GpsService gpsService = GpsService.getInstance();
				 gpsService.stopGetLocation();
				 if(isGetGPS == false){
					 reload();
				 }
			 }
	     }, second * 1000);
	  }
	
	private void loadGpsData() {
		isGetGPS = false;
		showWaitingProgress();
		LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Repeats the provider check; if both providers are off it falls back to a plain reload.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER ) 
        		|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			GpsService gpsService = GpsService.getInstance();
			gpsService.startGetLocation();
			logDebug("Load GPS data");
			
			gpsService.setGpsListener(new GpsService.GpsListener() {
				
				@Override
				public void onLocationChanged(Location location) {
					GpsService gpsService = GpsService.getInstance();
					if(gpsService.hasLocation()){
						isGetGPS = true;
						Location mLocation = gpsService.getLocation();
						double lata = mLocation.getLatitude();
						BigDecimal bda = new BigDecimal(lata);
						// Rounds half-up to six decimals, for example 25.0339639 becomes
						// 25.033964.
						lata = bda.setScale(6,BigDecimal.ROUND_HALF_UP).doubleValue();
						double lona = mLocation.getLongitude();
						BigDecimal bdb = new BigDecimal(lona);
						lona = bdb.setScale(6,BigDecimal.ROUND_HALF_UP).doubleValue();
						// 儲存經緯度
			        	if(!(lata==0f&&lona==0f)){
			        		// Stored as one "lat,lon" string, which search sends unchanged with
			        		// each request.
			        		String currenLatlng = lata+","+lona;
			        		// 快取 GPS
			            	Profile.getInstance(CouponParticipatingStoresActivity.this).setCacheLatLng(currenLatlng);
			            	Profile.getInstance(CouponParticipatingStoresActivity.this).save();
			        	}
						//刷轉畫面
						reload();
						// Location updates stop after the first usable fix, since the reload above
						// already uses it.
						gpsService.stopGetLocation();
					}
				}
			});
		}else{
			reload();
		}
	}
	
	private void initView() {
		
		lvStores = (PullToRefreshListView) findViewById(R.id.lvStores);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		etSearch = (EditText) findViewById(R.id.etSearch);
		
		icoClose = ResourceImageUtil.getFromResource(getResources(), R.drawable.img_clear);
		
		// 檢查GPS是否有開通
		if(!getGpsEndable()){
			toastView(true);
		}else{
			toastView(false);
		}
	}
	
	// 檢查GPS是否有開通
	private boolean getGpsEndable(){
		LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER ) 
        		|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
        	return true;
        }else{
        	return false;
        }
	}
	
	// 提醒訊息for GPS
    private void toastView(boolean needShow){
    	
    	final LinearLayout mGpsToast = (LinearLayout) findViewById(R.id.layoutAlertGps);
    	ImageButton mBtnTosatClose = (ImageButton)findViewById(R.id.btnClose);
    	mBtnTosatClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving false hides the banner on later visits too, because it is shown only
				// while this preference is true.
				SharedPreferencesUtils.getInstent(CouponParticipatingStoresActivity.this).setBooleanSP("mGpsToast", false);
				mGpsToast.setVisibility(View.GONE);
			}
		});
    	
		if(needShow && SharedPreferencesUtils.getInstent(this).getBooleanSP("mGpsToast")){
			mGpsToast.setVisibility(View.VISIBLE);
		}else{
			mGpsToast.setVisibility(View.GONE);
		}
    }	
	
	private void initAdapter() {
		adapter = new SimpleListAdapter<StoreVO>(page.getEntries(), 
				new ListViewCreator<StoreVO>() {
			@Override
			public View createView(final StoreVO entry, View convertView, int position) {
				if (convertView == null) {
					convertView = App.getLayoutInflater()
							.inflate(R.layout.adapter_store_item, null);
				}
				
				TextView tvStoreName = (TextView) convertView.findViewById(R.id.tvStoreName);
				TextView tvDetailAddress = (TextView) convertView.findViewById(R.id.tvDetailAddress);
				TextView tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
				
				tvStoreName.setText(entry.getName());
				tvDetailAddress.setText(getString(R.string.tvStoreAddress, entry.getAddress(), entry.getCity(), entry.getState(), entry.getZipcode()));
				tvDistance.setText(entry.getDistance());
				
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						seeDetail(entry.getStoreId());
					}
				});
				
				return convertView;
			}
		});
		lvStores.setAdapter(adapter);
		lvStores.setEmptyView(tvEmpty);
		// Pull-down starts again from page one and replaces the list; pull-up asks for the next
		// page and appends it.
		lvStores.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				reload();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				refreshHistoryDate();
			}
		});
		
		findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reload();
			}
		});
		
	}
	// 無法取得定位
	private void abortGpsView(){
		// The saved flag lets refreshCompleted record the missing location only once.
		Profile.getInstance(this).setAbortParticGps(true);
		Profile.getInstance(this).save();
	}
	
	// 看明細
	@SuppressWarnings("unchecked")
	private void seeDetail(String id){
		Intent stores = null;
		try {
			// The detail screen is looked up by class name at runtime; if that class cannot be
			// found, the stack trace is printed and nothing opens.
			stores = new Intent(App.getCurrentActivity(), 
					(Class<? extends Object>) Class.forName("com.taltador.android.qis.qisStoreDetailAct"));
			stores.setAction("store");
			stores.putExtra("extra_store_id", id); 
			startActivity(stores);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
	// 檢索 按鈕
	private void initSearchButton(){
		// The left padding is read once and reused to locate the clear icon on the right edge.
		final int padding = etSearch.getPaddingLeft();
		etSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean rtn = false;
				int x = (int) event.getX();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A tap counts as a tap on the clear icon when it lands in the right strip.
					// Example: width 600, padding 20 and icon width 48 mean x >= 532.
					if (icoClose != null && 
							x >= (v.getWidth() - padding - icoClose.getIntrinsicWidth())) {
						if(!TextUtils.isEmpty(etSearch.getText())){
							etSearch.setText("");
							int cacheInputType = etSearch.getInputType();
							// The touch is passed on to the field while its input type is
							// TYPE_NULL, and the saved input type is then restored.
							etSearch.setInputType(InputType.TYPE_NULL);
							etSearch.onTouchEvent(event);
							etSearch.setInputType(cacheInputType);
							// Returning true consumes the touch only when text was cleared; other
							// touches go on to the field as usual.
							rtn = true;
						}
					}
					break;
				}
				return rtn;
			}
		});
		
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
				if(EditorInfo.IME_ACTION_SEARCH == actionId){
					reload();
				}
				// Returning false leaves the editor's own handling of the action in place.
				return false;
			}
		});
		etSearch.addTextChangedListener(twClearSearch);
	}
	
	private TextWatcher twClearSearch = new TextWatcher() {
		// isNull is true while the clear icon is set, so the icon is set only on the change from
		// empty to non-empty text.
		private boolean isNull = false;
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			if(!TextUtils.isEmpty(s)){
				if(!isNull){
					etSearch.setCompoundDrawablesWithIntrinsicBounds(
							null, null, icoClose, null);
					isNull = true;
				}
			} else {
				etSearch.setCompoundDrawablesWithIntrinsicBounds(
						null, null, null, null);
				isNull = false;
			}
		}
	};
	
	private void reload() {
		// Resetting to the first page before searching with isClear = true makes the results
		// replace the list.
		page.firstPage();
		search(true);
	}
	
	private void refreshHistoryDate() {
		// Advances the page number before searching, so the request asks for the following page
		// and its results are appended.
		page.nextPage();
		search(false);
	}
	
	private void search(final boolean isClear) {
		hideKeyboard();
		// The keyword is read when page 1 is requested, so a pull-up keeps the same query.
		if (isClear) {
			mKeyword = etSearch.getText().toString();
		}
		
		showProgress("Loading data");
		addOperation(
				storeService.couponDetailStoreList(couponId, mKeyword, 
						Profile.getInstance(this).getCacheLatLng(), 
						SessionManager.getInstance(this).getZipcode(), page.getPageNo(), 15, new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						// When isLoginOtherPhone reports true, the response is not parsed and the
						// list is left as it was.
						if(!SsoCheckUtil.isLoginOtherPhone(result)){
							Response response = Response.parse(result);
							boolean hasMore = true;
							if (response.isSuccess()) {
								List<StoreVO> events = StoreVO.parseAll(response);
								// An empty page turns off pull-up. The message is toasted only
								// past page one, because on page one it shows in the empty view.
								if (events.isEmpty()) {
									hasMore = false;
									lvStores.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
									if (1 < page.getPageNo()) {
										toast(response.getRespDesc());
									}
									tvEmpty.setText(response.getRespDesc());
								} else {
									int current = response.getCurrentPage();
									int totalPage = response.getTotalPage();
									// Example: page 3 of 3 allows only pull-down, while page 2 of
									// 3 allows both directions.
									if (current >= totalPage) {
										hasMore = false;
									}
									lvStores.onRefreshComplete();
									lvStores.setMode(current >= totalPage ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
								}
								
								// Runs even for an empty result, so a reload that finds nothing
								// empties the list.
								updateList(isClear, events);
							} else {
								// The page number is stepped back so the next pull-up asks for the
								// same page again.
								page.prevPage();
								toast(response.getRespDesc());
							}
							refreshCompleted(hasMore);
						}
					}
					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						page.prevPage();
						App.toastNetworkError();
						refreshCompleted(isClear);
					}
				}));
	}
	
	private void updateList(boolean isClear, List<StoreVO> results) {
		// On a reload the old entries are cleared and the results become the entries; otherwise
		// the results are appended.
		if (isClear) {
			page.getEntries().clear();
			page.setEntries(results);
		} else {
			page.addAllEntries(results);
		}
		adapter.notifyDataSetChanged();
	}
	
	private void refreshCompleted(boolean hasMore) {
		lvStores.onRefreshComplete();
		// When no fix was obtained and this has not been recorded before, the missing location is
		// saved once.
		if(!isGetGPS){
			if(!Profile.getInstance(this).isAbortParticGps()){
				abortGpsView();
			}
		}
	}
	
	private void initActionBar() {
		setBarBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}
	
	@Override
	protected void backKeyCallBack() {
		// Leaving through the bar or the back key always reports RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving for good: the timer and the location updates stop before the next screen
		// resumes and sets its own listener.
		if (isFinishing()) {
			mHd.removeCallbacksAndMessages(null);
			GpsService.getInstance().stopGetLocation();
		}
	}
	
	public static Intent createIntent(String couponId) {
		// The intent is built from the current activity and carries the coupon id that onCreate
		// reads.
		Intent intent = new Intent(App.getCurrentActivity(), CouponParticipatingStoresActivity.class);
		intent.putExtra(EXTRA_COUPON_ID, couponId);
		return intent;
	}

}

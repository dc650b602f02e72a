/*
 * Shows a paged, searchable list of stores fetched from a REST store service and returns the
 * tapped store to the caller as the activity result. onCreate reads a location, a zip code and a
 * type string from the launching intent, wires the views, then runs the first search. Pull-down,
 * the search button and the keyboard's search action restart at page one, while pull-up advances
 * the shared Page and appends. The type string picks the all-stores query or the coupon-store
 * query, and both callbacks update the same Page, list mode and empty text. A banner about
 * location appears when neither GPS nor network location is enabled, unless the user closed it
 * before, which is remembered in shared preferences.
 */
package com.taltador.android.qis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.coupon.R;
import com.taltador.android.qis.service.StoreService;
import com.taltador.android.qis.utils.ResourceImageUtil;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase.Mode;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;

import java.util.List;

public class ParticipatingStoresCouponActivity extends AppActivity {

	private Drawable icoClose;
	private PullToRefreshListView lvStores;
	private TextView tvEmpty;
	private EditText etSearch;
	private SimpleListAdapter<StoreVO> adapter;
	/**
	 * Tracks the page number to request and the entries the adapter displays; the adapter is built
	 * on page.getEntries().
	 */
	private Page<StoreVO> page = new Page<StoreVO>();
	private StoreService storeService;
	
	private String latlng;
	private String zipcode;
	private String type;
	/**
	 * Search text captured only when a search starts at page one, so later pages reuse it even if
	 * the field was edited since.
	 */
	private String mKeyword;


	private static final String EXTRA_LATLNG = "extra_latlng";
	private static final String EXTRA_ZIPCODE = "extra_zipcode";
	private static final String EXTRA_ALL = "extra_all";
	public static final int REQUEST_CODE_COUPON_STORES = 3001;
	public static final String EXTRA_STORE = "extra_store";

	public ParticipatingStoresCouponActivity() {
		super();
		// The service proxy is created in the constructor, before onCreate, so it is ready when
		// onCreate runs the first search.
		storeService = RESTfulClient.getInstance().getClientProxy(
				StoreService.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_participating_stores);
		latlng = getIntent().getStringExtra(EXTRA_LATLNG);
		zipcode =getIntent().getStringExtra(EXTRA_ZIPCODE);
		 type = getIntent().getStringExtra(EXTRA_ALL);

		initActionBar();
		initView();
		initAdapter();
		initSearchButton();
		// Loads page one at once, using whatever text the search field holds at this point.
		search(true);

	}

	private void initView() {
		lvStores = (PullToRefreshListView) findViewById(R.id.lvStores);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		etSearch = (EditText) findViewById(R.id.etSearch);
		icoClose = ResourceImageUtil.getFromResource(getResources(),
				R.drawable.img_clear);
		// Location counts as available when either the GPS or the network provider is enabled.
		if (!getGpsEndable()) {
			toastView(true);
		} else {
			toastView(false);
		}
	}

	private void toastView(boolean needShow) {
		final LinearLayout mGpsToast = (LinearLayout) findViewById(R.id.layoutAlertGps);
		//提示
		ImageButton mBtnTosatClose = (ImageButton) findViewById(R.id.btnClose);
		mBtnTosatClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Storing false under "mGpsToast" keeps the banner hidden on later visits, because
				// showing it requires that flag to be true.
				SharedPreferencesUtils.getInstent(
						ParticipatingStoresCouponActivity.this).setBooleanSP(
						"mGpsToast", false);
				mGpsToast.setVisibility(View.GONE);
			}
		});
		// The banner shows only when location is off and the stored flag is still true.
		if (needShow
				&& SharedPreferencesUtils.getInstent(this).getBooleanSP(
						"mGpsToast")) {
			mGpsToast.setVisibility(View.VISIBLE);
		} else {
			mGpsToast.setVisibility(View.GONE);
		}
	}

	private void initAdapter() {
		adapter = new SimpleListAdapter<StoreVO>(page.getEntries(),
				new ListViewCreator<StoreVO>() {
					@Override
					public View createView(final StoreVO entry, View convertView,
							int position) {
						// Rows are recycled and only new ones are inflated, but the texts and
						// click listener are set on every call, so a reused row never keeps a
						// previous store's data.
						if (convertView == null) {
							convertView = App.getLayoutInflater().inflate(
									R.layout.adapter_store_item, null);

						}

						TextView tvStoreName = (TextView) convertView
								.findViewById(R.id.tvStoreName);
						TextView tvDetailAddress = (TextView) convertView
								.findViewById(R.id.tvDetailAddress);
						TextView tvDistance = (TextView) convertView
								.findViewById(R.id.tvDistance);
						
						tvStoreName.setText(entry.getName());
						tvDetailAddress.setText(getString(
								R.string.tvStoreAddress, entry.getAddress(),
								entry.getCity(), entry.getState(),
								entry.getZipcode()));
						tvDistance.setText(entry.getDistance());
						// Tapping a row finishes with RESULT_OK and the chosen StoreVO under
						// EXTRA_STORE, for a caller that started this screen for a result.
						convertView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.putExtra(EXTRA_STORE, entry);
								setResult(RESULT_OK, intent);
								finish();
							}
						});

						return convertView;
					}
				});
		lvStores.setAdapter(adapter);
		// The empty view shows when there are no entries; its text comes from the server's
		// description when a query returns no stores.
		lvStores.setEmptyView(tvEmpty);
		lvStores.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				reload();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-up advances to the next page and appends its stores to the list.
				refreshHistoryDate();
			}
		});
		findViewById(R.id.btnSearch).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						reload();

					}

				});

	}

	private void initSearchButton() {
		// The left padding is read once and used as the right inset in the clear-icon hit test
		// below.
		final int padding = etSearch.getPaddingLeft();
		etSearch.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getX();
				boolean isInnerWidth;
				boolean isClearActionVisible;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A touch hits the clear icon when x lies within the icon width plus padding
					// from the right edge; e.g. width 400, padding 10 and icon width 24 give x >=
					// 366.
					isInnerWidth = icoClose != null
							&& (v.getWidth() - padding - icoClose
									.getIntrinsicWidth()) <= x;
					isClearActionVisible = (isInnerWidth
							&& !TextUtils.isEmpty(etSearch.getText()));
					if (isClearActionVisible) {
						etSearch.setText("");
						// The touch is still passed to the field with the input type briefly set
						// to TYPE_NULL, then the original type is restored; returning true stops
						// the default handling from running again.
						int cacheInputType = etSearch.getInputType();
						etSearch.setInputType(InputType.TYPE_NULL);
						etSearch.onTouchEvent(event);
						etSearch.setInputType(cacheInputType);
						return true;
					}
					break;
				case MotionEvent.ACTION_UP:
				default:
					return false;
				}
				return false;
			}
		});
		etSearch.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the keyboard's search action reloads; returning false lets the editor's
				// default handling go on.
				if (EditorInfo.IME_ACTION_SEARCH == actionId) {
					reload();
				}
				return false;
			}
		});
		etSearch.addTextChangedListener(twClearSearch);
	}

	private boolean getGpsEndable() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(locationManager .isProviderEnabled(LocationManager.GPS_PROVIDER)){
        	return true;
        }else if(locationManager .isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
        	return true;
        }
		return false;
	}
	private TextWatcher twClearSearch = new TextWatcher() {
		// Records whether the clear icon is attached, so it is set once when text first appears
		// rather than on every keystroke; emptying the field removes it and resets the flag.
		private boolean isNull = false;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (!TextUtils.isEmpty(s)) {
				if (!isNull) {
					etSearch.setCompoundDrawablesWithIntrinsicBounds(null, null,
							icoClose, null);
					isNull = true;
				}
			} else {
				etSearch.setCompoundDrawablesWithIntrinsicBounds(null, null,
						null, null);
				isNull = false;
			}
		}
	};

	private void reload() {
		// The page goes back to the first one before search(true), so the results replace the list
		// instead of being appended.
		page.firstPage();
		search(true);
	}

	private void refreshHistoryDate() {
		// The page number is advanced before the request; the callbacks call prevPage to undo this
		// when the request fails.
		page.nextPage();
		search(false);
	}

	private void search(boolean isClear) {
		hideKeyboard();
		// The query is read when page 1 is requested, so a pull-up keeps the same search.
		if (isClear) {
			mKeyword = etSearch.getText().toString();
		}
		String searchKey = mKeyword;
		showProgress("Loading data");
		// Both "all" and "survey" use the all-stores query; any other value, including null when
		// the extra was not set, uses the coupon-store query.
		if ("all".equals(type)) {
			addOperation(queryAllStore(searchKey,isClear,"all"));
		}else if ("survey".equals(type)) {
			addOperation(queryAllStore(searchKey,isClear,"survey"));
		} else {
			addOperation(QueryCouponStore(searchKey,isClear));
		}

	}

	public AsyncOperation QueryCouponStore(String searchKey,final boolean isClear){
		// Asks for a fixed 15 stores per page, while queryAllStore uses page.getPageSize().
		return storeService.couponStoreList(searchKey,latlng, zipcode,
				page.getPageNo(), 15, new AsyncCallback() {
					@Override
					public void success(Object result, Object tag) {
						closeProgress();
						// When this check reports a login on another phone, the callback returns
						// after closing the progress and leaves the list as it is.
						if (SsoCheckUtil.isLoginOtherPhone(result))
							return;
						Response response = Response.parse(result);
						boolean hasMore = true;
						if (response.isSuccess()) {
							List<StoreVO> events = StoreVO.parseAll(response);
							if (events.isEmpty()) {
								hasMore = false;
								// An empty result allows only pull-down; the toast appears only
								// after page one, because on page one the empty view already shows
								// the same text.
								lvStores.setMode(Mode.PULL_FROM_START);
								if (1 < page.getPageNo()) {
									toast(response.getRespDesc());
								}
								tvEmpty.setText(response.getRespDesc());
							} else {
								int currentPage = response.getCurrentPage(), totalPage = response
										.getTotalPage();
								// e.g. page 2 of 3 keeps Mode.BOTH so pull-up is still allowed,
								// while page 3 of 3 allows only pull-down.
								hasMore = currentPage < totalPage;
								lvStores.onRefreshComplete();
								lvStores.setMode(currentPage >= totalPage ? Mode.PULL_FROM_START
										: Mode.BOTH);
							}
							updateList(isClear, events);
						} else {
							// A server-reported failure rolls the page number back, so the next
							// pull-up asks for the same page again.
							page.prevPage();
							toast(response.getRespDesc());
						}
						refreshCompleted(hasMore);
					}

					@Override
					public void error(Exception ex, Object tag) {
						closeProgress();
						// A network error rolls back the page number in the same way as a
						// server-reported failure.
						page.prevPage();
						App.toastNetworkError();
						refreshCompleted(isClear);
					}
				});

	}

	
	public AsyncOperation queryAllStore(String searchKey,final boolean isClear,final String type){
		// Handles the response exactly as QueryCouponStore does, but calls the all-stores endpoint
		// with the page's own size and passes the keyword last.
		return storeService.allCouponStoreList(latlng,zipcode,page.getPageNo(),page.getPageSize(),searchKey, new AsyncCallback() {
			@Override
			public void success(Object result, Object tag) {
				closeProgress();
				if (SsoCheckUtil.isLoginOtherPhone(result))
					return;
				Response response = Response.parse(result);
				boolean hasMore = true;
				if (response.isSuccess()) {
					List<StoreVO> events = StoreVO.parseAll(response);
					if (events.isEmpty()) {
						hasMore = false;
						lvStores.setMode(Mode.PULL_FROM_START);
						if (1 < page.getPageNo()) {
							toast(response.getRespDesc());
						}
						tvEmpty.setText(response.getRespDesc());
					} else {
						int currentPage = response.getCurrentPage(), totalPage = response
								.getTotalPage();
						hasMore = currentPage < totalPage;
						lvStores.onRefreshComplete();
						lvStores.setMode(currentPage >= totalPage ? Mode.PULL_FROM_START
								: Mode.BOTH);
					}
					updateList(isClear, events);
				} else {
					page.prevPage();
					toast(response.getRespDesc());
				}
				refreshCompleted(hasMore);
			}
			@Override
			public void error(Exception ex, Object tag) {
				closeProgress();
				page.prevPage();
				App.toastNetworkError();
				refreshCompleted(isClear);
			}
		});
		
	}

	private void updateList(boolean isClear, List<StoreVO> results) {
		// A fresh search replaces the entries; a pull-up appends the new page to them.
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
	}

	private void initActionBar() {
		setBarBackOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}

	@Override
	protected void backKeyCallBack() {
		// Leaving this way returns RESULT_CANCELED with no store, so the caller can tell a cancel
		// from a choice.
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * The all argument becomes the type: "all" or "survey" selects the all-stores query, and
	 * anything else selects the coupon-store query.
	 */
	public static Intent createIntent(Activity activity,String latlng,String zipcode,String all) {
		Intent intent = new Intent(activity, ParticipatingStoresCouponActivity.class);
		intent.putExtra(EXTRA_LATLNG, latlng);
		intent.putExtra(EXTRA_ZIPCODE, zipcode);
		intent.putExtra(EXTRA_ALL, all);
		return intent;
	}
}

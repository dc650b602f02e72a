/*
 * Shows a pull-to-refresh list of stores near the cached location, fetched page by page from the
 * store locator service with type "all" and an optional keyword. onCreate builds the views, binds
 * the adapter to the page's entry list and loads page 1. Pull-down, the search button, the
 * keyboard search action and a tap on the search box's left icon each restart from page 1, while
 * pull-up fetches the next page. search moves the page number before the request and rolls it back
 * on a failed response or an error, and refreshCompleted turns pull-up off once no more pages
 * remain.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.service.StoreLocatorService;
import com.taltador.android.qis.store.R;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.qisstore.StoreNavigator;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.ImageUtils;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.List;

public class qisStoreListAllAct extends AppActivity
{

	public static final String TYPE_ALL = "all";
	private TextView tvEmpty;
	private PullToRefreshListView lvPtr;
	/**
	 * Holds the current page number and the entry list that initAdapter hands to the adapter;
	 * search moves the number and fills the list.
	 */
	private Page<StoreVO> page = new Page<StoreVO>();
	private StoreLocatorService storeService = RESTfulClient.getInstance()
			.getClientProxy(StoreLocatorService.class);
	private SimpleListAdapter<StoreVO> adapter;
	private Drawable icoClose;
	private Drawable icoSearch;
	private EditText etSearch;
	private ImageButton btnSearch;
	private String mKeyword = "";

	public static Intent createIntent(Context cotext)
	{
		Intent intent = new Intent(cotext, qisStoreListAllAct.class);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_store_list);
		setBarBackOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				backKeyCallBack();
			}
		});
		initView();
		initAdapter();
		// Runs only after initView and initAdapter, because search reads etSearch and notifies the
		// adapter.
		search(true);
	}

	private void initView()
	{
		lvPtr = (PullToRefreshListView) findViewById(R.id.lvPtr);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		etSearch = (EditText) findViewById(R.id.etSearch);
		icoClose = ImageUtils.getFromResource(getResources(),
				R.drawable.img_clear);
		icoSearch = ImageUtils.getFromResource(getResources(),
				R.drawable.icon_search_edit);
		btnSearch = (ImageButton) findViewById(R.id.btnSearch);
	}

	private void initAdapter()
	{
		// Rows reuse convertView and inflate only when it is null. Each bind sets a new click
		// listener, so a recycled row opens the detail of the store it now shows.
		adapter = new SimpleListAdapter<StoreVO>(page.getEntries(),
				new ListViewCreator<StoreVO>()
				{

					@Override
					public View createView(final StoreVO entry, View convertView, int position)
					{
						if (convertView == null)
						{
							convertView = App.getLayoutInflater().inflate(
									R.layout.adapter_store_locator_item, null);
						}
						TextView tvStoreName = (TextView) convertView
								.findViewById(R.id.tvStoreName);
						TextView tvDetailAddress = (TextView) convertView
								.findViewById(R.id.tvDetailAddress);
						TextView tvDistance = (TextView) convertView
								.findViewById(R.id.tvDistance);

						tvStoreName.setText(entry.getName());
						// The address string resource is filled with address, city, state and
						// zipcode in that order.
						String shopAddress = getString(
								R.string.tvStoreAddress,
								entry.getAddress(), entry.getCity(),
								entry.getState(), entry.getZipcode());
						tvDetailAddress.setText(shopAddress);

						tvDistance.setText(entry.getDistance());
						convertView.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								StoreNavigator.goToStoreDetailAct(entry
										.getStoreId());
							}
						});
						return convertView;
					}
				});
		lvPtr.setAdapter(adapter);
		// tvEmpty shows when there are no rows; search puts the response description in it when a
		// result comes back empty.
		lvPtr.setEmptyView(tvEmpty);
		lvPtr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				search(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				search(false);
			}
		});
		// The left padding is read once and used for both tap zones below.
		final int padding = etSearch.getPaddingLeft();
		etSearch.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				int x = (int) event.getX();
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						// Right-hand clear zone: with width 600, padding 20 and a 40 px icon, a
						// tap at x >= 540 clears a non-empty box. Clearing does not start a
						// search.
						if ((icoClose != null)
								&& (x >= // 清空按钮
								(((v.getWidth() - padding) - icoClose
										.getIntrinsicWidth())))
								&& !TextUtils.isEmpty(etSearch.getText()))
						{
							// Emptying the text fires twClearSearch, which drops the clear icon.
							etSearch.setText("");
							int cacheInputType = etSearch.getInputType();// backup
																			// the
																			// input
																			// type
							etSearch.setInputType(InputType.TYPE_NULL);// disable
																		// soft
																		// input
							etSearch.onTouchEvent(event);// call native
															// handler
							etSearch.setInputType(cacheInputType);// restore
																	// input
																	// type
							return true;// consume touch event
						}
						// Left-hand search zone, checked only when the clear branch did not
						// consume the tap: with a 40 px icon and padding 20, a tap at x <= 60
						// searches.
						if ((icoSearch != null)
								&& (x <= // 搜索按钮
								icoSearch.getIntrinsicWidth() + padding))
						{
							search(true);
							return true;
						}
						break;
				}
				// Other actions, and taps between the two zones, fall through to normal editing.
				return false;
			}
		});
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (EditorInfo.IME_ACTION_SEARCH == actionId)
				{
					search(true);
				}
				// Returning false leaves the editor's own handling of the action in place.
				return false;
			}
		});

		etSearch.addTextChangedListener(twClearSearch);
		btnSearch.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				search(true);
			}
		});
	}

	/**
	 * 清空搜索输入框监听器
	 */
	private TextWatcher twClearSearch = new TextWatcher()
	{
		// isNull is true while the clear icon is shown, so the drawables are set once per
		// non-empty stretch rather than on every keystroke.
		private boolean isNull = false;

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void afterTextChanged(Editable s)
		{
			if (!TextUtils.isEmpty(s))
			{
				if (!isNull)
				{
					etSearch.setCompoundDrawablesWithIntrinsicBounds(icoSearch,
							null, icoClose, null);
					isNull = true;
				}
			}
			else
			{
				etSearch.setCompoundDrawablesWithIntrinsicBounds(icoSearch, null,
						null, null);
				isNull = false;
			}
		}
	};

	/**
	 * isClear true starts over at page 1 and replaces the list; false fetches the next page and
	 * appends it.
	 */
	private void search(final boolean isClear)
	{
		showProgress("Loading data");
		// Kept so a failed page 1 search can walk the number back to where it was.
		final int lastPageNo = page.getPageNo();
		if (isClear)
		{
			// The page number is moved before the request; failure paths roll it back.
			page.firstPage();
		}
		else
		{
			page.nextPage();
		}
		hideKeyboard();
		// A pull-up asks with the keyword of the list shown, which changes only when a page 1
		// search succeeds, as a failed one keeps the previous list and page.
		final String keyword = isClear ? etSearch.getText().toString() : mKeyword;
		// Sends the cached location, an empty string, the already-moved page number, a page size
		// of 15, TYPE_ALL and the keyword.
		addOperation(storeService.getStoreList(Profile.getInstance(this).getCacheLatLng(), "", page.getPageNo(), 15, TYPE_ALL, keyword,
				new AsyncCallback()
				{
					public void success(Object result, Object id)
					{
						closeProgress();
						if (SsoCheckUtil.isLoginOtherPhone(result))
						{
							return;
						}
						Response response = Response.parse(result);
						boolean hasMore = true;
						if (response.isSuccess())
						{
							List<StoreVO> events = StoreVO.parseAll(response);
							// An empty result ends paging. The toast appears only beyond page 1,
							// since on page 1 the empty view already shows the description.
							if (events.isEmpty())
							{
								hasMore = false;
								if (1 < page.getPageNo())
								{
									toast(response.getRespDesc());
								}
								tvEmpty.setText(response.getRespDesc());
							}
							else
							{
								int current = response.getCurrentPage();
								int totalPage = response.getTotalPage();
								// For example, current 3 of total 3 gives hasMore false, and
								// pull-up is switched off.
								if (current >= totalPage)
								{
									hasMore = false;
								}
							}
							// Only a page 1 search replaces the entries and records its keyword;
							// later pages append to the shown list.
							if (isClear)
							{
								mKeyword = keyword;
								page.getEntries().clear();
								page.setEntries(events);
							}
							else
							{
								page.addAllEntries(events);
							}
							adapter.notifyDataSetChanged();
						}
						else
						{
							// Example: on page 3 a refresh fails; firstPage had set 1, and
							// restorePage steps back up to 3. A failed pull-up undoes its nextPage
							// with prevPage.
							if (isClear)
							{
								restorePage(lastPageNo);
							}
							else
							{
								page.prevPage();
							}
							toast(response.getRespDesc());
						}
						// hasMore is still true after a failed response, so pull-up stays
						// available for a retry.
						refreshCompleted(hasMore);
					}

					public void error(Exception ex, Object id)
					{
						closeProgress();
						if (isClear)
						{
							restorePage(lastPageNo);
						}
						else
						{
							page.prevPage();
						}
						App.toastNetworkError();
						// After a network error, both pull directions stay enabled so the user can
						// try again.
						refreshCompleted(true);
					}
				}));
	}

	/**
	 * Moves the page number from 1, where firstPage left it, back up to the given page.
	 */
	private void restorePage(int pageNo)
	{
		// Stops as soon as getPageNo reaches pageNo; if it is already at or above it, nothing
		// changes.
		while (page.getPageNo() < pageNo)
		{
			page.nextPage();
		}
	}

	@Override
	protected void backKeyCallBack()
	{
		// Both the bar's back button and the back key end the screen.
		finish();
	}

	protected void onResume()
	{
		super.onResume();
	}

	protected void onPause()
	{
		super.onPause();
	}

	private void refreshCompleted(boolean hasMore)
	{
		if (lvPtr != null)
		{
			lvPtr.onRefreshComplete();
			// BOTH keeps pull-up paging on; PULL_FROM_START allows only a refresh from the top.
			lvPtr.setMode(hasMore ? PullToRefreshBase.Mode.BOTH
					: PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}
}

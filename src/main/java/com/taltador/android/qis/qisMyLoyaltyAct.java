/*
 * Shows the user's loyalty card history in a pull-to-refresh list that is split by a two-tab radio
 * group. Changing tabs clears the shared page and asks for page one. A pull down reloads page one,
 * and a pull up asks for the next page. Each reply is parsed into CardLogVO rows and stored in the
 * page, whose entries list backs the adapter. The list mode is set from the total page count, so
 * pull-up is available only while more pages remain.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.loyalty.R;
import com.taltador.android.qis.service.LoyaltyService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.CardLogVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase.Mode;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.List;

public class qisMyLoyaltyAct extends AppActivity {

	private PullToRefreshListView lvPtr;
	private RadioGroup rgTabGroup;
	private TextView tvEmpty;
	private SimpleListAdapter<CardLogVO> adapter;
	/**
	 * Type codes sent to the service: the left tab asks for received points and the other tab for
	 * used points.
	 */
	private final int TYPE_RECEIVED = 0x1;
	private final int TYPE_USED = 0x2;

	/**
	 * Service proxy whose calls are queued through addOperation and answer through an
	 * AsyncCallback.
	 */
	private LoyaltyService mLoyaltyService = RESTfulClient.getInstance()
			.getClientProxy(LoyaltyService.class);
	/**
	 * Holds the current page number and the entries the adapter shows.
	 */
	private Page<CardLogVO> page = new Page<CardLogVO>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_loyalty);

		initActionBar();
		initView();

		// Runs after initView so that the adapter exists; a change of selection fires the tab
		// listener, which loads the first page.
		rgTabGroup.check(R.id.rbTabLeft);
	}

	private void initView() {
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		lvPtr = (PullToRefreshListView) findViewById(R.id.lvPtr);

		rgTabGroup = (RadioGroup) findViewById(R.id.rgTabGroup);
		rgTabGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Clears old rows before the request, so the list shows empty while the new tab
				// loads.
				page.getEntries().clear();
				loadData(true);
				if (page.getEntries().size() == 0) {
					adapter.notifyDataSetChanged();
				}
			}
		});

		// The adapter wraps the entries list from page, so page updates show after
		// notifyDataSetChanged.
		adapter = new SimpleListAdapter<CardLogVO>(page.getEntries(),
				new ListViewCreator<CardLogVO>() {
					@Override
					public View createView(CardLogVO entry, View convertView,
							int position) {
						if (convertView == null) {
							convertView = App
									.getLayoutInflater()
									.inflate(
											R.layout.adapter_card_log, null);
						}
						TextView title = (TextView) convertView
								.findViewById(R.id.tvTitle);
						TextView time = (TextView) convertView
								.findViewById(R.id.tvTime);
						// Builds the row text as prefix, points and suffix separated by spaces,
						// e.g. "Earned", 50 and "points" give "Earned 50 points".
						title.setText(entry.getPrefixDescription() + " "
								+ entry.getPoints() + " "
								+ entry.getSuffixDescription());
						time.setText(entry.getDisplayTime());
						return convertView;
					}
				});
		lvPtr.setAdapter(adapter);

		lvPtr.setEmptyView(tvEmpty);
		lvPtr.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadData(true);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadData(false);
			}
		});
	}

	private void loadData(final boolean isFirst) {
		// A first load resets page and requests its number; a more load asks for one past the
		// current page but only moves page forward once the reply succeeds, so a failed pull-up
		// can be retried for the same page.
		showProgress("Loading data");
		final int pageNo;
		if (isFirst) {
			page.firstPage();
			pageNo = page.getPageNo();
		} else
			pageNo = page.getPageNo() + 1;

		// Asks for 15 rows per page for the tab chosen at call time.
		addOperation(mLoyaltyService.getUserCardLog(pageNo,
				15, getType(), new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						// Stops without updating the list when the reply shows the session is
						// signed in on another phone.
						if (SsoCheckUtil.isLoginOtherPhone(result))
							return;

						Response resp = Response.parse(result);
						if (resp.isSuccess()) {
							if (!isFirst)
								page.nextPage();
							List<CardLogVO> entries = CardLogVO
									.parseList(resp);
							if (entries != null && entries.size() > 0) {
								if (isFirst) {
									// A first page replaces the rows, and later pages are
									// appended.
									page.setEntries(entries);
								} else {
									page.addAllEntries(entries);
								}
							} else {
								// An empty page keeps the existing rows and shows the server's
								// message as the empty text.
								tvEmpty.setText(resp.getRespDesc());
							}
							adapter.notifyDataSetChanged();
							lvPtr.onRefreshComplete();
							int totalPage = resp.getTotalPage();
							int current = resp.getCurrentPage();
							// Example: current 3 of total 3 allows only pull-down; current 1 of
							// total 3 allows both directions.
							lvPtr.setMode((current >= totalPage) ? Mode.PULL_FROM_START
									: Mode.BOTH);
						} else {
							toast(resp.getRespDesc());
							lvPtr.onRefreshComplete();
						}
					}

					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						App.toastNetworkError();
						lvPtr.onRefreshComplete();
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
	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}

	public static Intent createIntent() {
		Intent intent = new Intent(App.getCurrentActivity(), qisMyLoyaltyAct.class);
		return intent;
	}

	private int getType() {
		// Finds the group again when it has not been assigned yet, then maps the left tab to
		// TYPE_RECEIVED and every other choice to TYPE_USED.
		if (rgTabGroup == null) {
			rgTabGroup = (RadioGroup) findViewById(R.id.rgTabGroup);
		}
		return rgTabGroup.getCheckedRadioButtonId() == R.id.rbTabLeft ? TYPE_RECEIVED
				: TYPE_USED;
	}
}

/*
 * Lists news bulletins in a pull-to-refresh list and opens a bulletin's detail screen when its row
 * is tapped. loadBulletinData asks the news service for one page, sending whether the user is
 * logged in as the text "Yes" or "No", and merges the result into the shared page object whose
 * entry list backs the adapter. The page cursor only moves forward after a successful load-more,
 * so a failed request leaves it where it was. Each successful response also decides whether
 * pull-up stays enabled. The first page is fetched once, from onCreate, not on each resume.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.adapter.GroupListAdapter;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.news.R;
import com.taltador.android.qis.service.NewsService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.Bulletin;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.List;

/**
 * 资讯列表
 */
public class qisNewsAct extends AppActivity {
	// controller
	private PullToRefreshListView lvPtr;
	private TextView tvEmpty;
	// data
	private Page<Bulletin> pageNews;
	/**
	 * Adapter over pageNews' entry list; rows are rebuilt from that list on notifyDataSetChanged.
	 */
	private GroupListAdapter<Bulletin> adapter;

	/**
	 * These two strings are the only values sent to the service as the login flag.
	 */
	private final String LOGIN_YES = "Yes";
	private final String LOGIN_NO = "No";

	private NewsService newsService = RESTfulClient.getInstance().getClientProxy(NewsService.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_news);
		setBarBack();
		initView();
	}

	private void initView() {
		lvPtr = (PullToRefreshListView) findViewById(R.id.lvPtr);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		pageNews = new Page<Bulletin>();
		bindNewsAdapter();
		loadBulletinData(true);
	}
	
	public void loadBulletinData(final boolean isRefush) {
		if (isRefush == true)
			pageNews.firstPage();
		// Load-more requests the page after the current one without moving the cursor yet, e.g. at
		// page 2 it asks for page 3 and the cursor becomes 3 only on success.
		final int pageNo = isRefush ? pageNews.getPageNo() : pageNews.getPageNo() + 1;

		showWaitingProgress();
		String login = SessionManager.getInstance(this).isLogin() ? LOGIN_YES : LOGIN_NO;
		
		addOperation(newsService.getBulletinList(pageNo, pageNews.getPageSize(), login, new AsyncCallback() {
			
			@Override
			public void success(Object result, Object id) {
				closeProgress();
				if (!SsoCheckUtil.isLoginOtherPhone(result)) {
					Response resp = Response.parse(result);
					if (resp.isSuccess()) {
						if (!isRefush) {
							// Advance the cursor now that the requested page has arrived, keeping
							// it in step with the pageNo just sent.
							pageNews.nextPage();
						}
						List<Bulletin> entries = Bulletin.parseList(resp);
						// A null or empty result keeps the entries already shown, even on refresh,
						// and only sets the empty-view text.
						if (entries != null && entries.size() > 0) {
							
							if (isRefush) {
								pageNews.setEntries(entries);
							} else {
								pageNews.addAllEntries(entries);
							}
							
						} else {
							tvEmpty.setText(resp.getRespDesc());
						}
						adapter.notifyDataSetChanged();
						lvPtr.onRefreshComplete();
						int totalPage = resp.getTotalPage();
						int current = resp.getCurrentPage();
						// When current reaches total, pull-up is disabled; otherwise both
						// directions stay enabled.
						lvPtr.setMode(current >= totalPage ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
					} else {
						// A failed response ends the gesture but leaves the list, the cursor and
						// the pull mode unchanged.
						toast(resp.getRespDesc());
						lvPtr.onRefreshComplete();
					}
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
	
	private void bindNewsAdapter() {
		adapter = new GroupListAdapter<Bulletin>(pageNews.getEntries(), new ListViewCreator<Bulletin>() {

			@Override
			public View createView(final Bulletin entry, View convertView, int position) {
				// Each row is inflated fresh; convertView is never reused.
				convertView = getLayoutInflater().inflate(R.layout.adapter_news_item, null);
				TextView groupTime = (TextView) convertView.findViewById(R.id.tvBullentinGroup);
				TextView title = (TextView) convertView.findViewById(R.id.bulTitle);
				TextView storeName = (TextView) convertView.findViewById(R.id.bulStoreName);
				TextView bulContent = (TextView) convertView.findViewById(R.id.bulContent);
				TextView time = (TextView) convertView.findViewById(R.id.bulTime);

				// Only entries marked as group starts show the date header above them.
				if (entry.isGroup()) {
					groupTime.setVisibility(View.VISIBLE);
					groupTime.setText(entry.getGroupTime());
				} else {
					groupTime.setVisibility(View.GONE);
				}
				title.setText(entry.getTitle());

				// Store name is hidden whenever ServerConfig.STORE_TYPE is 1, and otherwise only
				// when the name is empty.
				if (ServerConfig.STORE_TYPE == 1 || StringUtil.isEmpty(entry.getStoreName())) {
					storeName.setVisibility(View.GONE);
				} else {
					storeName.setVisibility(View.VISIBLE);
					storeName.setText(entry.getStoreName());
				}

				bulContent.setText(entry.getContent());
				time.setText(entry.getDisplayTime());

				convertView.findViewById(R.id.llGoDetails).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(qisNewsAct.this, qisNewsDetailAct.class);
						// Key matches the one qisNewsDetailAct reads; no "where" extra is set, so
						// the detail screen skips its push handling.
						intent.putExtra("bulletinId", entry.getBulletinId());
						startActivity(intent);
					}
				});

				return convertView;
			}
		});
		lvPtr.setEmptyView(tvEmpty);
		lvPtr.setAdapter(adapter);
		lvPtr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadBulletinData(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadBulletinData(false);
			}
		});
	}

	private void setBarBack() {
		setBarBackOnClickListener(new View.OnClickListener() {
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

	/**
	 * 外部调用方法
	 */
	public static Intent createIntent() {
		Intent intent = new Intent(App.getCurrentActivity(), qisNewsAct.class);
		return intent;
	}
}

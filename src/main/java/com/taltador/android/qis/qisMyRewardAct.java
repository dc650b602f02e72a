/*
 * Shows the user's reward point balance and a paged log of point records, with a radio tab
 * choosing which kind of record is fetched. Every fetch goes through loadData, which asks the
 * rewards service for one page of 15 records of the type read from the checked tab, then refreshes
 * the balance from the response and either replaces or appends the list. reload resets the shared
 * page cursor before fetching, and refreshHistoryDate advances it; a failed append steps the
 * cursor back so the next pull-up asks for the same page again. refreshCompleted ends each pull
 * gesture and turns pull-up off once the last page is reached.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.rewards.R;
import com.taltador.android.qis.service.RewardsService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.RewardLogVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.List;

public class qisMyRewardAct extends AppActivity {

	private RadioGroup rgTabPts;
	private PullToRefreshListView lvPtr;
	private SimpleListAdapter<RewardLogVO> adapter;
	/**
	 * Service proxy is obtained once per activity instance and reused for every page request.
	 */
	private RewardsService service = RESTfulClient.getInstance().getClientProxy(RewardsService.class);

	/**
	 * Shared paging state: its entry list backs the adapter, and its page number is what loadData
	 * sends.
	 */
	private Page<RewardLogVO> page = new Page<RewardLogVO>();
	private TextView tvPoints, tvEmpty;
	
    private static final int TYPE_RECEIVE  = 1;//历史记录
    private static final int TYPE_USE      = 2;//可次记录
    
    /**
     * Last value computed by getType; it is only ever set to TYPE_RECEIVE or TYPE_USE.
     */
    private int type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_my_reward);
		initActionBar();
		initView();
	}

	private void initView() {
		this.tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		this.lvPtr=(PullToRefreshListView) findViewById(R.id.lvPtr);
		rgTabPts = (RadioGroup) findViewById(R.id.rgTabPts);
		rgTabPts.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Clearing first keeps rows of the previous tab out of view, and the adapter is
				// told of the change only when the list is in fact empty.
				page.getEntries().clear();
				reload();
				if (page.getEntries().size() == 0) {
					adapter.notifyDataSetChanged();
				}
			}
		});
		this.tvPoints=(TextView) findViewById(R.id.tvPointsValue);
		tvPoints.setText(SessionManager.getInstance(this).getPoints() + "");
		
		adapter=new SimpleListAdapter<RewardLogVO>(page.getEntries(), new ListViewCreator<RewardLogVO>() {
			@Override
			public View createView(RewardLogVO entry, View convertView,
					int position) {
				// A recycled row is reused as is; only a missing one is inflated.
				if(convertView==null)
					convertView=App.getLayoutInflater().inflate(R.layout.adapter_my_reward_item, null);
				TextView title=(TextView) convertView.findViewById(R.id.tvTitle);
				TextView time=(TextView) convertView.findViewById(R.id.tvTime);
				// Joins prefix, points and suffix with single spaces, e.g. prefix "Earned", 20 and
				// suffix "points" give "Earned 20 points".
				title.setText(entry.getPrefixDescription() + " "
						+ entry.getPoints() + " " + entry.getSuffixDescription());
				time.setText(entry.getDisplayTime());
				return convertView;
			}
		});
		
		lvPtr.setAdapter(adapter);
		lvPtr.setEmptyView(tvEmpty);
		lvPtr.setOnRefreshListener(
				new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {						
						reload();
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
						// Pull-up moves to the next page before fetching; loadData moves it back
						// if that fetch fails.
						refreshHistoryDate();					
					}
				}
		);		

	}
	
	private void reload(){
		page.firstPage(); 
		loadData(true);
	}
	
	private void refreshHistoryDate(){
		page.nextPage(); 
		loadData(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, including the first display after onCreate, so the
		// first page and the balance are fetched again each time.
		reload();
	}
	
	
	private void loadData(final boolean isFirst){
		showProgress("Loading data");
		// Page size is fixed at 15; the type comes from the tab checked at call time, not from the
		// stored field.
		addOperation(service.getMyRewardLogs(getType(),page.getPageNo(),15,new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						// For responses flagged by SsoCheckUtil.isLoginOtherPhone nothing below
						// runs, so list, cursor and pull state stay as they were.
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							Response resp = Response.parse(result);
							if (resp.isSuccess()) {
								try {
									// A missing or non-numeric points value lands in the empty
									// catch, leaving the saved and shown balance unchanged while
									// the list is still updated.
									int points = Integer.parseInt(resp.getParam("points").toString());
									SessionManager.getInstance(qisMyRewardAct.this).setPoints(points);
									SessionManager.getInstance(qisMyRewardAct.this).save(qisMyRewardAct.this);
									tvPoints.setText(points + "");
								} catch (Exception e) {
								}
								
								List<RewardLogVO> entries=RewardLogVO.parseAll(resp);
								// A first page replaces the list; later pages are appended.
								if (isFirst) {
									page.setEntries(entries);
								} else {
									page.addAllEntries(entries);
								}
								adapter.notifyDataSetChanged();
								if (page.getEntries().size() <= 0) {
									tvEmpty.setText(resp.getRespDesc());
								}
								int totalPage = resp.getTotalPage();
								int current = resp.getCurrentPage();
								boolean isMore = true;
								// More pages remain only while current is below total, e.g. page 2
								// of 3 keeps pull-up, page 3 of 3 turns it off.
								if (current >= totalPage) {
									isMore = false;
								}
								refreshCompleted(isMore);
							} else {
								// Undo the advance made by refreshHistoryDate so a retry asks for
								// the same page.
								if (!isFirst) {
									page.prevPage();
								}
								tvEmpty.setText(resp.getRespDesc());
								// After a failed append pull-up stays on for a retry; after a
								// failed first load only pull-down remains.
								refreshCompleted(!isFirst);
							}
						}
					}


					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						if (!isFirst) {
							page.prevPage();
						}
						App.toastNetworkError();
						refreshCompleted(!isFirst);
					}
				}));
	}
	
    private void refreshCompleted(boolean hasMore) {
        // Guards against a call before initView has found the list.
        if (lvPtr != null) {
            lvPtr.onRefreshComplete();
            // BOTH allows pull-down and pull-up; PULL_FROM_START allows only pull-down.
            lvPtr.setMode(hasMore ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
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
		finish();
	}
	
	// 外部调用方法
	public static Intent createIntent() {

		// The context comes from App.getCurrentActivity() rather than from the caller.
		Intent intent = new Intent(App.getCurrentActivity(), qisMyRewardAct.class);
		return intent;
	}
	
    private int getType(){
        // Looks the group up itself if called before initView has set the field.
        if (rgTabPts==null) rgTabPts = (RadioGroup)findViewById(R.id.rgTabPts);
        int crbId = rgTabPts.getCheckedRadioButtonId();
        if (crbId==R.id.rgPtsHis){
            type = TYPE_RECEIVE;
        }else if (crbId==R.id.rgPtsCvs){
            type = TYPE_USE;
        }else{
            // No checked button, or any other id, falls back to TYPE_USE.
            type = TYPE_USE;
        }
        return type;
    }	
	
}

/*
 * Fetches the list of social network entries once when the screen is created and shows each one as
 * a row with a logo and a name; tapping a row opens its URL in the app's URL screen. The adapter
 * reads the shared socialNetworkList field directly, so the load only replaces that field and
 * notifies the adapter. If the server reports a failure or returns an empty list, a toast is shown
 * and the screen closes.
 */
package com.taltador.android.qis;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.more.R;
import com.taltador.android.qis.service.MoreService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.SocialNetworkVO;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

public class qisSocialNetworkAct extends AppActivity {

	/**
	 * Created in initView, which onCreate runs before loadData, so the success callback can always
	 * notify it.
	 */
	private MyAdapter mAdapter;
	private ListView lvSocialNetwork;
	private List<SocialNetworkVO> socialNetworkList = new ArrayList<SocialNetworkVO>();
	private MoreService moreService = RESTfulClient.getInstance().getClientProxy(MoreService.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_social_network);
		initActionBar();
		initView();
		loadData();
	}

	private void initActionBar() {
		setBarBackOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}
	
	private void loadData() {
		showWaitingProgress();
        addOperation(moreService.getSocialNetwork(new AsyncCallback() {
            @Override
            public void success(final Object result, final Object cookie) {
                closeProgress();
                if (SsoCheckUtil.isLoginOtherPhone(result)) {
                    return;
                }
                final Response resp = Response.parse(result);
                if (resp.isSuccess()) {
                	// The list field is replaced rather than filled, which works because MyAdapter
                	// reads the field on every call.
                	socialNetworkList = SocialNetworkVO.parseList(resp);
                	if (null == socialNetworkList || socialNetworkList.size() <= 0) {
                		toast( resp.getRespDesc());
                		finish();
               		}
                	mAdapter.notifyDataSetChanged();
                } else {
                	toast( resp.getRespDesc());
                	finish();
                }
            }

            @Override
            public void error(final Exception ex, final Object cookie) {
                closeProgress();
                // On a network error the screen stays open with an empty list.
                App.toastNetworkNotAvailable();
            }
        }));
	}

	private void initView() {
		lvSocialNetwork = (ListView) findViewById(R.id.lvSocialNetwork);
		mAdapter = new MyAdapter();
		lvSocialNetwork.setAdapter(mAdapter);
	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}
	
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Guards against the null value the load also checks for, so an unset list draws zero
			// rows.
			return socialNetworkList != null ? socialNetworkList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the entry; rows look up their data in
			// socialNetworkList.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = App.getLayoutInflater().inflate(R.layout.adapter_social_network, null);
			}
			ImageView ivLogo = (ImageView) convertView
					.findViewById(R.id.ivLogo);
			TextView tvName = (TextView) convertView
					.findViewById(R.id.tvName);
			// Rows are recycled, so an entry without a logo URL must clear the image, or the
			// previous row's logo would still show.
			if (!StringUtil.isEmpty(socialNetworkList.get(position)
					.getLogoUrl())) {
				loadImage(socialNetworkList
						.get(position).getLogoUrl(), ivLogo);
				} else {
					ivLogo.setImageDrawable(null);
				}
			tvName.setText(socialNetworkList.get(position).getName());
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rows with an empty URL ignore taps; otherwise the name and URL are passed to
					// the URL screen.
					if (!StringUtil.isEmpty(socialNetworkList
							.get(position).getUrl())) {
						BaseNavigator.goToUrlActivity(socialNetworkList
								.get(position).getName(),socialNetworkList
								.get(position).getUrl());
					}
				}
			});
			return convertView;
		}

	}

}

/*
 * Lets the user pick a delivery address from a list fetched through AddressService, and hands the
 * choice back to the caller under EXTRA_DELIVERY_ADDRESS. onCreate seeds the current selection
 * from the address passed in, builds the bar, the list and the adapter, and then loads. Both
 * loadData and delete end in refreshSelected, which keeps selectIndex and curDeliveryAddressVO in
 * step with the list. The right bar button toggles an edit mode in which rows open the modify
 * screen and show delete buttons. Done and back set a result only when it differs from the address
 * passed in.
 */
package com.taltador.android.qis.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.service.AddressService;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.DeliveryAddressVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

public class qisDeliveryAddressAct extends AppActivity {
	/**
	 * Key for both the incoming address and the returned result.
	 */
	public static final String EXTRA_DELIVERY_ADDRESS = "deliveryAddressVO";
	private View linNewDeliveryAddress;
	private PullToRefreshListView lvPtr;
	private SimpleListAdapter<DeliveryAddressVO> adapter;
	private boolean isEdit = false;
	/**
	 * -1 means nothing is selected; otherwise an index into deliveryAddressList for the row
	 * holding curDeliveryAddressVO.
	 */
	private int selectIndex = -1;
	private DeliveryAddressVO curDeliveryAddressVO;
	/**
	 * Address the caller passed in; the baseline Done and back compare against before setting a
	 * result.
	 */
	private DeliveryAddressVO lastDeliveryAddressVO;

	/**
	 * Shared with the adapter and refilled in place, so the adapter keeps the same list reference.
	 */
	private List<DeliveryAddressVO> deliveryAddressList = new ArrayList<>();
	private AddressService rewardsService = RESTfulClient.getInstance()
			.getClientProxy(AddressService.class);
	/**
	 * Only a first load that returns no addresses opens the new-address screen; cleared after any
	 * outcome, success or error.
	 */
	private boolean isFirst = true;
	/**
	 * The default-address fallback in refreshSelected runs at most once, so a selection the user
	 * cleared is not restored to the default on a later reload.
	 */
	private boolean hadSetSelect = false;
	// True once a list has come back, so back can tell a deleted address from one not loaded.
	private boolean listLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_delivery_address);
		lastDeliveryAddressVO = (DeliveryAddressVO) getIntent()
				.getSerializableExtra(EXTRA_DELIVERY_ADDRESS);
		// With no address passed in, refreshSelected falls back to the list's default entry.
		if (lastDeliveryAddressVO == null) {
			curDeliveryAddressVO = null;
		} else {
			curDeliveryAddressVO = DeliveryAddressVO
					.copyAddress(lastDeliveryAddressVO);
		}
		// initView must run before initAdapter, because the footer is added to the list before the
		// adapter is set on it; loadData comes last because its callback uses the adapter.
		initActionBar();
		initView();
		initAdapter();
		loadData();
	}

	private void initActionBar() {
		setBarHomeOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Redrawing the rows shows or hides the delete buttons and switches row taps
				// between editing and selecting.
				isEdit = !isEdit;
				setRightBarText(isEdit ? R.string.btnCancel : R.string.btnEdit);
				adapter.notifyDataSetChanged();
			}
		});
		setBarBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}

	@Override
	protected void backKeyCallBack() {
		// Only when a previous address was passed in and the list has loaded is a result reported.
		// If its id is gone from the list, the result carries null; if it was edited, the result
		// carries the fresh entry. If it is unchanged, no result is set.
		if (lastDeliveryAddressVO != null && listLoaded) {
			// Matches by addressId. For example, if id 7 was passed in and the list holds ids 5
			// and 7, sameIdVO becomes the fresh entry for id 7.
			DeliveryAddressVO sameIdVO = null;
			if (deliveryAddressList != null && deliveryAddressList.size() > 0) {
				for (int i = 0; i < deliveryAddressList.size(); i++) {
					DeliveryAddressVO davo = deliveryAddressList.get(i);
					if (davo.getAddressId().equals(
							lastDeliveryAddressVO.getAddressId())) {
						sameIdVO = davo;
						break;
					}
				}
			}
			if (sameIdVO == null
					|| !DeliveryAddressVO.isSameAddress(sameIdVO,
							lastDeliveryAddressVO)) {
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DELIVERY_ADDRESS, sameIdVO);
				setResult(Activity.RESULT_OK, intent);
			}
		}
		// Finishes whether or not a result was set.
		finish();
	}

	private void initView() {
		lvPtr = (PullToRefreshListView) findViewById(R.id.lvPtr);
		linNewDeliveryAddress = App.getLayoutInflater().inflate(
				R.layout.item_add_delivery_address, null);
		// The footer scrolls as the last row and opens the new-address screen.
		lvPtr.getRefreshableView().addFooterView(linNewDeliveryAddress);
		linNewDeliveryAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ResourceNavigator.gotoNewDeliveryAddressAct();
			}
		});
		findViewById(R.id.btnDone).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both an in-range index and a non-null address are needed. After the
						// selected row is deleted, refreshSelected leaves -1 and null, so Done
						// shows a prompt instead of finishing.
						if (selectIndex >= 0
								&& selectIndex < deliveryAddressList.size()
								&& curDeliveryAddressVO != null) {
							// 有选中地址
							if (lastDeliveryAddressVO == null
									|| !DeliveryAddressVO.isSameAddress(
											lastDeliveryAddressVO,
											curDeliveryAddressVO)) {
								Intent intent = new Intent();
								intent.putExtra(EXTRA_DELIVERY_ADDRESS,
										curDeliveryAddressVO);
								setResult(Activity.RESULT_OK, intent);
							}
							finish();
						} else {
							// 未选中地址，弹出提示
							if (deliveryAddressList.size() <= 0) {
								toast("Please create a delivery address!");
							} else {
								toast("Please choose one!");
							}
						}
					}
				});
	}

	private void initAdapter() {
		adapter = new SimpleListAdapter<DeliveryAddressVO>(
				deliveryAddressList, new ListViewCreator<DeliveryAddressVO>() {
					@Override
					public View createView(final DeliveryAddressVO entry,
							View convertView, final int position) {

						// Recycled rows keep their old views, so every visible state and listener
						// below is set again on each bind.
						if (convertView == null) {
							convertView = App.getLayoutInflater().inflate(
									R.layout.adapter_delivery_address, null);
						}

						TextView tvName = (TextView) convertView
								.findViewById(R.id.tvName);
						TextView tvPhone = (TextView) convertView
								.findViewById(R.id.tvPhone);
						TextView tvAddress = (TextView) convertView
								.findViewById(R.id.tvAddress);
						ImageView ivDefault = (ImageView) convertView
								.findViewById(R.id.ivDefault);
						ImageView ivSelect = (ImageView) convertView
								.findViewById(R.id.ivSelect);
						View layout = convertView.findViewById(R.id.layout);
						ImageView btnDelete = (ImageView) convertView
								.findViewById(R.id.btnDelete);

						tvName.setText(entry.getFirstName());
						tvPhone.setText(entry.getPhone());
						// Fills the tvStoreAddress format with address, city, state and zip code,
						// in that order.
						tvAddress.setText(getString(R.string.tvStoreAddress,
								entry.getAddress(), entry.getCity(),
								entry.getState(), entry.getZipCode()));

						ivDefault
								.setVisibility(entry.isDefault() ? View.VISIBLE
										: View.GONE);

						// Only the row at selectIndex gets the highlight colour and check mark.
						if (selectIndex == position) {
							layout.setBackgroundColor(getApplicationContext()
									.getResources().getColor(
											R.color.system_listview_line_bg));
							ivSelect.setVisibility(View.VISIBLE);
						} else {
							layout.setBackgroundResource(R.drawable.btnd_common_item);
							ivSelect.setVisibility(View.GONE);
						}

						if (isEdit) {
							btnDelete.setVisibility(View.VISIBLE);
						} else {
							btnDelete.setVisibility(View.GONE);
						}

						// Set on every bind so the click captures this row's position and entry,
						// not those of the row the view last showed.
						btnDelete.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								App.buildSweetDialog()
										.setTitleText(
												getString(R.string.titleDeliveryAddress))
										.setContentText(
												getString(R.string.alertdeleteitem))
										.setCancelText(getString(R.string.btnNo))
										.showCancelButton(true)
										.setConfirmText(getString(R.string.btnYes))
										.setConfirmClickListener(
												new SweetAlertDialog.OnSweetClickListener() {
													@Override
													public void onClick(
															SweetAlertDialog sweetAlertDialog) {
														// Passes the position from bind time; delete removes
														// that index once the server confirms.
														delete(position,
																entry.getAddressId());
													}
												}).show();
							}
						});

						convertView
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (isEdit) {
											ResourceNavigator
													.gotoModifyDeliveryAddressAct(entry);
										} else {
											// Tapping the selected row again clears the selection;
											// tapping any other row moves the selection to that
											// entry.
											if (selectIndex >= 0
													&& selectIndex == position) {
												// 再次点击取消
												if (selectIndex == position) {
													selectIndex = -1;
													curDeliveryAddressVO = null;
													adapter.notifyDataSetChanged();
												}
											} else {
												selectIndex = position;
												curDeliveryAddressVO = entry;
												adapter.notifyDataSetChanged();
											}
										}
									}
								});
						return convertView;
					}
				});

		lvPtr.setAdapter(adapter);
		// Both directions reload the whole list; refreshCompleted limits the mode to pull-down.
		lvPtr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadData();
			}
		});
	}

	private void delete(final int position, String addressId) {
		showWaitingProgress();
		addOperation(rewardsService.delDeliveryAddress(addressId,
				new AsyncCallback() {
					@Override
					public void success(Object result, Object userData) {
						closeProgress();
						// When SsoCheckUtil reports a login on another phone, the callback returns
						// without touching the list.
						if (SsoCheckUtil.isLoginOtherPhone(result)) {
							return;
						}
						Response res = Response.parse(result);
						if (res.isSuccess()) {
							// Removes the row locally instead of reloading; refreshSelected then
							// finds the current address by id again. For example, with index 3
							// selected, deleting row 1 moves the selection to index 2.
							deliveryAddressList.remove(position);
							refreshSelected(); // 删除后刷新选中条
							adapter.notifyDataSetChanged();
						} else {
							toast(res.getRespDesc());
						}
					}

					@Override
					public void error(Exception ex, Object userData) {
						closeProgress();
						// On a network error the list and selection are left as they were.
						App.toastNetworkNotAvailable();
					}
				}));
	}

	/**
	 * Maps curDeliveryAddressVO to an index by addressId and replaces it with the list's own
	 * object, so it carries the latest server data. With no current address, it picks the first
	 * default entry, and only once. On an empty list selectIndex becomes -1 but
	 * curDeliveryAddressVO is kept.
	 */
	private void refreshSelected() {
		selectIndex = -1;
		if (deliveryAddressList != null && deliveryAddressList.size() > 0) {
			if (curDeliveryAddressVO != null) {
				for (int i = 0; i < deliveryAddressList.size(); i++) {
					DeliveryAddressVO davo = deliveryAddressList.get(i);
					if (curDeliveryAddressVO.getAddressId().equals(
							davo.getAddressId())) {
						selectIndex = i;
						curDeliveryAddressVO = davo;
						break;
					}
				}
			} else {
				if (!hadSetSelect) { // 未曾赋值（入口只赋值一次，不更改）
					hadSetSelect = true;
					for (int i = 0; i < deliveryAddressList.size(); i++) {
						DeliveryAddressVO davo = deliveryAddressList.get(i);
						if (davo.isDefault()) {
							selectIndex = i;
							curDeliveryAddressVO = davo;
							break;
						}
					}
				}
			}
			// Clears the current address when no row matched. For example, if its id is no longer
			// in the list, the index stays -1 and the address is nulled.
			if (selectIndex < 0 || selectIndex >= deliveryAddressList.size()) {
				selectIndex = -1;
				curDeliveryAddressVO = null;
			}
		}
	}

	private void loadData() {
		showProgress("Loading data");
		addOperation(rewardsService.getDeliveryAddressList(new AsyncCallback() {
			@Override
			public void success(Object result, Object userData) {
				closeProgress();
				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}
				Response response = Response.parse(result);
				if (response.isSuccess()) {
					List<DeliveryAddressVO> events = DeliveryAddressVO
							.parseList(response);
					// Cleared and refilled in place rather than reassigned, because the adapter
					// holds this list.
					deliveryAddressList.clear();
					deliveryAddressList.addAll(events);
					// Allows backKeyCallBack to report a deleted or changed address from now on.
					listLoaded = true;
					refreshSelected();
					adapter.notifyDataSetChanged();
					// With no addresses, shows the server's message; on the first load it also
					// opens the new-address screen after 1000 ms.
					if (events == null || events.size() <= 0) {
						toast(response.getRespDesc());
						if (isFirst) {
							Handler h = new Handler();
							h.postDelayed(new Runnable() {
								@Override
								public void run() {
									ResourceNavigator
											.gotoNewDeliveryAddressAct();
								}
							}, 1000);
						}
					}
				} else {
					toast(response.getRespDesc());
				}
				// Any later empty load only shows the message.
				isFirst = false;
				// Always passes false, so after each load only pull-down stays enabled.
				refreshCompleted(false);
			}

			@Override
			public void error(Exception ex, Object userData) {
				closeProgress();
				isFirst = false;
				App.toastNetworkError();
				refreshCompleted(false);
			}
		}));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void refreshCompleted(boolean hasMore) {
		if (lvPtr != null) {
			lvPtr.onRefreshComplete();
			lvPtr.setMode(hasMore ? PullToRefreshBase.Mode.BOTH
					: PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child screen returned OK: leave edit mode, reset the bar text and reload so that
		// refreshSelected matches the selection again.
		if (resultCode == Activity.RESULT_OK) {
			isEdit = false;
			setRightBarText(R.string.btnEdit);
			loadData();
		}
	}

	/**
	 * Builds the launching intent from App.getCurrentActivity() with the current address as the
	 * extra; the caller reads the same key from the result.
	 */
	public static Intent creaIntent(DeliveryAddressVO deliveryAddressVO) {
		Intent intent = new Intent(App.getCurrentActivity(),
				qisDeliveryAddressAct.class);
		intent.putExtra(EXTRA_DELIVERY_ADDRESS, deliveryAddressVO);
		return intent;
	}

}

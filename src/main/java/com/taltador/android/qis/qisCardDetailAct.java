/*
 * Shows a loyalty card as a grid of stamp cells filled from the user's points, together with the
 * loyalty phone number. onCreate calls initView to bind views, decode the lit and dark cell images
 * and attach the adapter; it then calls loadData, which uses the intent's favoriteId or looks one
 * up through getUserQrcode before loadCardDetailData fetches the card. Last, initData wires the
 * listeners and shows the phone. Pulling to refresh posts REF_MSG to the handler, which runs
 * loadData again. Editing the phone sends the session user's other stored profile fields back
 * unchanged through modifyUser, then updates the session and redraws the phone line.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltador.android.qis.app.AccessToken;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.loyalty.R;
import com.taltador.android.qis.service.LoyaltyService;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.CardDetailVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshScrollView;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.utils.ImageUtils;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.view.MeasuredGridView;
import com.taltador.utils.StringTools;

import java.io.IOException;
import java.io.InputStream;

import net.minidev.json.JSONObject;

public class qisCardDetailAct extends AppActivity {

	
	private MeasuredGridView gvCardPoints;
	private MyAdapter adapter;

	
	/**
	 * Null until the first card detail response arrives; the adapter and the handler both check
	 * for that.
	 */
	private CardDetailVO mCardDetailVO;
	
	private static final int POINT = 10;
	
	/**
	 * The full lit image, which the adapter draws whole or cut to a partial sector.
	 */
	private Bitmap pointLightBitmap;
	private Bitmap cropCardPointDark;
	
	
	private LoyaltyService mLoyaltyService = RESTfulClient.getInstance().getClientProxy(LoyaltyService.class);

	/**
	 * Set from the intent extra, or from the QR lookup when that extra is empty.
	 */
	private String favoriteId;
	
	private TextView tvPoints, tvTip;
	private Button btnPointsHistory;
	
	private PullToRefreshScrollView svPtr;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_card_detail);
		
		initView();
		
		loadData();
		
		initData();
	}
	

	private static final int SEAL_MSG = 1;
	/**
	 * REF_MSG is posted by the pull-to-refresh listener so that the reload runs through the
	 * handler.
	 */
	private static final int REF_MSG = 2;
	
	private void initView() {
		gvCardPoints = (MeasuredGridView)findViewById(R.id.gvCardPoints);
		
		tvPoints = (TextView)findViewById(R.id.tvPoints);
		
		TextView tvTotalPoints = (TextView)findViewById(R.id.tvTotalPoints);
		tvTotalPoints.setText(StringUtil.replaceAppName(this, 
				R.string.txtTotalPoints, 
				ServerConfig.getBrandsParamValue(this, "LOYALTYTIP")));
		
		tvTip = (TextView)findViewById(R.id.tvTip);
		
		btnPointsHistory = (Button)findViewById(R.id.btnPointsHistory);
		btnPointsHistory.setText(StringUtil.replaceAppName(this, 
				R.string.txtPointsHistory, 
				ServerConfig.getBrandsParamValue(this, "LOYALTYTIP")));
		
		// Each raw resource stream is closed right after decoding; closeQuietly swallows any
		// IOException from close.
		InputStream is = getResources().openRawResource(R.drawable.loyalty_card_on);
        pointLightBitmap = BitmapFactory.decodeStream(is);
        closeQuietly(is);
        InputStream isDark = getResources().openRawResource(R.drawable.loyalty_card_off);
        Bitmap pointDarkBitmap = BitmapFactory.decodeStream(isDark);
        closeQuietly(isDark);
        // The dark image is cut with start 270 and sweep 360, the same start angle the adapter
        // uses for partial lit cells, so every dark cell is drawn as a full sector.
        cropCardPointDark = ImageUtils.toSectorBitmap(pointDarkBitmap, 270, 360);
        
        svPtr = (PullToRefreshScrollView)findViewById(R.id.svPtr);
        
        // The adapter is attached before any data exists; getCount returns 0 until mCardDetailVO
        // holds a positive per-card value.
        adapter = new MyAdapter();
        gvCardPoints.setAdapter(adapter);
        
        
        tvPhone = (TextView) findViewById(R.id.tvPhone);
        btnEditPhone = (Button) findViewById(R.id.btnEditPhone);
        
        setBarHomeOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(qisLoyaltyAct.createIntent());
			}
		});
        
        setBarRightOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The help page URL is built by appending the current access token to the default
				// client URL and the loyalty help path.
				String help_url = ServerConfig.CLIENT_DEFAULT_URL + ServerConfig.REQUEST_LOYALTY_HELP + AccessToken.getToken();
    			BaseNavigator.goToUrlActivity("Help", help_url);

			}
		});
	}

	
	private static void closeQuietly(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
		}
	}

	private void initData() {
		
		setBarBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
		
		svPtr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>(){

			@Override
			public void onRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				// The reload goes through the handler rather than calling loadData from the
				// listener.
				h.sendEmptyMessage(REF_MSG);
			}
			
		});
		
		btnPointsHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(qisCardDetailAct.this, qisMyLoyaltyAct.class);
				startActivity(intent);
			}
		});
		
		btnEditPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final SweetAlertDialog dialog = new SweetAlertDialog(qisCardDetailAct.this, 6, 3, 10);
				dialog.setTitleText("Set Loyalty Phone Number");
				dialog.setCancelText(getString(R.string.btnCancel)).showCancelButton(true);
				// Automatic dismissal is turned off so an invalid number keeps the dialog open for
				// correction; the listener dismisses it itself after a valid save.
				dialog.setConfirmClickWithDismiss(false);
				dialog.setConfirmText(getString(R.string.btnDone)).
					setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						String phone = sweetAlertDialog.getContentEditText();
						
						// an empty number is accepted; otherwise it must be a 10-digit phone number
						if (!StringUtil.isEmpty(phone)
								&& !(StringTools.isPhoneNumber(phone) && phone
										.length() == 10)) {
							// The dialog stays open after this toast because the method returns
							// before dismiss.
							toastShort(getString(R.string.alertPhoneNumber10));
							return;
						}
						// An empty entry passes the check and is sent as an empty phone number.
						savePhone(phone);
						sweetAlertDialog.dismiss();
						
					}
				});
				dialog.show();
			}
		});
		
		// The grid only displays stamps, so its cells are made unclickable.
		gvCardPoints.setClickable(false);
		gvCardPoints.setEnabled(false);
		
		initPhone();
	}
	
	/**
	 * Every other profile field is re-sent from the session so that only the phone changes on the
	 * server; passing false means no RESULT_OK is set afterwards.
	 */
	private void savePhone(String phone) {
		modifyUser(
				SessionManager.getInstance(qisCardDetailAct.this).getFirstName(), 
				SessionManager.getInstance(qisCardDetailAct.this).getLastName(), 
				SessionManager.getInstance(qisCardDetailAct.this).getZipcode(), 
				phone, 
				SessionManager.getInstance(qisCardDetailAct.this).getGender(), 
				SessionManager.getInstance(qisCardDetailAct.this).getBirthDate(), 
				false);
	}
	
	private Button btnEditPhone;
	private TextView tvPhone;
	
    private UserService userService = RESTfulClient.getInstance().getClientProxy(UserService.class);
    private void modifyUser(final String firstName, final String lastName, final String zipcode, final String phone, 
			final String gender, final String birthDate, final boolean needReloadSmsAuth) {
		showProgress("Editing");
		
		addOperation(userService.modifyUser(SessionManager.getInstance(qisCardDetailAct.this).getUserId(), 
				firstName, lastName,
				zipcode, phone, gender,
				birthDate, new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if(SsoCheckUtil.isLoginOtherPhone(result)){
							return;
						}
						Response response = Response.parse(result);
						if (response.isSuccess()) {
							// The session user is updated with the values just sent and
							// re-initialised, which lets initPhone read the new number; when there
							// is no session user, initPhone still runs but shows the old state.
							UserVO user = SessionManager.getInstance(qisCardDetailAct.this).getUser();
							if (user != null) {
								user.setFirstName(firstName);
								user.setLastName(lastName);
								user.setPhone(phone);
								user.setZipCode(zipcode);
								user.setGender(gender);
								user.setBirthDate(birthDate);
								SessionManager.getInstance(qisCardDetailAct.this).init(user, (qisCardDetailAct.this));
								toast(response.getRespDesc());
								// RESULT_OK is set only on request, and savePhone always passes
								// false.
								if (needReloadSmsAuth) {
									setResult(RESULT_OK);
								}
							}
							initPhone();
						} else {
							toast(response.getRespDesc());
						}
					}
					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						App.toastNetworkError();
					}
				}));
	}
	
	/**
	 * The edit button appears only when no phone is stored, so a number that is already set cannot
	 * be changed from this screen.
	 */
	private void initPhone() {
		String phone = SessionManager.getInstance(this).getPhone();
		
		if (!StringUtil.isEmpty(phone)) {
			tvPhone.setText("Your Loyalty Phone Number:" + StringUtil.foramtTelephone(phone));
			btnEditPhone.setVisibility(View.GONE);
		} else {
			tvPhone.setText("You have not associated phone number with your loyalty account.");
			btnEditPhone.setVisibility(View.VISIBLE);
		}
	}


	@Override
	protected void backKeyCallBack() {
		finish();
	}
	
	private void loadData() {
		showWaitingProgress();
		// favoriteId is read again from the intent on every load, so a refresh of a screen opened
		// without the extra repeats the QR lookup.
		favoriteId = getIntent().getStringExtra("favoriteId");
		if(StringUtil.isEmpty(favoriteId)){
			// no card given: look up the user's own card first
			addOperation(mLoyaltyService.getUserQrcode(
	    			new AsyncCallback(){

						@Override
						public void success(final Object result,
								Object id) {
							if(SsoCheckUtil.isLoginOtherPhone(result)){
								closeProgress();
								return;
							}
							JSONObject jObj = (JSONObject)result;
							
							// A respCode of "0" means the user's own card was found; its
							// favoriteId then feeds the detail request.
							if(qisLoyaltyAct.getStringValue("respCode", jObj).equals("0")){
								favoriteId = qisLoyaltyAct.getStringValue("favoriteId", jObj);
								// The progress indicator stays open here and is closed by the
								// detail callback.
								loadCardDetailData();
							} else {
								closeProgress();
								svPtr.onRefreshComplete();
							}
						}

						@Override
						public void error(
								Exception ex,
								Object id) {
							closeProgress();
							svPtr.onRefreshComplete();
							App.toastNetworkError();
						}
	    	
	    		}
	    	));
		}else{
			loadCardDetailData();
		}
	}
	
	private void loadCardDetailData(){
		addOperation(mLoyaltyService.getUserCardDetail(favoriteId, new AsyncCallback() {
	
			@Override
			public void success(Object result, Object id) {
				closeProgress();
				if(SsoCheckUtil.isLoginOtherPhone(result)){
					return;
				}
				mCardDetailVO = CardDetailVO.parseVO(result);
				// Only the success branch notifies the adapter; the failure branch resets the
				// point and tip texts but leaves the grid with the cells it last drew.
				if (mCardDetailVO.isSuccess()) {
					
					adapter.notifyDataSetChanged();
					tvPoints.setText(mCardDetailVO.getPoint() + "");
					tvTip.setText(mCardDetailVO.getTip());
					
				} else {
					tvPoints.setText("0");
					tvTip.setText("");
				}
				
				// The pull-to-refresh spinner is stopped once the detail response has been
				// handled, whether or not it reports success.
				svPtr.onRefreshComplete();
			}
	
			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				App.toastNetworkError();
				
				svPtr.onRefreshComplete();
			}
		}));
	}

	
	/**
	 * The handler is created along with the activity, so its messages run on the main thread,
	 * where views may be changed.
	 */
	private Handler h = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SEAL_MSG:
				if(mCardDetailVO != null){
					tvTip.setText(mCardDetailVO.getTip());
				}
				break;
			case REF_MSG:
				loadData();
				break;
			default:
				break;
			}
		};
	};
	
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			if(mCardDetailVO != null && mCardDetailVO.getPerCardPoint() > 0){
				// This is the ceiling of maxCardPoint divided by perCardPoint: a max of 10 with 3
				// per card gives (9)/3+1 = 4 cells, and a max of 9 gives 8/3+1 = 3; the guard
				// above avoids division by zero.
				return (mCardDetailVO.getMaxCardPoint() - 1)/mCardDetailVO.getPerCardPoint()+1;
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			// A new view is inflated on every call, and convertView is not reused.
			View view = App.getLayoutInflater().inflate(R.layout.adapter_card_points, null);
			ImageView ivCardPointLight = (ImageView)view.findViewById(R.id.ivCardPointLight);
			ImageView ivCardPointDark = (ImageView)view.findViewById(R.id.ivCardPointDark);
			ivCardPointDark.setImageBitmap(cropCardPointDark);
			if(mCardDetailVO == null || mCardDetailVO.getPerCardPoint() <= 0){
				ivCardPointLight.setVisibility(View.GONE);
			} else {
				
				int maxCardPoint = mCardDetailVO.getMaxCardPoint();
				int perCardPoint = mCardDetailVO.getPerCardPoint();
				
				int point = mCardDetailVO.getPoint();
				// each cell is full, empty, or a partial sector proportional to the points inside it
				if (point < position * perCardPoint) {
					ivCardPointLight.setVisibility(View.GONE);
				} else if (point >= (position + 1) * perCardPoint) {
					ivCardPointLight.setVisibility(View.VISIBLE);
					ivCardPointLight.setImageBitmap(pointLightBitmap);
				} else {
					int offset = point - position * perCardPoint;
					float sweep = offset * 360.0f / perCardPoint;
					ivCardPointLight.setVisibility(View.VISIBLE);
					// A new sector bitmap is built for each partial cell every time that cell is
					// drawn.
					Bitmap mb = ImageUtils.toSectorBitmap(pointLightBitmap, 270, sweep);
					ivCardPointLight.setImageBitmap(mb);
				}
				
				
			} 
			return view;
		}	
	}


	public static Intent createIntent(String favoriteId) {
		Intent intent = new Intent(App.getCurrentActivity(), qisCardDetailAct.class);
		// A null or empty favoriteId makes loadData look up the user's own card through the QR
		// request.
		intent.putExtra("favoriteId", favoriteId);
		return intent;
	}
}

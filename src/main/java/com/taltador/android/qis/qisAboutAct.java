/*
 * Shows an about screen by fetching about-us data through MoreService, filling the description and
 * contact fields, and turning taps on phone, email, website and address into dial, mail, browser
 * and map intents. onCreate binds the views before loadData starts the request, so the async
 * callback always has views to write into. initData copies mAboutVO into the views and runs again
 * from onResume, doing nothing until a response has been parsed into that field. onClick ignores
 * every tap while mAboutVO is still null.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.more.R;
import com.taltador.android.qis.service.MoreService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.AboutVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.utils.SystemUtils;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

public class qisAboutAct extends AppActivity implements View.OnClickListener{
	
	private TextView tvDescription, tvContactPhone, tvContactEmail, tvContactWebsite, tvContactAddress;
	
	private TextView tvVersion;
	
	/**
	 * The REST proxy is built when the field is initialised, before onCreate runs.
	 */
	private MoreService moreService = RESTfulClient.getInstance().getClientProxy(
			MoreService.class);
	private AboutVO mAboutVO;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_about);
		
		initView();
		
		loadData();
	}
	
	private void loadData(){
		showWaitingProgress();
		addOperation(moreService.getAboutUs(new AsyncCallback(){

			@Override
			public void success(Object result, Object id) {
				closeProgress();
				// When the result signals a login on another phone, the method returns after
				// closing the progress, so mAboutVO keeps its earlier value and the views stay as
				// they were.
				if(SsoCheckUtil.isLoginOtherPhone(result)){
					return;
				}
				// The parsed value is kept even when the response reports failure, so onResume and
				// later taps work from it.
				mAboutVO = AboutVO.parseVO(result);
				if(mAboutVO.isSuccess()){
					initData();					
				}else{
					toast(mAboutVO.getRespDesc());
				}
			}

			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				App.toastNetworkNotAvailable();
			}
			
		}));
	}
	
	/**
	 * The divider is shown or hidden together with the website field in initData.
	 */
	private View viewLine;
		
	private void initView(){
	
		
		tvDescription = (TextView)findViewById(R.id.tvDescription);
		tvContactPhone = (TextView) findViewById(R.id.tvContactPhone);
		tvContactEmail = (TextView) findViewById(R.id.tvContactEmail);
		tvContactWebsite = (TextView) findViewById(R.id.tvContactWebsite);
		tvContactAddress = (TextView) findViewById(R.id.tvContactAddress);
		tvVersion = (TextView) findViewById(R.id.tvVersion);
		
		
		tvContactPhone.setOnClickListener(this);
		tvContactEmail.setOnClickListener(this);
		tvContactWebsite.setOnClickListener(this);
		tvContactAddress.setOnClickListener(this);
		
		tvVersion.setText(SystemUtils.getAppVersionName(this));
		
		setBarBackOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
		
		viewLine = findViewById(R.id.viewLine);
	}

	private void initData(){
		if(mAboutVO != null){
			tvDescription.setText(mAboutVO.getDescription());
			tvContactPhone.setText(mAboutVO.getContactPone());
			tvContactEmail.setText(mAboutVO.getContactEmail());
			tvContactWebsite.setText(mAboutVO.getContactWebsite());
			tvContactAddress.setText(mAboutVO.getContactAddress());
			
			// An empty website hides both the divider and the website row, so no blank link is
			// left to tap.
			if(StringUtil.isEmpty(mAboutVO.getContactWebsite())){
				viewLine.setVisibility(View.GONE);
				tvContactWebsite.setVisibility(View.GONE);
			}else{
				viewLine.setVisibility(View.VISIBLE);
				tvContactWebsite.setVisibility(View.VISIBLE);
			}
			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, before the request returns; at that point
		// mAboutVO is null and this call changes nothing.
		initData();
	}
	
	

	@Override
	public void onClick(View v) {
		if(mAboutVO != null){
		if(v.getId() == R.id.tvContactPhone){
			// call
			askCallDialog();
		}else if(v.getId() == R.id.tvContactEmail){
			// email
			sendMail(mAboutVO.getContactEmail());
		}else if(v.getId() == R.id.tvContactWebsite){
			// website: try the default viewer, then the stock browser, then the in-app page
			String link = mAboutVO.getContactWebsite();
			if (!StringUtil.isEmpty(link) && !link.startsWith("http")){
				link = "http://" + link;
			}
			
			try{
				Uri uri = Uri.parse(link);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			
			}catch (Exception e) {
				// The second attempt names the stock browser activity directly; if that also
				// throws, the link opens in the in-app URL screen, titled with the app name.
				try{
					Uri uri = Uri.parse(link);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					i.setClassName("com.android.browser","com.android.browser.BrowserActivity");
					startActivity(i);
				}catch (Exception e1) {
					BaseNavigator.goToUrlActivity(getString(R.string.app_name), link);
				}
			}
		} else if (v.getId() == R.id.tvContactAddress) {
			
			// map
			String cityname = "";
			String location = mAboutVO.getContactAddress();
			// The address is the geo query text, and the 0,0 coordinates
			// let the map app resolve the location from the query text.
			String url = String.format("geo:0,0?q=%s", cityname + location);
			Uri uri = Uri.parse(url);
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
			uri), "Locating Map"));
		}
		
		}
	}
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in, and it fires only after the user
	 * confirms in the dialog.
	 */
	protected void askCallDialog() {
		App.buildSweetDialog().setContentText(mAboutVO.getContactPone()).
		   setCancelText("Cancel").showCancelButton(true).setConfirmText("Call").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+mAboutVO.getContactPone()));
				startActivity(intent);
			}
		}
		).show();
		
	}
	
	public void sendMail(String mail){
				
		try {
			Intent intent = new Intent();
			// The message/rfc822 type limits the chooser to apps that handle mail; any failure is
			// logged and nothing is shown to the user.
			intent.setType("message/rfc822");
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mail });
			intent.putExtra(Intent.EXTRA_SUBJECT, "");

			startActivity(Intent.createChooser(intent, "Sending  mail..."));
		} catch (Exception e) {
			logError( "Send Error:", e);
		}
	}


	@Override
	protected void backKeyCallBack() {
		finish();
	}

	public static Intent createIntent() {
		// The current activity is used as the context, so this is called from whichever screen is
		// in front.
		Intent intent = new Intent(App.getCurrentActivity(), qisAboutAct.class);
		return intent;
	}
	
	
}

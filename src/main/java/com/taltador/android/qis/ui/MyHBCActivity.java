/*
 * Shows the signed-in user's HBC details. A UserService request fetches a list of HbcVO entries,
 * and initDataView spreads them over the screen. The entry with type 1 fills the user's own name,
 * phone, zip code and birth date, and every other entry becomes an inflated family-member row
 * inside linFamilyMember. onCreate must set the layout and bind the views before loadData, because
 * the asynchronous callback writes straight into those views. The bar's back button finishes the
 * activity, and its home button opens a web view titled "How It Works".
 */
package com.taltador.android.qis.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.vo.HbcVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.util.List;

/**
 * My HBC Activity
 */
public class MyHBCActivity extends AbsLoginActivity {
	
	private UserService userService;
	/**
	 * Holds the list from the last successful response and stays null until one arrives;
	 * initDataView treats null the same as an empty list.
	 */
	private List<HbcVO> hbcList;
	private TextView tvName;
	private TextView tvMobilePhone;
	private TextView tvZipCode;
	private TextView tvYourBirthDate;
	private TextView tvFamilyMembers;
	private LinearLayout linFamilyMember;

	public MyHBCActivity() {
		// The service proxy is built in the constructor, so it already exists when onCreate calls
		// loadData.
		userService = RESTfulClient.getInstance().getClientProxy(UserService.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_my_hbc);
		
		initView();
		// Must follow initView, because the success callback writes to tvName and the other views
		// bound there.
		loadData();
	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}

	private void initView() {
		setBarBackOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	 	setRightBarDrawable(R.drawable.navi_helper);
		setBarHomeOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page content is the brand parameter HELP_TEXT_OF_HBC, read from ServerConfig
				// each time the button is tapped.
				BaseNavigator.goToWebViewActivity("How It Works", 
						ServerConfig.getBrandsParamValue(MyHBCActivity.this, "HELP_TEXT_OF_HBC"));
			}
		});
		tvName = (TextView)findViewById(R.id.tvName);
		tvMobilePhone = (TextView)findViewById(R.id.tvMobilePhone);
		tvZipCode = (TextView)findViewById(R.id.tvZipCode);
		tvYourBirthDate = (TextView)findViewById(R.id.tvYourBirthDate);
		tvFamilyMembers = (TextView)findViewById(R.id.tvFamilyMembers);
		linFamilyMember = (LinearLayout)findViewById(R.id.linFamilyMember);
	}
	
	private void loadData() {
		showWaitingProgress();
		// The request's handle is passed to addOperation. Both callbacks close the progress shown
		// above. A Response that is not a success shows its description, and a thrown error shows
		// the general network message instead.
		addOperation(userService.getHbcList(new AsyncCallback() {

			@Override
			public void success(Object result, Object id) {
				closeProgress();
				Response rp = Response.parse(result);
				if(rp.isSuccess()) {
					hbcList = HbcVO.parseList(rp.getResultBody());
					initDataView();
				} else {
					toast(rp.getRespDesc());
				}
			}

			@Override
			public void error(Exception ex, Object id) {
				closeProgress();
				App.toastNetworkError();
			}
		}));
	}
	
	private void initDataView() {
		// A missing or empty list leaves every view as it was, including the visibility of the
		// Family Members header.
		if(hbcList != null && hbcList.size() > 0) {
			// 清除之前所有加载的家庭成员
			linFamilyMember.removeAllViews();
			
			// 家庭成员索引，会影响展示，如 家庭成员#1
			int familyIndex = 0;
			
			// 遍历HBC列表数据
			for(int i = 0; i < hbcList.size(); i++) {
				HbcVO vo = hbcList.get(i);
				// Type 1 marks the user's own record; if more than one entry has it, the last one
				// wins because each writes to the same views.
				if(1 == vo.getType()) {
					// 填充用户信息到相应视图中
					tvMobilePhone.setText(formatePhone(vo.getPhone()));
					tvZipCode.setText(vo.getZipCode());
					tvName.setText(vo.getFirstName() + " " + vo.getLastName());
					tvYourBirthDate.setText(vo.getDisplayBirthdate());
				} else {
					// 家庭成员
					familyIndex++;
					
					// 实例化新的视图
					View familyView = App.getLayoutInflater().inflate(R.layout.adapter_my_family_hbc, null);
					TextView tvFamilyNameTitle = (TextView)familyView.findViewById(R.id.tvFamilyNameTitle);
					TextView tvFamilyName = (TextView)familyView.findViewById(R.id.tvFamilyName);
					TextView tvFamilyBirthDate = (TextView)familyView.findViewById(R.id.tvFamilyBirthDate);
					
					// 成员信息封装至视图
					tvFamilyNameTitle.setText(getString(R.string.tvName) + " #" + familyIndex);
					tvFamilyName.setText(vo.getFirstName() + " " + vo.getLastName());
					tvFamilyBirthDate.setText(vo.getDisplayBirthdate());
					
					// 添加至父视图中
					linFamilyMember.addView(familyView);
				}
			}
			
			// 根据是否存在子视图成员来控制是否显示Family Members
			tvFamilyMembers.setVisibility(linFamilyMember.getChildCount() <= 0 ? View.GONE:View.VISIBLE);
		}
	}
	
	/**
	 * 实例化MyHBCActivity
	 * 
	 * @return
	 */
	public static Intent createIntent(){
		Intent intent = new Intent(App.getCurrentActivity(), MyHBCActivity.class);
		return intent;
	}
	
	/**
	 * Returns an empty string unless the input is non-empty and passes StringTools.isPhoneNumber.
	 * Otherwise it splits after the third and sixth characters, so 5551234567 becomes
	 * 555-123-4567.
	 */
	private String formatePhone(String phone) {
		String ph = "";
		//	XXX-XXX-XXXX格式操作
		if (!StringTools.isEmpty(phone) && StringTools.isPhoneNumber(phone)) {
			String word = phone.substring(0, 3);
			String word1 = phone.substring(3, 6);
			String word2 = phone.substring(6);
			ph = word + "-" + word1 + "-" + word2;
		}
		return ph;
	}
}

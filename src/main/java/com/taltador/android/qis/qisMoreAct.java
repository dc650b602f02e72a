/*
 * Builds a "more" screen with two menu lists and sends each tap to an activity, a web page, the
 * app store or a sign-in screen. The static maps give each menu key an array of {title, target,
 * type code}. initVar runs first in onCreate and rewrites the dynamic entries with localized
 * titles and brand link names, and initView then reads those maps to build the rows. Each row's
 * listener calls goPackage, which chooses a route from the key and the type code. Sign-in results
 * return through onActivityResult, which uses requestKey to open the screen the user first asked
 * for, and a broadcast receiver redraws the dynamic list when coupon or news counts change.
 */
package com.taltador.android.qis;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.taltador.android.qis.app.AccessToken;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.more.R;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.CommonPageVO;
import com.taltador.android.qis.widget.view.CommonPageListView;
import com.taltador.utils.StringTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class qisMoreAct extends AppActivity implements OnClickListener {

	/**
	 * Type codes kept as text in the third array element: TYPE_NONE opens the class path at once,
	 * TYPE_MARKET opens the app store chooser, TYPE_URL_ACT opens a page built from the base URL,
	 * and any positive value is a request code that needs a signed-in user.
	 */
	private static final int TYPE_NONE = 0;
	private static final int TYPE_MARKET = -1;
	private static final int TYPE_URL_ACT = -2;

	/**
	 * Maps sign-in request codes back to class paths, so onActivityResult can open the chosen
	 * screen after a successful login.
	 */
	static HashMap<Integer, String> requestKey = new HashMap<Integer, String>();

	static {
		requestKey.put(12005,
				"com.taltador.android.qis.qisCardDetailAct");
		requestKey.put(12006,
				"com.taltador.android.qis.qisSurveyAct");
		requestKey.put(12004,
				"com.taltador.android.qis.qisFeedbackAct");
		requestKey.put(12009,
				"com.taltador.android.qis.qisGameAct");
		requestKey.put(12015,
				"com.taltador.android.qis.qisRewardsAct");
	}

	/**
	 * Menu key to {title, class path or URL path, type code}; these maps are static, so every
	 * instance of the screen shares and changes them.
	 */
	static HashMap<String, String[]> dynamicMenuKey = new HashMap<String, String[]>();
	static HashMap<String, String[]> staticMenuKey = new HashMap<String, String[]>();
	private CommonPageListView lvDynamic, lvStatic;
	private View linDynamic, linStatic;
	/**
	 * Default order only; initView replaces it with the server-configured list.
	 */
	private String[] goDynamicName = { "coupon", "news", "loyalty", "survey" };
	/**
	 * Fixed order of the static section; "social" has no staticMenuKey entry, so initView skips
	 * it.
	 */
	private String[] goStaticName = { "about", "social", "terms", "policy",
			"rate", "feedback" };
	static {

		dynamicMenuKey.put("loyalty", new String[] { "Loyalty",
				"com.taltador.android.qis.qisCardDetailAct",
				"12005" });
		dynamicMenuKey.put("coupon", new String[] { "Coupon",
				"com.taltador.android.qis.MyCouponTabActivity", "0" });
		dynamicMenuKey.put("order", new String[] { "Ordering Food",
				"com.taltador.android.qis.FindFoodActivity", "0" });
		dynamicMenuKey.put("news", new String[] { "News",
				"com.taltador.android.qis.qisNewsAct", "0" });
		dynamicMenuKey.put("store", new String[] { "Store Locator",
				"com.taltador.android.qis.qisStoreListAllAct", "0" });
		dynamicMenuKey.put("rewards", new String[] { "Rewards",
				"com.taltador.android.qis.qisRewardsAct",
				"12015" });
		dynamicMenuKey.put("survey", new String[] { "Survey",
				"com.taltador.android.qis.qisSurveyAct",
				"12006" });
		dynamicMenuKey.put("game", new String[] { "Game",
				"com.taltador.android.qis.qisGameAct",
				"12009" });
		dynamicMenuKey.put("socialnetwork", new String[] { "Social Network",
				"com.taltador.android.qis.qisSocialNetworkAct", "0" });

		staticMenuKey.put("about", new String[] { "About",
				"com.taltador.android.qis.qisAboutAct", "0" });
		// The target here is a URL path that goPackage appends to the base URL, followed by the
		// access token.
		staticMenuKey.put("terms", new String[] { "Terms of Use",
				ServerConfig.REQUEST_TERMS_OF_USE, TYPE_URL_ACT + "" });
		staticMenuKey.put("policy", new String[] { "Privacy Policy",
				ServerConfig.REQUEST_PRIVACY_POLICY, TYPE_URL_ACT + "" });
		staticMenuKey.put("rate", new String[] { "Rate This App",
				"com.taltador.android.qis.qisRateAppAct", TYPE_MARKET + "" });
		staticMenuKey.put("feedback", new String[] { "App Feedback",
				"com.taltador.android.qis.qisFeedbackAct",
				"12004" });

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initVar must run before initView because initView reads titles from dynamicMenuKey; the
		// receiver registered in initNotice is released in onDestroy.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_more);
		initVar();
		loadBrandParam();
		initView();
		initNotice();
	}

	/**
	 * Chooses a route by menu key first and then by the type code in value[2]; a null value does
	 * nothing.
	 */
	private void goPackage(String menuName, String[] value) {
		if (value != null) {
			// Link entries hold only a title and a type, so they are handled by name before
			// value[2] is ever read; an empty configured URL makes the tap do nothing.
			if (menuName.equals("link1") || menuName.equals("link2")
					|| menuName.equals("link3") || menuName.equals("link4")
					|| menuName.equals("link5") || menuName.equals("link6")) {
				String name = ServerConfig.getLinkName(this, menuName);
				String url = ServerConfig.getLinkUrl(this, menuName);
				if (!StringUtil.isEmpty(url)) {
					BaseNavigator.goToWebsit(name, url);
				}
			} else if (menuName.equals("link1_blank")
					|| menuName.equals("link2_blank")
					|| menuName.equals("link3_blank")
					|| menuName.equals("link4_blank")
					|| menuName.equals("link5_blank")
					|| menuName.equals("link6_blank")) {
				// The "_blank" variants open the same configured URL outside the app instead of in
				// an in-app page.
				String url = ServerConfig.getLinkUrl(this, menuName);
				if (!StringUtil.isEmpty(url)) {
					BaseNavigator.goToWebsitByOutApp(url);
				}
			} else {
				// This writes into the shared map array, so once STORE_TYPE is 1 every later tap
				// on "store" also goes to the detail screen.
				if (1 == ServerConfig.STORE_TYPE && "store".equals(menuName)) {
					value[1] = "com.taltador.android.qis.qisStoreDetailAct";
				}

				// A type that cannot be parsed stays TYPE_NONE and opens value[1] as a class path.
				int type = TYPE_NONE;
				try {
					type = Integer.parseInt(value[2]);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (type == TYPE_URL_ACT) {
					// For "terms" the URL is the base URL, then ServerConfig.REQUEST_TERMS_OF_USE,
					// then the current token.
					String url = ServerConfig.CLIENT_DEFAULT_URL + value[1]
							+ AccessToken.getToken();
					BaseNavigator.goToUrlActivity(value[0], url);
				} else if (type == TYPE_MARKET) {
					launchMarket();
				} else if (type == TYPE_NONE) {
					BaseNavigator.gotoActivityByPath(value[1]);
					// Opening coupons or news clears that section's unread counter.
					if ("coupon".equals(menuName)) {
						NotifyHelper.clearCouponCount(this);
					} else if ("news".equals(menuName)) {
						NotifyHelper.clearNewsCount(this);
					}
				} else if (type > 0) {
					SessionManager sessionManager = SessionManager
							.getInstance(getApplicationContext());
					String loginUserId = sessionManager.getUserId();
					if (StringTools.isEmpty(loginUserId)) {
						BaseNavigator.goToSignInActivity(type);
					} else {
						// A signed-in tap on game goes through gotoGame rather than the plain
						// class path.
						if ("game".equals(menuName)) {
							gotoGame();
						} else
							BaseNavigator.gotoActivityByPath(value[1]);
					}
				}
			}
		}
	}

	private void initView() {
		lvDynamic = (CommonPageListView) findViewById(R.id.lvDynamic);
		lvStatic = (CommonPageListView) findViewById(R.id.lvStatic);
		linDynamic = findViewById(R.id.linDynamic);
		linStatic = findViewById(R.id.linStatic);

		List<CommonPageVO> dynamicList = new ArrayList<CommonPageVO>();
		// MORE_MENU_NAME is split on commas; for "coupon,,news,unknown" the empty name and the
		// unmapped "unknown" are skipped, which leaves rows for Coupon and News.
		goDynamicName = ServerConfig.MORE_MENU_NAME.split(",");
		for (int i = 0; i < goDynamicName.length; i++) {
			// Copied to final locals so each row's listener keeps its own key and array.
			final String menuName = goDynamicName[i];
			if (StringUtil.isEmpty(menuName))
				continue;

			final String[] menuValue = dynamicMenuKey.get(menuName);
			if (menuValue != null) {
				// The key is passed as a third argument here but not for static rows.
				dynamicList.add(new CommonPageVO(menuValue[0],
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								goPackage(menuName, menuValue);
							}
						}, menuName));
			}
		}
		// A section with no rows is hidden as a whole.
		if (dynamicList != null && dynamicList.size() > 0) {
			linDynamic.setVisibility(View.VISIBLE);
			lvDynamic.loadData(dynamicList);
		} else {
			linDynamic.setVisibility(View.GONE);
		}

		List<CommonPageVO> staticList = new ArrayList<CommonPageVO>();
		for (int i = 0; i < goStaticName.length; i++) {
			final String menuName = goStaticName[i];
			if (StringUtil.isEmpty(menuName))
				continue;

			final String[] menuValue = staticMenuKey.get(menuName);
			if (menuValue != null) {
				staticList.add(new CommonPageVO(menuValue[0],
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								goPackage(menuName, menuValue);
							}
						}));
			}
		}
		if (staticList != null && staticList.size() > 0) {
			linStatic.setVisibility(View.VISIBLE);
			lvStatic.loadData(staticList);
		} else {
			linStatic.setVisibility(View.GONE);
		}

		initFacebookShare(findViewById(R.id.btnFbShare));
		findViewById(R.id.btnTwitterShare).setOnClickListener(this);
		findViewById(R.id.btnEmailShare).setOnClickListener(this);

		// The bar back button and the back key both go through backKeyCallBack, which finishes the
		// screen.
		setBarBackOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});

	}

	private void updateNews() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateNews();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnTwitterShare) {
			twitterShareApp();
		} else if (v.getId() == R.id.btnEmailShare) {
			emailShareApp();
		}
	}

	// launch the android market to rate the app
	private void launchMarket() {
		// Targets this app's own package page through the market scheme.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			// The chooser lets the user pick a store app; if none can handle the link, only a
			// warning is logged.
			startActivity(Intent.createChooser(myAppLinkToMarket,
					"Choose your market"));
		} catch (ActivityNotFoundException e) {
			logWarning("Andorid Market is not found.");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result first closes any progress shown before the launch.
		closeProgress();
		// Tested before requestKey, which also holds 12009, so a game sign-in goes through
		// gotoGame instead of the plain class path.
		if (12009 == requestCode) {
			if (RESULT_OK == resultCode) {
				gotoGame();
			}
		} else if (requestKey.containsKey(requestCode)) {
			if (RESULT_OK == resultCode) {
				BaseNavigator
						.gotoActivityByPath(requestKey.get(requestCode));
			}
		} else if (REQUEST_CODE_SHARE_EMAIL == requestCode) {
			// A completed email share adds points under the "app" key.
			if (RESULT_OK == resultCode) {
				requestAddPoint("app");
			}
		}
	}

	public static Intent createIntent() {
		// Uses the current foreground activity as the context for the intent.
		Intent intent = new Intent(App.getCurrentActivity(), qisMoreAct.class);
		return intent;
	}

	@Override
	protected void backKeyCallBack() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in initNotice.
		unregisterReceiver(noticeBroadcastReceiver);
	}

	/**
	 * Reacts only to coupon or news messages: it refreshes the counts and redraws the dynamic
	 * list, which initView must already have created.
	 */
	BroadcastReceiver noticeBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (NotifyHelper.TYPE_COUPON.equals(intent
					.getStringExtra("msgType"))
					|| NotifyHelper.TYPE_NEWS.equals(intent
							.getStringExtra("msgType"))) {
				NotifyHelper.refreshNotify();
				lvDynamic.notifyDataSetChanged();
			}
		}
	};

	private void initNotice() {
		registerReceiver(noticeBroadcastReceiver, new IntentFilter(
				NotifyHelper.INTENT_TAG));
	}

	/**
	 * Replaces the static-block titles with localized strings and adds the link entries; because
	 * the maps are static, these changes stay for later instances too.
	 */
	private void initVar() {
		dynamicMenuKey.put("news", new String[] {
				getString(R.string.titleNews),
				"com.taltador.android.qis.qisNewsAct", "0" });
		dynamicMenuKey.put("store", new String[] {
				getString(R.string.titleStoreLocator),
				"com.taltador.android.qis.qisStoreListAllAct", "0" });
		dynamicMenuKey.put("loyalty", new String[] {
				getString(R.string.titleLoyalty),
				"com.taltador.android.qis.qisCardDetailAct",
				"12005" });
		dynamicMenuKey.put("coupon",
				new String[] { getString(R.string.titleCoupon),
						"com.taltador.android.qis.MyCouponTabActivity", "0" });
		dynamicMenuKey.put("order", new String[] { "Ordering Food",
				"com.taltador.android.qis.FindFoodActivity", "0" });
		dynamicMenuKey.put("rewards", new String[] {
				getString(R.string.titleRewards),
				"com.taltador.android.qis.qisRewardsAct",
				"12015" });
		dynamicMenuKey.put("survey", new String[] {
				getString(R.string.titleSurvey),
				"com.taltador.android.qis.qisSurveyAct",
				"12006" });
		dynamicMenuKey.put("game", new String[] { "Game",
				"com.taltador.android.qis.qisGameAct",
				"12009" });
		dynamicMenuKey.put(
				"socialnetwork",
				new String[] { getString(R.string.titleSocialNetwork),
						"com.taltador.android.qis.qisSocialNetworkAct", "0" });

		// Link entries have only two elements, a brand-configured name and a type; goPackage reads
		// their URL from ServerConfig by key.
		dynamicMenuKey.put("link1", new String[] {
				ServerConfig.getBrandsParamValue(this, "LINKNAME1"),
				TYPE_NONE + "" });
		dynamicMenuKey.put("link2", new String[] {
				ServerConfig.getBrandsParamValue(this, "LINKNAME2"),
				TYPE_NONE + "" });
		dynamicMenuKey.put("link3", new String[] {
				ServerConfig.getBrandsParamValue(this, "LINKNAME3"),
				TYPE_NONE + "" });
		dynamicMenuKey.put("link4", new String[] {
				ServerConfig.getBrandsParamValue(this, "LINKNAME4"),
				TYPE_NONE + "" });
		dynamicMenuKey.put("link5", new String[] {
				ServerConfig.getBrandsParamValue(this, "LINKNAME5"),
				TYPE_NONE + "" });
		dynamicMenuKey.put("link6", new String[] {
				ServerConfig.getBrandsParamValue(this, "LINKNAME6"),
				TYPE_NONE + "" });

		dynamicMenuKey.put("link1_blank", new String[] {
				ServerConfig.getBrandsParamValue(this, "LINKNAME1"),
				TYPE_NONE + "" });
		dynamicMenuKey.put("link2_blank", new String[] {
				ServerConfig.getBrandsParamValue(this, "LINKNAME2"),
				TYPE_NONE + "" });
		dynamicMenuKey.put("link3_blank", new String[] {
				ServerConfig.getBrandsParamValue(this, "LINKNAME3"),
				TYPE_NONE + "" });
		dynamicMenuKey.put("link4_blank", new String[] {
				ServerConfig.getBrandsParamValue(this, "LINKNAME4"),
				TYPE_NONE + "" });
		dynamicMenuKey.put("link5_blank", new String[] {
				ServerConfig.getBrandsParamValue(this, "LINKNAME5"),
				TYPE_NONE + "" });
		dynamicMenuKey.put("link6_blank", new String[] {
				ServerConfig.getBrandsParamValue(this, "LINKNAME6"),
				TYPE_NONE + "" });
	}
}

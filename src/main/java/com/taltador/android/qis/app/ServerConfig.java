/*
 * Loads app configuration and brand settings and keeps them in static fields and in the private
 * "spBrands" shared preferences. init reads the raw resource named "config" into props, runs
 * Constants.init, copies the config values into static fields and preferences, and sets the HTTP
 * base URL, a URI handler that adds a token, and the debug flags. Later, updateServicData and
 * updatePayData overwrite the same preference keys with server values, each decoded by getCode.
 * Readers use getBrandsParamValue, getLinkName and getLinkUrl, and these open the preferences on
 * demand through initBrandsParam.
 */
package com.taltador.android.qis.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.BrandsVO;
import com.taltador.android.qis.vo.CustomerProfileVO;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.restful.HandlerUri;
import com.taltador.android.utils.restful.HttpAssistant;
import com.taltador.utils.Base64;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Declared abstract and has only static members, so it is used through the class name alone.
 */
public abstract class ServerConfig {

	public static final String CONFIG = "config";
	/**
	 * These fields start empty and are set by initHttpServerConfig. A key missing from the config
	 * leaves them as empty strings, not null.
	 */
	public static String GAME_KEY = "";
	public static String GAME_SECRET = "";
	public static String GAME_BASE_URL = "";
	public static String GEOCODING_URL = "";
	public static String PACKAGE_NAME = "";
	public static String CLIENT_DEFAULT_URL = "";
	public static String SHARE_APP_URL = "";
	public static int XMPP_DEFAULT_PORT = 5522;
	/**
	 * Gets an empty-string default from the config, so it is non-null once init has run.
	 */
	public static String INTRO_LOWEST_VERSION;

	public static String HTTP_IMAGE_PATH = "http://203.0.113.10/images/";
	
	public static String REQUEST_TERMS_OF_USE = "/brands/terms_of_use?token=";
	public static String REQUEST_PRIVACY_POLICY= "/brands/policy?token=";
	public static String REQUEST_TERMS_US_SMSAUTH = "/brands/terms_of_use?token=";
	public static String REQUEST_PRIVACY_POLICY_SMSAUTH = "/brands/policy?token=";
	public static String REQUEST_LOYALTY_HELP = "/loyalty/help?token=";
	/**
	 * Set once in init. Because of the random UUID, it differs on every launch.
	 */
	public static String PHONE_INFO;
	/**
	 * These four fields and SYSTEM_BRANDID are read with no default, so they stay null when the
	 * key is absent or the config failed to load.
	 */
	public static String HOME_MENU_NAME;
	public static String MORE_MENU_NAME;
	public static String Home_tab_left_page_name;
	public static String Home_tab_right_page_name;
	//品牌id,要在config属性文件配置
	public static String SYSTEM_BRANDID;
	/**
	 * Stays 0 until updateServicData decodes a non-empty bus mode.
	 */
	public static int STORE_TYPE;
	/**
	 * Null until initBrandsParam first runs. Every reader and writer calls initBrandsParam before
	 * touching it.
	 */
	public static SharedPreferences spBrands;
	/**
	 * Opens the same "spBrands" file as spBrands, in multi-process mode. It is opened only when
	 * SDK_INT is above 9.
	 */
	public static SharedPreferences regValues;
	public static Properties props;

	
	/**
	 * The order matters: props must be loaded before initHttpServerConfig reads it.
	 */
	public static void init(Context context){

		loadProperties(context);
		loadInit(context);
		initHttpServerConfig(context);
		// For a package "a.b" this gives "<external storage>/.a.b.holes/" with a trailing
		// separator, so callers can append file names directly.
		CacheHouse.HOLE_IMAGE_PATH = Environment.getExternalStorageDirectory() + File.separator + "." + context.getPackageName() + ".holes" + File.separator;
		PHONE_INFO=getPhoneInfo(context);
		// Tests the debuggable bit in the application flags. The one result drives all three debug
		// switches below.
		boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		Logger.DEBUG_ENABLED = debuggable;
		HttpAssistant.DEBUG_ENABLED = debuggable;
		QISApplication.DEVELOPER_MODE = debuggable;
		PACKAGE_NAME=context.getPackageName();
	}

	/**
	 * Takes a SHA digest of each signing certificate, Base64-encodes it and logs it. Any failure
	 * is swallowed silently.
	 */
	private static void outputKeyHash(Context context){
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String KeyHash=Base64.encodeBytes(md.digest());
				Log.d("KeyHash:","KeyHash:" + KeyHash);
			}
		} catch (Exception e) {
		}
	}
	private static void loadInit(Context context) {
		Constants.init(context);
	}

	/**
	 * Builds the model, ", ", the OS release, then a random UUID appended with no separator. For
	 * example, model "M1" on release "13" gives "M1, 13" followed directly by the UUID.
	 */
	private static String getPhoneInfo(Context context){
		StringBuffer sb=new StringBuffer(android.os.Build.MODEL);
		sb.append(", ");
		sb.append(android.os.Build.VERSION.RELEASE);
		String uuid=UUID.randomUUID().toString();
		sb.append(uuid);
		return sb.toString();
	}
	/**
	 * The resource is looked up by the name in CONFIG. If it is missing, the lookup yields 0 and
	 * opening it throws. The exception is caught and logged, and props stays empty, so every later
	 * getProperty falls back to its default.
	 */
	private static void loadProperties(Context context) {
		props = new Properties();
		try {
			int id = context.getResources().getIdentifier(CONFIG, "raw", context.getPackageName());
			InputStream in = context.getResources().openRawResource(id);
			try {
				props.load(in);
			} finally {
				// Closes the stream even when load throws.
				in.close();
			}
		} catch (Exception e) {
			Logger.e(ServerConfig.class.getName(), "Could not find the properties file.", e);
		}
	}

	/**
	 * 获取已配置信息
	 * */
	private static void initHttpServerConfig(Context context) {
		// Makes sure spBrands is open before edit is called on it.
		initBrandsParam(context);

		SharedPreferences.Editor editor = spBrands.edit();
		
		// Config values become the initial preference values. Any server update through
		// updateServicData or updatePayData replaces them.
		editor.putString("API_LOGIN_NAME",props.getProperty("API_LOGIN_NAME",""));
		editor.putString("API_KEY", props.getProperty("API_KEY",""));
		editor.putString("API_URL", props.getProperty("API_URL",""));

		GAME_KEY = props.getProperty("GAME_KEY","");
		GAME_SECRET = props.getProperty("GAME_SECRET","");
		GAME_BASE_URL = props.getProperty("GAME_BASE_URL","");
		GEOCODING_URL = props.getProperty("GEOCODING_URL","");
		CLIENT_DEFAULT_URL = props.getProperty("CLIENT_DEFAULT_URL","");

		// The HTTP layer's base URL comes from the config. It is an empty string if the key is
		// missing.
		HttpAssistant.setServerURL(CLIENT_DEFAULT_URL);

		editor.putString("FACEBOOK_APP_ID", props.getProperty("FACEBOOK_APP_ID",""));
		editor.putString("SHARE_APP_LOGO", props.getProperty("SHARE_APP_LOGO",""));
		editor.putString("TWITTER_CONSUMER_KEY", props.getProperty("TWITTER_CONSUMER_KEY",""));
		editor.putString("TWITTER_CONSUMER_SECRET", props.getProperty("TWITTER_CONSUMER_SECRET",""));
		// commit writes synchronously, so the values are readable as soon as init returns.
		editor.commit();
		
		SHARE_APP_URL = props.getProperty("SHARE_APP_URL","");

		INTRO_LOWEST_VERSION = props.getProperty("INTRO_LOWEST_VERSION","");
		HOME_MENU_NAME = props.getProperty("HOME_MENU_NAME");
		MORE_MENU_NAME = props.getProperty("MORE_MENU_NAME");
		Home_tab_left_page_name = props.getProperty("Home_tab_left_page_name");
		Home_tab_right_page_name = props.getProperty("Home_tab_right_page_name");
		SYSTEM_BRANDID = props.getProperty("SYSTEM_BRANDID");

		// Every request handled here gets a "token" path variable: the game token while
		// App.isInGame is true, otherwise the normal access token. The URI itself is returned
		// unchanged.
		HttpAssistant.setHandlerUri(new HandlerUri() {
			@Override
			public String handler(String uri, Map<String, Object> pathVariables) {
				if (App.isInGame())
					pathVariables.put("token", AccessToken.getGameToken());
				else
					pathVariables.put("token", AccessToken.getToken());
				return uri;
			}
		});
		
		// The second handler passes the URI through and adds no token.
		HttpAssistant.setHandlerUri2(new HandlerUri() {
			
			@Override
			public String handler(String uri, Map<String, Object> pathVariables) {
				return uri;
			}
		});
	}
	
	/**
	 * Returns an empty string if the package lookup fails.
	 */
	public static String getVersionName(Context context) {
		String versionName = "";
		String pName = context.getPackageName();
		try {
			versionName = context.getPackageManager().getPackageInfo(pName,0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("ServerConfig", "Get version failed", e);
		}
		return versionName;
	}
	
	/**
	 * Every brand field goes through getCode, so an empty field or one that fails to decode is
	 * stored as an empty string. That overwrites any earlier value for the key.
	 */
	public static void updateServicData(Context context, BrandsVO brandsVO) {
		initBrandsParam(context);

		String busMode = getCode(brandsVO.getBusMode());
		if (!StringUtil.isEmpty(busMode)) {
			// A decoded value that is not numeric throws NumberFormatException out of this method
			// before any preference is written.
			STORE_TYPE = Integer.valueOf(busMode);
		}
		SharedPreferences.Editor editor = spBrands.edit();

		editor.putString("API_LOGIN_NAME",getCode(brandsVO.getAuthorizeLoginId()));
		editor.putString("API_KEY", getCode(brandsVO.getAuthorizeKey()));
		editor.putString("API_URL", getCode(brandsVO.getAuthorizeUrl()));

		editor.putString("FACEBOOK_APP_ID", getCode(brandsVO.getShareFacebookKey()));
		editor.putString("SHARE_APP_LOGO", getCode(brandsVO.getShareLogoUrl()));
		editor.putString("TWITTER_CONSUMER_KEY", getCode(brandsVO.getShareTwitterKey()));
		editor.putString("TWITTER_CONSUMER_SECRET", getCode(brandsVO.getShareTwitterSecret()));
		editor.putString("SHARE_FACEBOOK_URL", getCode(brandsVO.getShareFacebookUrl()));
		editor.putString("SHARE_FACEBOOK_INFO", getCode(brandsVO.getShareFacebookInfo()));
		String shareurl = getCode(brandsVO.getShareTwitterUrl());
		String shareinfo = getCode(brandsVO.getShareTwitterInfo());
		editor.putString("SHARE_TWITTER_URL", shareurl);
		editor.putString("SHARE_TWITTER_INFO", shareinfo);
		editor.putString("SHARE_EMAIL_TITLE", getCode(brandsVO.getShareEmailTitle()));
		editor.putString("SHARE_EMAIL_INFO", getCode(brandsVO.getShareEmailInfo()));

		System.out.println("IS_SUPPORT_CATERING==========" + getCode(brandsVO.getIsSupportCatering()));
		
		editor.putString("IS_SUPPORT_CATERING", getCode(brandsVO.getIsSupportCatering())); //是否支持送餐
		editor.putString("IS_SUPPORT_PROMOTION_CODE", getCode(brandsVO.getIsSupportCode())); //是否支持promotion code
		editor.putString("LOYALTYTIP", getCode(brandsVO.getLoyaltyTip())); //loyalty提醒
		editor.putString("ORDER_FLOW", getCode(brandsVO.getOrderFlow())); //订单流程
		editor.putString("SHOW_TIP", getCode(brandsVO.getShowTip())); //是否显示Tip
		editor.putString("ARRIVED_WITH_POINT", getCode(brandsVO.getArrivedWithPoint())); //刚下载客户端送的积分


		editor.putString("REWARD_OPTIONS", getCode(brandsVO.getRewardOptions())); //奖励方式
			
		editor.putString("MAX_AUTHORZIE_STORE_NUM", getCode(brandsVO.getMaxAuthorzieStoreNum()));//品牌下允许绑定卡的门店总数 
		editor.putString("MSG_RETAS", getCode(brandsVO.getMsgRates())); //消息保存的百分比 
		
		
		editor.putString("loyaltyName", getCode(brandsVO.getLoyaltyName()));	//LOYALTY
		editor.putString("STYLISTName", getCode(brandsVO.getStylistName()));    //STYLISt

		editor.putString("ALLOW_ADVANCED_ORDER", getCode(brandsVO.getAllowAdvancedOrder()));		//是否允许预售单
		editor.putString("PAYMENT_OPTION", getCode(brandsVO.getPaymentOption())); //信用卡是否可选
		
		editor.putString("ALLOW_FAMILY_MEMBER", getCode(brandsVO.getAllowFamilyMember())); //是否允许录入家庭成员信息
		editor.putString("MAX_NUM_OF_FAMILY_MEMBER", getCode(brandsVO.getMaxNumOfFamilyMember())); //最多允许录入的家庭成员数量
		
		editor.putString("GUIDING_TEXT_OF_HBC", getCode(brandsVO.getGuidingTextOfHBC()));//Happy Birthday Card
		editor.putString("HELP_TEXT_OF_HBC", getCode(brandsVO.getHelpTextOfHBC()));//Happy Birthday Card
		
		editor.putString("PAY_TYPE", getCode(brandsVO.getPayType())); //支付类型
		
		
		editor.putString("LINKNAME1", getCode(brandsVO.getLinkName1()));		//第一显示link name
		editor.putString("LINKNAME2", getCode(brandsVO.getLinkName2()));		//第二显示link name
		editor.putString("LINKNAME3", getCode(brandsVO.getLinkName3()));		//第三显示link name
		editor.putString("LINKNAME4", getCode(brandsVO.getLinkName4()));		//第四显示link name
		editor.putString("LINKNAME5", getCode(brandsVO.getLinkName5()));		//第五显示link name
		editor.putString("LINKNAME6", getCode(brandsVO.getLinkName6()));		//第六显示link name
		
		editor.putString("LINKURL1", getCode(brandsVO.getLinkUrl1()));		//第一显示link URL
		editor.putString("LINKURL2", getCode(brandsVO.getLinkUrl2()));		//第二显示link URL
		editor.putString("LINKURL3", getCode(brandsVO.getLinkUrl3()));		//第三显示link URL
		editor.putString("LINKURL4", getCode(brandsVO.getLinkUrl4()));		//第四显示link URL
		editor.putString("LINKURL5", getCode(brandsVO.getLinkUrl5()));		//第五显示link URL
		editor.putString("LINKURL6", getCode(brandsVO.getLinkUrl6()));		//第六显示link URL
		// One commit for all keys, so the whole brand set is written together.
		editor.commit();
	}
	/**
	 * 当通过后台的service从给property中获取值
	 * */
	public static void updatePayData(Context context,CustomerProfileVO customerProfileVO){
		initBrandsParam(context);
		SharedPreferences.Editor editor = spBrands.edit();
		editor.putString("API_LOGIN_NAME",getCode(customerProfileVO.getAuthorizeLoginId()));
		editor.putString("API_KEY", getCode(customerProfileVO.getAuthorizeKey()));
		editor.putString("API_URL", getCode(customerProfileVO.getAuthorizeUrl()));
		editor.commit();
	}
	
	/**
	 * Empty or null input returns "". Otherwise the input is Base64-decoded, read as UTF-8, then
	 * passed to Des.decryptDES with Constants.getServiceKey(). Any exception also yields "", so a
	 * failed decode looks the same as an empty field to callers.
	 */
	private static String getCode(String enStr){
		String deStr = "";
				if(StringUtil.isEmpty(enStr)){
					return "";
				}else{
					try{
						deStr = new String(Base64.decode(enStr),"utf-8");
						deStr = (Des.decryptDES(deStr,Constants.getServiceKey()));
					}catch (Exception e) {
						deStr = "";
						e.printStackTrace();
					}
				}

		return deStr;
	}
	/**
	 * 客户端code
	 */
	private static String MAC_ADDRESS="";
	/**
	 * Returns the Firebase instance ID token and ignores the context. The result can be null while
	 * that token has not yet been generated.
	 */
	public static String getMacAddress(Context context) {
		return FirebaseInstanceId.getInstance().getToken();
	}
	
	/**
	 * 客户端初始化参数(静态值)
	 * @param context.
	 */
	public static void initBrandsParam(Context context){
		if(spBrands==null){
			spBrands= context.getSharedPreferences("spBrands",Context.MODE_PRIVATE);
			if (Build.VERSION.SDK_INT > 9) {
				regValues = context.getSharedPreferences("spBrands",Context.MODE_MULTI_PROCESS);
			}
		}
	}
	/**
	 * 客户端参数取值
	 * @param key.
	 */
	public static String getBrandsParamValue(Context context,String key){
		// Returns an empty string when the key has never been stored.
		initBrandsParam(context);
		String value =spBrands.getString(key,"");
		return value;
	}
	
	
	/**
	 * "linkN" and "linkN_blank" both map to the stored LINKNAMEN value. For example, "link3_blank"
	 * returns LINKNAME3. Any other module, including null, returns the literal "linkName".
	 */
	public static String getLinkName(Context context,String module){
		String key = "linkName";
		if("link1".equals(module) || "link1_blank".equals(module)){
			key = getBrandsParamValue(context,"LINKNAME1");
		}else if("link2".equals(module) || "link2_blank".equals(module)){
			key = getBrandsParamValue(context,"LINKNAME2");
		}else if("link3".equals(module) || "link3_blank".equals(module)){
			key = getBrandsParamValue(context,"LINKNAME3");
		}else if("link4".equals(module) || "link4_blank".equals(module)){
			key = getBrandsParamValue(context,"LINKNAME4");
		}else if("link5".equals(module) || "link5_blank".equals(module)){
			key = getBrandsParamValue(context,"LINKNAME5");
		}else if("link6".equals(module) || "link6_blank".equals(module)){
			key = getBrandsParamValue(context,"LINKNAME6");
		}
		return key;
	}
	/**
	 * Uses the same mapping as getLinkName but reads the LINKURLN keys. An unmatched module
	 * returns the literal "linkUrl".
	 */
	public static String getLinkUrl(Context context,String module){
		String key = "linkUrl";
		if("link1".equals(module) || "link1_blank".equals(module)){
			key = getBrandsParamValue(context,"LINKURL1");
		}else if("link2".equals(module) || "link2_blank".equals(module)){
			key = getBrandsParamValue(context,"LINKURL2");
		}else if("link3".equals(module) || "link3_blank".equals(module)){
			key = getBrandsParamValue(context,"LINKURL3");
		}else if("link4".equals(module) || "link4_blank".equals(module)){
			key = getBrandsParamValue(context,"LINKURL4");
		}else if("link5".equals(module) || "link5_blank".equals(module)){
			key = getBrandsParamValue(context,"LINKURL5");
		}else if("link6".equals(module) || "link6_blank".equals(module)){
			key = getBrandsParamValue(context,"LINKURL6");
		}
		return key;
	}
}

/*
 * Holds per-brand configuration read from a server response. parseAll takes the JSONObject already
 * stored in the given Response's jObj, and parseVO copies each key into a matching String field
 * with no type conversion, defaults or validation. Flags and modes stay as short numeric strings,
 * and the public constants name the values described for them, so callers compare a getter's
 * result to a constant with equals. Unlike the other parsers in this package, parseAll neither
 * casts a raw object nor calls basicParse. The setters only overwrite fields, and nothing rereads
 * the JSON afterwards.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

public class BrandsVO extends Response {
	/**
	 * Values expected in payType. They are Strings, so test with
	 * PAY_TYPE_AUTHORIZE.equals(getPayType()) rather than ==, which compares references.
	 */
	public static final String PAY_TYPE_AUTHORIZE = "1";// 卡授权模式
	public static final String PAY_TYPE_TRUST = "2";// 卡信任模式
	public static final String PAY_TYPE_PROPAY = "3";// 手机银行模式

	/**
	 * Values expected in orderFlow. Per that field's comment, "1" is the flow with sets and groups
	 * and "2" is the pizza flow without them.
	 */
	public static final String ORDER_FLOW_NORMAL = "1";// 普通下单流程
	public static final String ORDER_FLOW_PIZZA = "2";// pizza下单流程
	public static final String ORDER_FLOW_STEP = "3";// 步骤下单流程

	/**
	 * Each pair from here down is a "0"/"1" switch for the field named in its comment. Any other
	 * string matches neither constant, so callers comparing against only one of them must decide
	 * what that case means.
	 */
	public static final String ARRIVED_WITH_POINT_NOT_SUPPORT = "0";// arrivedWithPoint不支持
	public static final String ARRIVED_WITH_POINT_SUPPORT = "1";// arrivedWithPoint支持

	/**
	 * Values expected in rewardOptions: "1" converts points into a promotion and "2" converts
	 * points into a coupon.
	 */
	public static final String REWARD_OPTIONS_CONVERSION_RATIO = "1";// 使用点数兑换优惠活动
	public static final String REWARD_OPTIONS_REDEMPTION_COUPON = "2";// 使用点数兑换优惠券

	public static final String PROMOTION_CODE_NOT_SUPPORT = "0";// promotionCode不支持
	public static final String PROMOTION_CODE_SUPPORT = "1";// promotionCode支持

	public static final String SHOW_TIP_NOT_SUPPORT = "0";// showTip不支持
	public static final String SHOW_TIP_SUPPORT = "1";// showTip支持

	public static final String CATERING_NOT_SUPPORT = "0";// 不支持等餐服务
	public static final String CATERING_SUPPORT = "1";// 支持等餐服务

	public static final String NO_ALLOW_FAMILY_MEMBER = "0";// 不支持添加家庭成员
	public static final String YES_ALLOW_FAMILY_MEMBER = "1";// 支持添加家庭成员

	public static final String NO_ALLOW_ADVANCED_ORDER = "0";// 不允许预约订单
	public static final String YES_ALLOW_ADVANCED_ORDER = "1";// 允许预约订单
	
	/**
	 * Values expected in paymentOption, mirroring the 1/2/3 list beside that field. They are
	 * declared in descending order, and "3" combines the other two.
	 */
	public static final String Pay_Now_and_Pay_in_Store = "3";// 当场支付+在店支付
	public static final String Pay_in_Store_Only = "2";//  仅在店支付
	public static final String Pay_Now_Only = "1";//  仅当场支付
	
	

	/**
	 * Sharing settings, stored exactly as received; nothing in this class checks that a URL, key
	 * or message is present.
	 */
	private String shareFacebookUrl;
	private String shareFacebookKey;
	private String shareFacebookSecret;
	private String shareFacebookInfo;
	private String shareTwitterUrl;
	private String shareTwitterKey;
	private String shareTwitterSecret;
	private String shareTwitterInfo;
	private String shareEmail;
	private String shareEmailTitle;
	private String shareEmailInfo;
	private String shareLogoUrl;
	private String authorizeLoginId;
	private String authorizeUrl;
	private String authorizeKey;
	private String loyaltyTip;
	private String stylistName;
	private String orderFlow;//1:一般流程，有套系等 ;2:pizza流程，无套系和分组
	private String isSupportCatering;//0:不支持 1:支持 , 不支持:没有Catering按钮，支持:有Catering按钮
	private String isSupportCode;//0:不支持 1:支持 , 不支持:没有Promotions Code按钮，支持:有Promotions Code按钮
	private String allowFamilyMember;//0:不支持 1:支持 ,不支持不显示添加家庭成员按钮
	/**
	 * A count kept as a String. Callers must parse it, and Integer.parseInt throws
	 * NumberFormatException on null or non-numeric text.
	 */
	private String maxNumOfFamilyMember;//最多家庭成员个数
	private String guidingTextOfHBC;
	private String helpTextOfHBC;
	
	private String loyaltyName;
	private String paymentOption;//Pay Now  1
								//Pay in Store 2
								//Pay Now and Pay in Store 3
	
	private String linkName1;
	private String linkName2;
	private String linkName3;
	private String linkName4;
	private String linkName5;
	private String linkName6;
	private String linkUrl1;
	private String linkUrl2;
	private String linkUrl3;
	private String linkUrl4;
	private String linkUrl5;
	private String linkUrl6;
	/**
	 * Also kept as text, so a caller comparing it with a number must parse it first.
	 */
	private String maxAuthorzieStoreNum;
	private String msgRates;
	
	private String showTip;//是否支持提交add tip页面 1:支持/0:添加提交的tip不生效
	private String arrivedWithPoint;///1：支持跳过Loyalty页面之后的页面 直接显示arrived页面/0：不支持
	private String rewardOptions;//1:积分换算优惠活动 2:积分转换coupon
	
	private String payType;//1:授权支付2:累积钱包支付3:手机银行支付
	private String allowAdvancedOrder;//0:不允许预约/1:允许预约
	
	private String busMode;//小机型和大机型的标识
	
	
	/**
	 * Reads the JSON from response.jObj, so the caller must pass a Response whose jObj is already
	 * filled. A fresh BrandsVO is returned on every call, and parseVO writes only to that new
	 * object, never to the passed Response.
	 */
	public static BrandsVO parseAll(Response response){
		BrandsVO results = new BrandsVO();
    	JSONObject jObj = response.jObj;
    	parseVO(results, jObj);
    	return results;
	}

	/**
	 * Each assignment is independent, so the order of the lines has no effect on the result.
	 * Adding a setting needs a field, a line here and its accessors.
	 */
	private static void parseVO(BrandsVO results, JSONObject jobj) {
		results.shareFacebookUrl = getStringValue("shareFacebookUrl", jobj);
		results.shareFacebookKey = getStringValue("shareFacebookKey", jobj);
		results.shareFacebookSecret = getStringValue("shareFacebookSecret", jobj);
		results.shareFacebookInfo = getStringValue("shareFacebookInfo", jobj);
		results.shareTwitterUrl = getStringValue("shareTwitterUrl", jobj);
		results.shareTwitterKey = getStringValue("shareTwitterKey", jobj);
		results.shareTwitterSecret = getStringValue("shareTwitterSecret", jobj);
		results.shareTwitterInfo = getStringValue("shareTwitterInfo", jobj);
		results.shareEmail = getStringValue("shareEmail", jobj);
		results.shareEmailTitle = getStringValue("shareEmailTitle", jobj);
		results.shareEmailInfo = getStringValue("shareEmailInfo", jobj);
		results.shareLogoUrl = getStringValue("shareLogoUrl", jobj);
		results.authorizeLoginId = getStringValue("authorizeLoginId", jobj);
		results.authorizeUrl = getStringValue("authorizeUrl", jobj);
		results.authorizeKey = getStringValue("authorizeKey", jobj);
		results.loyaltyTip = getStringValue("loyaltyTip", jobj);
		results.orderFlow = getStringValue("orderFlow", jobj);
		results.isSupportCatering = getStringValue("isSupportCatering", jobj);
		results.isSupportCode = getStringValue("isSupportCode", jobj);
		results.allowFamilyMember = getStringValue("allowFamilyMember", jobj);
		results.maxNumOfFamilyMember = getStringValue("maxNumOfFamilyMember", jobj);
		results.guidingTextOfHBC = getStringValue("guidingTextOfHBC", jobj);
		results.helpTextOfHBC = getStringValue("helpTextOfHBC", jobj);
		// In the JSON names the index comes before "Name" or "Url", the reverse of the field
		// names; for example, "link2Url" lands in linkUrl2.
		results.linkName1 = getStringValue("link1Name", jobj);
		results.linkName2 = getStringValue("link2Name", jobj);
		results.linkName3 = getStringValue("link3Name", jobj);
		results.linkName4 = getStringValue("link4Name", jobj);
		results.linkName5 = getStringValue("link5Name", jobj);
		results.linkName6 = getStringValue("link6Name", jobj);
		results.linkUrl1 = getStringValue("link1Url", jobj);
		results.linkUrl2 = getStringValue("link2Url", jobj);
		results.linkUrl3 = getStringValue("link3Url", jobj);
		results.linkUrl4 = getStringValue("link4Url", jobj);
		results.linkUrl5 = getStringValue("link5Url", jobj);
		results.linkUrl6 = getStringValue("link6Url", jobj);
		// The key and the field share the same spelling, so both must change together.
		results.maxAuthorzieStoreNum = getStringValue("maxAuthorzieStoreNum", jobj);
		
		results.msgRates = getStringValue("msgRates", jobj);
		results.loyaltyName = getStringValue("loyaltyName", jobj);
		results.stylistName = getStringValue("stylistName", jobj);
		
		// These three switches take the "0"/"1" or "1"/"2" values named by the constants at the
		// top of the class.
		results.showTip = getStringValue("showTip", jobj);
		results.arrivedWithPoint = getStringValue("arrivedWithPoint", jobj);
		results.rewardOptions = getStringValue("rewardOptions", jobj);
		
		// payType and paymentOption both use "1" to "3", but they are read from separate keys and
		// have separate constant sets.
		results.payType = getStringValue("payType", jobj);
		results.paymentOption = getStringValue("paymentOption", jobj);
		results.allowAdvancedOrder = getStringValue("allowAdvancedOrder", jobj);
		results.busMode = getStringValue("busMode", jobj);
	}


	public String getStylistName() {
		return stylistName;
	}



	public void setStylistName(String stylistName) {
		this.stylistName = stylistName;
	}



	/**
	 * Returns the raw string, to be matched against Pay_Now_Only, Pay_in_Store_Only or
	 * Pay_Now_and_Pay_in_Store.
	 */
	public String getPaymentOption() {
		return paymentOption;
	}



	public void setPaymentOption(String paymentOption) {
		this.paymentOption = paymentOption;
	}



	public String getLoyaltyName() {
		return loyaltyName;
	}



	public void setLoyaltyName(String loyaltyName) {
		this.loyaltyName = loyaltyName;
	}



	/**
	 * Returned as received text; it is not converted to a number here.
	 */
	public String getMsgRates() {
		return msgRates;
	}


	public void setMsgRates(String msgRates) {
		this.msgRates = msgRates;
	}

	public String getShareFacebookUrl() {
		return shareFacebookUrl;
	}



	public void setShareFacebookUrl(String shareFacebookUrl) {
		this.shareFacebookUrl = shareFacebookUrl;
	}



	public String getShareFacebookKey() {
		return shareFacebookKey;
	}



	public void setShareFacebookKey(String shareFacebookKey) {
		this.shareFacebookKey = shareFacebookKey;
	}



	public String getShareFacebookSecret() {
		return shareFacebookSecret;
	}



	public void setShareFacebookSecret(String shareFacebookSecret) {
		this.shareFacebookSecret = shareFacebookSecret;
	}



	public String getShareFacebookInfo() {
		return shareFacebookInfo;
	}



	public void setShareFacebookInfo(String shareFacebookInfo) {
		this.shareFacebookInfo = shareFacebookInfo;
	}



	public String getShareTwitterUrl() {
		return shareTwitterUrl;
	}



	public void setShareTwitterUrl(String shareTwitterUrl) {
		this.shareTwitterUrl = shareTwitterUrl;
	}



	public String getShareTwitterKey() {
		return shareTwitterKey;
	}



	public void setShareTwitterKey(String shareTwitterKey) {
		this.shareTwitterKey = shareTwitterKey;
	}



	public String getShareTwitterSecret() {
		return shareTwitterSecret;
	}



	public void setShareTwitterSecret(String shareTwitterSecret) {
		this.shareTwitterSecret = shareTwitterSecret;
	}



	public String getShareTwitterInfo() {
		return shareTwitterInfo;
	}



	public void setShareTwitterInfo(String shareTwitterInfo) {
		this.shareTwitterInfo = shareTwitterInfo;
	}



	public String getShareEmail() {
		return shareEmail;
	}



	public void setShareEmail(String shareEmail) {
		this.shareEmail = shareEmail;
	}



	public String getShareEmailTitle() {
		return shareEmailTitle;
	}



	public void setShareEmailTitle(String shareEmailTitle) {
		this.shareEmailTitle = shareEmailTitle;
	}



	public String getShareEmailInfo() {
		return shareEmailInfo;
	}



	public void setShareEmailInfo(String shareEmailInfo) {
		this.shareEmailInfo = shareEmailInfo;
	}



	public String getShareLogoUrl() {
		return shareLogoUrl;
	}



	public void setShareLogoUrl(String shareLogoUrl) {
		this.shareLogoUrl = shareLogoUrl;
	}



	public String getAuthorizeLoginId() {
		return authorizeLoginId;
	}



	public void setAuthorizeLoginId(String authorizeLoginId) {
		this.authorizeLoginId = authorizeLoginId;
	}



	public String getAuthorizeUrl() {
		return authorizeUrl;
	}



	public void setAuthorizeUrl(String authorizeUrl) {
		this.authorizeUrl = authorizeUrl;
	}



	public String getAuthorizeKey() {
		return authorizeKey;
	}



	public void setAuthorizeKey(String authorizeKey) {
		this.authorizeKey = authorizeKey;
	}



	public String getLoyaltyTip() {
		return loyaltyTip;
	}



	public void setLoyaltyTip(String loyaltyTip) {
		this.loyaltyTip = loyaltyTip;
	}



	/**
	 * Compare with CATERING_SUPPORT or CATERING_NOT_SUPPORT.
	 */
	public String getIsSupportCatering() {
		return isSupportCatering;
	}



	public void setIsSupportCatering(String isSupportCatering) {
		this.isSupportCatering = isSupportCatering;
	}



	/**
	 * Compare with PROMOTION_CODE_SUPPORT or PROMOTION_CODE_NOT_SUPPORT.
	 */
	public String getIsSupportCode() {
		return isSupportCode;
	}



	public void setIsSupportCode(String isSupportCode) {
		this.isSupportCode = isSupportCode;
	}



	/**
	 * Links come as six separate name/URL pairs; name N goes with URL N, and the index is fixed by
	 * the field, not by any list.
	 */
	public String getLinkName1() {
		return linkName1;
	}



	public void setLinkName1(String linkName1) {
		this.linkName1 = linkName1;
	}



	public String getLinkName2() {
		return linkName2;
	}



	public void setLinkName2(String linkName2) {
		this.linkName2 = linkName2;
	}



	public String getLinkName3() {
		return linkName3;
	}



	public void setLinkName3(String linkName3) {
		this.linkName3 = linkName3;
	}



	public String getLinkName4() {
		return linkName4;
	}



	public void setLinkName4(String linkName4) {
		this.linkName4 = linkName4;
	}



	public String getLinkName5() {
		return linkName5;
	}



	public void setLinkName5(String linkName5) {
		this.linkName5 = linkName5;
	}



	public String getLinkName6() {
		return linkName6;
	}



	public void setLinkName6(String linkName6) {
		this.linkName6 = linkName6;
	}



	public String getLinkUrl1() {
		return linkUrl1;
	}



	public void setLinkUrl1(String linkUrl1) {
		this.linkUrl1 = linkUrl1;
	}



	public String getLinkUrl2() {
		return linkUrl2;
	}



	public void setLinkUrl2(String linkUrl2) {
		this.linkUrl2 = linkUrl2;
	}



	public String getLinkUrl3() {
		return linkUrl3;
	}



	public void setLinkUrl3(String linkUrl3) {
		this.linkUrl3 = linkUrl3;
	}



	public String getLinkUrl4() {
		return linkUrl4;
	}



	public void setLinkUrl4(String linkUrl4) {
		this.linkUrl4 = linkUrl4;
	}



	public String getLinkUrl5() {
		return linkUrl5;
	}



	public void setLinkUrl5(String linkUrl5) {
		this.linkUrl5 = linkUrl5;
	}



	public String getLinkUrl6() {
		return linkUrl6;
	}



	public void setLinkUrl6(String linkUrl6) {
		this.linkUrl6 = linkUrl6;
	}



	/**
	 * Returns the limit as a String; callers must convert it before comparing it with a count.
	 */
	public String getMaxAuthorzieStoreNum() {
		return maxAuthorzieStoreNum;
	}



	public void setMaxAuthorzieStoreNum(String maxAuthorzieStoreNum) {
		this.maxAuthorzieStoreNum = maxAuthorzieStoreNum;
	}



	/**
	 * Compare with ORDER_FLOW_NORMAL, ORDER_FLOW_PIZZA or ORDER_FLOW_STEP.
	 */
	public String getOrderFlow() {
		return orderFlow;
	}



	public void setOrderFlow(String orderFlow) {
		this.orderFlow = orderFlow;
	}



	/**
	 * Compare with SHOW_TIP_SUPPORT or SHOW_TIP_NOT_SUPPORT.
	 */
	public String getShowTip() {
		return showTip;
	}



	public void setShowTip(String showTip) {
		this.showTip = showTip;
	}



	/**
	 * Compare with ARRIVED_WITH_POINT_SUPPORT or ARRIVED_WITH_POINT_NOT_SUPPORT.
	 */
	public String getArrivedWithPoint() {
		return arrivedWithPoint;
	}



	public void setArrivedWithPoint(String arrivedWithPoint) {
		this.arrivedWithPoint = arrivedWithPoint;
	}



	/**
	 * Compare with REWARD_OPTIONS_CONVERSION_RATIO or REWARD_OPTIONS_REDEMPTION_COUPON.
	 */
	public String getRewardOptions() {
		return rewardOptions;
	}



	public void setRewardOptions(String rewardOptions) {
		this.rewardOptions = rewardOptions;
	}



	/**
	 * Compare with YES_ALLOW_FAMILY_MEMBER or NO_ALLOW_FAMILY_MEMBER. The matching limit comes
	 * from getMaxNumOfFamilyMember as text.
	 */
	public String getAllowFamilyMember() {
		return allowFamilyMember;
	}



	public void setAllowFamilyMember(String allowFamilyMember) {
		this.allowFamilyMember = allowFamilyMember;
	}



	public String getMaxNumOfFamilyMember() {
		return maxNumOfFamilyMember;
	}



	public void setMaxNumOfFamilyMember(String maxNumOfFamilyMember) {
		this.maxNumOfFamilyMember = maxNumOfFamilyMember;
	}



	/**
	 * The HBC texts are stored exactly as sent; no formatting or trimming is applied.
	 */
	public String getGuidingTextOfHBC() {
		return guidingTextOfHBC;
	}



	public void setGuidingTextOfHBC(String guidingTextOfHBC) {
		this.guidingTextOfHBC = guidingTextOfHBC;
	}



	public String getHelpTextOfHBC() {
		return helpTextOfHBC;
	}



	public void setHelpTextOfHBC(String helpTextOfHBC) {
		this.helpTextOfHBC = helpTextOfHBC;
	}



	/**
	 * Compare with PAY_TYPE_AUTHORIZE, PAY_TYPE_TRUST or PAY_TYPE_PROPAY; it is unrelated to
	 * paymentOption despite sharing the same digits.
	 */
	public String getPayType() {
		return payType;
	}



	public void setPayType(String payType) {
		this.payType = payType;
	}

	/**
	 * Compare with YES_ALLOW_ADVANCED_ORDER or NO_ALLOW_ADVANCED_ORDER.
	 */
	public String getAllowAdvancedOrder() {
		return allowAdvancedOrder;
	}



	public void setAllowAdvancedOrder(String allowAdvancedOrder) {
		this.allowAdvancedOrder = allowAdvancedOrder;
	}

	/**
	 * Returns the raw string; no constants for its values are declared in this class.
	 */
	public String getBusMode() {
		return busMode;
	}

	public void setBusMode(String busMode) {
		this.busMode = busMode;
	}


}

/*
 * Builds coupon objects from server JSON, either as a list from a response's result body or as a
 * single coupon from a detail response object. Both paths share parseCoupon, which copies each
 * field from the key named by the matching COLUMN constant or literal, so those keys must stay in
 * step with the JSON. The detail path also runs the inherited basicParse on the same object first,
 * so a single coupon carries the common response fields as well.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * custom vo for coupon list show
 */
public class CouponVO extends Response{

	private static final long serialVersionUID = 1L;
	private String favoriteId;
	private String couponId;
	private String name;
	private String logoUrl;
	private String validBeginDate;
	private String validEndDate;
	private String discountInfo;
	private String description;
	private String finePrint;
	private String disclaimer;
	private String type;
	/**
	 * Numeric discount, parsed by getDoubleValue; discountInfo is a separate string read from its
	 * own key.
	 */
	private double discount;
	private String saveBtnDesc;
	private String redeemBtnDesc;
	/**
	 * Known values for the type field, which parseCoupon stores as the raw string from the "type"
	 * key.
	 */
	public static final String COUPON_TYPE_DISCOUNT = "discount";
	public static final String COUPON_TYPE_VOUCHER = "voucher";
	
	//与服务器端返回数据对应
	private static final String COLUMN_FAVORTE_ID = "favoriteId";
	private static final String COLUMN_COUPON_ID = "couponId";
	private static final String COLUMN_NAME  = "name";
	private static final String COLUMN_LOGO_URL = "logoUrl";
	private static final String COLUMN_VALID_BEGIN_DATE = "validBeginDate";
	private static final String COLUMN_VALID_END_DAATE = "validEndDate";
	private static final String COLUMN_DISCOUNT_INFO = "discountInfo";
	private static final String COLUMN_DISCRIPTION = "description";
	private static final String COLUMN_FINE_PRINT = "finePrint";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_DISCLAIMER = "disclaimer";
	private static final String COLUMN_DISCOUNT = "discount";
	
	//请求服务器返回的优惠券状态
	public static final String COUPON_STATUS_PREUSE = "0";//未使用
	public static final String COUPON_STATUS_USED = "1";//已使用
	
	/**
	 * Builds one CouponVO per element of the result body, in order. The body must not be null,
	 * since its size is read directly, and each element must be a JSONObject. Coupons built here
	 * get only the fields from parseCoupon, not the basic response fields.
	 */
	public static List<CouponVO> parseAll(Response response) {
		List<CouponVO> results = new ArrayList<CouponVO>();
		JSONArray jArray = response.getResultBody();
		for (int i=0; i<jArray.size(); i++) {
			JSONObject jObj = (JSONObject)jArray.get(i);
			CouponVO coupon = new CouponVO();
			parseCoupon(coupon, jObj);
			results.add(coupon);
		}
		return results;
	}
	
	/**
	 * Fills every coupon field from jObj. All are strings except discount, which is read as a
	 * double. The two button texts use literal keys rather than COLUMN constants.
	 */
	private static void parseCoupon(CouponVO coupon, JSONObject jObj){
		coupon.couponId = CouponVO.getStringValue(COLUMN_COUPON_ID, jObj);
		coupon.favoriteId = CouponVO.getStringValue(COLUMN_FAVORTE_ID, jObj);
		coupon.name = CouponVO.getStringValue(COLUMN_NAME, jObj);
		coupon.logoUrl = CouponVO.getStringValue(COLUMN_LOGO_URL, jObj);
		coupon.validBeginDate = CouponVO.getStringValue(COLUMN_VALID_BEGIN_DATE, jObj);
		coupon.validEndDate = CouponVO.getStringValue(COLUMN_VALID_END_DAATE, jObj);
		coupon.discountInfo = CouponVO.getStringValue(COLUMN_DISCOUNT_INFO, jObj);
		coupon.description = CouponVO.getStringValue(COLUMN_DISCRIPTION, jObj);
		coupon.finePrint = CouponVO.getStringValue(COLUMN_FINE_PRINT, jObj);
		coupon.disclaimer = CouponVO.getStringValue(COLUMN_DISCLAIMER, jObj);
		coupon.redeemBtnDesc = CouponVO.getStringValue("redeemBtnDesc", jObj);
		coupon.saveBtnDesc = CouponVO.getStringValue("saveBtnDesc", jObj);
		coupon.discount = CouponVO.getDoubleValue(COLUMN_DISCOUNT, jObj);
		coupon.type = CouponVO.getStringValue(COLUMN_TYPE, jObj);
	}
	
	/**
	 * Expects result to be a JSONObject holding both the basic response fields and the coupon
	 * fields at the same level. basicParse fills the former and parseCoupon the latter, on the
	 * same instance.
	 */
	public static CouponVO parseDetail(Object result) {
		JSONObject jObj = (JSONObject)result;
		CouponVO coupon = new CouponVO();
		basicParse(coupon, jObj);
		parseCoupon(coupon, jObj);
		return coupon;
	}

	public String getCouponId() {
		return couponId;
	}

	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}

	public String getFavoriteId() {
		return favoriteId;
	}

	public void setFavoriteId(String favoriteId) {
		this.favoriteId = favoriteId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getValidBeginDate() {
		return validBeginDate;
	}

	public void setValidBeginDate(String validBeginDate) {
		this.validBeginDate = validBeginDate;
	}

	public String getValidEndDate() {
		return validEndDate;
	}

	public void setValidEndDate(String validEndDate) {
		this.validEndDate = validEndDate;
	}

	public String getDiscountInfo() {
		return discountInfo;
	}

	public void setDiscountInfo(String discountInfo) {
		this.discountInfo = discountInfo;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFinePrint() {
		return finePrint;
	}

	public void setFinePrint(String finePrint) {
		this.finePrint = finePrint;
	}

	public String getDisclaimer() {
		return disclaimer;
	}

	public void setDisclaimer(String disclaimer) {
		this.disclaimer = disclaimer;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public String getRedeemBtnDesc() {
		return redeemBtnDesc;
	}

	public void setRedeemBtnDesc(String redeemBtnDesc) {
		this.redeemBtnDesc = redeemBtnDesc;
	}

	public String getSaveBtnDesc() {
		return saveBtnDesc;
	}

	public void setSaveBtnDesc(String saveBtnDesc) {
		this.saveBtnDesc = saveBtnDesc;
	}
}

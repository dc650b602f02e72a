/*
 * Turns one JSON response object into a coupon, promotion and loyalty pricing result. parseAll
 * casts the raw response, lets the inherited basicParse fill the common response fields, and then
 * calls parseCoupon to copy the amount fields. Numeric amounts are kept as doubles beside separate
 * display strings, and each is read from its own key rather than derived from the other.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

public class BeUsedCouponPromoLoyaltyVO extends Response {
	private static final long serialVersionUID = 1L;
	private double discount;
	private String displayTax = null;
	private String displayDiscount = null;
	private String displayPayment = null;
	private double payment;
	private String dispalyTip = null;
	
	/**
	 * The argument must be a JSONObject; any other type fails the cast with a ClassCastException
	 * before anything is parsed.
	 */
	public static BeUsedCouponPromoLoyaltyVO parseAll(Object response){
		BeUsedCouponPromoLoyaltyVO results = new BeUsedCouponPromoLoyaltyVO();
		
    	JSONObject jObj = (JSONObject) response;
    	//解析基本信息
    	basicParse(results, jObj);
    	parseCoupon(results,jObj);
    	return results;

	}
	private static void parseCoupon(BeUsedCouponPromoLoyaltyVO cards,
			JSONObject jObj) {
		cards.displayTax = getStringValue("displayTax", jObj);
		cards.displayDiscount = getStringValue("displayDiscount", jObj);
		cards.displayPayment = getStringValue("displayPayment", jObj);
		cards.payment = getDoubleValue("payment", jObj);
		cards.discount = getDoubleValue("discount", jObj);
		// The JSON key is spelled exactly like the field, so renaming either one alone breaks this
		// mapping.
		cards.dispalyTip = getStringValue("dispalyTip", jObj);
	}
	public double getDiscount() {
		return discount;
	}
	public void setDiscount(double discount) {
		this.discount = discount;
	}
	public String getDisplayTax() {
		return displayTax;
	}
	public void setDisplayTax(String displayTax) {
		this.displayTax = displayTax;
	}

	public String getDisplayPayment() {
		return displayPayment;
	}
	public void setDisplayPayment(String displayPayment) {
		this.displayPayment = displayPayment;
	}
	public String getDisplayDiscount() {
		return displayDiscount;
	}
	public void setDisplayDiscount(String displayDiscount) {
		this.displayDiscount = displayDiscount;
	}
	public double getPayment() {
		return payment;
	}
	public void setPayment(double payment) {
		this.payment = payment;
	}
	public String getDispalyTip() {
		return dispalyTip;
	}
	public void setDispalyTip(String dispalyTip) {
		this.dispalyTip = dispalyTip;
	}



}

/*
 * Builds the answer of a promotion-code check from one JSON object, keeping the envelope fields
 * plus the code, its promotion and its discount.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * Answer of the promotion-code check: the code, the promotion it belongs to and its discount.
 */
public class PromoCodeVO extends Response {

	private static final long serialVersionUID = 1L;

	private String code;
	private double discount;
	private String promotionId;

	/**
	 * A null result leaves a failed envelope with "" fields and a 0 discount; any other non-object
	 * throws on the cast.
	 */
	public static PromoCodeVO parseAll(Object result) {
		JSONObject jObj = (JSONObject) result;
		PromoCodeVO vo = new PromoCodeVO();
		basicParse(vo, jObj);
		vo.code = getStringValue("code", jObj);
		vo.discount = getDoubleValue("discount", jObj);
		vo.promotionId = getStringValue("promotionId", jObj);
		return vo;
	}

	public String getCode() {
		return code;
	}

	public double getDiscount() {
		return discount;
	}

	public String getPromotionId() {
		return promotionId;
	}
}

package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * Result of redeeming a coupon in a store: the redemption code, where and when. Travels in the
 * intent to RedemptionActivity.
 */
public class UseCouponVO extends Response {

	private static final long serialVersionUID = 1L;

	private String code;
	private String storeAddress;
	private String usedTime;

	public static UseCouponVO parseVO(Object result) {
		JSONObject jObj = (JSONObject) result;
		UseCouponVO vo = new UseCouponVO();
		basicParse(vo, jObj);
		vo.code = getStringValue("code", jObj);
		vo.storeAddress = getStringValue("storeAddress", jObj);
		vo.usedTime = getStringValue("usedTime", jObj);
		return vo;
	}

	public String getCode() {
		return code;
	}

	public String getStoreAddress() {
		return storeAddress;
	}

	public String getUsedTime() {
		return usedTime;
	}
}

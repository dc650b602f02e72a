/*
 * Parses a delivery fee reply from one JSON object. basicParse fills the common response fields,
 * and then the fee is stored twice: as a double from "deliveryFee" and as a separate string from
 * "displayDeliveryFee".
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

public class DeliveryFeeVO extends Response{

	private double deliveryFee;
	
	private String displayDeliveryFee;
	
	public static DeliveryFeeVO parseVo(Object result) {
		DeliveryFeeVO deliveryFeeVO = new DeliveryFeeVO();
		// The cast throws if result is not a JSONObject.
		JSONObject jObj = (JSONObject)result;
		//basic response format
		basicParse(deliveryFeeVO, jObj);
		
		parseDeliveryFeeVO(deliveryFeeVO, jObj);
		return deliveryFeeVO;
	}
	
	private static void parseDeliveryFeeVO(DeliveryFeeVO deliveryFeeVO, JSONObject jObj) {
		deliveryFeeVO.setDeliveryFee(getDoubleValue("deliveryFee", jObj));
		deliveryFeeVO.setDisplayDeliveryFee(getStringValue("displayDeliveryFee", jObj));
	}
	
	public double getDeliveryFee() {
		return deliveryFee;
	}

	public void setDeliveryFee(double deliveryFee) {
		this.deliveryFee = deliveryFee;
	}

	public String getDisplayDeliveryFee() {
		return displayDeliveryFee;
	}

	public void setDisplayDeliveryFee(String displayDeliveryFee) {
		this.displayDeliveryFee = displayDeliveryFee;
	}
}

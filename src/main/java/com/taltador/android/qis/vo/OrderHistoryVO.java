/*
 * Parses the order-history list response into one OrderHistoryVO per array element, each carrying
 * a flat list of line-item details. parseVo reads the result body, returns an empty list when that
 * body is null or empty, and otherwise passes each element to parseObject. parseObject copies five
 * string fields and then builds ODetails entries from the element's details array.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class OrderHistoryVO extends Response {

	private static final long serialVersionUID = 1L;

	private static final String C_ORDERID = "orderId";
	private static final String C_DISPLAYTIME = "displayTime";
	private static final String C_DISPLAYPRICE = "displayPrice";
	private static final String C_STATUS = "status";
	
	private static final String C_DETAILS = "details";
	private static final String C_NAME = "name";
	
	private static final String C_ADDITIONINFO = "additionInfo";
	private static final String C_QUANTITY = "quantity";
	
	public static final String C_CASH = "1";
	public static final String C_PAID = "3";

	private String orderId;
	private String displayTime;
	private String displayPrice;
	private String status;
	private String displayPayment;

	private ArrayList<ODetails> arrDetails;
	
	
	/**
	 * There is no try block here, so an exception from any single element propagates out and the
	 * caller gets no list at all, not a partial one.
	 */
	public static ArrayList<OrderHistoryVO> parseVo(Response response){
		ArrayList<OrderHistoryVO> results = new ArrayList<OrderHistoryVO>();
		
		JSONArray jArray = response.getResultBody();
		// Both null and empty bodies return the same new empty list, so callers cannot tell them
		// apart.
		if (jArray==null || jArray.isEmpty()) return results;
		for (int i = 0; i < jArray.size(); i++) {
			// Each element must be a JSON object; anything else makes the cast throw.
			JSONObject jObj = (JSONObject) jArray.get(i);
			OrderHistoryVO order = new OrderHistoryVO();
			parseObject(order, jObj);
			results.add(order);
		}
		

		return results;
		
	}

	private static void parseObject(OrderHistoryVO vo, JSONObject jObj) {
		
		vo.orderId = getStringValue(C_ORDERID, jObj);
		vo.displayTime = getStringValue(C_DISPLAYTIME, jObj);
		vo.displayPrice = getStringValue(C_DISPLAYPRICE, jObj);
		vo.displayPayment = getStringValue("displayPayment", jObj);
		vo.status = getStringValue(C_STATUS, jObj);

		// Not null-checked: an order without a details key makes size() throw, and that failure
		// leaves parseVo.
		JSONArray optionsArray = (JSONArray) jObj.get(C_DETAILS);

		ArrayList<ODetails> arrDetails = new ArrayList<ODetails>();

		for (int j = 0; j < optionsArray.size(); j++) {
			JSONObject aObj = (JSONObject) optionsArray.get(j);
			
			ODetails details = new ODetails();
			details.setName(getStringValue(C_NAME, aObj));
			details.setAdditionInfo(getStringValue(C_ADDITIONINFO, aObj));
			// Quantity is stored as the string value, not converted to a number.
			details.setQuantity(getStringValue(C_QUANTITY, aObj));
			details.setDisplayPrice(getStringValue(C_DISPLAYPRICE, aObj));
			
			
			arrDetails.add(details);

		}

		vo.setArrDetails(arrDetails);
	}


	public String getOrderId() {
		return orderId;
	}


	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}


	public String getDisplayTime() {
		return displayTime;
	}


	public void setDisplayTime(String displayTime) {
		this.displayTime = displayTime;
	}


	public String getDisplayPrice() {
		return displayPrice;
	}


	public void setDisplayPrice(String displayPrice) {
		this.displayPrice = displayPrice;
	}


	public String getStatus() {
		return status;
	}


	public void setStatus(String status) {
		this.status = status;
	}


	public ArrayList<ODetails> getArrDetails() {
		return arrDetails;
	}


	public void setArrDetails(ArrayList<ODetails> arrDetails) {
		this.arrDetails = arrDetails;
	}


	public String getDisplayPayment() {
		return displayPayment;
	}


	public void setDisplayPayment(String displayPayment) {
		this.displayPayment = displayPayment;
	}

	
}

/*
 * Builds a TrustVO from a response object: basicParse fills the common Response fields, then four
 * credential strings for a master account and a customer account are read by key.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

public class TrustVO extends Response {

	private String master_custId;
	private String master_password;
	private String custId;
	private String password;

	public static TrustVO parseVo(Object result) {
		TrustVO trustVO = new TrustVO();
		// The argument must be a json-smart JSONObject; anything else throws ClassCastException
		// here.
		JSONObject jObj = (JSONObject) result;
		basicParse(trustVO, jObj);
		parseTrustVO(trustVO, jObj);

		return trustVO;
	}

	private static void parseTrustVO(TrustVO trustVO, JSONObject jObj) {
		// The JSON key is "masterCustid" with a lower-case i, unlike "custId" below.
		trustVO.setMaster_custId(getStringValue("masterCustid", jObj));
		trustVO.setMaster_password(getStringValue("masterPassword", jObj));
		trustVO.setCustId(getStringValue("custId", jObj));
		trustVO.setPassword(getStringValue("password", jObj));
	}

	public String getMaster_custId() {
		return master_custId;
	}

	public void setMaster_custId(String master_custId) {
		this.master_custId = master_custId;
	}

	public String getMaster_password() {
		return master_password;
	}

	public void setMaster_password(String master_password) {
		this.master_password = master_password;
	}

	public String getCustId() {
		return custId;
	}

	public void setCustId(String custId) {
		this.custId = custId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}

/*
 * Reads a customer payment profile out of one JSON response object. parseAll runs the inherited
 * basicParse and then parseVO on the same instance. The first four fields are stored as received.
 * The token, account IDs, merchant ID and pay URL are passed through getCode before being stored.
 */
package com.taltador.android.qis.vo;

import com.taltador.android.qis.app.Constants;
import com.taltador.android.qis.app.Des;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.utils.Base64;

import net.minidev.json.JSONObject;

public class CustomerProfileVO extends Response{

	private String customerProfileId;
	private String authorizeLoginId;
	private String authorizeUrl;
	private String authorizeKey;
	private String authenticationToken;
	private String billerAccountId;
	private int merchantProfileId;
	private String payerAccountId;
	private String proPayUrl;
	
	public static CustomerProfileVO parseAll(Object response) {
		CustomerProfileVO results = new CustomerProfileVO();
		// The cast throws if response is not a JSONObject.
		JSONObject jObj = (JSONObject)response;
		basicParse(results, jObj);
		parseVO(results, jObj);
		return results;
	}
	
	private static void parseVO(CustomerProfileVO results, JSONObject jobj){
		results.customerProfileId = getStringValue("customerProfileId", jobj);
		results.authorizeLoginId = getStringValue("authorizeLoginId", jobj);
		results.authorizeUrl = getStringValue("authorizeUrl", jobj);
		results.authorizeKey = getStringValue("authorizeKey", jobj);
		// From here on each value passes through getCode, so a missing, empty or undecodable value
		// ends up as an empty string, not null.
		results.authenticationToken = getCode(getStringValue("authenticationToken", jobj));
		results.billerAccountId = getCode(getStringValue("billerAccountId", jobj));
		
		// The merchant ID is decoded first and then parsed as an int. If decoding yields an empty
		// or non-numeric string, parseInt throws, the exception is printed, and the field stays 0.
		try {
			results.merchantProfileId = Integer.parseInt(getCode(getStringValue("merchantProfileId", jobj)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		results.payerAccountId = getCode(getStringValue("payerAccountId", jobj));
		results.proPayUrl = getCode(getStringValue("proPayUrl", jobj));
	}

	public String getCustomerProfileId() {
		return customerProfileId;
	}

	public void setCustomerProfileId(String customerProfileId) {
		this.customerProfileId = customerProfileId;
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

	public String getAuthenticationToken() {
		return authenticationToken;
	}

	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}

	public String getBillerAccountId() {
		return billerAccountId;
	}

	public void setBillerAccountId(String billerAccountId) {
		this.billerAccountId = billerAccountId;
	}

	public int getMerchantProfileId() {
		return merchantProfileId;
	}

	public void setMerchantProfileId(int merchantProfileId) {
		this.merchantProfileId = merchantProfileId;
	}

	public String getPayerAccountId() {
		return payerAccountId;
	}

	public void setPayerAccountId(String payerAccountId) {
		this.payerAccountId = payerAccountId;
	}

	public String getProPayUrl() {
		return proPayUrl;
	}

	public void setProPayUrl(String proPayUrl) {
		this.proPayUrl = proPayUrl;
	}
	
	/**
	 * Decodes enStr as Base64, reads the bytes as a UTF-8 string, and DES-decrypts that with the
	 * key from Constants.getServiceKey(). Returns an empty string when the input is empty per
	 * StringUtil.isEmpty, and also when any step throws, after printing the stack trace.
	 */
	private static String getCode(String enStr){
		String s = "";
		if(StringUtil.isEmpty(enStr)){
			return s;
		}
		try {
			 String decryptString= new String(Base64.decode(enStr), "utf-8");
			 s = Des.decryptDES(decryptString , Constants.getServiceKey());
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return s;
	}
}

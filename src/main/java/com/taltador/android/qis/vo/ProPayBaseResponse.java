package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * Answer of the ProPay ProtectPay gateway: {"RequestResult":{"ResultValue":"SUCCESS"|"FAILURE",
 * "ResultCode","ResultMessage"}, other top-level blocks such as "Transaction"}. It does not use
 * the respCode envelope of Response.
 */
public class ProPayBaseResponse {

	private static final String RESULT_SUCCESS = "SUCCESS";

	private JSONObject jObj;
	private String resultValue = "";
	private String resultMessage = "";

	/**
	 * Anything but a JSONObject gives a failed answer.
	 */
	public static ProPayBaseResponse parse(Object result) {
		ProPayBaseResponse response = new ProPayBaseResponse();
		if (result instanceof JSONObject) {
			response.jObj = (JSONObject) result;
			Object requestResult = response.jObj.get("RequestResult");
			if (requestResult instanceof JSONObject) {
				JSONObject rr = (JSONObject) requestResult;
				response.resultValue = Response.getStringValue("ResultValue", rr);
				response.resultMessage = Response.getStringValue("ResultMessage", rr);
			}
		}
		return response;
	}

	public boolean isSuccess() {
		return RESULT_SUCCESS.equalsIgnoreCase(resultValue);
	}

	public String getResultMessage() {
		return resultMessage;
	}

	/**
	 * Raw top-level value of the answer, or null.
	 */
	public Object getParam(String key) {
		return jObj == null ? null : jObj.get(key);
	}
}

package com.taltador.android.qis.vo;

import java.io.Serializable;

import com.taltador.android.qis.app.Constants;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Envelope of every server answer: {"respCode","respDesc","results":[...],"currentPage",
 * "totalPage","tipMsg", other top-level keys}. Base class of the VOs, which fill the common
 * fields through basicParse and read their own keys with the get*Value helpers.
 */
public class Response implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * respCode of a request refused because the account signed in on another phone.
	 */
	public static final String LOGIN_OTHER_PHONE = "2";

	private static final String C_RESP_CODE = "respCode";
	private static final String C_RESP_DESC = "respDesc";
	private static final String C_RESULTS = "results";
	private static final String C_CURRENT_PAGE = "currentPage";
	private static final String C_TOTAL_PAGE = "totalPage";
	private static final String C_TIP_MSG = "tipMsg";

	/**
	 * The whole parsed answer. Not kept when a VO travels in an intent; the fields below are.
	 */
	public transient JSONObject jObj;

	private String respCode = "";
	private String respDesc = "";
	private JSONArray results;
	private int currentPage;
	private int totalPage;
	private String tipMsg = "";

	/**
	 * result is the object handed to AsyncCallback.success. Anything but a JSONObject gives a
	 * failed Response.
	 */
	public static Response parse(Object result) {
		Response response = new Response();
		if (result instanceof JSONObject) {
			basicParse(response, (JSONObject) result);
		} else {
			response.respCode = Constants.FAIL;
		}
		return response;
	}

	/**
	 * Like parse, but also takes the answer as JSON text.
	 */
	public static Response parseOther(Object result) {
		if (result instanceof String) {
			Object parsed = null;
			try {
				parsed = JSONValue.parseWithException((String) result);
			} catch (Exception e) {
			}
			return parse(parsed);
		}
		return parse(result);
	}

	/**
	 * Fills the common fields of response from jObj. A null jObj leaves a failed response.
	 */
	public static void basicParse(Response response, JSONObject jObj) {
		response.jObj = jObj;
		if (jObj == null) {
			response.respCode = Constants.FAIL;
			return;
		}
		response.respCode = getStringValue(C_RESP_CODE, jObj);
		response.respDesc = getStringValue(C_RESP_DESC, jObj);
		Object res = jObj.get(C_RESULTS);
		response.results = res instanceof JSONArray ? (JSONArray) res : null;
		response.currentPage = getIntValue(C_CURRENT_PAGE, jObj);
		response.totalPage = getIntValue(C_TOTAL_PAGE, jObj);
		response.tipMsg = getStringValue(C_TIP_MSG, jObj);
	}

	/**
	 * Absent or null gives "".
	 */
	public static String getStringValue(String key, JSONObject jObj) {
		Object v = jObj == null ? null : jObj.get(key);
		return v == null ? "" : v.toString();
	}

	/**
	 * Absent, null or unparsable gives 0. Decimals are truncated.
	 */
	public static int getIntValue(String key, JSONObject jObj) {
		Number n = getNumber(key, jObj);
		return n == null ? 0 : n.intValue();
	}

	public static long getLongValue(String key, JSONObject jObj) {
		Number n = getNumber(key, jObj);
		return n == null ? 0L : n.longValue();
	}

	public static double getDoubleValue(String key, JSONObject jObj) {
		Number n = getNumber(key, jObj);
		return n == null ? 0d : n.doubleValue();
	}

	/**
	 * True for Boolean true, the text "true" or "1", or the number 1.
	 */
	public static boolean getBooleanValue(String key, JSONObject jObj) {
		Object v = jObj == null ? null : jObj.get(key);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() == 1d;
		}
		if (v instanceof String) {
			String s = ((String) v).trim();
			return "true".equalsIgnoreCase(s) || "1".equals(s);
		}
		return false;
	}

	/**
	 * json-smart gives Integer, Long, BigInteger, Double or BigDecimal for numbers; numeric text is
	 * parsed. Anything else gives null.
	 */
	private static Number getNumber(String key, JSONObject jObj) {
		Object v = jObj == null ? null : jObj.get(key);
		if (v instanceof Number) {
			return (Number) v;
		}
		if (v instanceof String) {
			String s = ((String) v).trim();
			try {
				return Long.valueOf(s);
			} catch (NumberFormatException e) {
			}
			try {
				return Double.valueOf(s);
			} catch (NumberFormatException e) {
			}
		}
		return null;
	}

	public boolean isSuccess() {
		return Constants.SUCCESS.equals(respCode);
	}

	public boolean isLoginOtherPhone() {
		return LOGIN_OTHER_PHONE.equals(respCode);
	}

	public String getRespCode() {
		return respCode;
	}

	public String getRespDesc() {
		return respDesc;
	}

	/**
	 * The "results" array; empty, never null, when the answer has none.
	 */
	public JSONArray getResultBody() {
		if (results == null) {
			results = new JSONArray();
		}
		return results;
	}

	public boolean hasResults() {
		return results != null && !results.isEmpty();
	}

	/**
	 * Raw top-level value of the answer (String, Long, Double, Boolean, JSONObject, JSONArray or
	 * null).
	 */
	public Object getParam(String key) {
		return jObj == null ? null : jObj.get(key);
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public String getTipMsg() {
		return tipMsg;
	}
}

/*
 * Parses a response holding a usual entry's id and name plus a "results" array, producing one
 * top-level object whose arrUDetials list holds a child object per array element. Children reuse
 * the same class but carry only productName and additionInfo; their usualId, usualName and list
 * stay unset. The top-level object's own productName and additionInfo are left unset in turn.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class UDetialsVO extends Response {
	private static final long serialVersionUID = 1L;
	private String usualId;
	private String usualName;
	private String productName;
	private String additionInfo;
	private ArrayList<UDetialsVO> arrUDetials;
	private static final String C_RESULTS = "results";
	private static final String C_USUALID = "usualId";
	private static final String C_USUALNAME = "usualName";
	private static final String C_PRODUCTNAME = "productName";
	private static final String C_ADDITIONINFO = "additionInfo";

	public static UDetialsVO parseVo(Response response) {
		JSONObject jObj = response.jObj;
		UDetialsVO result = new UDetialsVO();
		parseObject(result, jObj);
		return result;
	}

	private static void parseObject(UDetialsVO vo, JSONObject jObj) {
		vo.usualId = getStringValue(C_USUALID, jObj);
		vo.usualName = getStringValue(C_USUALNAME, jObj);
		ArrayList<UDetialsVO> arr = new ArrayList<UDetialsVO>();
		// The "results" entry must be a json-smart JSONArray: a missing entry leaves jsonArr null
		// so size() throws, and another type fails the cast.
		JSONArray jsonArr = (JSONArray) jObj.get(C_RESULTS);
		for (int i = 0; i < jsonArr.size(); i++) {
			// Every element must be a JSON object. An empty array gives an empty, non-null list.
			JSONObject jb = (JSONObject) jsonArr.get(i);
			UDetialsVO uvo = new UDetialsVO();
			uvo.productName = getStringValue(C_PRODUCTNAME, jb);
			uvo.additionInfo = getStringValue(C_ADDITIONINFO, jb);
			arr.add(uvo);
		}
		vo.setArrUDetials(arr);
	}

	public String getUsualId() {
		return usualId;
	}

	public void setUsualId(String usualId) {
		this.usualId = usualId;
	}

	public String getUsualName() {
		return usualName;
	}

	public void setUsualName(String usualName) {
		this.usualName = usualName;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getAdditionInfo() {
		return additionInfo;
	}

	public void setAdditionInfo(String additionInfo) {
		this.additionInfo = additionInfo;
	}

	public ArrayList<UDetialsVO> getArrUDetials() {
		return arrUDetials;
	}

	public void setArrUDetials(ArrayList<UDetialsVO> arrUDetials) {
		this.arrUDetials = arrUDetials;
	}
}

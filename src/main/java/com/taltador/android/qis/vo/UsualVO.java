/*
 * Turns a response's result body into a list of UsualVO entries, each with an id, a name, a store
 * name and a display time. parseVo takes the JSON array from the given Response and builds one
 * UsualVO per element through parseObject. It returns them in array order.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class UsualVO extends Response {

	private static final long serialVersionUID = 1L;
	
	//	usualId: string, 常用套餐的id
	//	name: string, 常用套餐的名称
	//	storeName: string, 所属的店铺名称
	//  displayTime: string
	private static final String C_USUALID = "usualId";
	private static final String C_NAME = "name";
	private static final String C_STORENAME = "storeName";
	private static final String C_DISPLAYTIME = "displayTime";

	private String usualId;
	private String name;
	private String storeName;
	private String displayTime;

	/**
	 * Returns an empty list, never null, when the body is null or empty. Each element must be a
	 * JSONObject or the cast throws ClassCastException. Unlike UserVO.parse, basicParse is not
	 * called on the items, so only the four fields set in parseObject are filled.
	 */
	public static ArrayList<UsualVO> parseVo(Response response) {
		ArrayList<UsualVO> results = new ArrayList<UsualVO>();
		JSONArray jArray = response.getResultBody();
		if (jArray == null || jArray.isEmpty())
			return results;
		for (int i = 0; i < jArray.size(); i++) {
			JSONObject jObj = (JSONObject) jArray.get(i);
			UsualVO order = new UsualVO();
			parseObject(order, jObj);
			results.add(order);
		}
		return results;
	}

	/**
	 * Assigns the private fields directly rather than through the setters, using the C_ key
	 * constants above.
	 */
	private static void parseObject(UsualVO vo, JSONObject jObj) {
		vo.usualId = getStringValue(C_USUALID, jObj);
		vo.displayTime = getStringValue(C_DISPLAYTIME, jObj);
		vo.storeName = getStringValue(C_STORENAME, jObj);
		vo.name = getStringValue(C_NAME, jObj);
	}

	public String getUsualId() {
		return usualId;
	}

	public void setUsualId(String usualId) {
		this.usualId = usualId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getDisplayTime() {
		return displayTime;
	}

	public void setDisplayTime(String displayTime) {
		this.displayTime = displayTime;
	}
}

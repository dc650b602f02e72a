/*
 * Builds the favorite-order list from a response's result array, reading four string keys from
 * each element in array order. The getters only return those values.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * One row of the user's favorite orders.
 */
public class FavoriteOrderVO extends Response {

	private static final long serialVersionUID = 1L;

	private String favoriteId;
	private String name;
	private String storeName;
	private String displayTime;

	public static List<FavoriteOrderVO> parseList(Response response) {
		List<FavoriteOrderVO> results = new ArrayList<FavoriteOrderVO>();
		// Each element must be a JSONObject. basicParse is not run per row, so only these four
		// fields are set.
		JSONArray jArray = response.getResultBody();
		for (int i = 0; i < jArray.size(); i++) {
			JSONObject jObj = (JSONObject) jArray.get(i);
			FavoriteOrderVO vo = new FavoriteOrderVO();
			vo.favoriteId = getStringValue("favoriteId", jObj);
			vo.name = getStringValue("name", jObj);
			vo.storeName = getStringValue("storeName", jObj);
			vo.displayTime = getStringValue("displayTime", jObj);
			results.add(vo);
		}
		return results;
	}

	public String getFavoriteId() {
		return favoriteId;
	}

	public String getName() {
		return name;
	}

	public String getStoreName() {
		return storeName;
	}

	public String getDisplayTime() {
		return displayTime;
	}
}

/*
 * Turns the "results" rows of a server answer into named points ranges with integer bounds.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * A points range of the rewards filter, e.g. "100 - 500".
 */
public class RewardRangeVO extends Response {

	private static final long serialVersionUID = 1L;

	private String name;
	private int minValue;
	private int maxValue;

	public static List<RewardRangeVO> parseAll(Response response) {
		List<RewardRangeVO> results = new ArrayList<RewardRangeVO>();
		// getResultBody never returns null, so an answer without rows yields an empty list.
		JSONArray jArray = response.getResultBody();
		for (int i = 0; i < jArray.size(); i++) {
			JSONObject jObj = (JSONObject) jArray.get(i);
			RewardRangeVO vo = new RewardRangeVO();
			vo.name = getStringValue("name", jObj);
			// Missing bounds become 0; the text "500" parses to 500, and "2.9" is truncated to 2.
			vo.minValue = getIntValue("minValue", jObj);
			vo.maxValue = getIntValue("maxValue", jObj);
			results.add(vo);
		}
		return results;
	}

	public String getName() {
		return name;
	}

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}
}

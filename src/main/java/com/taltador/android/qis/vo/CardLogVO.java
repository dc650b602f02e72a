/*
 * Turns the result array of a card log response into a list of entries, one per JSON object. Each
 * entry holds prefix text, a points value, suffix text and a display time. parseList walks the
 * array in order and parseValue copies the four string keys. basicParse is not called for the
 * entries.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class CardLogVO extends Response {
	private static final long serialVersionUID = -7434481227385068865L;
	private String prefixDescription;
	/**
	 * Kept as a String, so callers must parse it before any arithmetic.
	 */
	private String points;
	private String suffixDescription;
	private String displayTime;
	
	public String getPrefixDescription() {
		return prefixDescription;
	}
	public void setPrefixDescription(String prefixDescription) {
		this.prefixDescription = prefixDescription;
	}
	public String getPoints() {
		return points;
	}
	public void setPoints(String points) {
		this.points = points;
	}
	public String getSuffixDescription() {
		return suffixDescription;
	}
	public void setSuffixDescription(String suffixDescription) {
		this.suffixDescription = suffixDescription;
	}
	public String getDisplayTime() {
		return displayTime;
	}
	public void setDisplayTime(String displayTime) {
		this.displayTime = displayTime;
	}	
	
	public static List<CardLogVO> parseList(Response response) {
		List<CardLogVO> results = new ArrayList<CardLogVO>();
    	JSONArray jArray = response.getResultBody();
    	// Each element must be a JSONObject. An array of n elements yields n entries in the same
    	// order, and an empty array yields an empty list.
    	for (int i = 0; i < jArray.size(); i++) {
    		JSONObject jObj = (JSONObject)jArray.get(i);
    		CardLogVO vo = new CardLogVO();
    		parseValue(vo, jObj);
    		results.add(vo);
    	}
    	return results;
	}
	private static void parseValue(CardLogVO vo, JSONObject jObj) {
		vo.setPrefixDescription(getStringValue("prefixDescription", jObj));
		vo.setPoints(getStringValue("points", jObj));
		vo.setSuffixDescription(getStringValue("suffixDescription", jObj));
		vo.setDisplayTime(getStringValue("displayTime", jObj));
	}
}

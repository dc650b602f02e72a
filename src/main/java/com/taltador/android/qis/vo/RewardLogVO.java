/*
 * Turns a Response's result array into a list of reward log entries, each with points, a display
 * time and prefix and suffix description text. parseAll walks the array in order, casts each
 * element to JSONObject and fills a new entry through parseObj using the COLUMN_ keys.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class RewardLogVO extends Response {
	private static final long serialVersionUID = 2178260190819393604L;
	
	private static final String COLUMN_POINTS="points"; 
	private static final String COLUMN_DISPLAY_TIME="displayTime";
	private static final String COLUMN_PREFIX_DESCRIPTION="prefixDescription"; 
	private static final String COLUMN_SUFFIX_DESCRIPTION="suffixDescription";
	
	private int points;
	private String displayTime;
	private String prefixDescription;
	private String suffixDescription;
	
	
	/**
	 * Returns an empty, non-null list when getResultBody gives null, so callers can iterate
	 * without a null check. A non-object element makes the cast throw and ends the whole parse.
	 * Entries skip basicParse, so their inherited Response fields stay unset.
	 */
	public static List<RewardLogVO> parseAll(Response response){
		List<RewardLogVO> list = new ArrayList<RewardLogVO>();
		JSONArray jArray = response.getResultBody();
		if(jArray == null){
			return list;
		}
		
		for(int i = 0; i < jArray.size(); i++){
			JSONObject jObj = (JSONObject)jArray.get(i);
			RewardLogVO log = new RewardLogVO();
			parseObj(log, jObj);
			list.add(log);
		}
		
		return list;
	}
	
	/**
	 * Reads only the four COLUMN_ keys; any other keys in the object are ignored.
	 */
	private static void parseObj(RewardLogVO log, JSONObject jObj){
		log.points = Response.getIntValue(COLUMN_POINTS, jObj);
		log.displayTime = Response.getStringValue(COLUMN_DISPLAY_TIME, jObj);
		log.prefixDescription = Response.getStringValue(COLUMN_PREFIX_DESCRIPTION, jObj);
		log.suffixDescription = Response.getStringValue(COLUMN_SUFFIX_DESCRIPTION, jObj);
	}

	public String getPrefixDescription() {
		return prefixDescription;
	}

	public void setPrefixDescription(String prefixDescription) {
		this.prefixDescription = prefixDescription;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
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
}

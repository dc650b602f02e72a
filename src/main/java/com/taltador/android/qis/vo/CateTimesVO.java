/*
 * Turns a response's result body, an array of JSON objects, into a list of CateTimesVO entries,
 * each holding an ID and a display name read from the keys "categoryTimeId" and "name".
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class CateTimesVO extends Response {

	private static final long serialVersionUID = 1L;

	// 期を識別するID
	private String categoryTimeId;
	// 表示用名称
	private String Name;
	
	public CateTimesVO()
	{
		
	}
	
	public CateTimesVO( String timeId, String name)
	{
		this.categoryTimeId = timeId;
		this.Name = name;
	}
	
	/**
	 * Returns an empty list when the result body is null, and otherwise one entry per array
	 * element in array order. Each element must be a JSONObject or the cast throws.
	 */
	@SuppressWarnings("unchecked")
	public static List<CateTimesVO> parseAllCate(Response result) {
		JSONArray jArray = result.getResultBody();
		List<CateTimesVO> results = new ArrayList<CateTimesVO>();
		if (jArray != null) {
			for(int i=0;i<jArray.size();i++) {
				JSONObject jObj = (JSONObject)jArray.get(i);
				CateTimesVO hour = new CateTimesVO();
				hour.categoryTimeId = getStringValue("categoryTimeId", jObj);
				hour.Name = getStringValue("name", jObj);
				results.add(hour);
			}
		}
		return results;
	}

	public String getTimeId() {
		return categoryTimeId;
	}

	public void setTimeId(String timeId) {
		this.categoryTimeId = timeId;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}


}

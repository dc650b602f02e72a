/*
 * Turns a JSON array of objects with string fields "name" and "value" into a list of name/value
 * pairs, one per element in array order; a missing key or a non-object element aborts the whole
 * parse with a RuntimeException carrying the original message.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyAgeVO {
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * An empty array gives an empty list; a failure never returns a partial list.
	 */
	public static List<SurveyAgeVO> parseList(JSONArray jsonArray) {
		try {
			List<SurveyAgeVO> entries = new ArrayList<SurveyAgeVO>();
			for (int i = 0; i < jsonArray.length(); i++) {
				SurveyAgeVO geSelect = new SurveyAgeVO();
				geSelect.parseValue(jsonArray.getJSONObject(i));
				entries.add(geSelect);
			}
			return entries;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public void parseValue(JSONObject obejct) {
		try {
			this.setName(obejct.getString("name"));
			this.setValue(obejct.getString("value"));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}
}

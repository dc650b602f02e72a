package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * One opening period of a day in WorkHoursVO, as display times (e.g. "11:00 AM").
 */
public class WorkFromToVO extends Response {

	private static final long serialVersionUID = 1L;

	private String workingFrom;
	private String workingTo;

	/**
	 * A null array gives an empty list.
	 */
	public static List<WorkFromToVO> parseAll(JSONArray jArray) {
		List<WorkFromToVO> results = new ArrayList<WorkFromToVO>();
		if (jArray != null) {
			for (int i = 0; i < jArray.size(); i++) {
				JSONObject jObj = (JSONObject) jArray.get(i);
				WorkFromToVO vo = new WorkFromToVO();
				vo.workingFrom = getStringValue("workingFrom", jObj);
				vo.workingTo = getStringValue("workingTo", jObj);
				results.add(vo);
			}
		}
		return results;
	}

	public String getWorkingFrom() {
		return workingFrom;
	}

	public String getWorkingTo() {
		return workingTo;
	}
}

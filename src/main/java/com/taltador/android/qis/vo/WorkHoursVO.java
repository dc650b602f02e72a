/*
 * Turns a JSON array of work-hours objects into a list of WorkHoursVO. Each element gets a flag, a
 * display label, a from/to pair and a nested list of WorkFromToVO entries. parseAll builds one
 * instance per element through parseObject. parseObject reads the plain fields and then hands the
 * nested workingTimeList array to WorkFromToVO.parseAll.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class WorkHoursVO extends Response {

	private static final long serialVersionUID = 1L;

	private static final String COLUMN_FLAG = "flag";
	private static final String COLUMN_WEEK_DISPLAY = "weekDisplay";
	private static final String COLUMN_WORKING_FROM = "workingFrom";
	private static final String COLUMN_WORKING_TO = "workingTo";
	private static final String COLUMN_WORKING_TIME_LIST = "workingTimeList";

	private int flag;
	private String weekDisplay;
	private String workingFrom;
	private String workingTo;
	private List<WorkFromToVO> workingTimeList;

	/**
	 * A null array gives an empty list, and an empty array falls through the loop to the same
	 * result. Each element must be a JSONObject or the cast throws ClassCastException. basicParse
	 * is not called on the items.
	 */
	public static List<WorkHoursVO> parseAll(JSONArray jArray) {
		List<WorkHoursVO> results = new ArrayList<WorkHoursVO>();
		if (jArray != null) {
			for (int i = 0; i < jArray.size(); i++) {
				JSONObject jObj = (JSONObject) jArray.get(i);
				WorkHoursVO hour = new WorkHoursVO();
				parseObject(hour, jObj);
				results.add(hour);
			}
		}
		return results;
	}

	private static void parseObject(WorkHoursVO hour, JSONObject jObj) {
		hour.flag = getIntValue(COLUMN_FLAG, jObj);
		hour.weekDisplay = getStringValue(COLUMN_WEEK_DISPLAY, jObj);
		hour.workingFrom = getStringValue(COLUMN_WORKING_FROM, jObj);
		hour.workingTo = getStringValue(COLUMN_WORKING_TO, jObj);
		// The list is created before the nested parse, so workingTimeList is non-null after
		// parsing even when the key is absent or the nested parse fails.
		hour.workingTimeList = new ArrayList<WorkFromToVO>();

		// Any exception is swallowed here, such as a ClassCastException when the value is not a
		// JSONArray, or a failure inside WorkFromToVO.parseAll. Because addAll runs only after
		// parseAll returns, such a failure leaves the list empty rather than partly filled.
		try {
			JSONArray jarray = (JSONArray) jObj.get(COLUMN_WORKING_TIME_LIST);
			hour.workingTimeList.addAll(WorkFromToVO.parseAll(jarray));
		} catch (Exception e) {
			
		}
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getWeekDisplay() {
		return weekDisplay;
	}

	public void setWeekDisplay(String weekDisplay) {
		this.weekDisplay = weekDisplay;
	}

	public String getWorkingFrom() {
		return workingFrom;
	}

	public void setWorkingFrom(String workingFrom) {
		this.workingFrom = workingFrom;
	}

	public String getWorkingTo() {
		return workingTo;
	}

	public void setWorkingTo(String workingTo) {
		this.workingTo = workingTo;
	}

	/**
	 * Returns the live list, not a copy, so callers that modify it change this object.
	 * setWorkingTimeList can replace the list with null.
	 */
	public List<WorkFromToVO> getWorkingTimeList() {
		return workingTimeList;
	}

	public void setWorkingTimeList(List<WorkFromToVO> workingTimeList) {
		this.workingTimeList = workingTimeList;
	}

}

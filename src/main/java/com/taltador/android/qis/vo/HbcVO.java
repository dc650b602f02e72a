/*
 * Turns a JSON array into HbcVO rows, one per element in array order, with type read as an int and
 * the name, phone, zip code and birthday kept as text.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * One HBC enrolment row: the user (type 1) or a family member (type 2).
 */
public class HbcVO extends Response {

	private static final long serialVersionUID = 1L;

	private int type;
	private String firstName;
	private String lastName;
	private String phone;
	private String zipCode;
	/**
	 * Birthday as display text, e.g. "Mar 7, 1990".
	 */
	private String displayBirthdate;

	/**
	 * Takes the array itself rather than a Response, so the caller chooses which array to pass.
	 * Each element must be a JSONObject, and no Response fields are filled.
	 */
	public static List<HbcVO> parseList(JSONArray jArray) {
		List<HbcVO> results = new ArrayList<HbcVO>();
		for (int i = 0; i < jArray.size(); i++) {
			JSONObject jObj = (JSONObject) jArray.get(i);
			HbcVO vo = new HbcVO();
			// Read as a plain int; nothing here checks that it is 1 or 2.
			vo.type = getIntValue("type", jObj);
			vo.firstName = getStringValue("firstName", jObj);
			vo.lastName = getStringValue("lastName", jObj);
			vo.phone = getStringValue("phone", jObj);
			vo.zipCode = getStringValue("zipCode", jObj);
			vo.displayBirthdate = getStringValue("displayBirthdate", jObj);
			results.add(vo);
		}
		return results;
	}

	public int getType() {
		return type;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPhone() {
		return phone;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getDisplayBirthdate() {
		return displayBirthdate;
	}
}

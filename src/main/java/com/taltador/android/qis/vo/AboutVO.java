/*
 * Turns one JSON object answer into read-only about and contact text. parseVO is the only place
 * these fields get values.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * The brand's "about us" text and contact data.
 */
public class AboutVO extends Response {

	private static final long serialVersionUID = 1L;

	private String description;
	private String contactPhone;
	private String contactEmail;
	private String contactWebsite;
	private String contactAddress;

	public static AboutVO parseVO(Object result) {
		// The result must be a JSONObject, or the cast throws ClassCastException. basicParse fills
		// the shared Response fields first, and then each of the five strings is read from the key
		// named like its field.
		JSONObject jObj = (JSONObject) result;
		AboutVO vo = new AboutVO();
		basicParse(vo, jObj);
		vo.description = getStringValue("description", jObj);
		vo.contactPhone = getStringValue("contactPhone", jObj);
		vo.contactEmail = getStringValue("contactEmail", jObj);
		vo.contactWebsite = getStringValue("contactWebsite", jObj);
		vo.contactAddress = getStringValue("contactAddress", jObj);
		return vo;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The callers' spelling; the value is the "contactPhone" key.
	 */
	public String getContactPone() {
		return contactPhone;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	public String getContactWebsite() {
		return contactWebsite;
	}

	public String getContactAddress() {
		return contactAddress;
	}
}

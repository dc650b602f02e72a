/*
 * A parameter pair marked as the raw request body, carrying a content type that defaults to JSON
 * unless one is given.
 */
package com.taltador.android.utils.restful;

public class BodyParamPair extends ParamPair {

	public static final String BODY_TYPE_JSON = "json";
	public static final String BODY_TYPE_XML = "xml";

	private String type = BODY_TYPE_JSON;

	public BodyParamPair(String key, Object val) {
		super(key, val);
	}

	public BodyParamPair(String key, Object val, String type) {
		super(key, val);
		this.type = type;
	}

	public String getType() {
		return type;
	}
}

package com.taltador.android.utils.restful;

/**
 * One named request value: a form field, or (through the subclasses) a header or a raw body.
 */
public class ParamPair {

	private final String name;
	private final Object value;

	public ParamPair(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	/**
	 * The raw value, e.g. a File for multipart parts.
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * The value as text; null gives "".
	 */
	public String getStringValue() {
		return value == null ? "" : String.valueOf(value);
	}
}

/*
 * Validates zip codes, names and phone numbers with precompiled regular expressions, each of which
 * must match the whole string.
 */
package com.taltador.android.qis.utils;

import java.util.regex.Pattern;

public class StringFormat {
	
	/**
	 * Exactly five digits: "02134" matches, while "2134" and "021345" do not.
	 */
	private static final String PATTERN_ZIPCODE = "^[0-9]\\d{4}$";
	/**
	 * A letter first, then letters, digits, spaces, underscores or hyphens: "a_b 1" matches, and
	 * "1ab" does not.
	 */
	public final static String PATTERN_NAME = "^[a-zA-Z][\\sa-zA-Z0-9_-]*$";
	
	public final static String REGEX_NAME = "^[a-zA-Z][\\sa-zA-Z0-9_-]*$";
	public final static String REGEX_PHONE = "^[0-9]{10}$";
	private static Pattern ZIPCODE_PATTERN=Pattern.compile(PATTERN_ZIPCODE);
	private static Pattern NAME_PATTERN = Pattern.compile(PATTERN_NAME);
	public static final Pattern PATTERN_PHONE = Pattern.compile(REGEX_PHONE);
	public static final Pattern PATTERN_PHONE_FORMAT = Pattern.compile("^[0-9]{3}-[0-9]{3}-[0-9]{4}$");
	
	public static boolean isZipcode(String zipcode){
		return ZIPCODE_PATTERN.matcher(zipcode).matches();
	}
	public static boolean isValidName(String name){
		return NAME_PATTERN.matcher(name).matches();
	}
	
	/**
	 * Checks the dashed form, so "123-456-7890" matches while the bare ten digits "1234567890" do
	 * not.
	 */
	public static boolean isValidPhone(String phone){
		return PATTERN_PHONE_FORMAT.matcher(phone).matches();
	}
}

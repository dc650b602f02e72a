/*
 * Replaces each {name} placeholder in a URL with the URL-encoded value of that key, through one
 * shared instance created on first use.
 */
package com.taltador.android.utils.restful;

import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathParser {

	private static final String PATH_VARIABLE_REGEX = "\\{\\w+\\}";

	private Pattern mPattern;

	private static PathParser instance;

	private PathParser() {
		mPattern = buildPattern();
	}

	public static PathParser getIntance() {
		if (instance == null) {
			instance = new PathParser();
		}
		return instance;
	}

	private Pattern buildPattern() {
		return Pattern.compile(PATH_VARIABLE_REGEX);
	}

	public String resolve(String url, Map<String, ?> pathVariables) {
		StringBuffer sb = new StringBuffer();
		Matcher mMatcher = mPattern.matcher(url);
		while (mMatcher.find()) {
			String group = mMatcher.group();
			String key = getKey(group);
			// The key is the placeholder without its braces, and a missing key becomes the text
			// null. Spaces end up as %20: "a b" encodes to "a+b", then becomes "a%20b", while a
			// literal plus is already %2B.
			mMatcher.appendReplacement(sb, URLEncoder.encode(String.valueOf(pathVariables.get(key))).replace("+", "%20"));
		}

		mMatcher.appendTail(sb);
		return sb.toString();
	}

	private String getKey(String name) {
		if ("".equals(name)) {
			return "";
		}
		String key = name.substring(1, name.length() - 1);
		return key;
	}
}

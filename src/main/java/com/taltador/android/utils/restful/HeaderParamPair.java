/*
 * Parameter pair marked to be sent as a request header.
 */
package com.taltador.android.utils.restful;

public class HeaderParamPair extends ParamPair {

	public HeaderParamPair(String key, Object val) {
		super(key, val);
	}
}

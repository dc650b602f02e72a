/*
 * Process-wide pool of JSONParser objects, created on the first getInstance call and reused after;
 * newObject builds each parser the base Pool asks for.
 */
package com.taltador.android.utils.restful;

import com.taltador.utils.Pool;

import net.minidev.json.parser.JSONParser;

public class JSONParserPool extends Pool<JSONParser> {

	private static JSONParserPool instance;

	private JSONParserPool() {
	}

	public static JSONParserPool getInstance() {
		if (instance == null) {
			instance = new JSONParserPool();
		}
		return instance;
	}

	@Override
	protected JSONParser newObject() {
		return new JSONParser(192);
	}

	@Override
	public JSONParser obtain() {
		return super.obtain();
	}

	@Override
	public void free(JSONParser object) {
		super.free(object);
	}

}

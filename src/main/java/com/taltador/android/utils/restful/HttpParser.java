/*
 * Turns an HTTP response entity into a parsed value, one constant per format. Failures are not
 * thrown: the caught exception object itself is returned in place of the result, so callers must
 * check the returned type.
 */
package com.taltador.android.utils.restful;

import android.util.Log;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.minidev.json.parser.JSONParser;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public enum HttpParser {

	JSON {
		@Override
		Object parse(HttpEntity result) {

			// The parser is borrowed from the shared pool and handed back after parsing, on
			// success or on a caught failure.
			JSONParser parser = JSONParserPool.getInstance().obtain();
			Object obj = null;

			try {
				String jsonResponse = EntityUtils.toString(result, HttpAssistant.HTTP_CODING);
				if (HttpAssistant.DEBUG_ENABLED) {
					Log.d("Response", jsonResponse);
				}
				obj = parser.parse(jsonResponse);
			} catch (Exception ex) {
				obj = ex;
				Log.e("Response", ex.toString());
			}

			JSONParserPool.getInstance().free(parser);
			return obj;
		}

	},
	XML {

		// One factory is shared by every XML parse; the feature settings below are reapplied on
		// each call.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		@Override
		Object parse(HttpEntity result) {

			Object obj = null;
			try {
				// keep external entities out of the parsed response where the parser allows it
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// feature not supported by this parser
				}

				DocumentBuilder builder = factory.newDocumentBuilder();
				// Parses straight from the entity's content stream rather than from a decoded
				// string.
				org.w3c.dom.Document document = builder.parse(result.getContent());

				obj = document;
			} catch (Exception e) {

				obj = e;
			}

			return obj;
		}

	},
	XML2JSON {
		@Override
		Object parse(HttpEntity result) {

			return null;
		}

	};

	abstract Object parse(HttpEntity result);

}

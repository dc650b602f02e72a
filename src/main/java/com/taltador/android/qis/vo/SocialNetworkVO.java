/*
 * Turns the "results" rows of a server answer into the brand's social links, each with a name, a
 * target URL and a logo URL.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * A social network link of the brand.
 */
public class SocialNetworkVO extends Response {

	private static final long serialVersionUID = 1L;

	private String name;
	private String url;
	private String logoUrl;

	public static List<SocialNetworkVO> parseList(Response response) {
		List<SocialNetworkVO> results = new ArrayList<SocialNetworkVO>();
		// Never null, so no rows means an empty list; each row is cast to JSONObject, and missing
		// keys read as "" rather than null.
		JSONArray jArray = response.getResultBody();
		for (int i = 0; i < jArray.size(); i++) {
			JSONObject jObj = (JSONObject) jArray.get(i);
			SocialNetworkVO vo = new SocialNetworkVO();
			vo.name = getStringValue("name", jObj);
			vo.url = getStringValue("url", jObj);
			vo.logoUrl = getStringValue("logoUrl", jObj);
			results.add(vo);
		}
		return results;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getLogoUrl() {
		return logoUrl;
	}
}

/*
 * Reads the "extraSizeJson" entry of a json-smart object, reparses its text as an org.json array
 * and returns one size id and price pair per element.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;

import net.minidev.json.JSONObject;

import org.json.JSONArray;
import org.json.JSONException;

public class ToppingSizeVO extends Response {

	private String sizeDetailId;// 尺寸ID
	private double price;// 尺寸价格

	public String getSizeDetailId() {
		return sizeDetailId;
	}

	public void setSizeDetailId(String sizeDetailId) {
		this.sizeDetailId = sizeDetailId;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public static ArrayList<ToppingSizeVO> parseToppingSizeList(JSONObject jObj) {
		ArrayList<ToppingSizeVO> list = new ArrayList<ToppingSizeVO>();
		// The entry must be present, because its string form is what gets parsed.
		String s = jObj.get("extraSizeJson").toString();
		try {
			JSONArray jarr = new JSONArray(s);
			if (jarr != null) {
				for (int i = 0; i < jarr.length(); i++) {
					org.json.JSONObject jo = jarr.getJSONObject(i);
					ToppingSizeVO tsVo = new ToppingSizeVO();
					tsVo.sizeDetailId = jo.get("sizeDetailId").toString();
					tsVo.price = jo.getDouble("price");
					list.add(tsVo);
				}
			}
		} catch (JSONException e) {
			// A malformed element discards the entries already read and yields an empty list
			// rather than a partial one.
			e.printStackTrace();
			list = new ArrayList<ToppingSizeVO>();
		}
		return list;
	}
}

/*
 * Parses a message-count response. parseAll casts the result to a JSONObject, runs the inherited
 * basicParse, and then has parseVO read newsNum and couponNum from the same object.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

public class MsgCountVO extends Response {

	
	private int newsNum;
	private int couponNum;
	
	public static MsgCountVO parseAll(Object result) {
		MsgCountVO vo = new MsgCountVO();
		JSONObject jObj = (JSONObject) result;
		basicParse(vo, jObj);		
		parseVO(vo, jObj);	
		return vo;
	}
	
	/**
	 * Private, and called only after basicParse on a fresh instance.
	 */
	private static void parseVO(MsgCountVO results, JSONObject jobj ) {
		results.newsNum = getIntValue("newsNum", jobj);
		results.couponNum = getIntValue("couponNum", jobj);
	}

	public int getNewsNum() {
		return newsNum;
	}

	public void setNewsNum(int newsNum) {
		this.newsNum = newsNum;
	}

	public int getCouponNum() {
		return couponNum;
	}

	public void setCouponNum(int couponNum) {
		this.couponNum = couponNum;
	}
}

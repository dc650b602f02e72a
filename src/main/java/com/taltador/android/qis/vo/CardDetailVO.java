/*
 * Parses a card detail response. parseVO casts the raw object to JSONObject, fills the common
 * response fields with basicParse, and then calls parseCardDetailVO to read the tip text, the card
 * id and three point counts.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

public class CardDetailVO extends Response {

	private static final long serialVersionUID = 4276180734017453178L;
	private String tip;
	private int point;
	private String cardId; // 实体卡号
	private int maxCardPoint; // 最大可使用点数
	private int perCardPoint;// 1次使用最大点数

	public static CardDetailVO parseVO(Object result) {
		CardDetailVO vo = new CardDetailVO();

		// A non-JSONObject argument throws ClassCastException here.
		JSONObject jObj = (JSONObject) result;
		// 解析基本信息
		basicParse(vo, jObj);
		parseCardDetailVO(vo, jObj);
		return vo;
	}

	/**
	 * Point values go through getIntValue into int fields, so callers get whole numbers, unlike
	 * the string points in CardLogVO.
	 */
	private static void parseCardDetailVO(CardDetailVO vo, JSONObject jObj) {
		vo.setTip(getStringValue("tip", jObj));
		vo.setPoint(getIntValue("point", jObj));
		vo.setCardId(getStringValue("cardId", jObj));
		vo.setMaxCardPoint(getIntValue("maxCardPoint", jObj));
		vo.setPerCardPoint(getIntValue("perCardPoint", jObj));
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public int getMaxCardPoint() {
		return maxCardPoint;
	}

	public void setMaxCardPoint(int maxCardPoint) {
		this.maxCardPoint = maxCardPoint;
	}

	public int getPerCardPoint() {
		return perCardPoint;
	}

	public void setPerCardPoint(int perCardPoint) {
		this.perCardPoint = perCardPoint;
	}
}

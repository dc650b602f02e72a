/*
 * Builds a points result from a JSON reply. parseSharePoints casts the reply to a JSONObject, runs
 * the shared basicParse first, then copies the points, gamePoints and grade integers into a new
 * instance.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

public class SharePointsVO extends Response {

	private static final long serialVersionUID = 1L;

	private static final String COLUMN_POINTS = "points";

	/**
	 * This key name fills the gamePoints field.
	 */
	private static final String COLUMN_COINS = "gamePoints";

	private static final String COLUMN_GRADE = "grade";

	private int points;

	private int gamePoints;

	private int grade;

	public static SharePointsVO parseSharePoints(Object result) {
		SharePointsVO vo = new SharePointsVO();
		// A non-null reply that is not a JSONObject throws ClassCastException here, before any
		// field is set.
		JSONObject jObj = (JSONObject) result;
		basicParse(vo, jObj);
		parseDetail(jObj, vo);
		return vo;
	}

	private static void parseDetail(JSONObject jObj, SharePointsVO vo) {
		vo.points = getIntValue(COLUMN_POINTS, jObj);
		vo.gamePoints = getIntValue(COLUMN_COINS, jObj);
		vo.grade = getIntValue(COLUMN_GRADE, jObj);
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public int getGamePoints() {
		return gamePoints;
	}

	public void setGamePoints(int gamePoints) {
		this.gamePoints = gamePoints;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

}

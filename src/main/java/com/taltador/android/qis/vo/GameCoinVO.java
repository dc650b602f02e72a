/*
 * Parses a player's points, game points and exchange rate from one JSON object, after basicParse
 * has filled the common response fields on the same instance.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

public class GameCoinVO extends Response {

	private static final long serialVersionUID = 1L;

	// 积分(point)，游戏币(coin)，换币比率
	private int points;
	private int gamePoints;
	private int exchangeRate;

	private static final String COLUMN_POINTS = "points";
	/**
	 * The constant name says coins, but the key it holds is "gamePoints", matching the gamePoints
	 * field.
	 */
	private static final String COLUMN_COINS = "gamePoints";
	private static final String COLUMN_EXCHANGE_RATE = "exchangeRate";

	public static GameCoinVO parseGameCoin(Object result) {
		GameCoinVO vo = new GameCoinVO();
		JSONObject jObj = (JSONObject) result;
		basicParse(vo, jObj);
		parseDetail(jObj, vo);
		return vo;
	}

	/**
	 * All three values are read as ints. The argument order here puts the JSON object first,
	 * unlike basicParse.
	 */
	private static void parseDetail(JSONObject jObj, GameCoinVO vo) {
		vo.points = getIntValue(COLUMN_POINTS, jObj);
		vo.gamePoints = getIntValue(COLUMN_COINS, jObj);
		vo.exchangeRate = getIntValue(COLUMN_EXCHANGE_RATE, jObj);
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

	public int getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(int exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

}

/*
 * Holds one game-configuration response. parse casts the raw result to a JSONObject, runs the
 * inherited basicParse on it, and then calls parseObject. parseObject copies ten top-level account
 * and progress values, and the seven config* settings from a nested "gameConfig" object. After
 * parsing, callers use the getters and setters. The object is mutable and does no validation, so
 * each field holds whatever the JSON lookups returned.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

public class GameConfigVO extends Response {

	/**
	 * Java serialization version tag; instances written with a different value are rejected when
	 * read back.
	 */
	private static final long serialVersionUID = 1L;
	private String appId;
	private String zipCode;
	private String email;
	private String phone;
	private int gamePoints;
	private String configProps;
	private int configLifeSecond;
	private int configQuestionSecond;
	private int configLevels;
	private int configLevelQuestions;
	private int configPerLevelWrong;
	private int configPointMul;
	/**
	 * portrait, gradeLevel and highestPoint are public as well as having accessors, so code can
	 * change them without going through the setters below.
	 */
	public String portrait;
	public int gradeLevel;
	public int highestPoint;
	private int lifes;
	private int recycleSeconds;
	
	/**
	 * result must be a JSONObject; any other type fails the cast with a ClassCastException before
	 * anything is parsed. Each call builds a new instance rather than reusing one.
	 */
	public static GameConfigVO parse(Object result) {
		JSONObject jObj = (JSONObject) result;
		GameConfigVO config = new GameConfigVO();
		basicParse(config, jObj);		
		parseObject(config, jObj);		
		return config;
	}
	
	/**
	 * Reads the plain keys from jObj itself; only the config* values come from the nested object.
	 */
	private static void parseObject(GameConfigVO vo, JSONObject jObj) {	    	
		vo.appId = getStringValue("appId", jObj);
		vo.zipCode = getStringValue("zipCode", jObj);
		vo.email = getStringValue("email", jObj);
		vo.phone = getStringValue("phone", jObj);
		vo.gamePoints = getIntValue("gamePoints", jObj);
		vo.portrait = getStringValue("portrait", jObj);
		vo.gradeLevel = getIntValue("gradeLevel", jObj);
		vo.highestPoint = getIntValue("highestPoint", jObj);
		vo.lifes = getIntValue("lifes", jObj);
		vo.recycleSeconds = getIntValue("recycleSeconds", jObj);
		
		// A missing or malformed "gameConfig" leaves the config fields at their defaults
		try {
			// The try covers only the nested object, so the ten top-level fields set above keep
			// their values even if reading gameConfig throws. A failure partway through also keeps
			// earlier assignments: if it throws on configLevels, configProps, configLifeSecond and
			// configQuestionSecond are kept and the later ints stay at zero.
			JSONObject configJObj = (JSONObject) jObj.get("gameConfig");
			vo.configProps = getStringValue("configProps", configJObj);
			vo.configLifeSecond = getIntValue("configLifeSecond", configJObj);
			vo.configQuestionSecond = getIntValue("configQuestionSecond", configJObj);
			vo.configLevels = getIntValue("configLevels", configJObj);
			vo.configLevelQuestions = getIntValue("configLevelQuestions", configJObj);
			vo.configPerLevelWrong = getIntValue("configPerLevelWrong", configJObj);
			vo.configPointMul = getIntValue("configPointMul", configJObj);
		} catch (Exception e) {
		}
		
	}
	
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getGamePoints() {
		return gamePoints;
	}

	public void setGamePoints(int gamePoints) {
		this.gamePoints = gamePoints;
	}

	public String getConfigProps() {
		return configProps;
	}

	public void setConfigProps(String configProps) {
		this.configProps = configProps;
	}

	public int getConfigLifeSecond() {
		return configLifeSecond;
	}

	public void setConfigLifeSecond(int configLifeSecond) {
		this.configLifeSecond = configLifeSecond;
	}

	public int getConfigQuestionSecond() {
		return configQuestionSecond;
	}

	public void setConfigQuestionSecond(int configQuestionSecond) {
		this.configQuestionSecond = configQuestionSecond;
	}

	public int getConfigLevels() {
		return configLevels;
	}

	public void setConfigLevels(int configLevels) {
		this.configLevels = configLevels;
	}

	public int getConfigLevelQuestions() {
		return configLevelQuestions;
	}

	public void setConfigLevelQuestions(int configLevelQuestions) {
		this.configLevelQuestions = configLevelQuestions;
	}

	public int getConfigPerLevelWrong() {
		return configPerLevelWrong;
	}

	public void setConfigPerLevelWrong(int configPerLevelWrong) {
		this.configPerLevelWrong = configPerLevelWrong;
	}

	public int getConfigPointMul() {
		return configPointMul;
	}

	public void setConfigPointMul(int configPointMul) {
		this.configPointMul = configPointMul;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public int getGradeLevel() {
		return gradeLevel;
	}

	public void setGradeLevel(int gradeLevel) {
		this.gradeLevel = gradeLevel;
	}

	public int getHighestPoint() {
		return highestPoint;
	}

	public void setHighestPoint(int highestPoint) {
		this.highestPoint = highestPoint;
	}

	public int getLifes() {
		return lifes;
	}

	public void setLifes(int lifes) {
		this.lifes = lifes;
	}

	public int getRecycleSeconds() {
		return recycleSeconds;
	}

	public void setRecycleSeconds(int recycleSeconds) {
		this.recycleSeconds = recycleSeconds;
	}
	
}

/*
 * Models a reward in two shapes: list entries built by parseAll from a Response's result array,
 * and a single detail record built by parseDetail from one JSON object. Both paths share parseObj
 * for the summary fields. parseDetail also runs basicParse for the inherited Response fields, then
 * detailParse for the type, validity dates, discount text, description, fine print, disclaimer and
 * related id. Entries from parseAll therefore leave those detail fields null or 0.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class RewardVO extends Response {
	private static final long serialVersionUID = 1L;

	private static final String COLUMN_REWARD_ID = "rewardId";
	private static final String COLUMN_COUPON_NAME = "couponName";
	private static final String COLUMN_POINTS = "points";
	private static final String COLUMN_LOGO_URL = "logoUrl";

	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_VALID_BEGIN_DATE = "validBeginDate";
	private static final String COLUMN_VALID_END_DATE = "validEndDate";
	private static final String COLUMN_DISCOUNT_INFO = "discountInfo";
	private static final String COLUMN_DESC = "description";
	private static final String COLUMN_FINE_PRINT = "finePrint";
	private static final String COLUMN_DISCLAIMER = "disclaimer";
	private static final String COLUMN_RELATE_ID = "relatedId";

	/**
	 * This key is read by both parseObj and detailParse, so the detail path assigns rewardName
	 * twice from the same value.
	 */
	private static final String COLUMN_REWARD_NAME = "rewardName";
	private static final String COLUMN_DISPLAY_TIME = "displayTime";
	private static final String COLUMN_PREFIX_DESCRIPTION = "prefixDescription";
	private static final String COLUMN_SUFFIX_DESCRIPTION = "suffixDescription";

	private String rewardId;
	private String couponName;
	private int points;
	private String logoUrl;

	// detail information
	private String rewardName;
	private int type;
	private String validBeginDate;
	private String validEndDate;
	private String discountInfo;
	private String description;
	private String finePrint;
	private String disclaimer;
	private String relatedId;

	private String displayTime;
	private String prefixDescription;
	private String suffixDescription;
	

	/**
	 * Returns an empty list, not null, when the response has no result array. Each element must be
	 * a JSONObject or the cast throws and no list is returned. Entries skip basicParse.
	 */
	public static List<RewardVO> parseAll(Response response) {
		List<RewardVO> results = new ArrayList<RewardVO>();
		JSONArray jArray = response.getResultBody();

		if (jArray == null) {
			return results;
		}

		for (int i = 0; i < jArray.size(); i++) {
			JSONObject jObj = (JSONObject) jArray.get(i);
			RewardVO reward = new RewardVO();
			parseObj(reward, jObj);
			results.add(reward);
		}
		return results;
	}

	/**
	 * Fills only the summary fields shared by list and detail parsing; type, dates and the other
	 * detail fields are left to detailParse.
	 */
	private static void parseObj(RewardVO reward, JSONObject jObj) {
		reward.rewardId = Response.getStringValue(COLUMN_REWARD_ID, jObj);
		reward.couponName = Response.getStringValue(COLUMN_COUPON_NAME, jObj);
		reward.points = Response.getIntValue(COLUMN_POINTS, jObj);
		reward.logoUrl = Response.getStringValue(COLUMN_LOGO_URL, jObj);
		reward.rewardName = Response.getStringValue(COLUMN_REWARD_NAME, jObj);
		reward.displayTime = Response.getStringValue(COLUMN_DISPLAY_TIME, jObj);
		reward.prefixDescription = Response.getStringValue(
				COLUMN_PREFIX_DESCRIPTION, jObj);
		reward.suffixDescription = Response.getStringValue(
				COLUMN_SUFFIX_DESCRIPTION, jObj);
	}

	/**
	 * The cast runs first, so a result that is not a JSONObject throws ClassCastException.
	 * basicParse, parseObj and detailParse then run in that order on the same object. detailParse
	 * overwrites rewardName with the value parseObj already read from the same key.
	 */
	public static RewardVO parseDetail(Object result) {
		RewardVO reward = new RewardVO();
		JSONObject jObj = (JSONObject) result;
		Response.basicParse(reward, jObj);
		parseObj(reward, jObj);
		detailParse(reward, jObj);

		return reward;
	}

	/**
	 * Called only from parseDetail, so rewards built by parseAll never get these fields.
	 */
	private static void detailParse(RewardVO reward, JSONObject jObj) {
		reward.rewardName = Response.getStringValue(COLUMN_REWARD_NAME, jObj);
		// Stays 0 for list entries, since only this method and setType assign it.
		reward.type = Response.getIntValue(COLUMN_TYPE, jObj);
		reward.validBeginDate = Response
				.getStringValue(COLUMN_VALID_BEGIN_DATE, jObj);
		reward.validEndDate = Response.getStringValue(COLUMN_VALID_END_DATE,
				jObj);
		reward.discountInfo = Response.getStringValue(COLUMN_DISCOUNT_INFO,
				jObj);
		reward.description = Response.getStringValue(COLUMN_DESC, jObj);
		reward.finePrint = Response.getStringValue(COLUMN_FINE_PRINT, jObj);
		reward.disclaimer = Response.getStringValue(COLUMN_DISCLAIMER, jObj);
		// Read from the "relatedId" key through COLUMN_RELATE_ID.
		reward.relatedId = Response.getStringValue(COLUMN_RELATE_ID, jObj);
	}

	public String getRewardId() {
		return rewardId;
	}

	public void setRewardId(String rewardId) {
		this.rewardId = rewardId;
	}

	public String getCouponName() {
		return couponName;
	}

	public void setCouponName(String couponName) {
		this.couponName = couponName;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	/**
	 * Dates are kept as the server's strings; nothing in this class parses or compares them.
	 */
	public String getValidBeginDate() {
		return validBeginDate;
	}

	/**
	 * Set only by detailParse or setType, so rewards from parseAll report 0.
	 */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setValidBeginDate(String validBeginDate) {
		this.validBeginDate = validBeginDate;
	}

	public String getValidEndDate() {
		return validEndDate;
	}

	public void setValidEndDate(String validEndDate) {
		this.validEndDate = validEndDate;
	}

	public String getDiscountInfo() {
		return discountInfo;
	}

	public void setDiscountInfo(String discountInfo) {
		this.discountInfo = discountInfo;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFinePrint() {
		return finePrint;
	}

	public void setFinePrint(String finePrint) {
		this.finePrint = finePrint;
	}

	public String getDisclaimer() {
		return disclaimer;
	}

	public void setDisclaimer(String disclaimer) {
		this.disclaimer = disclaimer;
	}

	public String getRewardName() {
		return rewardName;
	}

	public void setRewardName(String rewardName) {
		this.rewardName = rewardName;
	}

	public String getDisplayTime() {
		return displayTime;
	}

	public void setDisplayTime(String displayTime) {
		this.displayTime = displayTime;
	}

	public String getPrefixDescription() {
		return prefixDescription;
	}

	public void setPrefixDescription(String prefixDescription) {
		this.prefixDescription = prefixDescription;
	}

	public String getSuffixDescription() {
		return suffixDescription;
	}

	public void setSuffixDescription(String suffixDescription) {
		this.suffixDescription = suffixDescription;
	}

	public String getRelatedId() {
		return relatedId;
	}

	public void setRelatedId(String relatedId) {
		this.relatedId = relatedId;
	}

}

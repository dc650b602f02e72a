/*
 * Turns the "rewardList" array of a JSON response into a list of reward entries. Each entry holds
 * a point count, a numeric dollar amount and its display text. Only these three values are set on
 * each entry; basicParse is never called for them.
 */
package com.taltador.android.qis.vo;

import com.taltador.android.qis.utils.StringUtil;

import java.util.ArrayList;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class LoyaltyRewadrListVO extends Response {

	private static final long serialVersionUID = 4914139790705840431L;
	
	private int pts;
	private double dollarAmount;
	private String displayDollarAmount;
	public int getPts() {
		return pts;
	}
	public void setPts(int pts) {
		this.pts = pts;
	}
	public double getDollarAmount() {
		return dollarAmount;
	}
	public void setDollarAmount(double dollarAmount) {
		this.dollarAmount = dollarAmount;
	}
	public String getDisplayDollarAmount() {
		return displayDollarAmount;
	}
	public void setDisplayDollarAmount(String displayDollarAmount) {
		this.displayDollarAmount = displayDollarAmount;
	}
	
	/**
	 * Never returns null. A missing key gives an empty list. A null or non-array value throws
	 * inside the try and also gives an empty list. A non-object element stops the loop and returns
	 * only the entries read before it.
	 */
	public static ArrayList<LoyaltyRewadrListVO> parseRewardList(JSONObject jObj2) {
		ArrayList<LoyaltyRewadrListVO> lst = new ArrayList<LoyaltyRewadrListVO>();
		try {
			if (jObj2.containsKey("rewardList")) {
				Object xx = jObj2.get("rewardList");
				if (!StringUtil.isEmpty(xx.toString())) {
					JSONArray arr = (JSONArray) xx;
					for (int i=0; i<arr.size(); i++) {
						JSONObject jObj = (JSONObject) arr.get(i);
						LoyaltyRewadrListVO vo = new LoyaltyRewadrListVO();
						vo.setPts(getIntValue("pts", jObj));
						// dollarAmount and displayDollarAmount come from separate keys, so nothing
						// here keeps them consistent.
						vo.setDollarAmount(getDoubleValue("dollarAmount", jObj));
						vo.setDisplayDollarAmount(getStringValue("displayDollarAmount", jObj));
						lst.add(vo);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lst;
	}

}

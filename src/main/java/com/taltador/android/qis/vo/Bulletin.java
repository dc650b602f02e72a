/*
 * Builds announcement items from JSON, either one at a time with parseBulletin or as a list with
 * parseList. parseBulletin also runs the inherited basicParse, while parseList reads the array
 * from getResultBody and skips basicParse for each item. Both paths share parseValue for the field
 * copying. parseList also sets isGroup on the first item of each run of equal groupTime values,
 * and groupTime is exposed through the GroupTime interface of GroupListAdapter.
 */
package com.taltador.android.qis.vo;

import com.taltador.android.qis.adapter.GroupListAdapter;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class Bulletin extends Response implements GroupListAdapter.GroupTime{

	private static final long serialVersionUID = 1L;

	private String storeName;
	private String groupTime;
	private String displayTime;
	private String bulletinId;
	private String title;
	private String storeAddress;
	private String content;
	private String html;
	/**
	 * Not read from JSON. Only parseList sets it, so it stays false for items built by
	 * parseBulletin.
	 */
	private boolean isGroup;
    public static Bulletin parseBulletin(Object result) {
    	Bulletin bulletin = new Bulletin();
    	
    	// A non-JSONObject argument throws ClassCastException here.
    	JSONObject jObj = (JSONObject) result;
    	//解析基本信息
    	basicParse(bulletin, jObj);
    	
    	//解析公告字段
    	parseValue(bulletin, jObj);
    	
    	return bulletin;
    }

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBulletinId() {
		return bulletinId;
	}

	public void setBulletinId(String bulletinId) {
		this.bulletinId = bulletinId;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getDisplayTime() {
		return displayTime;
	}

	public void setDisplayTime(String displayTime) {
		this.displayTime = displayTime;
	}
	
	@Override
	public String getGroupTime() {
		return groupTime;
	}

	public void setGroupTime(String groupTime) {
		this.groupTime = groupTime;
	}

	public String getStoreAddress() {
		return storeAddress;
	}

	public void setStoreAddress(String storeAddress) {
		this.storeAddress = storeAddress;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}


	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	/**
	 * Copies the eight string keys through the setters. It leaves isGroup and the basic response
	 * fields untouched.
	 */
	public static void parseValue(Bulletin bulletin, JSONObject jObj) {
		bulletin.setBulletinId(getStringValue("bulletinId", jObj));
		bulletin.setGroupTime(getStringValue("groupTime", jObj));
		bulletin.setDisplayTime(getStringValue("displayTime", jObj));
		bulletin.setStoreName(getStringValue("storeName", jObj));
		bulletin.setTitle(getStringValue("title", jObj));
		bulletin.setStoreAddress(getStringValue("storeAddress", jObj));
		bulletin.setContent(getStringValue("content", jObj));
		bulletin.setHtml(getStringValue("html", jObj));
	}

	public boolean isGroup() {
		return isGroup;
	}

	public void setGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	public static List<Bulletin> parseList(Response response) {
		List<Bulletin> results = new ArrayList<Bulletin>();
    	
    	JSONArray jArray = response.getResultBody();
    	
    	// Only adjacent items are compared, so groups follow runs in array order. For example, the
    	// times A, A, B, A give isGroup true, false, true, true.
    	String tempGroupTime = "";
    	for (int i = 0; i < jArray.size(); i++) {
    		JSONObject jObj = (JSONObject)jArray.get(i);
    		Bulletin bulletin = new Bulletin();
    		parseValue(bulletin, jObj);
    		
    		// The remembered time changes only when a new run starts, so later items of the same
    		// run keep isGroup false.
    		if(!tempGroupTime.equals(bulletin.getGroupTime())){
    			tempGroupTime = bulletin.getGroupTime();
    			bulletin.setGroup(true);
    		}
    		results.add(bulletin);
    	}
    	return results;
	}

	
}

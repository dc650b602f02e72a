/*
 * Carries the server's answer to a version check: whether a newer version exists, whether an
 * update is required, a message, and a download address. parse casts the result to a JSONObject
 * and runs the inherited basicParse. It then runs parseObject on the same new instance and returns
 * that instance.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

public class VersionVO extends Response {

	private static final long serialVersionUID = 1L;

	//是否有最新版本
	private static final String COLUMN_HAS_NEW_VERSION = "hasNewVersion";
	//是否必须升级
	private static final String COLUMN_NEED_UPDATE = "needUpdateToLatestVersion";
	//提示消息
	private static final String COLUMN_MSG = "msg";
	//最新版本下载地址
	private static final String COLUMN_UPGRADE_URL = "upgradeUrl";
	
	private boolean hasNewVersion;
	private boolean needUpdateToLatestVersion;
	private String msg;
	private String upgradeUrl;
	
	/**
	 * Throws ClassCastException for a non-JSONObject result.
	 */
	public static VersionVO parse(Object result) {
		JSONObject jObj = (JSONObject) result;
		VersionVO version = new VersionVO();
		basicParse(version,jObj);
		parseObject(version,jObj);
		return version;
	}

	private static void parseObject(VersionVO vo, JSONObject jObj) {
		// The two flags are read independently, so nothing here ensures that
		// needUpdateToLatestVersion being true implies hasNewVersion is true.
		vo.hasNewVersion = getBooleanValue(COLUMN_HAS_NEW_VERSION, jObj);
		vo.needUpdateToLatestVersion = getBooleanValue(COLUMN_NEED_UPDATE, jObj);
		vo.msg = getStringValue(COLUMN_MSG, jObj);
		// The URL is stored as the server sent it, with no format check.
		vo.upgradeUrl = getStringValue(COLUMN_UPGRADE_URL, jObj);
	}

	public boolean isHasNewVersion() {
		return hasNewVersion;
	}

	public void setHasNewVersion(boolean hasNewVersion) {
		this.hasNewVersion = hasNewVersion;
	}

	public boolean isNeedUpdateToLatestVersion() {
		return needUpdateToLatestVersion;
	}

	public void setNeedUpdateToLatestVersion(boolean needUpdateToLatestVersion) {
		this.needUpdateToLatestVersion = needUpdateToLatestVersion;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getUpgradeUrl() {
		return upgradeUrl;
	}

	public void setUpgradeUrl(String upgradeUrl) {
		this.upgradeUrl = upgradeUrl;
	}
}

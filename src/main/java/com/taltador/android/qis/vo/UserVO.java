/*
 * Holds one user's profile and builds it from a JSON object. parse casts its argument to a
 * JSONObject and runs the inherited basicParse on the new instance. It then runs parseUser on the
 * same instance, which copies each user field through the inherited typed getters, keyed by the
 * COLUMN_ constants or by literal keys. The rest of the class is plain getters and setters, plus
 * getNickName, which joins the first and last names. The two integer status fields are meant to
 * hold the 0/1 constants declared here, but nothing in this class enforces that range.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

public class UserVO extends Response {

	private static final long serialVersionUID = 1L;

	public static final String LOGIN_TYPE_LOCAL = "local";
	public static final String LOGIN_TYPE_FACEBOOK = "facebook";
	
	/**
	 * Values for joinHbcStatus. parseUser and setJoinHbcStatus accept any int, so a server value
	 * other than 0 or 1 is stored unchanged.
	 */
	public static final int YES_HBC_JOIN = 1;
	public static final int NO_HBC_JOIN = 0;
	
	/**
	 * Values for isGuidingHbc; like joinHbcStatus, any int read from the server is kept without a
	 * range check.
	 */
	public static final int YES_HBC_GUIDE = 1;
	public static final int NO_HBC_GUIDE = 0;
	
	/**
	 * JSON keys read by parseUser. Changing a value here changes which server field is read, and
	 * the keys need not match the field names: userId feeds id, host feeds xmppHost and port feeds
	 * xmppPort.
	 */
	public static final String COLUMN_USER_ID = "userId";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_ZIPCODE = "zipCode";
	public static final String COLUMN_GENDER = "gender";
	public static final String COLUMN_BIRTHDATE = "birthDate";
	public static final String COLUMN_EMAIL = "email";
	public static final String COLUMN_FIRST_NAME = "firstName";
	public static final String COLUMN_LAST_NAME = "lastName";
	public static final String COLUMN_LOG_ID = "logId";
	public static final String COLUMN_PHONE = "phone";
	public static final String COLUMN_POINTS = "points";
	public static final String COLUMN_XMPP_HOST = "host";
	public static final String COLUMN_XMPP_PORT = "port";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_GUIDEFAV="guideFav";
	public static final String COLUMN_TIMEZONE="timeZone";

	public static final String GENDER_MALE = "male";
	public static final String GENDER_FEMALE = "female";
	
	//1表示管理员
	public static final int CLUB_ADMIN = 1;

	/**
	 * Filled from the userId key, not from a key named id.
	 */
	private String id;
	private String email;
	private String name;
	private String firstName;
	private String lastName;
	private String gender;
	private String zipCode;
	private String birthDate;
	private String logId;
	private String phone;
	/**
	 * Host and port are kept as the strings read under the keys host and port; the port is never
	 * converted to a number in this class.
	 */
	private String xmppHost;
	private String xmppPort;
	private int points;
	private String type;
	private boolean guideFav;
	private String singleStoreId;
	private String timeZone;
	
	//是否使用短信
	private boolean openSms;
	private boolean openHbc;
	
	//YES_HBC_GUIDE 或 NO_HBC_GUIDE
	private int isGuidingHbc;
	private String authorityStatus;
	
	//YES_HBC_JOIN 或 NO_HBC_JOIN
	private int joinHbcStatus;
	
	/**
	 * Throws ClassCastException if result is not a JSONObject. basicParse runs before parseUser on
	 * the same instance, so whatever it sets is in place before the user fields are copied, and
	 * both fill the one object returned.
	 */
	public static UserVO parse(Object result) {
		UserVO userVO = new UserVO();
		JSONObject jObj = (JSONObject) result;
		basicParse(userVO, jObj);
		parseUser(userVO, jObj);
		return userVO;
	}

	/**
	 * Copies every user field from jObj in one pass. Each setter receives whatever getStringValue,
	 * getIntValue or getBooleanValue returns for its key, so an absent key ends up as that
	 * getter's result rather than failing here.
	 */
	private static void parseUser(UserVO userVO, JSONObject jObj) {
		userVO.setId(getStringValue(COLUMN_USER_ID, jObj));
		userVO.setFirstName(getStringValue(COLUMN_FIRST_NAME, jObj));
		userVO.setLastName(getStringValue(COLUMN_LAST_NAME, jObj));
		userVO.setName(getStringValue(COLUMN_NAME, jObj));
		userVO.setGender(getStringValue(COLUMN_GENDER, jObj));
		userVO.setPhone(getStringValue(COLUMN_PHONE, jObj));
		userVO.setLogId(getStringValue(COLUMN_LOG_ID, jObj));
		userVO.setEmail(getStringValue(COLUMN_EMAIL, jObj));
		userVO.setZipCode(getStringValue(COLUMN_ZIPCODE, jObj));
		userVO.setBirthDate(getStringValue(COLUMN_BIRTHDATE, jObj));
		userVO.setPoints(getIntValue(COLUMN_POINTS, jObj));
		userVO.setXmppHost(getStringValue(COLUMN_XMPP_HOST, jObj));
		userVO.setXmppPort(getStringValue(COLUMN_XMPP_PORT, jObj));
		userVO.setType(getStringValue(COLUMN_TYPE, jObj));
		userVO.setGuideFav(getBooleanValue(COLUMN_GUIDEFAV, jObj));
		// singleStoreId has no COLUMN_ constant and is read by a literal key. The same holds for
		// authorityStatus, openSms, openHbc, isGuidingHbc and joinHbcStatus below, so renaming
		// these keys means editing these lines.
		userVO.setSingleStoreId(getStringValue("singleStoreId", jObj));
		userVO.setTimeZone(getStringValue(COLUMN_TIMEZONE, jObj));
		userVO.setAuthorityStatus(getStringValue("authorityStatus", jObj));
		userVO.setOpenSms(getBooleanValue("openSms", jObj));
		userVO.setOpenHbc(getBooleanValue("openHbc", jObj));
		userVO.setIsGuidingHbc(getIntValue("isGuidingHbc", jObj));
		userVO.setJoinHbcStatus(getIntValue("joinHbcStatus", jObj));
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Joins firstName and lastName with one space; for example, "Ann" and "Lee" give "Ann Lee".
	 * Java string concatenation prints a null part as the text null, and two empty names give a
	 * single space. The separate name field is not used here.
	 */
	public String getNickName() {
		return firstName + " " + lastName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getXmppHost() {
		return xmppHost;
	}

	public void setXmppHost(String xmppHost) {
		this.xmppHost = xmppHost;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public String getXmppPort() {
		return xmppPort;
	}

	public void setXmppPort(String xmppPort) {
		this.xmppPort = xmppPort;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSingleStoreId() {
		return singleStoreId;
	}
	
	public boolean isGuideFav() {
		return guideFav;
	}

	public void setGuideFav(boolean guideFav) {
		this.guideFav = guideFav;
	}

	public void setSingleStoreId(String singleStoreId) {
		this.singleStoreId = singleStoreId;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getAuthorityStatus() {
		return authorityStatus;
	}

	public void setAuthorityStatus(String authorityStatus) {
		this.authorityStatus = authorityStatus;
	}

	public boolean isOpenSms() {
		return openSms;
	}

	public void setOpenSms(boolean openSms) {
		this.openSms = openSms;
	}

	public boolean isOpenHbc() {
		return openHbc;
	}

	public void setOpenHbc(boolean openHbc) {
		this.openHbc = openHbc;
	}

	public int getIsGuidingHbc() {
		return isGuidingHbc;
	}

	public void setIsGuidingHbc(int isGuidingHbc) {
		this.isGuidingHbc = isGuidingHbc;
	}

	public int getJoinHbcStatus() {
		return joinHbcStatus;
	}

	public void setJoinHbcStatus(int joinHbcStatus) {
		this.joinHbcStatus = joinHbcStatus;
	}
}

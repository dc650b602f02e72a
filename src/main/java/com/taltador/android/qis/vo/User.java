/*
 * Holds a user profile parsed from server JSON and exposes it through plain getters and setters.
 * parse fills one user from a single response object, running Response's basicParse before the
 * profile fields. praseAll builds a list from the response's result array and skips basicParse for
 * each entry. Both share parseUser, which maps the COLUMN_* keys onto fields. Password, zip code,
 * birthday, middle name, description and the club-admin flag are not read by parseUser and change
 * only through their setters.
 */
package com.taltador.android.qis.vo;

import com.taltador.utils.StringTools;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class User extends Response {

	private static final long serialVersionUID = 1L;

	public static final String LOGIN_TYPE_LOCAL = "local";
	public static final String LOGIN_TYPE_FACEBOOK = "facebook";
	public static final String GENDER_FEMALE = "female";
	public static final String GENDER_MALE = "male";

	/**
	 * isClubAdmin compares clubAdmin against this value; the field defaults to 0, so a user counts
	 * as admin only after setClubAdmin(1).
	 */
	public static final int CLUB_ADMIN = 1;

	public static final String COLUMN_LOG_ID = "logId";
	public static final String COLUMN_XMPP_HOST = "xmppHost";
	public static final String COLUMN_XMPP_PORT = "xmppPort";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_FIRST_NAME = "firstName";
	public static final String COLUMN_LAST_NAME = "lastName";
	public static final String COLUMN_PHOTO = "photo";
	/**
	 * Preferred source for the photo URL; COLUMN_PHOTO is read only when this key yields an empty
	 * value.
	 */
	public static final String COLUMN_PHOTO_URL = "logoUrl";
	public static final String COLUMN_MEMBER_TYPE = "memberType";
	public static final String COLUMN_GENDER = "gender";
	public static final String COLUMN_PHONE = "phone";
	public static final String COLUMN_EMAIL = "email";
	public static final String COLUMN_USER_ID = "userId";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_TYPE_VALUES = "typeValues";
	public static final String COLUMN_PLAYER_ID = "playerId";
	public static final String COLUMN_PROFESSION = "profession";
	public static final String COLUMN_HANDICAP = "handicap";
	public static final String COLUMN_GOLF_SET = "golfSet";
	public static final String COLUMN_CLUB_ADMIN = "admin";
	public static final String COLUMN_TEE = "tee";
	public static final String COLUMN_TEE_RESULTS = "teeResults";
	public static final String COLUMN_MAIL_TYPE_RESULTS = "mailTypeResults";

	private String id;

	private String password;

	private String zipCode;

	private String birthDay;

	private String firstName;
	private String middleName;
	private String lastName;
	private String name;
	private String gender;

	private String phone;

	private String photoUrl;

	private String description;

	/**
	 * Stays 0 unless setClubAdmin is called, because parseUser does not read COLUMN_CLUB_ADMIN.
	 */
	private int clubAdmin;

	private String email;

	private String logId;
	private String xmppHost;
	private String xmppPort;

	private String profession;

	private String handicap;

	private String tee;

	private String golfSet;

	private String playerId;
	private String type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPlayerId() {
		return playerId;
	}

	public void setPlayerId(String playerId) {
		this.playerId = playerId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Joins first and last name with one space; a null part appears as the text "null", so first
	 * name "Ann" with no last name gives "Ann null".
	 */
	public String getNickName() {
		return firstName + " " + lastName;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getBirthDay() {
		return birthDay;
	}

	public void setBirthDay(String birthDay) {
		this.birthDay = birthDay;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * True when photoUrl is non-empty as judged by StringTools.isEmpty, the same test parseUser
	 * uses to pick the fallback photo key.
	 */
	public boolean hasPhoto() {
		return !StringTools.isEmpty(photoUrl);
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public static User parse(Object result) {
		User user = new User();
		// result must be a json-smart JSONObject, otherwise the cast throws ClassCastException.
		JSONObject jObj = (JSONObject) result;
		basicParse(user, jObj);
		parseUser(user, jObj);
		return user;
	}

	public static List<User> praseAll(Response response) {
		List<User> users = new ArrayList<User>();
		// Without results the method returns an empty list rather than null.
		if (response.hasResults()) {
			// getResultBody supplies the json-smart array walked below.
			JSONArray jsons = response.getResultBody();

			try {
				// Any exception, such as an element that is not a JSONObject, ends the loop
				// silently; users parsed before it stay in the returned list, so a bad third
				// element yields a list of two.
				for (int i = 0; i < jsons.size(); i++) {
					JSONObject json = (JSONObject) jsons.get(i);

					// Entries here skip basicParse, so this method leaves the Response-level
					// fields of each listed user unfilled.
					User user = new User();
					parseUser(user, json);
					users.add(user);
				}
			} catch (Exception e) {
			}
		}
		return users;
	}

	private static void parseUser(User user, JSONObject jObj) {
		user.setId(getStringValue(COLUMN_USER_ID, jObj));
		user.setPlayerId(getStringValue(COLUMN_PLAYER_ID, jObj));

		user.setFirstName(getStringValue(COLUMN_FIRST_NAME, jObj));
		user.setLastName(getStringValue(COLUMN_LAST_NAME, jObj));
		user.setPhotoUrl(getStringValue(COLUMN_PHOTO_URL, jObj));
		user.setGender(getStringValue(COLUMN_GENDER, jObj));

		// Runs after logoUrl has been stored, so a non-empty logoUrl always wins and photo is used
		// only when logoUrl gave an empty value.
		if (StringTools.isEmpty(user.getPhotoUrl())) {
			user.setPhotoUrl(getStringValue(COLUMN_PHOTO, jObj));
		}

		user.setType(getStringValue(COLUMN_TYPE, jObj));

		user.setPhone(getStringValue(COLUMN_PHONE, jObj));
		user.setLogId(getStringValue(COLUMN_LOG_ID, jObj));
		user.setEmail(getStringValue(COLUMN_EMAIL, jObj));
		// name is stored apart from first and last name; getNickName does not use it.
		user.setName(getStringValue(COLUMN_NAME, jObj));
		user.setXmppHost(getStringValue(COLUMN_XMPP_HOST, jObj));
		user.setXmppPort(getStringValue(COLUMN_XMPP_PORT, jObj));
		user.setTee(getStringValue(COLUMN_TEE, jObj));
		user.setProfession(getStringValue(COLUMN_PROFESSION, jObj));
		user.setHandicap(getStringValue(COLUMN_HANDICAP, jObj));
		user.setGolfSet(getStringValue(COLUMN_GOLF_SET, jObj));

		// Stored as the raw string; no splitting happens here.
		String typeValues = getStringValue(COLUMN_TYPE_VALUES, jObj);
		user.setTypeValues(typeValues);
	}

	public boolean isClubAdmin() {
		return CLUB_ADMIN == clubAdmin;
	}

	public void setClubAdmin(int clubAdmin) {
		this.clubAdmin = clubAdmin;
	}

	public String getProfession() {
		return profession;
	}

	public void setProfession(String profession) {
		this.profession = profession;
	}

	public String getHandicap() {
		return handicap;
	}

	public void setHandicap(String handicap) {
		this.handicap = handicap;
	}

	public String getGolfSet() {
		return golfSet;
	}

	public void setGolfSet(String golfSet) {
		this.golfSet = golfSet;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public String getXmppPort() {
		return xmppPort;
	}

	public void setXmppPort(String xmppPort) {
		this.xmppPort = xmppPort;
	}

	public String getTee() {
		return tee;
	}

	public void setTee(String tee) {
		this.tee = tee;
	}

	/**
	 * Filled from COLUMN_TYPE_VALUES at the end of parseUser.
	 */
	private String typeValues;

	public String getTypeValues() {
		return typeValues;
	}

	public void setTypeValues(String typeValues) {
		this.typeValues = typeValues;
	}

}

/*
 * Keeps the signed-in user's profile in one in-memory instance, mirrored to a stored record
 * through UserAdapter and UserDb. getInstance creates the instance on first use and reloads its
 * fields from the stored record on any call where userId is empty. init(UserVO, Context) stores
 * the record and then fills memory. save writes memory back, and clear empties memory and
 * overwrites the stored record with a blank UserDb. Club memberships and per-room nicknames live
 * only in memory.
 */
package com.taltador.android.qis.app;

import android.content.Context;

import com.taltador.android.qis.vo.UserAdapter;
import com.taltador.android.qis.vo.UserDb;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.utils.StringTools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SessionManager {

	/**
	 * Created on the first getInstance call.
	 */
	private static SessionManager instance = null;

	private String userId;
	private String playerId;
	private String email;
	private String cryptedPassword;
	private String nickname;
	/**
	 * Maps a room JID to the nickname this user took there, for isSelfNickName.
	 */
	private final Map<String, String> nickNames;
	private final Set<String> memberClubs;
	/**
	 * Maps a club to its "since" value. It is filled only by addMemberClubAndSince.
	 */
	private final Map<String, String> clubSince;
	private String logId;
	private String birthDate;
	private String gender;
	private String type;
	private String minaIp;
	private String phone;
	private int minaPort;
	private String firstName;
	private String lastName;
	private boolean isLatest;
	private UserVO user;
	private int points;
	private boolean abortGps;
	private String zipcode;
	/**
	 * Maximum length passed to StringTools.toShortTitle by getMiniNickname.
	 */
	public static final int NICK_NAME_MINI_LENGTH = 15;
	/**
	 * The nickname is "Guest" until a profile is loaded. The collections start empty and are never
	 * replaced, only cleared.
	 */
	private SessionManager() {
		this.isLatest = false;
		this.abortGps = false;
		this.nickname = "Guest";
		this.nickNames = new HashMap<String, String>();
		this.memberClubs = new HashSet<String>();
		this.clubSince = new HashMap<String, String>();
	}

	public int getMinaPort() {
		return minaPort;
	}

	public void setMinaPort(int minaPort) {
		this.minaPort = minaPort;
	}

	public String getMinaIp() {
		return minaIp;
	}

	public void setMinaIp(String minaIp) {
		this.minaIp = minaIp;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * While userId stays empty, every call reads the stored record again. This happens after clear
	 * or when nothing is stored.
	 */
	public static SessionManager getInstance(Context context) {

		if (instance == null) {
			instance = new SessionManager();
		}
		if(StringTools.isEmpty(instance.getUserId())){
			instance.setUser(context);
		}
		return instance;
	}
	/**
	 * Copies the server profile into memory only. The first and last names are set through
	 * setNickname.
	 */
	public void init(UserVO user) {
		this.user=user;
		
		setUserId(user.getId());
		setEmail(user.getEmail());
		setBirthDate(user.getBirthDate());
		setNickname(user.getFirstName(), user.getLastName());
		setGender(user.getGender());
		setMinaIp(user.getXmppHost());
		setPoints(user.getPoints());
		// A null or non-numeric port makes Integer.valueOf throw NumberFormatException, so the
		// port falls back to 0.
		int port = 0;
		try{
			port = Integer.valueOf(user.getXmppPort());
		}catch(NumberFormatException e){
			
		}
		setMinaPort(port);
		setPhone(user.getPhone());
		setLogId(user.getLogId());
		setType(user.getType());
		setZipcode(user.getZipCode());
		
	}
	/**
	 * Sets the profile fields to empty strings rather than null. minaIp, minaPort, phone,
	 * cryptedPassword, user and the two flags keep their values.
	 */
	public void clear(Context context) {
		userId = "";
		playerId = "";
		email = "";
		birthDate = "";
		gender = "";
		nickname = "";
		type = "";
		points = 0;

		memberClubs.clear();
		clubSince.clear();
		nickNames.clear();
		logId = "";
		setFirstName("");
		setLastName("");
		setZipcode("");
		// Replaces the stored record with a blank one, so the next getInstance reloads an empty
		// profile.
		signOut(context);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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

	/**
	 * Turns a null or empty zipcode into "".
	 */
	public String getZipcode() {
		return StringTools.isEmpty(zipcode) ? "" : zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}


	public String getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	public String getNickname() {
		return nickname;
	}

	public String getMiniNickname() {
		return StringTools.toShortTitle(nickname, NICK_NAME_MINI_LENGTH);
	}

	/**
	 * For "Ann" and "Lee" this gives "Ann Lee". If both names are blank, it uses the part of email
	 * before "@", so email must be set first, as init and setUser do.
	 */
	public void setNickname(String firstname, String lastname) {
		firstName = firstname;
		lastName = lastname;
		nickname = firstname + ' ' + lastname;
		if (StringTools.isEmpty(nickname.trim()) && !StringTools.isEmpty(email)) {
			nickname = email.substring(0, email.indexOf("@"));
		}
		nickname = nickname.trim();
	}

	public void addConversationNickName(String roomJID, String nickname) {
		nickNames.put(roomJID, nickname);
	}

	/**
	 * Returns false when no nickname is recorded for the room.
	 */
	public boolean isSelfNickName(String roomJID, String nickname) {
		String name = nickNames.get(roomJID);
		return StringTools.isEmpty(name) ? false : name.equals(nickname);
	}

	public String getCryptedPassword() {
		return cryptedPassword;
	}

	public void setCryptedPassword(String cryptedPassword) {
		this.cryptedPassword = cryptedPassword;
	}

	public void addMemberClub(String club) {
		memberClubs.add(club);
	}

	public void addMemberClubAndSince(String club, String since) {
		memberClubs.add(club);
		clubSince.put(club, since);
	}

	/**
	 * Returns "" for a club with no recorded since value.
	 */
	public String getMemberClubSince(String club) {
		String since = clubSince.get(club);
		if (null == since)
			since = "";

		return since;
	}

	public boolean isMemberClub(String club) {
		return memberClubs.contains(club);
	}

	public boolean isMember() {
		return !memberClubs.isEmpty();
	}

	/**
	 * Returns the live set, so changes made by a caller change the session.
	 */
	public Set<String> getMemberClubs() {
		return memberClubs;
	}

	/**
	 * A user counts as logged in exactly when userId is non-empty.
	 */
	public boolean isLogin() {
		return !StringTools.isEmpty(userId);
	}

	public boolean isLatest() {
		return isLatest;
	}

	public void setLatest(boolean isLatest) {
		this.isLatest = isLatest;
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
	

	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public UserVO getUser() {
		return user;
	}

	public void setUser(UserVO user) {
		this.user = user;
	}
	
	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public boolean isAbortGps() {
		return abortGps;
	}

	public void setAbortGps(boolean abortGps) {
		this.abortGps = abortGps;
	}

	/**
	 * Compares type with the literal ignoring case, so "FACEBOOK" also matches.
	 */
	public boolean isFbSignIn(){
		return "facebook".equalsIgnoreCase(type);
	}
	
	/**
	 * 清楚UserDB的登录信息
	 * */
	private void signOut(Context context){
		UserAdapter Usa = new UserAdapter(context);
		UserDb user=new UserDb();
		Usa.updateUser(user);
	}
	/**
	 * Stores the record first and then fills memory, so the stored profile and the session match.
	 */
	public void init(UserVO user,Context context){
		
		UserAdapter Usa = new UserAdapter(context);
		UserDb usrdb=convertUserDb(user);
		Usa.updateUser(usrdb);
		init(user);
		
	}
	
	/**
	 * Copies only the profile fields. logId and the XMPP host and port are not stored.
	 */
	public UserDb convertUserDb(UserVO user){
		
		UserDb usrdb=new UserDb();
		usrdb.setUsId(user.getId());
        usrdb.setEmail(user.getEmail());
        usrdb.setBirthDate(user.getBirthDate());
        usrdb.setFirstName(user.getFirstName());
        usrdb.setLastName(user.getLastName());
        usrdb.setGender(user.getGender());
        usrdb.setPoints(user.getPoints());
        usrdb.setPhone(user.getPhone());
        usrdb.setType(user.getType());
        usrdb.setZipcode(user.getZipCode());
		return  usrdb;
		
		
	}
	
	/**
	 * Starts from the stored record, so any stored fields not set here keep their values.
	 */
	public void save(Context context){
		
		
		UserAdapter Usa = new UserAdapter(context);
		UserDb usrdb=Usa.getUser();
		usrdb.setEmail(email);
		usrdb.setUsId(userId);
        usrdb.setFirstName(firstName);
        usrdb.setLastName(lastName);
        usrdb.setGender(gender);
        usrdb.setPhone(phone);
        usrdb.setType(type);
        usrdb.setPoints(points);
        usrdb.setZipcode(zipcode);
        usrdb.setBirthDate(birthDate);
        Usa.updateUser(usrdb);
	}
	/**
	 * Restores only what convertUserDb stores. logId, minaIp and minaPort stay unset after a
	 * reload.
	 */
	private void setUser(Context context){
		
		
		UserAdapter Usa = new UserAdapter(context);
		UserDb usrdb=Usa.getUser();
		setUserId(usrdb.getUsId());
		setEmail(usrdb.getEmail());
		setNickname(usrdb.getFirstName(), usrdb.getLastName());
		setGender(usrdb.getGender());
		setPhone(usrdb.getPhone());
		setType(usrdb.getType());
		setPoints(usrdb.getPoints());
		setZipcode(usrdb.getZipcode());
		setBirthDate(usrdb.getBirthDate());
	}

}

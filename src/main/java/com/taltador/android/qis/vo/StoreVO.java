package com.taltador.android.qis.vo;

import com.taltador.android.utils.Logger;
import com.taltador.utils.StringTools;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Value Object for a store.
 */
public class StoreVO extends Response {

	private static final long serialVersionUID = 1L;

	/** Column name for storeId. */
	private static final String COLUMN_STORE_ID = "storeId";

	/** Column name for name. */
	private static final String COLUMN_NAME = "name";

	private static final String COLUMN_LOGO_URL = "logoUrl";

	/** Column name for distance. */
	private static final String COLUMN_DISTANCE = "distance";

	/** Column name for description. */
	private static final String COLUMN_DESCRIPTION = "description";

	/** Column name for status. */
	private static final String COLUMN_STATUS = "status";

	/** Column name for favoriteId. */
	public static final String COLUMN_FAVORITE_ID = "favoriteId";

	/** Column name for result. */
	private static final String COLUMN_RESULT = "result";

	private static final String AUTH = "auth";

	private static final String COLUMN_WORKINGFLAG = "workingFlag";

	private static final String COLUMN_ORDERTYPE = "orderType";

	private static final String COLUMN_ORDERINGTIP = "orderingTip";

	private static final String ORDERTYPE = "orderType";

	private static final String ORDERINGTIP = "orderingTip";

	private static final String COLUMN_DELIVERYINSTRUCTION = "deliveryInstruction";

	private static final String COLUMN_WORKING_HOURS = "workingHours";

	private static final String COLUMN_HOURS_TIP = "hoursTip";

	private static final String COLUMN_DETAIL_ADDRESS = "detailAddress";

	/** Column name for address. */
	private static final String COLUMN_ADDRESS = "address";

	/** Column name for city. */
	private static final String COLUMN_CITY = "city";

	/** Column name for state. */
	private static final String COLUMN_STATE = "state";

	/** Column name for zipCode. */
	private static final String COLUMN_ZIPCODE = "zipCode";

	/** Column name for phone. */
	private static final String COLUMN_PHONE = "phone";

	/** Column name for email. */
	private static final String COLUMN_EMAIL = "email";

	private static final String OPENNING = "openning";

	private static final String OPENINFO = "openInfo";

	private static final String DELIVERYFEE = "deliveryFee";

	/** Status value of an enabled store. */
	private static final String STATUS_ENABLE = "1";

	private String storeId;

	private String hoursTip;

	private boolean openning;

	private String openInfo;

	private String name;

	private String logoUrl;

	private String detailAddress;

	private String distance;

	private String phone;

	private String email;

	private String description;

	private String favoriteId;

	private String status;

	private String deliveryInstruction;

	private String orderingTip;

	private String orderType;

	private String address;

	private String city;

	private String state;

	private String zipcode;

	private boolean auth;

	private int workingFlag;

	private String deliveryFee;

	/**
	 * Set only by parseDetail or setWorkingHours; null otherwise.
	 */
	private List<WorkHoursVO> workingHours;

	/**
	 * Builds one store per element of the result body; a null body yields an empty list.
	 * basicParse is not applied to list entries, so their shared Response fields stay unset.
	 */
	public static List<StoreVO> parseAll(Response response) {
		List<StoreVO> results = new ArrayList<StoreVO>();
		JSONArray jArray = response.getResultBody();
		if (jArray != null) {
			for (int i = 0; i < jArray.size(); i++) {
				// An element that is not a JSON object makes this cast throw, which aborts the
				// whole call, and the stores parsed so far are lost to the caller.
				JSONObject jObj = (JSONObject) jArray.get(i);
				StoreVO store = new StoreVO();
				parseObject(store, jObj);
				results.add(store);
			}
		}
		return results;
	}

	/**
	 * Shared by list and detail parsing. It reads neither workingHours nor hoursTip, so those stay
	 * null for stores from parseAll.
	 */
	private static void parseObject(StoreVO store, JSONObject jObj) {
		store.storeId = getStringValue(StoreVO.COLUMN_STORE_ID, jObj);
		store.name = getStringValue(StoreVO.COLUMN_NAME, jObj);
		store.logoUrl = getStringValue(COLUMN_LOGO_URL, jObj);
		store.detailAddress = getStringValue(COLUMN_DETAIL_ADDRESS, jObj);
		store.distance = getStringValue(StoreVO.COLUMN_DISTANCE, jObj);
		store.phone = getStringValue(StoreVO.COLUMN_PHONE, jObj);
		store.email = getStringValue(StoreVO.COLUMN_EMAIL, jObj);
		store.description = getStringValue(StoreVO.COLUMN_DESCRIPTION, jObj);
		store.favoriteId = getStringValue(StoreVO.COLUMN_FAVORITE_ID, jObj);
		store.status = getStringValue(StoreVO.COLUMN_STATUS, jObj);

		store.deliveryInstruction = getStringValue(COLUMN_DELIVERYINSTRUCTION, jObj);
		store.orderingTip = getStringValue(ORDERINGTIP, jObj);
		store.orderType = getStringValue(ORDERTYPE, jObj);

		store.address = getStringValue(StoreVO.COLUMN_ADDRESS, jObj);
		store.city = getStringValue(StoreVO.COLUMN_CITY, jObj);
		store.state = getStringValue(StoreVO.COLUMN_STATE, jObj);
		store.zipcode = getStringValue(StoreVO.COLUMN_ZIPCODE, jObj);

		store.openning = getBooleanValue(OPENNING, jObj);
		store.openInfo = getStringValue(OPENINFO, jObj);
		// Reassigns orderType and orderingTip from the same keys as above, so editing only the
		// earlier reads has no effect.
		store.orderType = getStringValue(ORDERTYPE, jObj);
		store.orderingTip = getStringValue(ORDERINGTIP, jObj);
		store.deliveryFee = getStringValue(DELIVERYFEE, jObj);
		store.workingFlag = getIntValue(COLUMN_WORKINGFLAG, jObj);
		store.auth = getBooleanValue(AUTH, jObj);
	}

	/**
	 * Parses a store detail response, including its working hours.
	 * 
	 * @param result
	 *            the JSON object of the response
	 */
	public static StoreVO parseDetail(Object result) {
		// Throws ClassCastException if result is not a JSONObject; nothing here catches it.
		// basicParse runs first, then the store fields shared with list parsing.
		JSONObject jObj = (JSONObject) result;
		StoreVO store = new StoreVO();
		basicParse(store, jObj);

		parseObject(store, jObj);
		// workingHours arrives as a string holding JSON text, not as a nested object, so it needs
		// a second parse. Expected shape: {"result": [ ...hour entries... ]}.
		String wh = getStringValue(COLUMN_WORKING_HOURS, jObj);
		// When the string is empty, parseWorkHours is skipped and workingHours stays null, not an
		// empty list.
		if (!StringTools.isEmpty(wh)) {

			parseWorkHours(wh, store);
		}

		// hoursTip is read only for a detail response.
		store.hoursTip = getStringValue(COLUMN_HOURS_TIP, jObj);

		return store;
	}

	/**
	 * Any exception, for instance from a top-level value that is not a JSON object, is logged and
	 * leaves workingHours as it was, which is null when called from parseDetail.
	 */
	private static void parseWorkHours(String hourStr, StoreVO store) {
		try {
			JSONObject jObj = (JSONObject) JSONValue.parse(hourStr);
			JSONArray jarray = (JSONArray) jObj.get(COLUMN_RESULT);
			List<WorkHoursVO> hours = WorkHoursVO.parseAll(jarray);
			// Assigned only after the whole parse succeeds, so a failure never leaves a partial
			// list.
			store.workingHours = hours;
		} catch (Exception ex) {
			Logger.e("StoreVO", "Parsing failed", ex);
		}

	}

	/**
	 * @return the storeId
	 */
	public String getStoreId() {
		return storeId;
	}

	/**
	 * @param storeId
	 *            the storeId to set
	 */
	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the logoUrl
	 */
	public String getLogoUrl() {
		return logoUrl;
	}

	/**
	 * @param logoUrl
	 *            the logoUrl to set
	 */
	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	/**
	 * @return the detailAddress
	 */
	public String getDetailAddress() {
		return detailAddress;
	}

	/**
	 * @param detailAddress
	 *            the detailAddress to set
	 */
	public void setDetailAddress(String detailAddress) {
		this.detailAddress = detailAddress;
	}

	/**
	 * @return the distance
	 */
	public String getDistance() {
		return distance;
	}

	/**
	 * @param distance
	 *            the distance to set
	 */
	public void setDistance(String distance) {
		this.distance = distance;
	}

	/**
	 * @return the phone
	 */
	public String getPhone() {
		return phone;
	}

	/**
	 * @param phone
	 *            the phone to set
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @param email
	 *            the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the workingFlag
	 */
	public int getWorkingFlag() {
		return workingFlag;
	}

	/**
	 * @param workingFlag
	 *            the workingFlag to set
	 */
	public void setWorkingFlag(int workingFlag) {
		this.workingFlag = workingFlag;
	}

	/**
	 * @return the favoriteId
	 */
	public String getFavoriteId() {
		return favoriteId;
	}

	/**
	 * @param favoriteId
	 *            the favoriteId to set
	 */
	public void setFavoriteId(String favoriteId) {
		this.favoriteId = favoriteId;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @param address
	 *            the address to set
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @return the city
	 */
	public String getCity() {
		return city;
	}

	/**
	 * @param city
	 *            the city to set
	 */
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * @return the state
	 */
	public String getState() {
		return state;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * @return the zipcode
	 */
	public String getZipcode() {
		return zipcode;
	}

	/**
	 * @param zipcode
	 *            the zipcode to set
	 */
	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	/**
	 * @return <code>true</code> if store is enable, otherwise
	 *         <code>false</code>
	 */
	public boolean isEnabled() {
		// Only a status of exactly "1" counts as enabled; a null or any other status yields false,
		// since equalsIgnoreCase returns false for null.
		return STATUS_ENABLE.equalsIgnoreCase(status);
	}

	/**
	 * @return the workingHours
	 */
	public List<WorkHoursVO> getWorkingHours() {
		return workingHours;
	}

	/**
	 * @param workingHours
	 *            the workingHours to set
	 */
	public void setWorkingHours(List<WorkHoursVO> workingHours) {
		this.workingHours = workingHours;
	}

	/**
	 * @return the deliveryInstruction
	 */
	public String getDeliveryInstruction() {
		return deliveryInstruction;
	}

	/**
	 * @param deliveryInstruction
	 *            the deliveryInstruction to set
	 */
	public void setDeliveryInstruction(String deliveryInstruction) {
		this.deliveryInstruction = deliveryInstruction;
	}

	/**
	 * @return the orderingTip
	 */
	public String getOrderingTip() {
		return orderingTip;
	}

	/**
	 * @param orderingTip
	 *            the orderingTip to set
	 */
	public void setOrderingTip(String orderingTip) {
		this.orderingTip = orderingTip;
	}

	/**
	 * @return the orderType
	 */
	public String getOrderType() {
		return orderType;
	}

	/**
	 * @param orderType
	 *            the orderType to set
	 */
	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	/**
	 * @return the hoursTip
	 */
	public String getHoursTip() {
		return hoursTip;
	}

	/**
	 * @param hoursTip
	 *            the hoursTip to set
	 */
	public void setHoursTip(String hoursTip) {
		this.hoursTip = hoursTip;
	}

	/**
	 * @return the openning
	 */
	public boolean isOpenning() {
		return openning;
	}

	/**
	 * @param openning
	 *            the openning to set
	 */
	public void setOpenning(boolean openning) {
		this.openning = openning;
	}

	/**
	 * @return the openInfo
	 */
	public String getOpenInfo() {
		return openInfo;
	}

	/**
	 * @param openInfo
	 *            the openInfo to set
	 */
	public void setOpenInfo(String openInfo) {
		this.openInfo = openInfo;
	}

	/**
	 * @return the deliveryFee
	 */
	public String getDeliveryFee() {
		return deliveryFee;
	}

	/**
	 * @param deliveryFee
	 *            the deliveryFee to set
	 */
	public void setDeliveryFee(String deliveryFee) {
		this.deliveryFee = deliveryFee;
	}

	/**
	 * @return the auth
	 */
	public boolean isAuth() {
		return auth;
	}

	/**
	 * @param auth
	 *            the auth to set
	 */
	public void setAuth(boolean auth) {
		this.auth = auth;
	}

}

/*
 * Builds a store description from one JSON response object: parseDetail runs the inherited
 * basicParse and then parseObject on the same instance. parseObject copies each field from the key
 * named by its constant. It keeps fee and minimum-order values as strings, the open flag as a
 * boolean and the delivery fee type as an int. The TYPE_DELIVERY_FEE constants give the codes 1 to
 * 3 that deliveryFeeType can be compared with.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

public class DefaultStoreVO extends Response {

	private static final long serialVersionUID = 1L;

	// 表示配送售价
	public static final int TYPE_DELIVERY_FEE_NORMAL = 1;
	// 表示邮政编码别配送
	public static final int TYPE_DELIVERY_FEE_ZIPCODE = 2;
	// 标示距离别外送费
	public static final int TYPE_DELIVERY_FEE_DISTANCE = 3;
	
	private String storeId;
	private String name;
	private String logoUrl;
	private String detailAddress;
	private String distance;
	private String address;
	private boolean openning;
	private String openInfo;
	private String orderType;
	private String orderingTip;
	private String deliveryFee;
	private String minOrderForDelivery;
	/**
	 * Holds the raw int from "deliveryFeeType". Nothing here checks it against the three TYPE
	 * constants, so any other value, or whatever getIntValue yields for a missing key, is stored
	 * as is.
	 */
	private int deliveryFeeType;
	
	private static final String COLUMN_STORE_ID = "storeId";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_LOGO_URL = "logoUrl";
	private static final String COLUMN_DETAIL_ADDRESS = "detailAddress";
	private static final String COLUMN_DISTANCE = "distance";
	/**
	 * Holds the same key as COLUMN_DETAIL_ADDRESS, so after parsing address and detailAddress hold
	 * the same value.
	 */
	private static final String COLUMN_ADDRESS = "detailAddress";
	private static final String OPENNING = "openning";
	private static final String OPENINFO = "openInfo";
	private static final String ORDERTYPE = "orderType";
	private static final String ORDERINGTIP = "orderingTip";
	private static final String DELIVERYFEE = "deliveryFee";
	private static final String MINORDERFORDELIVERY = "minOrderForDelivery";
	

	/**
	 * result must be a JSONObject, or the cast throws. Both parse steps write to the same new
	 * instance, which is then returned.
	 */
	public static DefaultStoreVO parseDetail(Object result) {
		JSONObject jObj = (JSONObject)result;
		DefaultStoreVO store = new DefaultStoreVO();
		
		basicParse(store, jObj);
		parseObject(store, jObj);
		return store;
	}
	/**
	 * Reads every field from the top level of jObj. deliveryFeeType is the one field whose key is
	 * written as a literal rather than a constant.
	 */
	private static void parseObject(DefaultStoreVO store, JSONObject jObj) {
		store.storeId = getStringValue(COLUMN_STORE_ID, jObj);
		store.name = getStringValue(COLUMN_NAME, jObj);
		store.logoUrl = getStringValue(COLUMN_LOGO_URL, jObj);
		store.detailAddress = getStringValue(COLUMN_DETAIL_ADDRESS, jObj);
		store.distance = getStringValue(COLUMN_DISTANCE, jObj);
		store.address = getStringValue(COLUMN_ADDRESS, jObj);
		// The only boolean field, read with getBooleanValue.
		store.openning = getBooleanValue(OPENNING, jObj);
		store.openInfo = getStringValue(OPENINFO, jObj);
		store.orderType = getStringValue(ORDERTYPE, jObj);
		store.orderingTip = getStringValue(ORDERINGTIP, jObj);
		// Fee and minimum order are kept as strings, so any arithmetic on them needs parsing
		// first.
		store.deliveryFee = getStringValue(DELIVERYFEE, jObj);
		store.minOrderForDelivery = getStringValue(MINORDERFORDELIVERY, jObj);
		store.deliveryFeeType = getIntValue("deliveryFeeType", jObj);
	}
	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getDetailAddress() {
		return detailAddress;
	}

	public void setDetailAddress(String detailAddress) {
		this.detailAddress = detailAddress;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
	public boolean isOpenning() {
		return openning;
	}
	public void setOpenning(boolean openning) {
		this.openning = openning;
	}
	public String getOpenInfo() {
		return openInfo;
	}
	public void setOpenInfo(String openInfo) {
		this.openInfo = openInfo;
	}
	public String getOrderType() {
		return orderType;
	}
	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}
	public String getOrderingTip() {
		return orderingTip;
	}
	public void setOrderingTip(String orderingTip) {
		this.orderingTip = orderingTip;
	}
	public String getDeliveryFee() {
		return deliveryFee;
	}
	public void setDeliveryFee(String deliveryFee) {
		this.deliveryFee = deliveryFee;
	}
	public String getMinOrderForDelivery() {
		return minOrderForDelivery;
	}
	public void setMinOrderForDelivery(String minOrderForDelivery) {
		this.minOrderForDelivery = minOrderForDelivery;
	}
	public int getDeliveryFeeType() {
		return deliveryFeeType;
	}
	public void setDeliveryFeeType(int deliveryFeeType) {
		this.deliveryFeeType = deliveryFeeType;
	}

}

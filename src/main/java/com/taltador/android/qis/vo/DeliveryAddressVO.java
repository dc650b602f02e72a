/*
 * Reads the user's delivery addresses from JSON, either one from a top-level answer or many from a
 * result array, through one shared field reader. It also copies and compares addresses field by
 * field. Fields change only inside this class, so copyAddress and isSameAddress cover every
 * address field.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * A delivery address of the user. Travels in intents under "deliveryAddressVO".
 */
public class DeliveryAddressVO extends Response {

	private static final long serialVersionUID = 1L;

	private String addressId;
	private String firstName;
	private String phone;
	private String address;
	private String city;
	private String state;
	private String zipCode;
	/**
	 * One-line address composed by the server for display.
	 */
	private String detailAddress;
	private boolean isDefault;

	/**
	 * The address at the top level of the answer (the default address).
	 */
	public static DeliveryAddressVO parseAll(Object result) {
		// Unlike parseList, this path also runs basicParse, so the Response fields are filled from
		// the same object.
		JSONObject jObj = (JSONObject) result;
		DeliveryAddressVO vo = new DeliveryAddressVO();
		basicParse(vo, jObj);
		parseObject(vo, jObj);
		return vo;
	}

	public static List<DeliveryAddressVO> parseList(Response response) {
		List<DeliveryAddressVO> results = new ArrayList<DeliveryAddressVO>();
		JSONArray jArray = response.getResultBody();
		// Every array element must be a JSONObject. The list keeps the array order, and an empty
		// array gives an empty list.
		for (int i = 0; i < jArray.size(); i++) {
			DeliveryAddressVO vo = new DeliveryAddressVO();
			parseObject(vo, (JSONObject) jArray.get(i));
			results.add(vo);
		}
		return results;
	}

	/**
	 * The single reader of the nine address keys, shared by both parse paths so they cannot drift
	 * apart.
	 */
	private static void parseObject(DeliveryAddressVO vo, JSONObject jObj) {
		vo.addressId = getStringValue("addressId", jObj);
		vo.firstName = getStringValue("firstName", jObj);
		vo.phone = getStringValue("phone", jObj);
		vo.address = getStringValue("address", jObj);
		vo.city = getStringValue("city", jObj);
		vo.state = getStringValue("state", jObj);
		vo.zipCode = getStringValue("zipCode", jObj);
		vo.detailAddress = getStringValue("detailAddress", jObj);
		vo.isDefault = getBooleanValue("isDefault", jObj);
	}

	/**
	 * A copy of the address fields, so later edits of one do not show in the other.
	 */
	public static DeliveryAddressVO copyAddress(DeliveryAddressVO src) {
		// Strings are immutable, so sharing the references is enough. Fields set by basicParse are
		// not copied.
		DeliveryAddressVO vo = new DeliveryAddressVO();
		vo.addressId = src.addressId;
		vo.firstName = src.firstName;
		vo.phone = src.phone;
		vo.address = src.address;
		vo.city = src.city;
		vo.state = src.state;
		vo.zipCode = src.zipCode;
		vo.detailAddress = src.detailAddress;
		vo.isDefault = src.isDefault;
		return vo;
	}

	/**
	 * True when every address field matches.
	 */
	public static boolean isSameAddress(DeliveryAddressVO a, DeliveryAddressVO b) {
		// Two nulls count as the same address, one null as different.
		if (a == null || b == null) {
			return a == b;
		}
		// addressId and isDefault are compared too, so the same place under another id or default
		// flag counts as a different address.
		return same(a.addressId, b.addressId) && same(a.firstName, b.firstName)
				&& same(a.phone, b.phone) && same(a.address, b.address)
				&& same(a.city, b.city) && same(a.state, b.state)
				&& same(a.zipCode, b.zipCode) && same(a.detailAddress, b.detailAddress)
				&& a.isDefault == b.isDefault;
	}

	private static boolean same(String x, String y) {
		// Null matches only null.
		return x == null ? y == null : x.equals(y);
	}

	public String getAddressId() {
		return addressId;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getPhone() {
		return phone;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getDetailAddress() {
		return detailAddress;
	}
	public boolean isDefault() {
		return isDefault;
	}
}

/*
 * Holds one saved payment card and the credentials of whichever gateway keeps it, and converts
 * between that card and gateway JSON. Two static parsers build lists of cards: one from the
 * "results" rows of the server envelope, one from the "PaymentMethods" array of a ProPay answer.
 * In the other direction, three instance methods write ProPay request bodies from the current
 * fields. The create and edit bodies share one billing block, and create also picks the card type
 * from the number's leading digits. The fields each body reads must be filled first, through
 * setters or a parser.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * A saved payment card, whichever gateway holds it: Authorize.net CIM (customer/payment profile
 * ids), TrustCommerce (billingId, master and store credentials) or ProPay (payer account,
 * payment method id, Authorization header). Travels in intents ("editCard", "profileVo",
 * "cardinfo").
 */
public class ProfilesVO extends Response {

	private static final long serialVersionUID = 1L;

	private String firstName;
	private String lastName;
	private String name;
	private String cardNumber;
	/**
	 * "MMYY" for ProPay, "YYYY-MM" from CIM, "M/YYYY" as typed for the other gateways.
	 */
	private String expirationDate;
	private String address;
	private String city;
	private String state;
	private String zip;
	private String phoneNumber;
	private String customerProfileId;
	private String customerPaymentProfileId;
	private String billingId;
	private String cvv;
	private String authorization;
	private String payerAccountId;
	private String paymentMethodID;
	private String master_custid;
	private String master_password;
	private String custid;
	private String password;
	private String merchantCustomerId;
	private String description;
	private String email;

	/**
	 * TrustCommerce cards kept by the server, from the "results" rows.
	 */
	public static List<ProfilesVO> parseAllTrust(Response response) {
		List<ProfilesVO> results = new ArrayList<ProfilesVO>();
		// getResultBody never returns null, so an answer without rows gives an empty list; each
		// row is cast to JSONObject.
		JSONArray jArray = response.getResultBody();
		for (int i = 0; i < jArray.size(); i++) {
			JSONObject jObj = (JSONObject) jArray.get(i);
			ProfilesVO vo = new ProfilesVO();
			// Only the TrustCommerce fields are read; the gateway ids, expiry and name parts stay
			// null.
			vo.billingId = getStringValue("billingId", jObj);
			vo.cardNumber = getStringValue("cardNumber", jObj);
			vo.name = getStringValue("name", jObj);
			vo.address = getStringValue("address", jObj);
			vo.city = getStringValue("city", jObj);
			vo.state = getStringValue("state", jObj);
			vo.zip = getStringValue("zip", jObj);
			vo.phoneNumber = getStringValue("phoneNumber", jObj);
			results.add(vo);
		}
		return results;
	}

	/**
	 * The "PaymentMethods" of a ProPay ProtectPay answer. AccountName is split at its first space
	 * into first and last name.
	 */
	public static List<ProfilesVO> parseProPaymentList(Object result) {
		List<ProfilesVO> results = new ArrayList<ProfilesVO>();
		// A non-object answer, or a missing or non-array "PaymentMethods", gives an empty list
		// instead of an error.
		Object methods = result instanceof JSONObject ? ((JSONObject) result).get("PaymentMethods") : null;
		if (!(methods instanceof JSONArray)) {
			return results;
		}
		JSONArray jArray = (JSONArray) methods;
		for (int i = 0; i < jArray.size(); i++) {
			JSONObject jObj = (JSONObject) jArray.get(i);
			ProfilesVO vo = new ProfilesVO();
			vo.paymentMethodID = getStringValue("PaymentMethodID", jObj);
			vo.cardNumber = getStringValue("ObfuscatedAccountNumber", jObj);
			vo.expirationDate = getStringValue("ExpirationDate", jObj);
			vo.name = getStringValue("AccountName", jObj);
			// name is never null here, because getStringValue returns "" for a missing key. "Mary
			// Ann Lee" splits at the first space into "Mary" and "Ann Lee"; "Mary" alone gives
			// first name "Mary" and last name "".
			int space = vo.name.indexOf(' ');
			vo.firstName = space < 0 ? vo.name : vo.name.substring(0, space);
			vo.lastName = space < 0 ? "" : vo.name.substring(space + 1);
			Object billing = jObj.get("BillingInformation");
			if (billing instanceof JSONObject) {
				JSONObject b = (JSONObject) billing;
				vo.address = getStringValue("Address1", b);
				vo.city = getStringValue("City", b);
				vo.state = getStringValue("State", b);
				vo.zip = getStringValue("ZipCode", b);
				vo.phoneNumber = getStringValue("TelephoneNumber", b);
			} else {
				// Without a billing block these become "" rather than null, so later ProPay bodies
				// carry empty text.
				vo.address = vo.city = vo.state = vo.zip = vo.phoneNumber = "";
			}
			results.add(vo);
		}
		return results;
	}

	/**
	 * Body of the ProPay "create payment method" call.
	 */
	public String getProPayCreateBody(String email) {
		JSONObject body = new JSONObject();
		// An unrecognised number gives "" as the type.
		body.put("PaymentMethodType", cardType(cardNumber));
		body.put("AccountNumber", cardNumber);
		body.put("ExpirationDate", expirationDate);
		// Country and currency are fixed: USA here and in the billing block, USD in the process
		// body.
		body.put("AccountCountryCode", "USA");
		body.put("AccountName", name);
		JSONObject billing = billingInformation();
		// Only the create body carries the email; the edit body reuses the same billing block
		// without it.
		billing.put("Email", email);
		body.put("BillingInformation", billing);
		return body.toJSONString();
	}

	/**
	 * Body of the ProPay "edit payment method" call.
	 */
	public String getProPayEditBody() {
		JSONObject body = new JSONObject();
		// Edit identifies the card by paymentMethodID and resends only the expiry, name and
		// billing, never the card number.
		body.put("PaymentMethodID", paymentMethodID);
		body.put("ExpirationDate", expirationDate);
		body.put("AccountName", name);
		body.put("BillingInformation", billingInformation());
		return body.toJSONString();
	}

	/**
	 * Body of the ProPay "process payment method transaction" call; amount in cents.
	 */
	public String getProPayProcessBody(int merchantProfileId, int amount) {
		JSONObject body = new JSONObject();
		body.put("PaymentMethodID", paymentMethodID);
		body.put("IsRecurringPayment", false);
		body.put("MerchantProfileID", merchantProfileId);
		body.put("PayerAccountId", payerAccountId);
		// Amount is in cents, so $12.50 is passed as 1250.
		body.put("Amount", amount);
		body.put("CurrencyCode", "USD");
		return body.toJSONString();
	}

	private JSONObject billingInformation() {
		JSONObject billing = new JSONObject();
		billing.put("Address1", address);
		billing.put("City", city);
		billing.put("State", state);
		billing.put("ZipCode", zip);
		billing.put("Country", "USA");
		// Dashes are stripped, so "555-123-4567" goes out as "5551234567"; a null phone stays
		// null.
		billing.put("TelephoneNumber", phoneNumber == null ? null : phoneNumber.replaceAll("-", ""));
		return billing;
	}

	/**
	 * ProPay card type from the number's leading digits; "" when not recognised.
	 */
	private static String cardType(String number) {
		if (number == null) {
			return "";
		}
		// A number too short for a prefix gets "", which sorts before every range bound below, so
		// a one-digit number can match only Visa.
		String two = number.length() >= 2 ? number.substring(0, 2) : "";
		String four = number.length() >= 4 ? number.substring(0, 4) : "";
		// Checked first, so any number starting with 4 is Visa whatever follows.
		if (number.startsWith("4")) {
			return "Visa";
		}
		// The ranges compare digit strings lexicographically, which matches numeric order for
		// equal lengths: "5412..." has two "54" and is MasterCard, and "2500..." has four "2500"
		// and is MasterCard.
		if ((two.compareTo("51") >= 0 && two.compareTo("55") <= 0)
				|| (four.compareTo("2221") >= 0 && four.compareTo("2720") <= 0)) {
			return "MasterCard";
		}
		if (two.equals("34") || two.equals("37")) {
			return "AMEX";
		}
		// The last test holds for four-digit prefixes from "6440" up to "6499", since "644x" sorts
		// at or after "644" and before "65"; "6011..." and "65..." match directly.
		if (four.equals("6011") || two.equals("65") || (four.compareTo("644") >= 0 && four.compareTo("65") < 0)) {
			return "Discover";
		}
		return "";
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getCustomerProfileId() {
		return customerProfileId;
	}

	public void setCustomerProfileId(String customerProfileId) {
		this.customerProfileId = customerProfileId;
	}

	public String getCustomerPaymentProfileId() {
		return customerPaymentProfileId;
	}

	public void setCustomerPaymentProfileId(String customerPaymentProfileId) {
		this.customerPaymentProfileId = customerPaymentProfileId;
	}

	public String getBillingId() {
		return billingId;
	}

	public void setBillingId(String billingId) {
		this.billingId = billingId;
	}

	public String getCvv() {
		return cvv;
	}

	public void setCvv(String cvv) {
		this.cvv = cvv;
	}

	public String getAuthorization() {
		return authorization;
	}

	public void setAuthorization(String authorization) {
		this.authorization = authorization;
	}

	public String getPayerAccountId() {
		return payerAccountId;
	}

	public void setPayerAccountId(String payerAccountId) {
		this.payerAccountId = payerAccountId;
	}

	public String getPaymentMethodID() {
		// There is no setter; in this class only parseProPaymentList fills it, so a card built
		// through setters puts null into the edit and process bodies.
		return paymentMethodID;
	}

	public String getMaster_custid() {
		return master_custid;
	}

	public void setMaster_custid(String master_custid) {
		this.master_custid = master_custid;
	}

	public String getMaster_password() {
		return master_password;
	}

	public void setMaster_password(String master_password) {
		this.master_password = master_password;
	}

	public void setCustid(String custid) {
		this.custid = custid;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setMerchantCustomerId(String merchantCustomerId) {
		this.merchantCustomerId = merchantCustomerId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}

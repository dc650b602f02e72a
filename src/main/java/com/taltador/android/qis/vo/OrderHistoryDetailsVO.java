/*
 * Turns one order-details JSON response into a value object holding mostly display-ready strings,
 * plus a list of extra charges and a nested options tree. parseOrderHistoryVo is the entry point:
 * it creates a fresh instance and passes it, with the response's jObj, to parseObject. parseObject
 * copies the scalar fields first, then reads the extraOrders array and the three-level options,
 * details and results tree in two separate try blocks. Because those blocks are independent, a
 * failure while reading extra charges leaves the options tree untouched, and the reverse also
 * holds. Plain getters and setters expose the parsed values.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class OrderHistoryDetailsVO extends Response {

	private static final long serialVersionUID = 1L;

	/**
	 * JSON keys read by parseObject, although many other lookups there pass inline string literals
	 * instead, so searching for a key name should cover both forms.
	 */
	private static final String C_ORDERID = "orderId";
	

	private static final String C_DISPLAYTIME = "displayTime";

	private static final String C_ORDERNUM = "orderNum";
	private static final String C_STATUS = "status";
	private static final String C_DISPLAYSUBTOTAL = "displaySubTotal";
	private static final String C_DISPLAYTAX = "displayTax";
	private static final String C_DISPLAYTIP = "displayTip";
	private static final String C_DISPLAYPAYMENT = "displayPayment";
	private static final String C_DISPLAYDISCOUNT = "displayDiscount";
	private static final String C_CARDNUM = "cardNum";
	private static final String C_FULLNAME = "fullName";

	private static final String C_DISPLAYDELIVERYFEE = "displayDeliveryFee";
	private static final String C_DISPLAYPHONE = "displayPhone";

	private static final String C_OPTIONS = "options";
	private static final String C_NAME = "name";
	private static final String C_DISPLAYPRICE = "displayPrice";
	private static final String C_QUANTITY = "quantity";
	private static final String C_INSTRUCTION = "instruction";
	private static final String C_DETAILS = "details";

	private static final String C_RESULTS = "results";

	// Dine In
	private static final String C_TABLE_NUMBER = "tableNumber";
	private static final String C_DINE_IN_TIME = "dineInTime";

	// Delivery
	private static final String C_DETAILADDRESS = "detailAddress";
	private static final String C_DELIVERYADDRESS = "deliveryAddress";
	private static final String C_PICKUPTIME = "pickupTime";
	
	private static final String C_TYPE = "type";

	/**
	 * Nothing in this class reads these values; parseObject stores type and orderType exactly as
	 * received, without comparing them to any of these constants.
	 */
	public static final String DELIVERYTYPE = "delivery";
	public static final String PICKTYPE = "pick";

	public static final String ORDERTYPE_DINEIN = "Dine In";
	public static final String ORDERTYPE_DELIVERY = "Delivery";
	public static final String ORDERTYPE_PICKUP = "Pickup";

	private String storeId;

	private String productId;

	private String producedTip;

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProducedTip() {
		return producedTip;
	}

	public void setProducedTip(String producedTip) {
		this.producedTip = producedTip;
	}

	private String orderType;

	//For Dine In
	private String tableNumber;

	private String displayContactTime;

	/**
	 * Numeric tip read from the tip key, kept beside the preformatted displayTip string; the two
	 * come from separate keys and are never checked against each other.
	 */
	private double tip;

	public double getTip() {
		return tip;
	}

	public void setTip(double tip) {
		this.tip = tip;
	}

	private int isPoint;
	private String favoriteName;
	private String instructionToDriver;
	
	public int getIsPoint() {
		return isPoint;
	}

	public void setIsPoint(int isPoint) {
		this.isPoint = isPoint;
	}

	public String getFavoriteName() {
		return favoriteName;
	}

	public void setFavoriteName(String favoriteName) {
		this.favoriteName = favoriteName;
	}

	public String getInstructionToDriver() {
		return instructionToDriver;
	}

	public void setInstructionToDriver(String instructionToDriver) {
		this.instructionToDriver = instructionToDriver;
	}

	private String orderId;
	private String orderNum;
	private String status;
	private String displaySubTotal;
	private String displayTax;
	/**
	 * Numeric payment read with getDoubleValue, held beside the displayPayment string, which comes
	 * from its own key.
	 */
	private double payment;
	private String displayPayment;
	private String displayTip;
	private String displayDiscount;
	/**
	 * Numeric discount, parsed independently of the displayDiscount string.
	 */
	private double discount;
	private String cardNum;
	private String fullName;
	private String displayTime;
	private String phone;
	private String displayPhone;
	private String detailAddress;
	private String deliveryAddress;
	private String displayDeliveryFee;
	private String type;

	private String storeName;

	private String storeAddress;

	private String storePhone;

	private String userName;

	private String finalPrice;

	private String displayStatus;
	/**
	 * Assigned only after the whole options tree is built, so it stays null when the options block
	 * in parseObject throws; callers may see null as well as a filled list.
	 */
	private ArrayList<OHOptions> arrOHOptions;
	
	/**
	 * Set to a new empty list before the extraOrders loop, so it is empty rather than null when
	 * that key is absent; it stays null only if the array cast throws before the assignment.
	 */
	private ArrayList<ExtraChargeVO> extraChargeList;

	public String getFinalPrice() {
		return finalPrice;
	}

	public void setFinalPrice(String finalPrice) {
		this.finalPrice = finalPrice;
	}

	public ArrayList<ExtraChargeVO> getExtraChargeList() {
		return extraChargeList;
	}

	public void setExtraChargeList(ArrayList<ExtraChargeVO> extraChargeList) {
		this.extraChargeList = extraChargeList;
	}

	/**
	 * Builds a new instance from response and returns it; the response object itself is left
	 * unchanged and is not copied into the result beyond the fields parsed here.
	 */
	public static OrderHistoryDetailsVO parseOrderHistoryVo(Response response) {
		OrderHistoryDetailsVO result = new OrderHistoryDetailsVO();
		// jObj is read straight from the response field and is not checked for null before
		// parseObject uses it.
		JSONObject jObj = response.jObj;
		parseObject(result, jObj);

		return result;

	}

	/**
	 * Fills vo in place from jObj. The scalar reads at the top sit outside any try block, so
	 * anything they throw propagates out to parseOrderHistoryVo. The two collection sections after
	 * them each catch their own exceptions.
	 */
	private static void parseObject(OrderHistoryDetailsVO vo, JSONObject jObj) {
		vo.orderId = getStringValue(C_ORDERID, jObj);
		vo.displayTime = getStringValue(C_DISPLAYTIME, jObj);
		vo.orderNum = getStringValue(C_ORDERNUM, jObj);
		vo.status = getStringValue(C_STATUS, jObj);
		vo.displayStatus = getStringValue("displayStatus", jObj);
		
		vo.displaySubTotal = getStringValue(C_DISPLAYSUBTOTAL, jObj);
		vo.displayTax = getStringValue(C_DISPLAYTAX, jObj);
		vo.displayPayment = getStringValue(C_DISPLAYPAYMENT, jObj);
		vo.displayDiscount = getStringValue(C_DISPLAYDISCOUNT, jObj);
		vo.cardNum = getStringValue(C_CARDNUM, jObj);
		vo.fullName = getStringValue(C_FULLNAME, jObj);
		vo.detailAddress = getStringValue(C_DETAILADDRESS, jObj);
		vo.displayPhone = getStringValue(C_DISPLAYPHONE, jObj);
		vo.displayDeliveryFee = getStringValue(C_DISPLAYDELIVERYFEE, jObj);
		vo.deliveryAddress = getStringValue(C_DELIVERYADDRESS, jObj);
		vo.type = getStringValue(C_TYPE, jObj);
		// payment, tip and discount go through getDoubleValue and isPoint through getIntValue;
		// every other field here is read as a string.
		vo.payment = getDoubleValue("payment", jObj);
		vo.storeId = getStringValue("storeId", jObj);
		vo.productId = getStringValue("productId", jObj);
		vo.producedTip = getStringValue("producedTip", jObj);

		vo.displayContactTime = getStringValue("displayContactTime", jObj);

		vo.tableNumber = getStringValue("tableNumber", jObj);
		
		vo.storeName = getStringValue("storeName", jObj);
		vo.storeAddress = getStringValue("storeAddress", jObj);
		vo.storePhone = getStringValue("storePhone", jObj);
		vo.userName = getStringValue("userName", jObj);
		vo.phone = getStringValue("phone", jObj);
		
		vo.orderType = getStringValue("orderType", jObj);

		vo.favoriteName = getStringValue("favoriteName", jObj);
		
		//instructionToDriver
		vo.instructionToDriver = getStringValue("instructionToDriver", jObj);
		
		vo.displayTip = getStringValue(C_DISPLAYTIP, jObj);
		
		vo.tip = getDoubleValue("tip", jObj);
		
		vo.discount = getDoubleValue("discount", jObj);

		vo.isPoint = getIntValue("isPoint", jObj);
		
		vo.finalPrice = getStringValue("finalPrice", jObj);
		
		// Any exception in this block is swallowed with no logging, so a malformed extraOrders
		// value leaves only the charges parsed before the failure.
		try {
			JSONArray eordersArray = (JSONArray) jObj.get("extraOrders");

			// Creating the list before the null check means a missing extraOrders key yields an
			// empty list; the minidev JSONObject is a map and returns null for absent keys.
			vo.extraChargeList = new ArrayList<ExtraChargeVO>();

			if (eordersArray != null) {

				// Each element is cast to JSONObject, so a non-object entry throws part-way
				// through. The entries already added stay in extraChargeList, because the list was
				// assigned before the loop started.
				for (int k = 0; k < eordersArray.size(); k++) {
					JSONObject eObj = (JSONObject) eordersArray.get(k);
					ExtraChargeVO evo = new ExtraChargeVO();
					
					evo.setDisplayPayment(getStringValue(C_DISPLAYPAYMENT, eObj));
					evo.setDisplayPrice(getStringValue(C_DISPLAYPRICE, eObj));
					evo.setDisplayTax(getStringValue(C_DISPLAYTAX, eObj));
					evo.setInstruction(getStringValue(C_INSTRUCTION, eObj));
					evo.setCreateTime(getStringValue("createTime", eObj));
					
					vo.extraChargeList.add(evo);
				}
			}
		} catch (Exception e) {
		}
		
		
		
		// Builds the full options tree in local lists and publishes it to vo only at the end. Any
		// failure at any depth therefore discards the whole tree rather than leaving part of it.
		try {

			JSONArray optionsArray = (JSONArray) jObj.get(C_OPTIONS);

			ArrayList<OHOptions> arroptions = new ArrayList<OHOptions>();

			// optionsArray is not null-checked: a missing options key makes size() throw, which
			// the catch below handles, and arrOHOptions is left null.
			for (int j = 0; j < optionsArray.size(); j++) {
				JSONObject aObj = (JSONObject) optionsArray.get(j);

				OHOptions options = new OHOptions();
				options.setName(getStringValue(C_NAME, aObj));
				options.setDisplayPrice(getStringValue(C_DISPLAYPRICE, aObj));
				// Option-level quantity is kept as a string, while detail and next-level
				// quantities further down are read as ints.
				options.setQuantity(getStringValue(C_QUANTITY, aObj));
				options.setInstruction(getStringValue(C_INSTRUCTION, aObj));
				JSONArray odetailArray = (JSONArray) aObj.get(C_DETAILS);

				ArrayList<OHDetailsVO> arrDetails = new ArrayList<OHDetailsVO>();

				// The details array has no null check either, so one option without details ends
				// parsing of every option.
				for (int k = 0; k < odetailArray.size(); k++) {
					JSONObject kObj = (JSONObject) odetailArray.get(k);

					OHDetailsVO odetails = new OHDetailsVO();

					odetails.setName(getStringValue(C_NAME, kObj));
					odetails.setDisplayPrice(getStringValue(C_DISPLAYPRICE,
							kObj));
					odetails.setQuantity(getIntValue(C_QUANTITY, kObj));

					odetails.setAdditionName(getStringValue("additionName",
							kObj));
					odetails.setAdditionPrice(getStringValue("additionPrice",
							kObj));

					Object resultObj = kObj.get(C_RESULTS);

					ArrayList<OHDetailsNextVO> nextList = new ArrayList<OHDetailsNextVO>();
					// a string value means there are no nested results
					if (!(resultObj instanceof String)) {
						// Null is not a String, so a missing results key reaches this cast;
						// nextArray is then null and the size() call throws, which discards the
						// whole options tree through the outer catch.
						JSONArray nextArray = (JSONArray) kObj.get(C_RESULTS);

						for (int m = 0; m < nextArray.size(); m++) {
							JSONObject mObj = (JSONObject) nextArray.get(m);

							OHDetailsNextVO next = new OHDetailsNextVO();
							next.setAdditionDetailName(getStringValue(
									"additionDetailName", mObj));
							next.setDisplayPrice(getStringValue(
									C_DISPLAYPRICE, mObj));
							next.setQuantity(getIntValue(C_QUANTITY, mObj));

							nextList.add(next);

						}
					}

					// Every detail gets a list here, empty when results held a string, so callers
					// never receive a null next-level list from a detail that parsed successfully.
					odetails.setoHDetailsNextVoList(nextList);

					arrDetails.add(odetails);
				}

				options.setArrdetail(arrDetails);

				arroptions.add(options);

			}

			// Reached only when every option, detail and result entry parsed without an exception.
			vo.setArrOHOptions(arroptions);

		} catch (Exception e) {
			// Unlike the extraOrders block, this failure is at least printed, but parsing still
			// continues silently for the caller.
			e.printStackTrace();
		}
	}

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	public String getDisplaySubTotal() {
		return displaySubTotal;
	}

	public void setDisplaySubTotal(String displaySubTotal) {
		this.displaySubTotal = displaySubTotal;
	}

	public String getDisplayTax() {
		return displayTax;
	}

	public void setDisplayTax(String displayTax) {
		this.displayTax = displayTax;
	}

	public String getDisplayPayment() {
		return displayPayment;
	}

	public void setDisplayPayment(String displayPayment) {
		this.displayPayment = displayPayment;
	}

	public String getDisplayTip() {
		return displayTip;
	}

	public void setDisplayTip(String displayTip) {
		this.displayTip = displayTip;
	}

	public String getDisplayDiscount() {
		return displayDiscount;
	}

	public void setDisplayDiscount(String displayDiscount) {
		this.displayDiscount = displayDiscount;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDisplayTime() {
		return displayTime;
	}

	public void setDisplayTime(String displayTime) {
		this.displayTime = displayTime;
	}

	public String getCardNum() {
		return cardNum;
	}

	public void setCardNum(String cardNum) {
		this.cardNum = cardNum;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getDetailAddress() {
		return detailAddress;
	}

	public void setDetailAddress(String detailAddress) {
		this.detailAddress = detailAddress;
	}

	public String getDisplayPhone() {
		return displayPhone;
	}

	public void setDisplayPhone(String displayPhone) {
		this.displayPhone = displayPhone;
	}

	public ArrayList<OHOptions> getArrOHOptions() {
		return arrOHOptions;
	}

	public void setArrOHOptions(ArrayList<OHOptions> arrOHOptions) {
		this.arrOHOptions = arrOHOptions;
	}

	public String getDisplayDeliveryFee() {
		return displayDeliveryFee;
	}

	public void setDisplayDeliveryFee(String displayDeliveryFee) {
		this.displayDeliveryFee = displayDeliveryFee;
	}

	public String getDeliveryAddress() {
		return deliveryAddress;
	}

	public void setDeliveryAddress(String deliveryAddress) {
		this.deliveryAddress = deliveryAddress;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public double getPayment() {
		return payment;
	}

	public void setPayment(double payment) {
		this.payment = payment;
	}

	public String getTableNumber() {
		return tableNumber;
	}

	public String getDisplayContactTime() {
		return displayContactTime;
	}

	public void setDisplayContactTime(String displayContactTime) {
		this.displayContactTime = displayContactTime;
	}

	public void setTableNumber(String tableNumber) {
		this.tableNumber = tableNumber;
	}

	public String getDisplayStatus() {
		return displayStatus;
	}

	public void setDisplayStatus(String displayStatus) {
		this.displayStatus = displayStatus;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getStoreAddress() {
		return storeAddress;
	}

	public void setStoreAddress(String storeAddress) {
		this.storeAddress = storeAddress;
	}

	public String getStorePhone() {
		return storePhone;
	}

	public void setStorePhone(String storePhone) {
		this.storePhone = storePhone;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	/**
	 * Holds one entry of the extraOrders array. parseObject fills it from the displayPayment,
	 * displayPrice, displayTax, instruction and createTime keys of that entry.
	 */
	public static class ExtraChargeVO extends Response {
		private String createTime;
		private String displayPayment;
		private String displayPrice;
		private String displayTax;
		private String instruction;

		public String getInstruction() {
			return instruction;
		}

		public void setInstruction(String instruction) {
			this.instruction = instruction;
		}

		public String getDisplayPrice() {
			return displayPrice;
		}

		public void setDisplayPrice(String displayPrice) {
			this.displayPrice = displayPrice;
		}

		public String getDisplayTax() {
			return displayTax;
		}

		public void setDisplayTax(String displayTax) {
			this.displayTax = displayTax;
		}

		public String getDisplayPayment() {
			return displayPayment;
		}

		public void setDisplayPayment(String displayPayment) {
			this.displayPayment = displayPayment;
		}

		public String getCreateTime() {
			return createTime;
		}

		public void setCreateTime(String createTime) {
			this.createTime = createTime;
		}
	}

	
}

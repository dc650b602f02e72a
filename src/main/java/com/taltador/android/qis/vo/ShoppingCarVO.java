/*
 * Turns a cart JSON reply into one object holding store details, totals, a cart item list and
 * up-sell products. parseVo casts the reply and runs the shared basicParse, then calls
 * parseShoppingCarVO. parseShoppingCarVO reads the scalar fields, builds a CarVo per entry of
 * results, sorts them by promotionId and inserts a header CarVo before each promotion group.
 * updateData later overwrites only the order id and some totals on an existing instance. Several
 * fields, such as the names, phone and the beUse values, are filled only through setters.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class ShoppingCarVO extends Response {

	private static final long serialVersionUID = 1L;

	private static final String COLUMN_ALLROW = "allRow";

	public static final String COLUMN_DISPLAYSUBTOTAL = "displaySubTotal";

	public static final String COLUMN_DISPLAYTAX = "displayTax";

	public static final String COLUMN_DISPLAYTOTAL = "displayTotal";

	private static final String COLUMN_DISPLAYPRICE = "displayPrice";

	private static final String COLUMN_STOREID = "storeId";

	private static final String COLUMN_STORENAME = "storeName";

	private static final String COLUMN_DETAILADDRESS = "detailAddress";

	private static final String COLUMN_DISPLAYPHONE = "displayPhone";

	private static final String COLUMN_USUALNAME = "favoriteName";

	public static final String COLUMN_ORDERID = "orderId";

	public static final String ORDERTYPE = "orderType";

	public static final String CANDELIVERY = "canDelivery";

	public static final String COLUMN_SUBTOTAL = "subTotal";

	public static final String COLUMN_TAX = "tax";

	public static final String TIMINGDELIVERY = "timingDelivery";

	public static final String COLUMN_SOURCE = "source";

	private static final String COLUMN_RESULTS = "results";

	private static final String COLUMN_CARID = "carId";

	private static final String COLUMN_ADDITIONINFO = "additionInfo";

	private static final String COLUMN_NAME = "name";

	private static final String COLUMN_QUANTITY = "quantity";

	/**
	 * The display strings are copied as-is from their own JSON keys; none is computed from the
	 * matching double amounts.
	 */
	private String displayPhone, displayDeliveryFee, displayDeliveryTotal, displayOriginalPrice,

	displaySavePrice;

	private String orderType;

	/**
	 * payment is read by both parseShoppingCarVO and updateData, while originalPrice is read only
	 * at the first parse.
	 */
	private double originalPrice, payment;

	/**
	 * Named int codes; parseShoppingCarVO stores each item's raw orderFlow int without checking it
	 * against these.
	 */
	public static final class OrderFlow {

		public static final int NORMAL = 1;
		public static final int PIZZAL_NORMAL = 21;
		public static final int PIZZAL_CUSTOMER = 22;
		public static final int ZZAAM = 3;

	}

	/**
	 * Get the value of field originalPrice
	 * 
	 * @return the originalPrice
	 */
	public double getOriginalPrice() {
		return originalPrice;
	}

	/**
	 * Set the value of field originalPrice
	 * 
	 * @param originalPrice
	 *            the originalPrice to set
	 */
	public void setOriginalPrice(double originalPrice) {
		this.originalPrice = originalPrice;
	}

	/**
	 * Get the value of field displayOriginalPrice
	 * 
	 * @return the displayOriginalPrice
	 */
	public String getDisplayOriginalPrice() {
		return displayOriginalPrice;
	}

	/**
	 * Set the value of field displayOriginalPrice
	 * 
	 * @param displayOriginalPrice
	 *            the displayOriginalPrice to set
	 */
	public void setDisplayOriginalPrice(String displayOriginalPrice) {
		this.displayOriginalPrice = displayOriginalPrice;
	}

	/**
	 * Get the value of field displaySavePrice
	 * 
	 * @return the displaySavePrice
	 */
	public String getDisplaySavePrice() {
		return displaySavePrice;
	}

	/**
	 * Set the value of field displaySavePrice
	 * 
	 * @param displaySavePrice
	 *            the displaySavePrice to set
	 */
	public void setDisplaySavePrice(String displaySavePrice) {
		this.displaySavePrice = displaySavePrice;
	}

	private int allRow;

	private String displaySubTotal, displayTax, displayTotal;

	private String storeId;

	private String storeName;

	private String detailAddress;

	private String usualName;

	/**
	 * After a successful parse this list holds the real items plus inserted promotion header CarVo
	 * objects, so its size can exceed the number of results entries.
	 */
	private ArrayList<CarVo> arrCars;

	private String orderId;

	/**
	 * firstName, lastName and phone are never read from JSON here; they stay null until a setter
	 * is called.
	 */
	private String firstName;

	private String lastName;

	private String phone;

	/**
	 * tax is not read by parseShoppingCarVO; it stays 0 until updateData or setTax sets it,
	 * whereas total is read only at the first parse.
	 */
	private double subTotal, tax, total;

	private double deliveryFee;

	private String deliveryInstruction;

	/**
	 * Starts at -1 and is changed only through setType.
	 */
	private int type = -1;

	private boolean canDelivery;

	/**
	 * The beUse fields are never parsed from JSON; only their setters fill them.
	 */
	private String beUseCouponId;

	private int beUseLoyaltyPoints;

	private String beUsePromoCode;

	private int timingDelivery, source;

	private ArrayList<UpSellProductsVO> arrUpSellProducts;

	/**
	 * Always returns a non-null instance, even when parsing fails.
	 */
	public static ShoppingCarVO parseVo(Object result) {
		ShoppingCarVO shopping = new ShoppingCarVO();
		try {
			JSONObject jObj = (JSONObject) result;
			basicParse(shopping, jObj);
			parseShoppingCarVO(shopping, jObj);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return shopping;
	}

	/**
	 * Fills voResult from jObj and returns that same instance. Scalar fields are read first, then
	 * the item list, then the up-sell products.
	 */
	public static ShoppingCarVO parseShoppingCarVO(ShoppingCarVO voResult, JSONObject jObj) {
		voResult.allRow = getIntValue(COLUMN_ALLROW, jObj);
		voResult.displaySubTotal = getStringValue(COLUMN_DISPLAYSUBTOTAL, jObj);
		voResult.displayTax = getStringValue(COLUMN_DISPLAYTAX, jObj);
		voResult.displayTotal = getStringValue(COLUMN_DISPLAYTOTAL, jObj);

		voResult.storeId = getStringValue(COLUMN_STOREID, jObj);
		voResult.storeName = getStringValue(COLUMN_STORENAME, jObj);
		voResult.detailAddress = getStringValue(COLUMN_DETAILADDRESS, jObj);
		voResult.displayPhone = getStringValue(COLUMN_DISPLAYPHONE, jObj);
		voResult.displayDeliveryFee = getStringValue("displayDeliveryFee", jObj);
		voResult.displayDeliveryTotal = getStringValue("displayDeliveryTotal",
				jObj);
		voResult.usualName = getStringValue(COLUMN_USUALNAME, jObj);
		voResult.deliveryInstruction = getStringValue("deliveryInstruction", jObj);
		voResult.deliveryFee = getDoubleValue("deliveryFee", jObj);
		voResult.canDelivery = getBooleanValue(CANDELIVERY, jObj);
		// orderType is kept as the raw string from the reply and is separate from the int field
		// type.
		voResult.orderType = getStringValue(ORDERTYPE, jObj);
		voResult.payment = getDoubleValue("payment", jObj);
		voResult.timingDelivery = getIntValue(TIMINGDELIVERY, jObj);
		voResult.source = getIntValue(COLUMN_SOURCE, jObj);

		voResult.subTotal = getDoubleValue(COLUMN_SUBTOTAL, jObj);
		voResult.originalPrice = getDoubleValue("originalPrice", jObj);
		voResult.total = getDoubleValue("total", jObj);

		voResult.displayOriginalPrice = getStringValue("displayOriginalPrice", jObj);
		voResult.displaySavePrice = getStringValue("displaySavePrice", jObj);

		// results must hold an array; if the key is absent, size() below throws
		// NullPointerException, which parseVo catches but a direct caller does not.
		JSONArray optionsArray = (JSONArray) jObj.get(COLUMN_RESULTS);

		ArrayList<CarVo> objDetails = new ArrayList<CarVo>();

		for (int i = 0; i < optionsArray.size(); i++) {
			JSONObject ojOb = (JSONObject) optionsArray.get(i);

			// Each entry becomes one CarVo read from its own keys; quantity is kept as a string,
			// while isEntree, orderFlow, the promotion ids and minOrderQty are ints.
			CarVo carVo = new CarVo();
			carVo.setCarId(getStringValue(COLUMN_CARID, ojOb));
			carVo.setAdditionInfo(getStringValue(COLUMN_ADDITIONINFO, ojOb));
			carVo.setName(getStringValue(COLUMN_NAME, ojOb));
			carVo.setDisplayPrice(getStringValue(COLUMN_DISPLAYPRICE, ojOb));
			carVo.setQuantity(getStringValue(COLUMN_QUANTITY, ojOb));
			carVo.setIsEntree(getIntValue("isEntree", ojOb));

			carVo.setOrderFlow(getIntValue("orderFlow", ojOb));

			carVo.setDisPlayOriginalPrice(getStringValue("disPlayOriginalPrice", ojOb));

			carVo.setPromotionId(getIntValue("promotionId", ojOb));
			carVo.setPromotionName(getStringValue("promotionName", ojOb));
			carVo.setPromotionTypeName(getStringValue("promotionTypeName", ojOb));
			carVo.setPromotionTypeId(getIntValue("promotionTypeId", ojOb));
			carVo.setProductId(getStringValue("productId", ojOb));
			carVo.setUnitPriceAll(getStringValue("unitPriceAll", ojOb));
			carVo.setMinOrderQty(getIntValue("minOrderQty", ojOb));
			objDetails.add(carVo);

		}
		
		// Sorts by ascending promotionId, so items with an id of 0 or below come first.
		// Collections.sort is stable, so items with equal ids keep their server order; the
		// grouping loop below depends on equal ids being adjacent.
		Collections.sort(objDetails, new Comparator<CarVo>() {
			
			@Override
			public int compare(CarVo lhs, CarVo rhs) {
				
				// Compares with < and == rather than subtracting, so ids far apart in sign cannot
				// overflow into a wrong order.
				return lhs.getPromotionId() < rhs.getPromotionId() ? -1 : (lhs.getPromotionId() == rhs.getPromotionId() ? 0 : 1);
			}
		});

		// Insert a header item before each group of items sharing a promotion
		ArrayList<CarVo> objDetails2 = new ArrayList<CarVo>();
		// Header of the current promotion group; it stays null until the first item with a
		// positive promotionId is seen.
		CarVo topCarvo = null;
		for (CarVo objDetail : objDetails) {

			// Items with a promotionId of 0 or below pass through with no header. Example: sorted
			// ids [0, 5, 5, 7] become [item0, header5, item5, item5, header7, item7].
			if (objDetail.getPromotionId() > 0) {
				// For the first promoted item, create its header; the check below then finds equal
				// ids and adds no second header.
				if (topCarvo == null) {
					topCarvo = new CarVo();
					topCarvo.setPromotionId(objDetail.getPromotionId());
					topCarvo.setPromotionTypeName(objDetail.getPromotionTypeName());
					objDetails2.add(topCarvo);
				}

				// A new id starts a new group, and because the list is sorted, each id opens
				// exactly one header. Headers are given only promotionId and promotionTypeName
				// here.
				if (topCarvo.getPromotionId() != objDetail.getPromotionId()) {
					topCarvo = new CarVo();
					topCarvo.setPromotionId(objDetail.getPromotionId());
					topCarvo.setPromotionTypeName(objDetail.getPromotionTypeName());
					objDetails2.add(topCarvo);
				}

				objDetails2.add(objDetail);

			} else {
				objDetails2.add(objDetail);
			}

		}

		// The sorted list with its headers replaces any earlier arrCars; the unsorted objDetails
		// is discarded.
		voResult.arrCars = objDetails2;

		// upSellProducts is optional: when it is absent the loop is skipped and an empty list is
		// stored, so arrUpSellProducts is never null after a completed parse.
		JSONArray upSpsArray = (JSONArray) jObj.get("upSellProducts");
		ArrayList<UpSellProductsVO> upSps = new ArrayList<UpSellProductsVO>();
		UpSellProductsVO upSpVO = null;
		if (upSpsArray != null) {
			for (int i = 0; i < upSpsArray.size(); i++) {
				JSONObject upOb = (JSONObject) upSpsArray.get(i);
				upSpVO = UpSellProductsVO.parseUpSellProductsVO(upOb);
				upSps.add(upSpVO);
			}
		}
		voResult.arrUpSellProducts = upSps;
		return voResult;
	}

	/**
	 * Refreshes an already parsed cart from a later reply by setting orderId, the three display
	 * totals, displayDeliveryFee, tax, subTotal and payment. Items, store fields, total and
	 * displayDeliveryTotal are left unchanged. Unlike parseVo, a non-null argument that is not a
	 * JSONObject throws ClassCastException here.
	 */
	public void updateData(Object result) {
		JSONObject jObj = (JSONObject) result;
		setOrderId(getStringValue(COLUMN_ORDERID, jObj));
		setDisplaySubTotal(getStringValue(COLUMN_DISPLAYSUBTOTAL, jObj));
		setDisplayTotal(getStringValue(COLUMN_DISPLAYTOTAL, jObj));
		setDisplayTax(getStringValue(COLUMN_DISPLAYTAX, jObj));
		setDisplayDeliveryFee(getStringValue("displayDeliveryFee", jObj));
		setTax(getDoubleValue(COLUMN_TAX, jObj));
		setSubTotal(getDoubleValue(COLUMN_SUBTOTAL, jObj));
		setPayment(getDoubleValue("payment", jObj));
	}

	public int getAllRow() {
		return allRow;
	}

	public void setAllRow(int allRow) {
		this.allRow = allRow;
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

	public String getDisplayTotal() {
		return displayTotal;
	}

	public void setDisplayTotal(String displayTotal) {
		this.displayTotal = displayTotal;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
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

	public String getUsualName() {
		return usualName;
	}

	public void setUsualName(String usualName) {
		this.usualName = usualName;
	}

	public ArrayList<CarVo> getArrCars() {
		return arrCars;
	}

	public void setArrCars(ArrayList<CarVo> arrCars) {
		this.arrCars = arrCars;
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

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public double getSubTotal() {
		return subTotal;
	}

	public void setSubTotal(double subTotal) {
		this.subTotal = subTotal;
	}

	public double getTax() {
		return tax;
	}

	public void setTax(double tax) {
		this.tax = tax;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public String getDisplayDeliveryFee() {
		return displayDeliveryFee;
	}

	public void setDisplayDeliveryFee(String displayDeliveryFee) {
		this.displayDeliveryFee = displayDeliveryFee;
	}

	public String getDisplayDeliveryTotal() {
		return displayDeliveryTotal;
	}

	public void setDisplayDeliveryTotal(String displayDeliveryTotal) {
		this.displayDeliveryTotal = displayDeliveryTotal;
	}

	public String getDeliveryInstruction() {
		return deliveryInstruction;
	}

	public void setDeliveryInstruction(String deliveryInstruction) {
		this.deliveryInstruction = deliveryInstruction;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isCanDelivery() {
		return canDelivery;
	}

	public void setCanDelivery(boolean canDelivery) {
		this.canDelivery = canDelivery;
	}

	public double getDeliveryFee() {
		return deliveryFee;
	}

	public void setDeliveryFee(double deliveryFee) {
		this.deliveryFee = deliveryFee;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	/**
	 * Lazily replaces null with an empty string and stores it, so this getter never returns null,
	 * even after setBeUseCouponId(null).
	 */
	public String getBeUseCouponId() {
		if (beUseCouponId == null) {
			beUseCouponId = "";
		}
		return beUseCouponId;
	}

	public void setBeUseCouponId(String beUseCouponId) {
		this.beUseCouponId = beUseCouponId;
	}

	public int getBeUseLoyaltyPoints() {
		return beUseLoyaltyPoints;
	}

	public void setBeUseLoyaltyPoints(int beUseLoyaltyPoints) {
		this.beUseLoyaltyPoints = beUseLoyaltyPoints;
	}

	public String getBeUsePromoCode() {
		return beUsePromoCode;
	}

	public void setBeUsePromoCode(String beUsePromoCode) {
		this.beUsePromoCode = beUsePromoCode;
	}

	public double getPayment() {
		return payment;
	}

	public void setPayment(double payment) {
		this.payment = payment;
	}

	public int getTimingDelivery() {
		return timingDelivery;
	}

	public void setTimingDelivery(int timingDelivery) {
		this.timingDelivery = timingDelivery;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public ArrayList<UpSellProductsVO> getArrUpSellProducts() {
		return arrUpSellProducts;
	}

	public void setArrUpSellProducts(ArrayList<UpSellProductsVO> arrUpSellProducts) {
		this.arrUpSellProducts = arrUpSellProducts;
	}

}

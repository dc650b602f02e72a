/*
 * Builds a two-level tree of OrderDetails from minidev JSON. Each element of an options array
 * becomes a group node, and each entry in that element's "details" array becomes a child choice in
 * the group's details list. parsePizzaList and parseOrdertailsList both walk the tree this way but
 * read different field sets, and each copies some group-level values down to every child.
 * parsePizzaList also records which child is preselected as a pair of indices on the group.
 * copyOrderDetail makes a partial copy of a single node.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class OrderDetails extends Response {

	/**
	 * JSON key names shared by both parsers; the remaining keys are written inline as literals.
	 */
	private static final String D_ISMULTIPLE = "isMultiple";
	private static final String D_INSTRUCTION = "instruction";
	private static final String D_ADDITIONINFO = "additionInfo";
	private static final String D_ADDITIONIDS = "additionIds";
	private static final String D_CHECK = "check";
	private static final String D_NAME = "name";
	private static final String D_DISPLAYPRICE = "displayPrice";
	private static final String D_PRICE = "price";
	private static final String D_ADDITIONID = "additionId";
	private static final String D_CARID = "carId";
	private static final String D_QUANTITY = "quantity";
	private static final String DISCOUNTPRICE = "discountPrice";
	
	/**
	 * These flag values pair by name with the int fields allowAllocateQuantities, isUniquePrice
	 * and isShowOptionImage; the parsers store the raw JSON ints without checking them against
	 * these values.
	 */
	public static int ALLOW_QUANTITIES = 1;
	public static int NOT_ALLOW_QUANTITIES = 0;
	public static int UNIQUE_PRICE = 1;
	public static int NOT_UNIQUE_PRICE = 0;
	public static int SHOW_OPTION_IMAGE = 1;

	private String name;
	private double price;
	private String displayPrice;
	/**
	 * Child choices of a group node; stays null, not empty, when the JSON element has no "details"
	 * array, because setDetails is only called once that array is found.
	 */
	private ArrayList<OrderDetails> details;
	private String additionId;
	private String additionInfo;
	private int isMultiple;
	private String additionIds;
	private String additionIdNums;
	private boolean checked;
	private int maxChoice;
	private int isNeedChoice;
	private String title;
	private int orderFlow;
	private String logoUrl;
	private int defautlCopiesNums;
	private int defautlPosition;
	/**
	 * Both indices use -1 to mean that no child was preselected; parsePizzaList replaces them with
	 * the group and child position of a checked child.
	 */
	private int curChooseChildIndex = -1;
	private int curChooseIndex = -1;
	/**
	 * For third-wizard toppings, each child stores the position of its parent group in the options
	 * array here.
	 */
	private int curToppingTypeIndex = 0;
	private int quantity;
	private boolean defautlProduct;
	private double extraPrice;
	private int allowAllocateQuantities;
	private int freeOfSelections;
	private String description;
	private String maxChoiceTip;
	private boolean defaultSelect;
	private double discountPrice;
	private String displayDiscountPrice;
	private int isUniquePrice;
	private int isShowOptionImage;
	private String extraSizeId;
	private ArrayList<ToppingSizeVO> toppingSizeList;
	
	/**
	 * Array keys read from the response; callers pass COLUMN_OPTIONS or COLUMN_EXTRA_OPTIONS as
	 * columnName to parsePizzaList.
	 */
	public static final String COLUMN_EXTRA_OPTIONS = "extraOptions";
	public static final String COLUMN_OPTIONS = "options";
	public static final String COLUMN_DETAILS = "details";
	
	public String getExtraSizeId() {
		return extraSizeId;
	}

	public void setExtraSizeId(String extraSizeId) {
		this.extraSizeId = extraSizeId;
	}

	public ArrayList<ToppingSizeVO> getToppingSizeList() {
		return toppingSizeList;
	}

	public void setToppingSizeList(ArrayList<ToppingSizeVO> toppingSizeList) {
		this.toppingSizeList = toppingSizeList;
	}


	/**
	 * Returns an empty list when columnName is missing or holds a string. isCrust adds additionId
	 * and logoUrl to each group, and isThirdWizardOptions adds the topping fields and size list to
	 * each child.
	 */
	public static ArrayList<OrderDetails> parsePizzaList(JSONObject jObj, String columnName, boolean isCrust, boolean isThirdWizardOptions) {
		ArrayList<OrderDetails> objDetails = new ArrayList<OrderDetails>();
		// isArray only rules out a String value; a missing key passes and is caught by the null
		// check below, while any other non-array value would throw ClassCastException at the cast.
		if (isArray(columnName, jObj)) {
			JSONArray optionsArray =  (JSONArray) jObj.get(columnName);
			if (optionsArray != null) {
				for (int i = 0; i < optionsArray.size(); i++) {
					JSONObject ojOb = (JSONObject) optionsArray.get(i);
					OrderDetails objD = new OrderDetails();
					objD.setName(getStringValue(D_NAME, ojOb));
					
					if (isCrust) {
						objD.setAdditionId(getStringValue(D_ADDITIONID, ojOb));
						objD.setLogoUrl(getStringValue("logoUrl", ojOb));
					}
					// Read on the group first so that the same value can be copied onto every
					// child below.
					objD.setAllowAllocateQuantities(getIntValue("allowAllocateQuantities", ojOb));
					ArrayList<OrderDetails> objchilds = new ArrayList<OrderDetails>();
					JSONArray jArray = (JSONArray) ojOb.get(COLUMN_DETAILS);
					if (jArray != null) {
						for (int j = 0; j < jArray.size(); j++) {
							JSONObject detailsjob = (JSONObject) jArray.get(j);
							OrderDetails objDeta = new OrderDetails();
							objDeta.setAdditionId(getStringValue(D_ADDITIONID, detailsjob));
							objDeta.setName(getStringValue(D_NAME, detailsjob));
							objDeta.setDisplayPrice(getStringValue(D_DISPLAYPRICE, detailsjob));
							objDeta.setPrice(getDoubleValue(D_PRICE, detailsjob));
							
							objDeta.discountPrice = getDoubleValue(DISCOUNTPRICE, detailsjob);
							objDeta.displayDiscountPrice = getStringValue("displayDiscountPrice", detailsjob);
							
							objDeta.extraSizeId = getStringValue("extraSizeId", detailsjob);
							// defaultSelect is kept as its own field and is also reused as the
							// checked state; this parser never reads the "check" key.
							objDeta.defaultSelect = getBooleanValue("defaultSelect", detailsjob);
							
							boolean checked = getBooleanValue("defaultSelect", detailsjob);
							objDeta.setChecked(checked);
							objDeta.setLogoUrl(getStringValue("logoUrl", detailsjob));
							objDeta.setQuantity(getIntValue(D_QUANTITY, detailsjob));
							objDeta.setAllowAllocateQuantities(objD.getAllowAllocateQuantities());
							// If several children are checked, later ones overwrite the indices,
							// so the last checked child wins. For example, a checked child at j=1
							// in the group at i=2 sets the group's indices to 2 and 1.
							if (checked) {
								objD.setCurChooseIndex(i);
								objD.setCurChooseChildIndex(j);
								if (isCrust) {
									// For crust lists, the selection is mirrored onto the first
									// group so it can be found in one place. The i>0 guard
									// matters: at i=0 the list is still empty, so get(0) would
									// throw, and objD itself becomes element 0 anyway.
									if (i > 0) {
										objDetails.get(0).setCurChooseIndex(i);
										objDetails.get(0).setCurChooseChildIndex(j);
									}
								}
							}
							if (isThirdWizardOptions) {
								objDeta.setDefautlCopiesNums(getIntValue("defautlCopiesNums", detailsjob));
								objDeta.setDefautlPosition(getIntValue("defautlPosition", detailsjob));
								// Reads the same key as the unconditional setQuantity above, so it
								// yields the same value.
								objDeta.setQuantity(getIntValue(D_QUANTITY, detailsjob));
								objDeta.setDefautlProduct(getBooleanValue("defautlProduct", detailsjob));
								// Records the group position i on the child, so the child can
								// later be linked back to its topping type.
								objDeta.setCurToppingTypeIndex(i);
								objDeta.setToppingSizeList(ToppingSizeVO.parseToppingSizeList(detailsjob));
							}
							objchilds.add(objDeta);
						}
						objD.setDetails(objchilds);
					}
					// Groups are added after their children are processed, which is why get(0)
					// above only refers to an earlier group.
					objDetails.add(objD);
				}
			}
		}
		return objDetails;
	}
	
	/**
	 * Same two-level walk as parsePizzaList, but always over "options" and with a richer group.
	 * Checked state comes from the "check" key, and no preselection indices are recorded.
	 */
	public static ArrayList<OrderDetails> parseOrdertailsList(JSONObject jObj) {
		ArrayList<OrderDetails> objDetails;
		// A string under "options" produces an empty list; a missing key goes to the else branch
		// and is handled by the null check.
		if (!isArray(COLUMN_OPTIONS, jObj)) {
			objDetails = new ArrayList<OrderDetails>();
		} else {
			JSONArray optionsArray =  (JSONArray) jObj.get(COLUMN_OPTIONS);
			objDetails = new ArrayList<OrderDetails>();
			if (optionsArray != null) {
				for (int i = 0; i < optionsArray.size(); i++) {
					JSONObject ojOb = (JSONObject) optionsArray.get(i);
					OrderDetails objD = new OrderDetails();
					objD.setName(getStringValue(D_NAME, ojOb));
					objD.setDisplayPrice(getStringValue(D_DISPLAYPRICE, ojOb));
					objD.setPrice(getDoubleValue(D_PRICE, ojOb));
					objD.setAdditionId(getStringValue(D_ADDITIONID, ojOb));
					objD.setAdditionInfo(getStringValue(D_ADDITIONINFO, ojOb));
					objD.setIsMultiple(getIntValue(D_ISMULTIPLE, ojOb));
					objD.setAdditionIds(getStringValue(D_ADDITIONIDS, ojOb));
					objD.setIsNeedChoice(getIntValue("isNeedChoice", ojOb));
					objD.setMaxChoice(getIntValue("maxChoice", ojOb));
					objD.setTitle(getStringValue("title", ojOb));
					objD.setExtraPrice(getDoubleValue("extraPrice", ojOb));
					objD.setFreeOfSelections(getIntValue("freeOfSelections", ojOb));
					objD.setAllowAllocateQuantities(getIntValue("allowAllocateQuantities", ojOb));
					objD.setIsShowOptionImage(getIntValue("isShowOptionImage", ojOb));
					ArrayList<OrderDetails> objchilds = new ArrayList<OrderDetails>();
					JSONArray jArray = (JSONArray) ojOb.get(COLUMN_DETAILS);
					// Without a "details" array the group's details stay null, as in
					// parsePizzaList.
					if (jArray != null) {
						for (int j = 0; j < jArray.size(); j++) {
							JSONObject detailsjob = (JSONObject) jArray.get(j);
							OrderDetails objDeta = new OrderDetails();
							objDeta.setName(getStringValue(D_NAME, detailsjob));
							objDeta.setDisplayPrice(getStringValue(D_DISPLAYPRICE, detailsjob));
							objDeta.setPrice(getDoubleValue(D_PRICE, detailsjob));
							objDeta.setAdditionId(getStringValue(D_ADDITIONID, detailsjob));
							objDeta.setChecked(getBooleanValue(OrderDetails.D_CHECK, detailsjob));
							objDeta.setLogoUrl(getStringValue("logoUrl", detailsjob));
							objDeta.setQuantity(getIntValue(D_QUANTITY, detailsjob));
							// Four group-level values (allowAllocateQuantities, extraPrice,
							// freeOfSelections, isShowOptionImage) are copied into every child so
							// a child can be read without its parent. isUniquePrice, by contrast,
							// is read per child.
							objDeta.setAllowAllocateQuantities(objD.getAllowAllocateQuantities());
							objDeta.setIsUniquePrice(getIntValue("isUniquePrice", detailsjob));
							objDeta.setExtraPrice(objD.getExtraPrice());
							objDeta.setFreeOfSelections(objD.getFreeOfSelections());
							objDeta.setIsShowOptionImage(objD.getIsShowOptionImage());
							objchilds.add(objDeta);
						}
						objD.setDetails(objchilds);
					}
					objDetails.add(objD);
				}
			}
		}
		return objDetails;
	}
	
	/**
	 * Returns true for any value that is not a String, including null for a missing key. For
	 * example, {"options":"none"} gives false and {} gives true.
	 */
	private static boolean isArray(String key, JSONObject obj) {
		Object value = obj.get(key);
		return !(value instanceof String);
	}
	
	public String getAdditionId() {
		return additionId;
	}


	public void setAdditionId(String additionId) {
		this.additionId = additionId;
	}


	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public String getDisplayPrice() {
		return displayPrice;
	}
	public void setDisplayPrice(String displayPrice) {
		this.displayPrice = displayPrice;
	}


	/**
	 * Returns the stored list itself, so changes made through it affect this node; returns null
	 * for a node built without a details array.
	 */
	public ArrayList<OrderDetails> getDetails() {
		return details;
	}


	public void setDetails(ArrayList<OrderDetails> details) {
		this.details = details;
	}


	public int getIsMultiple() {
		return isMultiple;
	}


	public void setIsMultiple(int isMultiple) {
		this.isMultiple = isMultiple;
	}


	public String getAdditionInfo() {
		return additionInfo;
	}


	public void setAdditionInfo(String additionInfo) {
		this.additionInfo = additionInfo;
	}


	public String getAdditionIds() {
		return additionIds;
	}


	public void setAdditionIds(String additionIds) {
		this.additionIds = additionIds;
	}


	public String getAdditionIdNums() {
		return additionIdNums;
	}


	public void setAdditionIdNums(String additionIdNums) {
		this.additionIdNums = additionIdNums;
	}


	public boolean isChecked() {
		return checked;
	}


	public void setChecked(boolean checked) {
		this.checked = checked;
	}


	public int getMaxChoice() {
		return maxChoice;
	}


	public void setMaxChoice(int maxChoice) {
		this.maxChoice = maxChoice;
	}


	public int getIsNeedChoice() {
		return isNeedChoice;
	}


	public void setIsNeedChoice(int isNeedChoice) {
		this.isNeedChoice = isNeedChoice;
	}


	public String getTitle() {
		return title;
	}


	public void setTitle(String title) {
		this.title = title;
	}

	public int getOrderFlow() {
		return orderFlow;
	}


	public void setOrderFlow(int orderFlow) {
		this.orderFlow = orderFlow;
	}


	public String getLogoUrl() {
		return logoUrl;
	}


	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}


	public int getDefautlCopiesNums() {
		return defautlCopiesNums;
	}


	public void setDefautlCopiesNums(int defautlCopiesNums) {
		this.defautlCopiesNums = defautlCopiesNums;
	}


	public int getDefautlPosition() {
		return defautlPosition;
	}


	public void setDefautlPosition(int defautlPosition) {
		this.defautlPosition = defautlPosition;
	}


	public int getCurChooseChildIndex() {
		return curChooseChildIndex;
	}


	public void setCurChooseChildIndex(int curChooseChildIndex) {
		this.curChooseChildIndex = curChooseChildIndex;
	}



	public int getCurChooseIndex() {
		return curChooseIndex;
	}

	public void setCurChooseIndex(int curChooseIndex) {
		this.curChooseIndex = curChooseIndex;
	}

	public int getCurToppingTypeIndex() {
		return curToppingTypeIndex;
	}

	public void setCurToppingTypeIndex(int curToppingTypeIndex) {
		this.curToppingTypeIndex = curToppingTypeIndex;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public boolean isDefautlProduct() {
		return defautlProduct;
	}

	public void setDefautlProduct(boolean defautlProduct) {
		this.defautlProduct = defautlProduct;
	}

	public double getExtraPrice() {
		return extraPrice;
	}

	public void setExtraPrice(double extraPrice) {
		this.extraPrice = extraPrice;
	}

	public int getAllowAllocateQuantities() {
		return allowAllocateQuantities;
	}

	public void setAllowAllocateQuantities(int allowAllocateQuantities) {
		this.allowAllocateQuantities = allowAllocateQuantities;
	}

	public int getFreeOfSelections() {
		return freeOfSelections;
	}

	public void setFreeOfSelections(int freeOfSelections) {
		this.freeOfSelections = freeOfSelections;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMaxChoiceTip() {
		return maxChoiceTip;
	}

	public void setMaxChoiceTip(String maxChoiceTip) {
		this.maxChoiceTip = maxChoiceTip;
	}

	public boolean isDefaultSelect() {
		return defaultSelect;
	}

	public void setDefaultSelect(boolean defaultSelect) {
		this.defaultSelect = defaultSelect;
	}

	/**
	 * Copies identity, price, selection and topping-default fields into a new node. The details
	 * list, logoUrl, discount, extra price, size and flag fields are not copied and keep their
	 * defaults. A null argument throws NullPointerException.
	 */
	public static OrderDetails copyOrderDetail(OrderDetails od) {
		OrderDetails od2 = new OrderDetails();
		od2.setAdditionId(od.getAdditionId());
		od2.setName(od.getName());
		od2.setDisplayPrice(od.getDisplayPrice());
		od2.setPrice(od.getPrice());
		// The field is set directly because this copy reads the value through the getter.
		od2.defaultSelect = od.isDefaultSelect();
		boolean checked = od.isChecked();
		od2.setChecked(checked);
		// An unchecked source leaves the copy's selection indices at their initial -1 rather than
		// copying the source's values.
		if (checked) {
			od2.setCurChooseIndex(od.getCurChooseIndex());
			od2.setCurChooseChildIndex(od.getCurChooseChildIndex());
		}
		od2.setDefautlCopiesNums(od.getDefautlCopiesNums());
		od2.setDefautlPosition(od.getDefautlPosition());
		od2.setQuantity(od.getQuantity());
		od2.setDefautlProduct(od.isDefautlProduct());
		// Copied so the new node keeps its link to the topping group it came from.
		od2.setCurToppingTypeIndex(od.getCurToppingTypeIndex());
		return od2;
	}

	public double getDiscountPrice() {
		return discountPrice;
	}

	public void setDiscountPrice(double discountPrice) {
		this.discountPrice = discountPrice;
	}

	public String getDisplayDiscountPrice() {
		return displayDiscountPrice;
	}

	public void setDisplayDiscountPrice(String displayDiscountPrice) {
		this.displayDiscountPrice = displayDiscountPrice;
	}

	public int getIsUniquePrice() {
		return isUniquePrice;
	}

	public void setIsUniquePrice(int isUniquePrice) {
		this.isUniquePrice = isUniquePrice;
	}

	public int getIsShowOptionImage() {
		return isShowOptionImage;
	}

	public void setIsShowOptionImage(int isShowOptionImage) {
		this.isShowOptionImage = isShowOptionImage;
	}


}

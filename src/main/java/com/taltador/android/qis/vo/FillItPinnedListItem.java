package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * Row of the fill-it (combo) list: a section (one option group of the product) or an item (one
 * choice of that group). Items copy the group's isMultiple, allowAllocateQuantities and
 * isShowOptionImage, and know their section (sectionIndex) and their place in it (itemIndex).
 */
public class FillItPinnedListItem extends PinnedListItem {

	private static final long serialVersionUID = 1L;

	private int sectionIndex;
	private int itemIndex;
	private String additionId;
	private String name;
	private String description;
	private String displayPrice;
	private String logoUrl;
	private double price;
	/**
	 * Section: price of each non-unique-priced pick beyond freeOfSelections.
	 */
	private double extraPrice;
	private int freeOfSelections;
	/**
	 * Section: most picks allowed, 0 for no limit.
	 */
	private int maxChoice;
	private int quantity;
	private int isMultiple;
	private int isNeedChoice;
	private int isShowOptionImage;
	private int isUniquePrice;
	private int allowAllocateQuantities;

	/**
	 * A section from one entry of "options".
	 */
	static FillItPinnedListItem parseSection(JSONObject group, int sectionIndex) {
		FillItPinnedListItem sec = new FillItPinnedListItem();
		sec.setSection(true);
		sec.sectionIndex = sectionIndex;
		sec.additionId = Response.getStringValue("additionId", group);
		sec.name = Response.getStringValue("name", group);
		sec.description = Response.getStringValue("description", group);
		sec.extraPrice = Response.getDoubleValue("extraPrice", group);
		sec.freeOfSelections = Response.getIntValue("freeOfSelections", group);
		sec.maxChoice = Response.getIntValue("maxChoice", group);
		sec.isMultiple = Response.getIntValue("isMultiple", group);
		sec.isNeedChoice = Response.getIntValue("isNeedChoice", group);
		sec.isShowOptionImage = Response.getIntValue("isShowOptionImage", group);
		sec.allowAllocateQuantities = Response.getIntValue("allowAllocateQuantities", group);
		return sec;
	}

	/**
	 * An item from one entry of the section's "details"; quantity is the saved choice.
	 */
	static FillItPinnedListItem parseItem(JSONObject detail, FillItPinnedListItem sec, int itemIndex) {
		FillItPinnedListItem item = new FillItPinnedListItem();
		item.setSection(false);
		item.sectionIndex = sec.sectionIndex;
		item.itemIndex = itemIndex;
		item.additionId = Response.getStringValue("additionId", detail);
		item.name = Response.getStringValue("name", detail);
		item.displayPrice = Response.getStringValue("displayPrice", detail);
		item.logoUrl = Response.getStringValue("logoUrl", detail);
		item.price = Response.getDoubleValue("price", detail);
		item.quantity = Response.getIntValue("quantity", detail);
		item.isUniquePrice = Response.getIntValue("isUniquePrice", detail);
		item.isMultiple = sec.isMultiple;
		item.isShowOptionImage = sec.isShowOptionImage;
		item.allowAllocateQuantities = sec.allowAllocateQuantities;
		return item;
	}

	public int getSectionIndex() {
		return sectionIndex;
	}

	public int getItemIndex() {
		return itemIndex;
	}

	public String getAdditionId() {
		return additionId;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getDisplayPrice() {
		return displayPrice;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public double getPrice() {
		return price;
	}

	public double getExtraPrice() {
		return extraPrice;
	}

	public int getFreeOfSelections() {
		return freeOfSelections;
	}

	public int getMaxChoice() {
		return maxChoice;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getIsMultiple() {
		return isMultiple;
	}

	public int getIsNeedChoice() {
		return isNeedChoice;
	}

	public int getIsShowOptionImage() {
		return isShowOptionImage;
	}

	public int getIsUniquePrice() {
		return isUniquePrice;
	}

	public int getAllowAllocateQuantities() {
		return allowAllocateQuantities;
	}
}

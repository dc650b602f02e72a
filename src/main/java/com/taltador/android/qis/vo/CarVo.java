/*
 * Mutable bean for one cart row, filled through setters by other code, since it has no parse
 * method of its own. Prices and ids are kept as strings, so no number formatting or arithmetic
 * happens here. The setters only assign, and the int fields read 0 until set.
 */
package com.taltador.android.qis.vo;

/**
 * One row of the cart in ShoppingCarVO. A row with an empty carId is a promotion header that
 * carries only promotionId and promotionTypeName.
 */
public class CarVo extends Response {

	private static final long serialVersionUID = 1L;

	private String carId;
	private String name;
	private String productId;
	/**
	 * Kept as the raw text; callers parse it.
	 */
	private String quantity;
	private String additionInfo;
	private String displayPrice;
	private String unitPriceAll;
	private String disPlayOriginalPrice;
	/**
	 * These ints are plain values with no range checks, and a row that never had them set reports
	 * 0.
	 */
	private int isEntree;
	private int minOrderQty;
	private int orderFlow;
	/**
	 * Product and promotion fields live on the same type, so a row carries whichever of them were
	 * set.
	 */
	private int promotionId;
	private String promotionName;
	private int promotionTypeId;
	private String promotionTypeName;

	public String getCarId() {
		return carId;
	}

	public void setCarId(String carId) {
		this.carId = carId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getQuantity() {
		return quantity;
	}

	/**
	 * Stored exactly as given; nothing here checks that it parses as a number or meets
	 * minOrderQty.
	 */
	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getAdditionInfo() {
		return additionInfo;
	}

	public void setAdditionInfo(String additionInfo) {
		this.additionInfo = additionInfo;
	}

	public String getDisplayPrice() {
		return displayPrice;
	}

	public void setDisplayPrice(String displayPrice) {
		this.displayPrice = displayPrice;
	}

	public String getUnitPriceAll() {
		return unitPriceAll;
	}

	public void setUnitPriceAll(String unitPriceAll) {
		this.unitPriceAll = unitPriceAll;
	}

	public String getDisPlayOriginalPrice() {
		return disPlayOriginalPrice;
	}

	public void setDisPlayOriginalPrice(String disPlayOriginalPrice) {
		this.disPlayOriginalPrice = disPlayOriginalPrice;
	}

	public int getIsEntree() {
		return isEntree;
	}

	public void setIsEntree(int isEntree) {
		this.isEntree = isEntree;
	}

	public int getMinOrderQty() {
		return minOrderQty;
	}

	public void setMinOrderQty(int minOrderQty) {
		this.minOrderQty = minOrderQty;
	}

	public int getOrderFlow() {
		return orderFlow;
	}

	public void setOrderFlow(int orderFlow) {
		this.orderFlow = orderFlow;
	}

	public int getPromotionId() {
		return promotionId;
	}

	public void setPromotionId(int promotionId) {
		this.promotionId = promotionId;
	}

	public String getPromotionName() {
		return promotionName;
	}

	public void setPromotionName(String promotionName) {
		this.promotionName = promotionName;
	}

	public int getPromotionTypeId() {
		return promotionTypeId;
	}

	public void setPromotionTypeId(int promotionTypeId) {
		this.promotionTypeId = promotionTypeId;
	}

	public String getPromotionTypeName() {
		return promotionTypeName;
	}

	public void setPromotionTypeName(String promotionTypeName) {
		this.promotionTypeName = promotionTypeName;
	}
}

package com.taltador.android.qis.vo;

/**
 * One line item of an order in the order history list (OrderHistoryVO).
 */
public class ODetails extends Response {

	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * Kept as the raw text.
	 */
	private String quantity;
	private String displayPrice;
	private String additionInfo;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getDisplayPrice() {
		return displayPrice;
	}

	public void setDisplayPrice(String displayPrice) {
		this.displayPrice = displayPrice;
	}

	public String getAdditionInfo() {
		return additionInfo;
	}

	public void setAdditionInfo(String additionInfo) {
		this.additionInfo = additionInfo;
	}
}

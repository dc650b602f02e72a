package com.taltador.android.qis.vo;

/**
 * Price state of one fill-it item: its own price when unique-priced, else the section's extra
 * price, and the quantity picked.
 */
public class FillItItemInfo {

	private double price;
	private int quantity;
	private boolean uniquePrice;

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	public boolean isUniquePrice() {
		return uniquePrice;
	}

	public void setUniquePrice(boolean uniquePrice) {
		this.uniquePrice = uniquePrice;
	}
}

/*
 * Plain holder, filled through setters, for one ordered product: its name, price text, quantity
 * text, a free-text instruction and its chosen options, each an OHDetailsVO that may nest further
 * choices.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;

/**
 * One product of an order in the order detail (OrderHistoryDetailsVO), with its chosen options.
 */
public class OHOptions extends Response {

	private static final long serialVersionUID = 1L;

	private String name;
	private String displayPrice;
	/**
	 * Kept as the raw text.
	 */
	private String quantity;
	private String instruction;
	/**
	 * Typed as ArrayList, so the setter takes only that class; it starts null, and the getter
	 * returns the stored list itself, not a copy.
	 */
	private ArrayList<OHDetailsVO> arrdetail;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayPrice() {
		return displayPrice;
	}

	public void setDisplayPrice(String displayPrice) {
		this.displayPrice = displayPrice;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getInstruction() {
		return instruction;
	}

	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}

	public ArrayList<OHDetailsVO> getArrdetail() {
		return arrdetail;
	}

	public void setArrdetail(ArrayList<OHDetailsVO> arrdetail) {
		this.arrdetail = arrdetail;
	}
}

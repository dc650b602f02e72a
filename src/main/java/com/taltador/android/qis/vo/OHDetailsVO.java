/*
 * Plain holder, filled through setters, for one chosen option of an ordered product: its name,
 * price text, count, an addition with its own price text, and a list of further choices, so
 * options can nest level by level.
 */
package com.taltador.android.qis.vo;

import java.util.List;

/**
 * One chosen option of an order product (OHOptions), with its nested choices.
 */
public class OHDetailsVO extends Response {

	private static final long serialVersionUID = 1L;

	private String name;
	private String displayPrice;
	/**
	 * An int here, while OHOptions and ODetails keep quantity as text.
	 */
	private int quantity;
	private String additionName;
	private String additionPrice;
	/**
	 * Starts null and has no empty default, so check it before iterating.
	 */
	private List<OHDetailsNextVO> oHDetailsNextVoList;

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

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getAdditionName() {
		return additionName;
	}

	public void setAdditionName(String additionName) {
		this.additionName = additionName;
	}

	public String getAdditionPrice() {
		return additionPrice;
	}

	public void setAdditionPrice(String additionPrice) {
		this.additionPrice = additionPrice;
	}

	public List<OHDetailsNextVO> getoHDetailsNextVoList() {
		return oHDetailsNextVoList;
	}

	public void setoHDetailsNextVoList(List<OHDetailsNextVO> oHDetailsNextVoList) {
		this.oHDetailsNextVoList = oHDetailsNextVoList;
	}
}

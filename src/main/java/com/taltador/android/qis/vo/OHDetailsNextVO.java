/*
 * Holds one entry with an additionDetailName, a displayPrice kept as text and an int quantity.
 * There is no parse method here, so the fields are filled through the setters.
 */
package com.taltador.android.qis.vo;

public class OHDetailsNextVO  extends Response{

	/**
	 * Java serialization version tag; changing it breaks reading back earlier serialized
	 * instances.
	 */
	private static final long serialVersionUID = 1L;
	
	private String additionDetailName;
	private String displayPrice;
	private int quantity;
	public String getAdditionDetailName() {
		return additionDetailName;
	}
	public void setAdditionDetailName(String additionDetailName) {
		this.additionDetailName = additionDetailName;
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
	
	
	
}

package com.taltador.android.qis.vo;

/**
 * One product line of a favorite order (FavOrderDetailsVO).
 */
public class FavOrderDetailsItemVO extends Response {

	private static final long serialVersionUID = 1L;

	private String productName;
	/**
	 * HTML text of the chosen options.
	 */
	private String additionInfo;

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getAdditionInfo() {
		return additionInfo;
	}

	public void setAdditionInfo(String additionInfo) {
		this.additionInfo = additionInfo;
	}
}

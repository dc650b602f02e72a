/*
 * Builds one suggested product from a single JSON object; the parser takes one entry at a time and
 * leaves any iteration to the caller. Only product fields are read, so the inherited envelope
 * fields keep their defaults.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * A product the cart suggests adding ("upSellProducts" of the cart response).
 */
public class UpSellProductsVO extends Response {

	private static final long serialVersionUID = 1L;

	private String productId;
	/**
	 * Read here, though PromotionItemVo has no such field.
	 */
	private String storeId;
	private String name;
	private String logoUrl;
	private String displayPrice;
	/**
	 * Non-empty means a sale: it is shown as the price and displayPrice is struck through.
	 */
	private String discountPrice;
	private String promotionId;
	/**
	 * "1" shows the add-to-cart icon.
	 */
	private String canDirectAddToCar;
	private int orderFlow;
	private int isEntree;

	public static UpSellProductsVO parseUpSellProductsVO(JSONObject jObj) {
		// A null jObj gives a product with every text field "" and both ints 0.
		UpSellProductsVO vo = new UpSellProductsVO();
		vo.productId = getStringValue("productId", jObj);
		vo.storeId = getStringValue("storeId", jObj);
		vo.name = getStringValue("name", jObj);
		vo.logoUrl = getStringValue("logoUrl", jObj);
		vo.displayPrice = getStringValue("displayPrice", jObj);
		vo.discountPrice = getStringValue("discountPrice", jObj);
		vo.promotionId = getStringValue("promotionId", jObj);
		// Read as text, not as an int as in PromotionItemVo, so compare it with "1"; a JSON number
		// 1 also comes out as "1".
		vo.canDirectAddToCar = getStringValue("canDirectAddToCar", jObj);
		vo.orderFlow = getIntValue("orderFlow", jObj);
		vo.isEntree = getIntValue("isEntree", jObj);
		return vo;
	}

	public String getProductId() {
		return productId;
	}

	public String getStoreId() {
		return storeId;
	}

	public String getName() {
		return name;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getDisplayPrice() {
		return displayPrice;
	}

	public String getDiscountPrice() {
		return discountPrice;
	}

	public String getPromotionId() {
		return promotionId;
	}

	public String getCanDirectAddToCar() {
		return canDirectAddToCar;
	}

	public int getOrderFlow() {
		return orderFlow;
	}

	public int getIsEntree() {
		return isEntree;
	}
}

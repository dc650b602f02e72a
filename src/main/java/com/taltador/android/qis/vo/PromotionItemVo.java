/*
 * Reads a promotion's products from an array stored under a key the caller chooses, in any JSON
 * object, and exposes each product read-only. Only the product fields are filled; the envelope
 * fields of Response are not parsed and keep their defaults.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * One product of a promotion (the rows of PromotionVo).
 */
public class PromotionItemVo extends Response {

	private static final long serialVersionUID = 1L;

	private String productId;
	private String name;
	private String logoUrl;
	private String displayPrice;
	/**
	 * Non-empty means a sale: it is shown as the price and displayPrice is struck through.
	 */
	private String discountPrice;
	private String promotionId;
	private String categoryTimeName;
	/**
	 * 1 shows the add-to-cart icon.
	 */
	private int canDirectAddToCar;
	private int orderFlow;
	private int isEntree;

	/**
	 * Reads the array under key; absent or not an array gives an empty list.
	 */
	public static List<PromotionItemVo> parsePromotionItemList(JSONObject jObj, String key) {
		List<PromotionItemVo> results = new ArrayList<PromotionItemVo>();
		Object value = jObj.get(key);
		if (value instanceof JSONArray) {
			JSONArray jArray = (JSONArray) value;
			for (int i = 0; i < jArray.size(); i++) {
				// Each element is cast to JSONObject, so a non-object entry throws and aborts the
				// whole list.
				JSONObject item = (JSONObject) jArray.get(i);
				PromotionItemVo vo = new PromotionItemVo();
				vo.productId = getStringValue("productId", item);
				vo.name = getStringValue("name", item);
				vo.logoUrl = getStringValue("logoUrl", item);
				vo.displayPrice = getStringValue("displayPrice", item);
				// A missing key gives "", which means no sale.
				vo.discountPrice = getStringValue("discountPrice", item);
				vo.promotionId = getStringValue("promotionId", item);
				vo.categoryTimeName = getStringValue("categoryTimeName", item);
				// The flags come through getIntValue, so a number 1 and the text "1" both give 1,
				// and a missing key gives 0, which hides the add-to-cart icon; UpSellProductsVO
				// keeps the same flag as text.
				vo.canDirectAddToCar = getIntValue("canDirectAddToCar", item);
				vo.orderFlow = getIntValue("orderFlow", item);
				vo.isEntree = getIntValue("isEntree", item);
				results.add(vo);
			}
		}
		return results;
	}

	public String getProductId() {
		return productId;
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

	public String getCategoryTimeName() {
		return categoryTimeName;
	}

	public int getCanDirectAddToCar() {
		return canDirectAddToCar;
	}

	public int getOrderFlow() {
		return orderFlow;
	}

	public int getIsEntree() {
		return isEntree;
	}
}

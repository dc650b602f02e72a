package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * A combo product for the fill-it screen: its base data and its option groups flattened into a
 * pinned list (each section followed by its items), plus the sections alone by index.
 */
public class FoodDetailVO extends Response {

	private static final long serialVersionUID = 1L;

	private String productId;
	private String storeId;
	private String name;
	private String instruction;
	private double price;
	private List<FillItPinnedListItem> fillItList;
	private List<FillItPinnedListItem> fillItSectionList;

	/**
	 * Reads a menu or cart product detail answer; its "options" groups and their "details"
	 * become the sections and items.
	 */
	public static FoodDetailVO parseMenu(Object result) {
		JSONObject jObj = (JSONObject) result;
		FoodDetailVO vo = new FoodDetailVO();
		basicParse(vo, jObj);
		vo.productId = getStringValue("productId", jObj);
		vo.storeId = getStringValue("storeId", jObj);
		vo.name = getStringValue("name", jObj);
		vo.instruction = getStringValue("instruction", jObj);
		vo.price = getDoubleValue("price", jObj);
		vo.fillItList = new ArrayList<FillItPinnedListItem>();
		vo.fillItSectionList = new ArrayList<FillItPinnedListItem>();
		Object options = jObj == null ? null : jObj.get("options");
		if (options instanceof JSONArray) {
			JSONArray groups = (JSONArray) options;
			for (int i = 0; i < groups.size(); i++) {
				JSONObject group = (JSONObject) groups.get(i);
				FillItPinnedListItem sec = FillItPinnedListItem.parseSection(group, i);
				vo.fillItSectionList.add(sec);
				vo.fillItList.add(sec);
				Object details = group.get("details");
				if (details instanceof JSONArray) {
					JSONArray items = (JSONArray) details;
					for (int j = 0; j < items.size(); j++) {
						vo.fillItList.add(FillItPinnedListItem.parseItem((JSONObject) items.get(j), sec, j));
					}
				}
			}
		}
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

	public String getInstruction() {
		return instruction;
	}

	public double getPrice() {
		return price;
	}

	public List<FillItPinnedListItem> getFillItList() {
		return fillItList;
	}

	public List<FillItPinnedListItem> getFillItSectionList() {
		return fillItSectionList;
	}
}

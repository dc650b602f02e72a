/*
 * Parses a saved favorite order from one JSON response object. parseVo runs the inherited
 * basicParse and then parseObject on the same instance. parseObject reads the favorite ID and
 * name, store ID and product ID from the top level of jObj. It then builds the item list from the
 * result body held on the instance.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class FavOrderDetailsVO extends Response {

	private static final long serialVersionUID = -8771849576926678110L;

	private String favoriteId;

	private String favoriteName;

	private String storeId;
	
	private String productId;

	/**
	 * Replaced as a whole on each parse, with one item per result body element.
	 */
	private ArrayList<FavOrderDetailsItemVO> arrUDetials;

	private static final String C_FAVORITE_ID = "favoriteId";
	private static final String C_FAVORITE_NAME = "favoriteName";
	private static final String C_STOREID = "storeId";
	private static final String C_PRODUCTID = "productId";
	private static final String C_PRODUCTNAME = "productName";
	private static final String C_ADDITIONINFO = "additionInfo";

	public static FavOrderDetailsVO parseVo(Object result) {
		// basic response format
		JSONObject jObj = (JSONObject) result;
		FavOrderDetailsVO vo = new FavOrderDetailsVO();
		basicParse(vo, jObj);

		parseObject(vo, jObj);
		return vo;
	}

	private static void parseObject(FavOrderDetailsVO vo, JSONObject jObj) {
		vo.favoriteId = getStringValue(C_FAVORITE_ID, jObj);
		vo.favoriteName = getStringValue(C_FAVORITE_NAME, jObj);
		vo.storeId = getStringValue(C_STOREID, jObj);
		vo.productId = getStringValue(C_PRODUCTID, jObj);
		// Items are taken from vo.getResultBody() rather than from jObj; parseVo calls basicParse
		// on vo before this. The body must be non-null, since its size is read directly, and each
		// element must be a JSONObject.
		ArrayList<FavOrderDetailsItemVO> arr = new ArrayList<FavOrderDetailsItemVO>();
		JSONArray jsonArr = vo.getResultBody();

		for (int i = 0; i < jsonArr.size(); i++) {
			JSONObject jb = (JSONObject) jsonArr.get(i);
			FavOrderDetailsItemVO uvo = new FavOrderDetailsItemVO();
			// Only the product name and addition info are copied per item.
			uvo.setProductName(getStringValue(C_PRODUCTNAME, jb));
			uvo.setAdditionInfo(getStringValue(C_ADDITIONINFO, jb));
			arr.add(uvo);
		}
		vo.setArrUDetials(arr);
	}

	public String getFavoriteId() {
		return favoriteId;
	}

	public void setFavoriteId(String favoriteId) {
		this.favoriteId = favoriteId;
	}

	public String getFavoriteName() {
		return favoriteName;
	}

	public void setFavoriteName(String favoriteName) {
		this.favoriteName = favoriteName;
	}

	public ArrayList<FavOrderDetailsItemVO> getArrUDetials() {
		return arrUDetials;
	}

	public void setArrUDetials(ArrayList<FavOrderDetailsItemVO> arrUDetials) {
		this.arrUDetials = arrUDetials;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}
}

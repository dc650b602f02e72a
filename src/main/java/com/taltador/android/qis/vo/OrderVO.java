/*
 * Turns menu-item JSON objects into OrderVO instances, and holds each one afterwards through plain
 * accessors. parseAll builds a list for list screens. Items from the "hotList" parameter come
 * first, then each object of the result body, and every item is filled by parseObject alone.
 * parseMenu builds one detailed item from a single object. It runs basicParse, parseObject,
 * parseDetail and parsePizzaDetail in that order on the same JSON, so a later step overwrites any
 * field an earlier one set.
 */
package com.taltador.android.qis.vo;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Extending Response lets the static parsers call basicParse and the value readers
 * (getStringValue, getIntValue, getDoubleValue) unqualified, and makes each parsed item a Response
 * itself.
 */
public class OrderVO extends Response{
	
	private static final long serialVersionUID = 1L;
	private String menuId;
	private String name;
	private String storeid;
	private double price;
	private String logoUrl;
	private String logoUrl1;
	private String logoUrl2;
	private String description;
	private String categoryId;
	private String categoryName;
	private String displayPrice;
	private int isTop;
	private String productId;
	private String storeName;
	/**
	 * Option groups set only by parseDetail, through OrderDetails.parseOrdertailsList, so an item
	 * built by parseAll keeps this null.
	 */
	private ArrayList<OrderDetails> options;
	private int quantity;
	private String instruction;
	private String carId;
	private String categoryTimeName;
	private String discountPrice;
	private int minOrderQty;//min_order_qty
	private int source;//1:menuTimeList 2:cateringTimeArray
	private String minOrderQtyTip;//min_order_qty_tip
	private int isRequiredPrice;
	private int isEntree;
	
	private int isRecommended;
	
	/**
	 * Stored exactly as read from the "orderFlow" key; nothing ties it to the ORDER_FLOW_* values,
	 * so any other number is kept as is.
	 */
	private int orderFlow;
	/**
	 * Set only by parsePizzaDetail from the "extraOptions" key; it stays null on items built by
	 * parseAll.
	 */
	private ArrayList<OrderDetails> pizzaOption;
	/**
	 * Seeded from the first pizza option's current choice; it stays 0 when pizzaOption is null or
	 * empty.
	 */
	private int curCrustChooseIndex;
	
	/**
	 * The four promotion fields, ids included, are read as strings by parseObject, so no numeric
	 * conversion happens for them here.
	 */
	private String promotionId;
	private String promotionName;
	private String promotionTypeId;
	private String promotionTypeName;
	
	public static final int ORDER_FLOW_NORMAL =1;//不是pizza也不是ZZaaM
	public static final int ORDER_FLOW_PIZZA =2;//是pizza
	public static final int ORDER_FLOW_ZZAAM =3;//是ZZaaM
	
	
	public static final int RECOMMENDED_NO = 0;//不推荐menu
	public static final int RECOMMENDED_YES = 1;//推荐menu
	
	public int getIsRecommended() {
		return isRecommended;
	}

	public void setIsRecommended(int isRecommended) {
		this.isRecommended = isRecommended;
	}

	public int getIsEntree() {
		return isEntree;
	}

	public void setIsEntree(int isEntree) {
		this.isEntree = isEntree;
	}

	public int getIsRequiredPrice() {
		return isRequiredPrice;
	}

	public void setIsRequiredPrice(int isRequiredPrice) {
		this.isRequiredPrice = isRequiredPrice;
	}

	/**
	 * JSON key names; parseObject reads quantity, instruction and carId through D_QUANTITY,
	 * D_INSTRUCTION and D_CARID.
	 */
	private static final String D_ADDITIONID = "additionId";
	private static final String D_ADDITIONINFO = "additionInfo";
	private static final String D_PRICE = "price";
	private static final String D_NAME = "name";
	private static final String D_QUANTITY = "quantity";
	private static final String D_CHECK = "check";
	private static final String D_CARID = "carId";
	private static final String D_INSTRUCTION = "instruction";
	private static final String D_ISMULTIPLE = "isMultiple";
	private static final String D_ADDITIONIDS = "additionIds";
	
	/**
	 * Key names looked up in each menu JSON object; note that COLUMN_STOREID is "storeId" while
	 * the field it fills is storeid.
	 */
	private static final String COLUMN_MENU_ID = "menuId";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_PRICE = "price";
	private static final String COLUMN_LOGO_URL = "logoUrl";
	private static final String COLUMN_LOGO_URL1 = "logoUrl1";
	private static final String COLUMN_LOGO_URL2 = "logoUrl2";
	private static final String COLUMN_DESC = "description";
	private static final String COLUMN_CATEGORY_ID = "categoryId";
	private static final String COLUMN_CATEGORY_NAME = "categoryName";
	private static final String COLUMN_DISPLAYPRICE = "displayPrice";
	private static final String COLUMN_ISTOP = "isTop";
	private static final String COLUMN_STOREID = "storeId";
	private static final String COLUMN_STORENAME = "storeName";
	private static final String COLUMN_PRODUCTID = "productId";
	private static final String DISCOUNTPRICE = "discountPrice";
	
	
	
	/**
	 * Builds one list with hot items first and body items after them, without removing duplicates.
	 * For example, a hotList of 2 objects and a body of 3 give 5 items in that order, and an item
	 * present in both lists appears twice.
	 */
	public static List<OrderVO> parseAll(Response response){
		List<OrderVO> results = new ArrayList<OrderVO>();
		try {
			// A hotList value that is not a JSONArray throws ClassCastException, which the empty
			// catch below absorbs. The list then holds only the hot items added before the
			// failure.
			JSONArray jHotArray =(JSONArray) response.getParam("hotList");
			if(jHotArray != null && !jHotArray.isEmpty()){
				for (int i = 0; i < jHotArray.size(); i++) {
					JSONObject jObj = (JSONObject) jHotArray.get(i);
					OrderVO menu = new OrderVO();
					parseObject(menu, jObj);
					results.add(menu);
				}
			}
		} catch (Exception e) {
		}
		
		// This loop sits outside any try, so a body element that is not a JSONObject throws
		// straight to the caller.
		JSONArray jArray = response.getResultBody();
		if(jArray != null && !jArray.isEmpty()){
			for (int i = 0; i < jArray.size(); i++) {
				JSONObject jObj = (JSONObject) jArray.get(i);
				OrderVO menu = new OrderVO();
				parseObject(menu, jObj);
				results.add(menu);
			}
		}
		return results;
		
	}
/**
 * The argument must be a JSONObject, or the cast throws. The detailed fields (description, store,
 * options, pizza options) are filled only on this path.
 */
public static OrderVO parseMenu(Object result){
		
		OrderVO menu = new OrderVO();
		JSONObject jObj = (JSONObject) result;
		basicParse(menu, jObj);
		parseObject(menu, jObj);
		parseDetail(menu, jObj);
		parsePizzaDetail(menu, jObj);
		return menu;
	}

	private static void parseObject(OrderVO menu, JSONObject	 jObj){
		menu.menuId = getStringValue(COLUMN_MENU_ID,jObj);
		menu.name = getStringValue(COLUMN_NAME,jObj);
		menu.price = getDoubleValue(COLUMN_PRICE,jObj);
		menu.logoUrl = getStringValue(COLUMN_LOGO_URL,jObj);
		menu.displayPrice = getStringValue(COLUMN_DISPLAYPRICE,jObj);
		menu.isTop = getIntValue(COLUMN_ISTOP,jObj);
		menu.productId =getStringValue(COLUMN_PRODUCTID,jObj);
		menu.quantity = getIntValue(D_QUANTITY,jObj);
		menu.instruction = getStringValue(D_INSTRUCTION,jObj);
		menu.carId = getStringValue(D_CARID,jObj);
		menu.discountPrice = getStringValue(DISCOUNTPRICE,jObj);
		menu.categoryTimeName = getStringValue("categoryTimeName",jObj);
		//是显示cateringTimeArray 还是显示menuTimeList 
		menu.source = getIntValue("source",jObj);
		
		menu.minOrderQtyTip = getStringValue("minOrderQtyTip",jObj);
		menu.minOrderQty = getIntValue("minOrderQty",jObj);
		
		menu.isRequiredPrice = getIntValue("isRequiredPrice",jObj);
		menu.isEntree = getIntValue("isEntree",jObj);
		
		menu.isRecommended = getIntValue("isRecommended",jObj);
		
		// parseMenu later overwrites this value through parseDetail, which reads the same
		// "categoryName" key.
		menu.categoryName  = getStringValue("categoryName",jObj);
		
		menu.promotionId = getStringValue("promotionId",jObj);
		menu.promotionName = getStringValue("promotionName",jObj);
		menu.promotionTypeId = getStringValue("promotionTypeId",jObj);
		menu.promotionTypeName = getStringValue("promotionTypeName",jObj);
		
		menu.orderFlow = getIntValue("orderFlow",jObj);
	}
	
	/**
	 * Fills the detail-only fields, which stay at their defaults on items built by parseAll.
	 */
	private static void parseDetail(OrderVO menu, JSONObject	 jObj){
		menu.logoUrl1 = getStringValue(COLUMN_LOGO_URL,jObj);
		menu.logoUrl2 = getStringValue(COLUMN_LOGO_URL2,jObj);
		menu.description = getStringValue(COLUMN_DESC,jObj);
		menu.categoryId = getStringValue(COLUMN_CATEGORY_ID,jObj);
		menu.categoryName =getStringValue(COLUMN_CATEGORY_NAME,jObj);
		menu.storeid = getStringValue(COLUMN_STOREID, jObj);
		menu.storeName = getStringValue(COLUMN_STORENAME, jObj);
		// Option parsing is handed to OrderDetails, which reads the option data from the same JSON
		// object.
		menu.options = OrderDetails.parseOrdertailsList(jObj);
	}
	
	/**
	 * Reads the pizza options and copies the first entry's chosen index into curCrustChooseIndex.
	 */
	private static void parsePizzaDetail(OrderVO menu, JSONObject	 jObj){
		menu.pizzaOption = OrderDetails.parsePizzaList(jObj, "extraOptions",true,false);
		// The null and size checks keep get(0) from failing on items without pizza options;
		// curCrustChooseIndex then keeps its earlier value.
		if(menu.pizzaOption!=null && menu.pizzaOption.size()>0){
			menu.curCrustChooseIndex = menu.pizzaOption.get(0).getCurChooseIndex();
		}
	}

	public String getMenuId() {
		return menuId;
	}

	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getLogoUrl1() {
		return logoUrl1;
	}

	public void setLogoUrl1(String logoUrl1) {
		this.logoUrl1 = logoUrl1;
	}

	public String getLogoUrl2() {
		return logoUrl2;
	}

	public void setLogoUrl2(String logoUrl2) {
		this.logoUrl2 = logoUrl2;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getDisplayPrice() {
		return displayPrice;
	}

	public void setDisplayPrice(String displayPrice) {
		this.displayPrice = displayPrice;
	}

	public int getIsTop() {
		return isTop;
	}

	public void setIsTop(int isTop) {
		this.isTop = isTop;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getStoreid() {
		return storeid;
	}

	public void setStoreid(String storeid) {
		this.storeid = storeid;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller that edits it changes this item;
	 * getPizzaOption behaves the same way.
	 */
	public ArrayList<OrderDetails> getOptions() {
		return options;
	}

	public void setOptions(ArrayList<OrderDetails> options) {
		this.options = options;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getInstruction() {
		return instruction;
	}

	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}

	public String getCarId() {
		return carId;
	}

	public void setCarId(String carId) {
		this.carId = carId;
	}

	

	public String getCategoryTimeName() {
		return categoryTimeName;
	}

	public void setCategoryTimeName(String categoryTimeName) {
		this.categoryTimeName = categoryTimeName;
	}
	public String getDiscountPrice() {
		return discountPrice;
	}

	public void setDiscountPrice(String discountPrice) {
		this.discountPrice = discountPrice;
	}

	public int getMinOrderQty() {
		return minOrderQty;
	}

	public void setMinOrderQty(int minOrderQty) {
		this.minOrderQty = minOrderQty;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public String getMinOrderQtyTip() {
		return minOrderQtyTip;
	}

	public void setMinOrderQtyTip(String minOrderQtyTip) {
		this.minOrderQtyTip = minOrderQtyTip;
	}

	public int getOrderFlow() {
		return orderFlow;
	}

	public void setOrderFlow(int orderFlow) {
		this.orderFlow = orderFlow;
	}

	public ArrayList<OrderDetails> getPizzaOption() {
		return pizzaOption;
	}

	public void setPizzaOption(ArrayList<OrderDetails> pizzaOption) {
		this.pizzaOption = pizzaOption;
	}

	public int getCurCrustChooseIndex() {
		return curCrustChooseIndex;
	}

	/**
	 * Overrides the index seeded by parsePizzaDetail; nothing here keeps it in step with the
	 * entries of pizzaOption.
	 */
	public void setCurCrustChooseIndex(int curCrustChooseIndex) {
		this.curCrustChooseIndex = curCrustChooseIndex;
	}

	public String getPromotionId() {
		return promotionId;
	}

	public void setPromotionId(String promotionId) {
		this.promotionId = promotionId;
	}

	public String getPromotionName() {
		return promotionName;
	}

	public void setPromotionName(String promotionName) {
		this.promotionName = promotionName;
	}

	public String getPromotionTypeId() {
		return promotionTypeId;
	}

	public void setPromotionTypeId(String promotionTypeId) {
		this.promotionTypeId = promotionTypeId;
	}

	public String getPromotionTypeName() {
		return promotionTypeName;
	}

	public void setPromotionTypeName(String promotionTypeName) {
		this.promotionTypeName = promotionTypeName;
	}

	
	
	
}

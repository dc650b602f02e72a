/*
 * Holds one menu product with its topping rules, wizard option lists, pricing text and promotion
 * info, built from a JSON object by parsePizzaVO. parsePizzaVO casts the input to JSONObject and
 * lets Response.basicParse fill the inherited fields. parseObject then reads each product field by
 * key and hands the option arrays to OrderDetails parsers. The crust/size list also seeds
 * curCrustChooseIndex from its first entry. After parsing the object is a plain bean: getters and
 * setters read and replace fields without checks, and displayTotal, discountPrice and
 * pizzaThirdBySizeList are set only through their setters.
 */
package com.taltador.android.qis.vo;

import java.util.List;

import net.minidev.json.JSONObject;

public class PizzaVO extends Response {
    /**
     * Values expected in productToppingSize; the parser copies the server integer as is and does
     * not check it against these.
     */
    public static final int       PRODUCT_TOPPING_SIZE_NORMAL          = 0;
    public static final int       PRODUCT_TOPPING_SIZE_CHANGE_BY_SIZE  = 1;

    /**
     * Values expected in productToppingType, again copied from JSON without a range check.
     */
    public static final int       TOPPING_TYPE_QUANTITY_FIRST          = 1;
    public static final int       TOPPING_TYPE_VALUE_FIRST             = 2;

    /**
     * Values expected in isShowImageExtraOptions, which is kept as an int flag rather than a
     * boolean.
     */
    public static final int       NO_SHOW_IMAGE_EXTRA_OPTIONS          = 0;
    public static final int       YES_SHOW_IMAGE_EXTRA_OPTIONS         = 1;

    private static final long     serialVersionUID                     = 7391051710836656148L;
    private String                productId;
    private int                   productToppingType;
    private String                name;
    private int                   productToppingSize;
    private int                   maxTopping;
    private int                   freeTopping;
    /**
     * Copied from the first crust/size entry at parse time; stays 0 when that list is null or
     * empty.
     */
    private int                   curCrustChooseIndex;
    private List<OrderDetails>    pizzaCrustSizeList;
    private List<OrderDetails>    pizzaFirstList;
    private List<OrderDetails>    pizzaSecondList;
    private List<OrderDetails>    pizzaThirdList;
    /**
     * parseObject never fills this list; it stays null until setPizzaThirdBySizeList is called.
     */
    private List<OrderDetails>    pizzaThirdBySizeList;

    private String                carId;
    private String                instruction;
    private int                   quantity;
    private double                price;
    private String                displayPrice;
    private String                displayTotal;
    private String                description;
    private String                logoUrl;
    private String                categoryId;
    private String                categoryName;
    private String                storeId;
    private String                storeName;
    private int                   minOrderQty;
    private int                   source;
    private String                minOrderQtyTip;
    private int                   isEntree;
    /**
     * Parsed from the whole product object by OrderDetails.parseOrdertailsList rather than from a
     * named key.
     */
    private List<OrderDetails>    optionList;
    private String                discountPrice;
    private int                   isShowImageExtraOptions;
    /**
     * Filled from the same "storeId" key as storeId, so after parsing both fields hold the same
     * value.
     */
    private String                storeid;

    /** promotion info **/
    private String                promotionId;
    private String                promotionName;
    private String                promotionTypeId;
    private String                promotionTypeName;

    /**
     * The cast runs before any parsing, so a result that is not a JSONObject throws
     * ClassCastException and no object is returned. basicParse runs first so the inherited
     * Response fields are set before the product fields are read.
     */
    public static PizzaVO parsePizzaVO(Object result) {
        PizzaVO pizzaVO = new PizzaVO();
        JSONObject jObj = (JSONObject) result;
        basicParse(pizzaVO, jObj);
        parseObject(pizzaVO, jObj);
        return pizzaVO;
    }

    private static void parseObject(PizzaVO pizzaVO, JSONObject jObj) {
        // One try block covers every read. If a read throws partway, fields assigned before it
        // keep their values and later ones stay at their defaults (null, 0, 0.0), and the caller
        // still receives the object.
        try {
            pizzaVO.productId = getStringValue("productId", jObj);
            pizzaVO.productToppingType = getIntValue("productToppingType", jObj);
            pizzaVO.name = getStringValue("name", jObj);
            pizzaVO.productToppingSize = getIntValue("productToppingSize", jObj);
            pizzaVO.maxTopping = getIntValue("maxTopping", jObj);
            pizzaVO.freeTopping = getIntValue("freeTopping", jObj);
            pizzaVO.carId = getStringValue("carId", jObj);
            pizzaVO.instruction = getStringValue("instruction", jObj);
            pizzaVO.quantity = getIntValue("quantity", jObj);
            // Price is the numeric value; displayPrice below is a separate server string and is
            // not derived from it.
            pizzaVO.price = getDoubleValue("price", jObj);
            pizzaVO.displayPrice = getStringValue("displayPrice", jObj);
            pizzaVO.description = getStringValue("description", jObj);
            pizzaVO.logoUrl = getStringValue("logoUrl", jObj);
            pizzaVO.logoUrl = getStringValue("logoUrl", jObj);

            pizzaVO.categoryId = getStringValue("categoryId", jObj);
            pizzaVO.categoryName = getStringValue("categoryName", jObj);
            pizzaVO.storeId = getStringValue("storeId", jObj);
            pizzaVO.storeName = getStringValue("storeName", jObj);
            pizzaVO.minOrderQty = getIntValue("minOrderQty", jObj);

            pizzaVO.source = getIntValue("source", jObj);
            pizzaVO.minOrderQtyTip = getStringValue("minOrderQtyTip", jObj);
            pizzaVO.isEntree = getIntValue("isEntree", jObj);
            pizzaVO.isShowImageExtraOptions = getIntValue("isShowImageExtraOptions", jObj);

            pizzaVO.promotionId = getStringValue("promotionId", jObj);
            pizzaVO.promotionName = getStringValue("promotionName", jObj);
            pizzaVO.promotionTypeId = getStringValue("promotionTypeId", jObj);
            pizzaVO.promotionTypeName = getStringValue("promotionTypeName", jObj);

            // Reads "storeId" a second time into the lower-case storeid field; the two setters
            // later change only their own field.
            pizzaVO.storeid = getStringValue("storeId", jObj);

            pizzaVO.optionList = OrderDetails.parseOrdertailsList(jObj);
            // pizzaCrustSizeList
            pizzaVO.pizzaCrustSizeList = OrderDetails.parsePizzaList(jObj, "extraOptions", true, false);
            // The guard keeps curCrustChooseIndex at 0 for a null or empty list. Otherwise it
            // copies the first entry's chosen index, for example 2 on the first crust entry gives
            // curCrustChooseIndex 2.
            if (pizzaVO.pizzaCrustSizeList != null && pizzaVO.pizzaCrustSizeList.size() > 0) {
                pizzaVO.curCrustChooseIndex = pizzaVO.pizzaCrustSizeList.get(0).getCurChooseIndex();
            }
            pizzaVO.pizzaFirstList = OrderDetails.parsePizzaList(jObj, "firstWizardOptions", false, false);
            pizzaVO.pizzaSecondList = OrderDetails.parsePizzaList(jObj, "secondWizardOptions", false, false);
            pizzaVO.pizzaThirdList = OrderDetails.parsePizzaList(jObj, "thirdWizardOptions", false, true);
        } catch (Exception e) {
            // The exception is only printed and not rethrown, so parsePizzaVO returns a partly
            // filled object instead of failing.
            e.printStackTrace();
        }
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * Compare against TOPPING_TYPE_QUANTITY_FIRST and TOPPING_TYPE_VALUE_FIRST; any other server
     * value is passed through unchanged.
     */
    public int getProductToppingType() {
        return productToppingType;
    }

    public void setProductToppingType(int productToppingType) {
        this.productToppingType = productToppingType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMaxTopping() {
        return maxTopping;
    }

    public void setMaxTopping(int maxTopping) {
        this.maxTopping = maxTopping;
    }

    public int getFreeTopping() {
        return freeTopping;
    }

    public void setFreeTopping(int freeTopping) {
        this.freeTopping = freeTopping;
    }

    /**
     * Returns the stored list reference, so a caller that edits the list edits this object's data
     * too.
     */
    public List<OrderDetails> getPizzaCrustSizeList() {
        return pizzaCrustSizeList;
    }

    public void setPizzaCrustSizeList(List<OrderDetails> pizzaCrustSizeList) {
        this.pizzaCrustSizeList = pizzaCrustSizeList;
    }

    public List<OrderDetails> getPizzaFirstList() {
        return pizzaFirstList;
    }

    public void setPizzaFirstList(List<OrderDetails> pizzaFirstList) {
        this.pizzaFirstList = pizzaFirstList;
    }

    public List<OrderDetails> getPizzaSecondList() {
        return pizzaSecondList;
    }

    public void setPizzaSecondList(List<OrderDetails> pizzaSecondList) {
        this.pizzaSecondList = pizzaSecondList;
    }

    public List<OrderDetails> getPizzaThirdList() {
        return pizzaThirdList;
    }

    public void setPizzaThirdList(List<OrderDetails> pizzaThirdList) {
        this.pizzaThirdList = pizzaThirdList;
    }

    /**
     * Not recomputed when the crust list or its entries change later; only parsing or
     * setCurCrustChooseIndex updates it.
     */
    public int getCurCrustChooseIndex() {
        return curCrustChooseIndex;
    }

    public void setCurCrustChooseIndex(int curCrustChooseIndex) {
        this.curCrustChooseIndex = curCrustChooseIndex;
    }

    public String getCarId() {
        return carId;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getDisplayPrice() {
        return displayPrice;
    }

    public void setDisplayPrice(String displayPrice) {
        this.displayPrice = displayPrice;
    }

    /**
     * Never parsed from JSON; stays null until setDisplayTotal is called.
     */
    public String getDisplayTotal() {
        return displayTotal;
    }

    public void setDisplayTotal(String displayTotal) {
        this.displayTotal = displayTotal;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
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

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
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

    public int getIsEntree() {
        return isEntree;
    }

    public void setIsEntree(int isEntree) {
        this.isEntree = isEntree;
    }

    public List<OrderDetails> getOptionList() {
        return optionList;
    }

    public void setOptionList(List<OrderDetails> optionList) {
        this.optionList = optionList;
    }

    /**
     * Never parsed from JSON; stays null until setDiscountPrice is called.
     */
    public String getDiscountPrice() {
        return discountPrice;
    }

    public void setDiscountPrice(String discountPrice) {
        this.discountPrice = discountPrice;
    }

    /**
     * Compare against NO_SHOW_IMAGE_EXTRA_OPTIONS (0) and YES_SHOW_IMAGE_EXTRA_OPTIONS (1).
     */
    public int getIsShowImageExtraOptions() {
        return isShowImageExtraOptions;
    }

    public void setIsShowImageExtraOptions(int isShowImageExtraOptions) {
        this.isShowImageExtraOptions = isShowImageExtraOptions;
    }

    /**
     * Compare against PRODUCT_TOPPING_SIZE_NORMAL (0) and PRODUCT_TOPPING_SIZE_CHANGE_BY_SIZE (1).
     */
    public int getProductToppingSize() {
        return productToppingSize;
    }

    public void setProductToppingSize(int productToppingSize) {
        this.productToppingSize = productToppingSize;
    }

    public List<OrderDetails> getPizzaThirdBySizeList() {
        return pizzaThirdBySizeList;
    }

    public void setPizzaThirdBySizeList(List<OrderDetails> pizzaThirdBySizeList) {
        this.pizzaThirdBySizeList = pizzaThirdBySizeList;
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

    /**
     * Equals getStoreId right after parsing, but the two can drift apart once either setter is
     * used.
     */
    public String getStoreid() {
        return storeid;
    }

    public void setStoreid(String storeid) {
        this.storeid = storeid;
    }
}

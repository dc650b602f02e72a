/*
 * Carries the data for one menu product row in a grouped, pinned list: identity, text, prices,
 * logo, category and ordering flags. It is a plain mutable bean with no logic. Every value arrives
 * through a setter and leaves through the matching getter, so the code that builds the list
 * decides what each field holds.
 */
package com.taltador.android.qis.vo;

public class GroupMenuPinnedListItem extends PinnedListItem {

    /**
     * Fixed version tag for Java serialization; changing it makes previously serialized items
     * unreadable.
     */
    private static final long serialVersionUID = 7337960576222503832L;
    
    /**
     * Stored exactly as given; nothing here checks it against any list size.
     */
    private int groupIndex;
    
    private String productId;
    
    private String name;
	    
    private String description;
	    
    private String categoryTimeName;
	    
    /**
     * Prices are kept as display text, so this class does no arithmetic or currency formatting on
     * them.
     */
    private String displayPrice;
    
    private String discountPrice;

    private String logoUrl;
    
    private String categoryName;
    
    /**
     * An int rather than a boolean, so callers compare it against specific values; this class
     * places no limit on it.
     */
    private int    isEntree;

    private boolean isRecommended;

    /**
     * This flag and orderFlow below are stored independently; setting one never updates the other.
     */
    private boolean isOrderFlowPizza;

    private int orderFlow;

    private String promotionId;

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategoryTimeName() {
        return categoryTimeName;
    }

    public void setCategoryTimeName(String categoryTimeName) {
        this.categoryTimeName = categoryTimeName;
    }

    public String getDisplayPrice() {
        return displayPrice;
    }

    public void setDisplayPrice(String displayPrice) {
        this.displayPrice = displayPrice;
    }

    public String getDiscountPrice() {
        return discountPrice;
    }

    public void setDiscountPrice(String discountPrice) {
        this.discountPrice = discountPrice;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public int getIsEntree() {
        return isEntree;
    }

    public void setIsEntree(int isEntree) {
        this.isEntree = isEntree;
    }

    public boolean isRecommended() {
        return isRecommended;
    }

    /**
     * Writes the isRecommended field even though the parameter has a different name.
     */
    public void setRecommended(boolean recommended) {
        this.isRecommended = recommended;
    }

    public boolean isOrderFlowPizza() {
        return isOrderFlowPizza;
    }

    public void setOrderFlowPizza(boolean isOrderFlowPizza) {
        this.isOrderFlowPizza = isOrderFlowPizza;
    }

    public int getOrderFlow() {
        return orderFlow;
    }

    public void setOrderFlow(int orderFlow) {
        this.orderFlow = orderFlow;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }
}

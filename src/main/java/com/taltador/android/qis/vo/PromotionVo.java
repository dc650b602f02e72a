/*
 * Holds a promotion summary together with its list of promotion items, parsed from a JSON object.
 * parsePromotionVo casts the input to JSONObject and lets Response.basicParse fill the inherited
 * fields. parseObject then copies the scalar fields by key and hands the "results" array to
 * PromotionItemVo.parsePromotionItemList. parseObject has no try block, so an exception from any
 * read reaches the caller of parsePromotionVo and no object is returned.
 */
package com.taltador.android.qis.vo;

import java.util.List;

import net.minidev.json.JSONObject;

public class PromotionVo extends Response {

    private String             tip;
    private String             promotionName;
    private String             promotionTypeName;
    /**
     * A server-formatted string, kept apart from promotionEndTime; nothing here converts one into
     * the other.
     */
    private String             promotionTime;
    private int                orderFlow;
    /**
     * Parsed from "allRow" on its own, so it need not equal the size of results.
     */
    private int                allRow;
    private int                isShowSyncBtn;
    private int                point;
    private int                isReachPointArrived;
    private int                pointsOfPerDollar;
    private int                isShowASAPBtn;
    /**
     * The only field read with getLongValue, so values beyond int range are kept intact.
     */
    private long               promotionEndTime;

    /**
     * Filled from the "results" key by PromotionItemVo; its content for a missing or empty key
     * depends on that parser.
     */
    private List<PromotionItemVo> results;

    public int getAllRow() {
        return allRow;
    }

    public void setAllRow(int allRow) {
        this.allRow = allRow;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public int getOrderFlow() {
        return orderFlow;
    }

    public void setOrderFlow(int orderFlow) {
        this.orderFlow = orderFlow;
    }

    public int getIsShowSyncBtn() {
        return isShowSyncBtn;
    }

    public void setIsShowSyncBtn(int isShowSyncBtn) {
        this.isShowSyncBtn = isShowSyncBtn;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public int getIsReachPointArrived() {
        return isReachPointArrived;
    }

    public void setIsReachPointArrived(int isReachPointArrived) {
        this.isReachPointArrived = isReachPointArrived;
    }

    public int getPointsOfPerDollar() {
        return pointsOfPerDollar;
    }

    public void setPointsOfPerDollar(int pointsOfPerDollar) {
        this.pointsOfPerDollar = pointsOfPerDollar;
    }

    public int getIsShowASAPBtn() {
        return isShowASAPBtn;
    }

    public void setIsShowASAPBtn(int isShowASAPBtn) {
        this.isShowASAPBtn = isShowASAPBtn;
    }

    public String getPromotionName() {
        return promotionName;
    }

    public void setPromotionName(String promotionName) {
        this.promotionName = promotionName;
    }

    public String getPromotionTypeName() {
        return promotionTypeName;
    }

    public void setPromotionTypeName(String promotionTypeName) {
        this.promotionTypeName = promotionTypeName;
    }

    public String getPromotionTime() {
        return promotionTime;
    }

    public void setPromotionTime(String promotionTime) {
        this.promotionTime = promotionTime;
    }

    public long getPromotionEndTime() {
        return promotionEndTime;
    }

    public void setPromotionEndTime(long promotionEndTime) {
        this.promotionEndTime = promotionEndTime;
    }

    /**
     * Returns the stored list reference, so edits by the caller change this object's list.
     */
    public List<PromotionItemVo> getResults() {
        return results;
    }

    public void setResults(List<PromotionItemVo> results) {
        this.results = results;
    }

    /**
     * The cast comes before any field is set, so a result that is not a JSONObject throws
     * ClassCastException.
     */
    public static PromotionVo parsePromotionVo(Object result) {
        PromotionVo promotionVo = new PromotionVo();
        JSONObject jObj = (JSONObject) result;
        basicParse(promotionVo, jObj);
        parseObject(promotionVo, jObj);
        return promotionVo;
    }

    /**
     * Each read is independent of the others, so the order of these assignments does not matter; a
     * missing key yields whatever default Response's getters give.
     */
    private static void parseObject(PromotionVo promotionVo, JSONObject object) {
        promotionVo.tip = Response.getStringValue("tip", object);
        promotionVo.promotionName = Response.getStringValue("promotionName", object);
        promotionVo.promotionTypeName = Response.getStringValue("promotionTypeName", object);
        promotionVo.promotionTime = Response.getStringValue("promotionTime", object);
        promotionVo.orderFlow = Response.getIntValue("orderFlow", object);
        promotionVo.allRow = Response.getIntValue("allRow", object);
        promotionVo.isShowSyncBtn = Response.getIntValue("isShowSyncBtn", object);
        promotionVo.point = Response.getIntValue("point", object);
        promotionVo.isReachPointArrived = Response.getIntValue("isReachPointArrived", object);
        promotionVo.pointsOfPerDollar = Response.getIntValue("pointsOfPerDollar", object);
        promotionVo.isShowASAPBtn = Response.getIntValue("isShowASAPBtn", object);
        // promotionEndTime is the only value read as a long; the other counters and flags are read
        // as ints.
        promotionVo.promotionEndTime = Response.getLongValue("promotionEndTime", object);
        promotionVo.results = PromotionItemVo.parsePromotionItemList(object, "results");

    }
}

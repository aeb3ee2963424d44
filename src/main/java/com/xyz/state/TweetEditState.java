/*
 * Mutable draft for a tweet, shared by reference through AppConst.tweetEditState, so every editing
 * screen reads and writes the same object. Scalar and skill fields start null and clear sets them
 * back to null. The two photo collections are reset differently: the uploaded array is swapped for
 * a new one, while the local path list is emptied in place. Getters hand out the live array and
 * list, so callers change the draft by mutating them. Title through inboundSkills have setters
 * only, with no getter in this class.
 */
package com.xyz.state;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 正在编辑的技能贴草稿（AppConst.tweetEditState），各编辑页面共享
 * 未设置的字段返回 null
 */
public class TweetEditState {

    /**
     * Null until a setter runs, and null again after clear.
     */
    private String tradeType;
    private String applierType;
    private String joinType;
    private String itemType;
    private String inventory;
    // 日期格式 yyyy-MM-dd
    private String beginsDate;
    private String beginsTime;
    private String endsDate;
    private String endsTime;
    private String itemId;
    // 没有设置它的代码，始终为 null
    private String bizId;

    private String title;
    private String detail;
    private String catsName;
    // 分类 id
    private String cats;
    private String prices;
    private String countryId;
    private String provinceId;
    private String cityId;
    private String countyId;
    private String address;
    // 商圈 id
    private String neighbor;
    private String videoUrl;

    /**
     * Stored by reference, so later edits to the caller's array show up here.
     */
    private JSONArray outboundSkills;
    private JSONArray inboundSkills;

    // 已上传的图片，永不为 null
    private JSONArray itemPhotosUploaded = new JSONArray();
    // 本地待上传图片的路径；clear 时清空而不换对象
    private final List<String> itemPhotos = new ArrayList<String>();

    /**
     * 清空草稿，新建时从空白开始
     */
    public void clear() {
        // Every settable field is reset; bizId is not touched.
        tradeType = null;
        applierType = null;
        joinType = null;
        itemType = null;
        inventory = null;
        beginsDate = null;
        beginsTime = null;
        endsDate = null;
        endsTime = null;
        itemId = null;
        title = null;
        detail = null;
        catsName = null;
        cats = null;
        prices = null;
        countryId = null;
        provinceId = null;
        cityId = null;
        countyId = null;
        address = null;
        neighbor = null;
        videoUrl = null;
        outboundSkills = null;
        inboundSkills = null;
        // A new array rather than emptying the old one, so an array a caller got earlier from
        // getItemPhotosUploaded keeps its contents.
        itemPhotosUploaded = new JSONArray();
        // Emptied in place; a list held from getItemPhotos or getTotalPhotos becomes empty too.
        itemPhotos.clear();
    }

    public String getTradeType() {
        return tradeType;
    }

    public void setTradeType(String tradeType) {
        this.tradeType = tradeType;
    }

    public String getApplierType() {
        return applierType;
    }

    public void setApplierType(String applierType) {
        this.applierType = applierType;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getInventory() {
        return inventory;
    }

    public void setInventory(String inventory) {
        this.inventory = inventory;
    }

    public String getBeginsDate() {
        return beginsDate;
    }

    public void setBeginsDate(String beginsDate) {
        this.beginsDate = beginsDate;
    }

    public String getBeginsTime() {
        return beginsTime;
    }

    public void setBeginsTime(String beginsTime) {
        this.beginsTime = beginsTime;
    }

    public String getEndsDate() {
        return endsDate;
    }

    public void setEndsDate(String endsDate) {
        this.endsDate = endsDate;
    }

    public String getEndsTime() {
        return endsTime;
    }

    public void setEndsTime(String endsTime) {
        this.endsTime = endsTime;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getBizId() {
        return bizId;
    }

    /**
     * These setters have no matching getters here, so the values can only be read from inside this
     * class.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setCatsName(String catsName) {
        this.catsName = catsName;
    }

    public void setCats(String cats) {
        this.cats = cats;
    }

    public void setPrices(String prices) {
        this.prices = prices;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public void setProvinceId(String provinceId) {
        this.provinceId = provinceId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public void setCountyId(String countyId) {
        this.countyId = countyId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setNeighbor(String neighbor) {
        this.neighbor = neighbor;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setOutboundSkills(JSONArray outboundSkills) {
        this.outboundSkills = outboundSkills;
    }

    public void setInboundSkills(JSONArray inboundSkills) {
        this.inboundSkills = inboundSkills;
    }

    /**
     * The live array; putting into it changes the draft itself.
     */
    public JSONArray getItemPhotosUploaded() {
        return itemPhotosUploaded;
    }

    /**
     * Keeps the caller's array by reference and accepts null.
     */
    public void setItemPhotosUploaded(JSONArray itemPhotosUploaded) {
        this.itemPhotosUploaded = itemPhotosUploaded;
    }

    // 与 getItemPhotos 是同一个列表
    public List<String> getTotalPhotos() {
        return itemPhotos;
    }

    /**
     * No setter exists for this list; callers add and remove paths on the returned list directly.
     */
    public List<String> getItemPhotos() {
        return itemPhotos;
    }
}

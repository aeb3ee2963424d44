/*
 * Mutable bag of string fields for a product draft, with plain getters and setters and one clear
 * method. Each field starts as a string, never null, though a setter can still store null.
 * productType has a setter but no getter here.
 */
package com.xyz.state;

/**
 * 正在编辑的产品草稿（AppConst.proEditState），由产品编辑页面填写
 * 未设置的字段为默认值：空串，交易类型为 "normal"
 */
public class ProductEditState {

    private String productType = "";
    private String tradeType = "normal";
    private String title = "";
    private String detail = "";
    // 空表示关闭，"1" 表示开启
    private String supportOffer = "";
    private String supportCheck = "";
    private String proId = "";

    /**
     * 清空草稿，新增页面不带上一个产品的字段
     */
    public void clear() {
        // clear has to restore exactly the field initializers, "" and "normal"; any new field
        // needs the same value in both places.
        productType = "";
        tradeType = "normal";
        title = "";
        detail = "";
        supportOffer = "";
        supportCheck = "";
        proId = "";
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getTradeType() {
        return tradeType;
    }

    public void setTradeType(String tradeType) {
        this.tradeType = tradeType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getSupportOffer() {
        return supportOffer;
    }

    public void setSupportOffer(String supportOffer) {
        this.supportOffer = supportOffer;
    }

    public String getSupportCheck() {
        return supportCheck;
    }

    public void setSupportCheck(String supportCheck) {
        this.supportCheck = supportCheck;
    }

    public String getProId() {
        return proId;
    }

    public void setProId(String proId) {
        this.proId = proId;
    }
}

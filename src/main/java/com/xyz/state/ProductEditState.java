package com.xyz.state;

/**
 * 正在编辑的产品草稿（AppConst.proEditState）
 * 字段默认为空串，交易类型默认为 "normal"
 */
public class ProductEditState {

    private static final String DEFAULT_TRADE_TYPE = "normal";

    private String productType = "";
    private String tradeType = DEFAULT_TRADE_TYPE;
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
        productType = "";
        tradeType = DEFAULT_TRADE_TYPE;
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

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public String getSupportOffer() {
        return supportOffer;
    }

    public String getSupportCheck() {
        return supportCheck;
    }

    public String getProId() {
        return proId;
    }
}

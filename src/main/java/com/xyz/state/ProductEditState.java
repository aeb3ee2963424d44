package com.xyz.state;

/**
 * 正在编辑的产品草稿（AppConst.proEditState）
 * 只有产品类型有设置它的代码；其余字段保持默认：空串，交易类型为 "normal"
 */
public class ProductEditState {

    private String productType = "";
    private final String tradeType = "normal";
    private final String title = "";
    private final String detail = "";
    // 空表示关闭，"1" 表示开启
    private final String supportOffer = "";
    private final String supportCheck = "";
    private final String proId = "";

    /**
     * 清空草稿，新增页面不带上一个产品的字段
     */
    public void clear() {
        productType = "";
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

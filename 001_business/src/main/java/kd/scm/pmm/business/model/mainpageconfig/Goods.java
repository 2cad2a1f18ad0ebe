/*
 * Carries one product as shown on the page: its id, number, name, source, supplier, image path, a
 * BigDecimal shop price and an array of contract strings. Fields are stored exactly as set.
 * shopPrice can stay null, and the home page tests expect a null price when the configuration
 * turns prices off.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.math.BigDecimal;

public class Goods {
    private String productId;
    private String productnumber;
    private String source;
    private String productName;
    private BigDecimal shopPrice;
    private String productImgPath;
    private String supplier;
    private String[] contract;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductnumber() {
        return productnumber;
    }

    public void setProductnumber(String productnumber) {
        this.productnumber = productnumber;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public BigDecimal getShopPrice() {
        return shopPrice;
    }

    public void setShopPrice(BigDecimal shopPrice) {
        this.shopPrice = shopPrice;
    }

    public String getProductImgPath() {
        return productImgPath;
    }

    public void setProductImgPath(String productImgPath) {
        this.productImgPath = productImgPath;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    /**
     * The array itself is returned, not a copy, so a change made through it alters this Goods.
     */
    public String[] getContract() {
        return contract;
    }

    public void setContract(String[] contract) {
        this.contract = contract;
    }
}

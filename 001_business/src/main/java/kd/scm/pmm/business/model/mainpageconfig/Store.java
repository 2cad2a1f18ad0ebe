/*
 * Holds the content of one store card: a card title and its colour, a description and its colour,
 * a store id, an image path and a URL. All seven fields are strings stored and returned as given,
 * with no defaults, so any of them reads null until its setter is called.
 */
package kd.scm.pmm.business.model.mainpageconfig;

public class Store {
    private String cardTitle;
    private String cardTitleColor;
    private String descriptionColor;
    private String description;
    /**
     * The store id is kept as a string, not a number, in the same way as the ids of Category and
     * Goods.
     */
    private String storeId;
    private String storeImgPath;
    private String url;

    public String getCardTitle() {
        return cardTitle;
    }

    public void setCardTitle(String cardTitle) {
        this.cardTitle = cardTitle;
    }

    public String getCardTitleColor() {
        return cardTitleColor;
    }

    public void setCardTitleColor(String cardTitleColor) {
        this.cardTitleColor = cardTitleColor;
    }

    public String getDescriptionColor() {
        return descriptionColor;
    }

    public void setDescriptionColor(String descriptionColor) {
        this.descriptionColor = descriptionColor;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getStoreImgPath() {
        return storeImgPath;
    }

    public void setStoreImgPath(String storeImgPath) {
        this.storeImgPath = storeImgPath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

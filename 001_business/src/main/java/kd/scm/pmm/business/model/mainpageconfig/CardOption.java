/*
 * Holds five plain strings for showing a card: a left image, a "more" URL, a font colour, a URL
 * and a title. Nothing is validated or derived, so each getter returns what its setter last
 * stored, or null if it was never set.
 */
package kd.scm.pmm.business.model.mainpageconfig;

/**
 * Display options of a goods-list card.
 */
public class CardOption {
    private String leftImg;
    private String moreUrl;
    private String fontColor;
    private String url;
    private String title;

    public String getLeftImg() {
        return leftImg;
    }

    public void setLeftImg(String leftImg) {
        this.leftImg = leftImg;
    }

    public String getMoreUrl() {
        return moreUrl;
    }

    public void setMoreUrl(String moreUrl) {
        this.moreUrl = moreUrl;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

/*
 * Gives one slide an image source, a link URL, a title and a description, with a colour for each
 * of the two texts. Values are stored as set and nothing is derived, so any URL building happens
 * before setUrl is called.
 */
package kd.scm.pmm.business.model.mainpageconfig;

/**
 * A single slide of the mall carousel.
 */
public class SwiperSlide {
    private String imgSrc;
    private String url;
    private String title;
    private String desc;
    private String titleColor;
    private String descColor;

    public String getImgSrc() {
        return imgSrc;
    }

    public void setImgSrc(String imgSrc) {
        this.imgSrc = imgSrc;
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

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
    }

    public String getDescColor() {
        return descColor;
    }

    public void setDescColor(String descColor) {
        this.descColor = descColor;
    }
}

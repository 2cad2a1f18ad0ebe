/*
 * Plain data holder for a banner: a title and a subtitle, a colour each for the title, the
 * subtitle and the tag, and a list of Category entries. Every field is set and read only through
 * its accessors, with no checks or defaults, so each reads null until set.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.util.List;

public class Banner {
    private String title;
    private String subTitle;
    private String titleColor;
    private String subTitleColor;
    private String tagColor;
    /**
     * The setter stores the list it is given without copying it, so a caller that changes that
     * list afterwards changes this banner too.
     */
    private List<Category> categories;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
    }

    public String getSubTitleColor() {
        return subTitleColor;
    }

    public void setSubTitleColor(String subTitleColor) {
        this.subTitleColor = subTitleColor;
    }

    public String getTagColor() {
        return tagColor;
    }

    public void setTagColor(String tagColor) {
        this.tagColor = tagColor;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }
}

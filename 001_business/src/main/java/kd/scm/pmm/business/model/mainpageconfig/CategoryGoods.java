/*
 * Holds an id, one Category and the list of Goods under it. The list is stored by reference and
 * not copied, and it reads as null until set.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.util.List;

/**
 * Goods grouped under one category.
 */
public class CategoryGoods {
    private String id;
    private List<Goods> goodsList;
    private Category category;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Goods> getGoodsList() {
        return goodsList;
    }

    public void setGoodsList(List<Goods> goodsList) {
        this.goodsList = goodsList;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }
}

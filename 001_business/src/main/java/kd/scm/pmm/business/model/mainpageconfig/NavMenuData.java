/*
 * A tree node for the navigation menu. Besides the category's id, number, long number, name, level
 * and source, it keeps a parent id and a list of child nodes, and that list gives the nesting.
 * compareTo looks only at sort, so sorting a list of siblings orders them by that field.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.util.List;

/**
 * Navigation menu node built from a category entry; ordered by sort ascending.
 */
public class NavMenuData implements Comparable<NavMenuData> {
    private String number;
    private int level;
    private String longNumber;
    private int sort;
    private String name;
    private String id;
    private String source;
    private String parentid;
    /**
     * Nothing here creates this list, so it stays null until setChildren is called.
     */
    private List<NavMenuData> children;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public List<NavMenuData> getChildren() {
        return children;
    }

    public void setChildren(List<NavMenuData> children) {
        this.children = children;
    }

    @Override
    public int compareTo(NavMenuData o) {
        // Integer.compare cannot overflow the way subtracting two sort values could, for example
        // with values near Integer.MIN_VALUE and Integer.MAX_VALUE. Two nodes with the same sort
        // compare as 0, so a stable sort such as List.sort keeps their incoming order.
        return Integer.compare(this.sort, o.sort);
    }
}

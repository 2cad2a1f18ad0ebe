/*
 * Describes one category as carried into page data: its id, number, long number, name and source,
 * plus a numeric level. The values are stored as given. Level is a primitive int, so an unset
 * level reads as 0, while every string field reads as null until set.
 */
package kd.scm.pmm.business.model.mainpageconfig;

public class Category {
    private String id;
    private int level;
    private String longNumber;
    private String name;
    private String number;
    private String source;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}

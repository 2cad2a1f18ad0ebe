/* Replacement of the maker's mall status enum (kd.scm.malcore). */
package kd.scm.malcore.enums;

public enum MallStatusEnum {
    UNSOLD("A"), SOLD("B"), SOLDOUT("C");

    private final String val;

    MallStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}

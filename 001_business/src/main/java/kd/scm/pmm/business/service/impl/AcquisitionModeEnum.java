/*
 * Each constant's string, not its ordinal, is what matches the stored value, so reordering the
 * constants does not break stored schemes.
 */
package kd.scm.pmm.business.service.impl;

/**
 * 商品获取方式：商品获取方案的 acquisition_mode 字段所存的值。
 */
public enum AcquisitionModeEnum {
    PLUGIN("1"), CATEGORYS("2"), SUPPLIER("3"), SALES("4"), CUSTOM_FILTER("5"), CUSTOM_SELECT("6");

    private final String val;

    private AcquisitionModeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return this.val;
    }
}

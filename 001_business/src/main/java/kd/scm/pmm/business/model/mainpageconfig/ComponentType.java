/*
 * Maps each component kind to a fixed string value and looks a kind up again from that string.
 */
package kd.scm.pmm.business.model.mainpageconfig;

public enum ComponentType {
    MODULE_TITLE("moduleTitle"), GOODS_LIST_THREE("GoodsListThree"), GOODS_LIST_TWO("GoodsListTwo"), GOODS_LIST_FOUR("GoodsListFour"), GOODS_LIST_ONE("GoodsListOne"),GOODS_LIST_FIVE("GoodsListFive");
    private final String val;

    private ComponentType(String val) {
        this.val = val;
    }

    public String getVal() {
        return this.val;
    }

    /**
     * Scans values() with an exact, case-sensitive compare, so "GoodsListThree" matches but
     * "goodsListThree" yields null; a null argument throws NullPointerException.
     */
    public static ComponentType formVal(String val) {
        for (ComponentType type : values()) {
            if (val.equals(type.getVal())) {
                return type;
            }
        }
        return null;
    }
}

package kd.scm.pmm.business.model.product;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Goods documents keyed by goods id, in the order obtained; the map is never null.
 */
public class ProductObtainResult {
    private Map<Long, Map<String, Object>> goodsObjMap = new LinkedHashMap<>();
    private int size;
    /**
     * Set only when every goods comes from one platform.
     */
    private String platform;

    public Map<Long, Map<String, Object>> getGoodsObjMap() {
        return goodsObjMap;
    }

    public void setGoodsObjMap(Map<Long, Map<String, Object>> goodsObjMap) {
        this.goodsObjMap = goodsObjMap;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}

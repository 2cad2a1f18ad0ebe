/*
 * Contract for a service that saves pairs of ids given as a map and, given one category id,
 * returns lists of matching ids grouped by key.
 */
package kd.scm.pmm.service;

import java.util.List;
import java.util.Map;

public interface IPmmMatMappingService {

    /**
     * 保存电商商品和BOS商品的映射关系,返回值key-货品id，value-商品id
     * 
     * @param prodMappingMaterial
     *            <货品id,商品id>
     */
    Map<Long, Long> syncProdMaterialMapping(Map<Long, Long> prodMappingMaterial);

    /**
     * 根据电商商品类目映射查询商品id结果集
     */
    Map<Long, List<Long>> getMaterialIdsByGoodsCategoryMapping(Long goodsCategoryId);
}

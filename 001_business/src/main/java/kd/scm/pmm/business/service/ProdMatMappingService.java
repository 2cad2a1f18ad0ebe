/*
 * Declares lookups and saves of product-to-material mappings, passed as sets of ProdMatMapping,
 * plus material ids grouped by a goods category mapping.
 */
package kd.scm.pmm.business.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scm.pmm.business.model.product.ProdMatMapping;

/**
 * 商品物料映射服务
 */
public interface ProdMatMappingService {

    Set<ProdMatMapping> queryProdsByMatId(Set<Long> productIds);

    void saveProdMatMapping(Set<ProdMatMapping> prodMatMappings);

    Map<Long, Long> saveProdMatMappingWithRes(Set<ProdMatMapping> prodMatMappings);

    Map<Long, List<Long>> getMaterialIdsByGoodsCategoryMapping(Long goodsCategoryId);
}

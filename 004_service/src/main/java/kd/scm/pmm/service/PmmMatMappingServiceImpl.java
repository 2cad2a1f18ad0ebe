/*
 * Delegates to the business ProdMatMappingService. A map of goods ids to material ids becomes a
 * set of ProdMatMapping values, that set is saved, and the save's own result map is returned
 * unchanged. The category lookup is passed straight through.
 */
package kd.scm.pmm.service;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scm.pmm.business.model.product.ProdMatMapping;
import kd.scm.pmm.business.service.ProdMatMappingService;
import kd.scm.pmm.business.service.impl.ProdMatMappingServiceImpl;

/**
 * 电商商品与物料映射服务，由 ServiceFactory 按 IPmmMatMappingService 提供。
 */
public class PmmMatMappingServiceImpl implements IPmmMatMappingService {

    private final ProdMatMappingService prodMatMappingService = new ProdMatMappingServiceImpl();

    @Override
    public Map<Long, Long> syncProdMaterialMapping(Map<Long, Long> prodMappingMaterial) {
        Set<ProdMatMapping> prodMatMappings = new HashSet<>(prodMappingMaterial.size());
        // One ProdMatMapping per map entry, with the goods id first and the material id second.
        prodMappingMaterial.forEach((goodsId, materialId) -> prodMatMappings.add(new ProdMatMapping(goodsId, materialId)));
        return prodMatMappingService.saveProdMatMappingWithRes(prodMatMappings);
    }

    @Override
    public Map<Long, List<Long>> getMaterialIdsByGoodsCategoryMapping(Long goodsCategoryId) {
        return prodMatMappingService.getMaterialIdsByGoodsCategoryMapping(goodsCategoryId);
    }
}

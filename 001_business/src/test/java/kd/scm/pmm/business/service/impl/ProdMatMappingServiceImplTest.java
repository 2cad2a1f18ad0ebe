/*
 * Checks the product-material mapping service against the data MallData.load sets up before each
 * test: saving a set of goods-material pairs, reading them back, and finding the materials reached
 * through a goods category's mapping.
 */
package kd.scm.pmm.business.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pmm.business.MallData;
import kd.scm.pmm.business.model.product.ProdMatMapping;

class ProdMatMappingServiceImplTest {

    private final ProdMatMappingServiceImpl service = new ProdMatMappingServiceImpl();

    @BeforeEach
    void load() {
        MallData.load();
    }

    @Test
    void saveUpdatesStoredMappingsAndCreatesTheRest() {
        // Goods 1001 already has stored mapping 501, which is moved to material 7002. Goods 1002
        // has no mapping, so a new mapping row has to be created for it.
        Map<Long, Long> saved = service.saveProdMatMappingWithRes(new HashSet<>(Arrays.asList(
                new ProdMatMapping(1001L, 7002L), new ProdMatMapping(1002L, 7001L))));

        assertEquals(501L, saved.get(1001L));
        assertEquals(7002L, BusinessDataServiceHelper.loadSingle(501L, "pmm_prodmatmapping").getLong("material.id"));
        DynamicObject created = BusinessDataServiceHelper.loadSingle(saved.get(1002L), "pmm_prodmatmapping");
        assertEquals(1002L, created.getLong("goods.id"));
        assertEquals(7001L, created.getLong("material_id"));
        assertEquals(7L, created.getLong("creator_id"));
        // Goods 1003 has no mapping, so the query over three ids returns exactly the two pairs
        // just saved.
        assertEquals(new HashSet<>(Arrays.asList(new ProdMatMapping(1001L, 7002L), new ProdMatMapping(1002L, 7001L))),
                service.queryProdsByMatId(new HashSet<>(Arrays.asList(1001L, 1002L, 1003L))));
        // An empty set saves nothing and yields an empty id map.
        assertTrue(service.saveProdMatMappingWithRes(Collections.emptySet()).isEmpty());
    }

    @Test
    void materialsOfAMappedCategoryComeFromItsGroupInTheMaterialStandard() {
        assertEquals(Collections.singletonMap(103L, Arrays.asList(7001L, 7002L)), service.getMaterialIdsByGoodsCategoryMapping(103L));
        // Category 104 has no mapping, so no materials come back.
        assertTrue(service.getMaterialIdsByGoodsCategoryMapping(104L).isEmpty());
    }
}

/*
 * Checks that ServiceFactory refuses an unknown service name and finds the material mapping
 * service by its interface. It then runs that service on records put directly into the Store.
 */
package kd.scm.pmm.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pmm.service.IPmmMatMappingService;
import standin.Store;

class ServiceFactoryTest {

    @Test
    void unknownServiceNameIsRefused() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
        assertEquals("NoSuchService对应的服务实现未找到", e.getMessage());
    }

    @Test
    void matMappingServiceIsFoundAndSyncsMappings() {
        // Goods 1001, a mapping of category 103 to material group 801, and material 7001 in group
        // 801 make up the chain that the last assertion follows.
        Store.reset();
        Store.put("pmm_prodmanage", JSON.parseObject("{'id': 1001, 'number': 'G1001'}"));
        Store.put("pmm_categorymatmapping", JSON.parseObject("{'id': 601, 'goodscategory': 103, 'materialgroup': 801}"));
        Store.put("bd_materialgroupdetail", JSON.parseObject("{'id': 701, 'material': 7001, 'group': 801, 'standard': 1}"));
        IPmmMatMappingService service = ServiceFactory.getService(IPmmMatMappingService.class);

        Map<Long, Long> mappingIds = service.syncProdMaterialMapping(Collections.singletonMap(1001L, 7001L));

        // For goods 1001, the returned map holds the id of a new pmm_prodmatmapping record that
        // points at material 7001.
        assertEquals(7001L, BusinessDataServiceHelper.loadSingle(mappingIds.get(1001L), "pmm_prodmatmapping").getLong("material_id"));
        assertEquals(Collections.singletonMap(103L, Collections.singletonList(7001L)), service.getMaterialIdsByGoodsCategoryMapping(103L));
    }
}

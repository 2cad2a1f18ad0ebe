/*
 * Runs audit, delete and take-down on goods records loaded fresh from ops.json before each test,
 * and checks what each operation leaves in storage. Operations go through OpData.op. Results are
 * read back with OpData.stored or a query, so each assertion sees the stored state rather than the
 * objects passed in.
 */
package kd.scm.pmm.opplugin;

import static kd.scm.pmm.opplugin.OpData.op;
import static kd.scm.pmm.opplugin.OpData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class GoodsOpsTest {

    @BeforeEach
    void load() {
        OpData.load("/ops.json");
    }

    /**
     * Returns the first error or validation message of the run; List.get(0) throws when the
     * operation reported none, which fails the test.
     */
    private String message(String entity, String operation, Object... ids) {
        return op(entity, operation, ids).getAllErrorOrValidateInfo().get(0).getMessage();
    }

    @Test
    void auditSavesTheMappingAndWritesTheGoodsToItsPools() {
        // Both goods are audited in one call; the mapping to material 7001 is then found by goods
        // and material.
        assertTrue(op("pmm_prodmanage", "audit", 1001L, 1002L).isSuccess());

        DynamicObject mapping = QueryServiceHelper.queryOne("pmm_prodmatmapping", "id",
                new QFilter("goods", "=", 1001L).and("material", "=", 7001L).toArray());
        DynamicObject goods = stored("pmm_prodmanage", 1001L);
        // the audit's own write keeps what the mapping save stored on the goods meanwhile
        assertEquals(mapping.getLong("id"), goods.getLong("prodmatmapping_id"));
        // After audit the goods is marked mapped (status 1) with a goods-level mapping type and
        // has status C, and each goods owns its pool row.
        assertEquals("1", goods.getString("prodmatmappingstatus"));
        assertEquals("prod", goods.getString("prodmatmappingtype"));
        assertEquals("C", goods.getString("status"));
        assertEquals(1001L, stored("pmm_prodpool", 401L).getLong("goods_id"));
        assertEquals(1002L, stored("pmm_prodpool", 402L).getLong("goods_id"));
    }

    @Test
    void deleteIsRefusedWhileTheGoodsIsUsedElseTakesItsPools() {
        // A goods with mall orders, one with inventory adjustments and one linked to a listing
        // request are each refused with their own message.
        assertEquals("商品G1005\n有关联商城订单，不允许删除", message("pmm_prodmanage", "delete", 1005L, 1006L));
        assertEquals("商品G1013\n有关联库存调整，不允许删除", message("pmm_prodmanage", "delete", 1013L));
        assertEquals("商品1014\n已关联上架申请单，不允许删除。", message("pmm_prodmanage", "delete", 1014L));
        // Goods 1006 went in the same call as the refused 1005 and is still stored, so one refusal
        // blocks the whole batch.
        assertNotNull(stored("pmm_prodmanage", 1006L));

        // Deleted alone, 1006 goes and takes its pool row 405 with it.
        assertTrue(op("pmm_prodmanage", "delete", 1006L).isSuccess());
        assertNull(stored("pmm_prodmanage", 1006L));
        assertNull(stored("pmm_prodpool", 405L));
    }

    @Test
    void takeDownSellsOutGoodsWithARowWithoutProtocol() {
        assertTrue(op("pmm_prodmanage", "download", 1007L, 1008L).isSuccess());
        // The two goods taken down together end in different mall statuses, C and B.
        assertEquals("C", stored("pmm_prodmanage", 1007L).getString("mallstatus"));
        assertEquals("B", stored("pmm_prodmanage", 1008L).getString("mallstatus"));
    }
}

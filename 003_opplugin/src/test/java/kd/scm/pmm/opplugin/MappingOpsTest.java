/*
 * Saves and deletes goods-material mappings from mapping-ops.json and checks how each goods is
 * re-pointed and which sold pools are republished. A goods mapping takes precedence over its
 * category's mapping. When a goods mapping goes away, the goods falls back to its category's
 * mapping, or is left unmapped if there is none. Republished pools are read from the soldpublish
 * operations Store logs, in log order.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Store;

/** Mapping save and delete re-map products and republish their sold pools. */
class MappingOpsTest {
    private static final String MAPPING = "pmm_prodmatmapping";

    @BeforeEach
    void load() {
        OpData.load("/mapping-ops.json");
    }

    private static OperationResult save(DynamicObject... mappings) {
        return OperationServiceHelper.executeOperate("save", MAPPING, mappings, OperateOption.create());
    }

    private static DynamicObject mapping(long id, String target, long targetId, long material) {
        // Id 0 builds a new mapping, and any other id loads the stored one so the test can edit it
        // before saving.
        DynamicObject mapping = id == 0L ? BusinessDataServiceHelper.newDynamicObject(MAPPING) : OpData.stored(MAPPING, id);
        mapping.set(target, targetId);
        mapping.set("material", material);
        return mapping;
    }

    /** The product's mapping, its type and its material. */
    private static String prod(long id) {
        DynamicObject prod = OpData.stored("pmm_prodmanage", id);
        // Prints mapping id, mapping type and material; an unmapped goods shows null with an empty
        // type, as in null  7002.
        return prod.get("prodmatmapping_id") + " " + prod.getString("prodmatmappingtype") + " " + prod.get("materiel_id");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> republished() {
        List<Object> pools = new ArrayList<>();
        // Only soldpublish entries are kept and their id lists are joined, so the result is every
        // pool republished during the test.
        for (Map<String, Object> op : Store.operations()) {
            if ("soldpublish".equals(op.get("operation"))) {
                pools.addAll((List<Object>) op.get("ids"));
            }
        }
        return pools;
    }

    @Test
    void saveRemapsProductsByGoodsOrCategoryAndRepublishesSoldPools() {
        DynamicObject added = mapping(0L, "goods", 1003L, 7001L);
        // The changed category mapping and a new goods mapping are saved in one call.
        assertTrue(save(mapping(551L, "category", 201L, 7003L), added).isSuccess());

        assertEquals(added.getPkValue() + " prod 7001", prod(1003));
        assertEquals("551 category 7001", prod(1001));
        // Goods 1002 keeps its own goods mapping 552 although its category's mapping changed.
        assertEquals("552 prod 7002", prod(1002));
        assertEquals("[401, 403]", republished().toString());
    }

    @Test
    void aMappingSavedWithItsOwnMaterialRepublishesNothing() {
        // Both mappings keep the materials they already had, so no pool is republished.
        assertTrue(save(mapping(551L, "category", 201L, 7001L), mapping(552L, "goods", 1002L, 7002L)).isSuccess());

        assertEquals("[]", republished().toString());
    }

    @Test
    void aMappingThatDropsItsGoodsLeavesTheProductOnItsCategoryMapping() {
        DynamicObject moved = mapping(552L, "category", 202L, 7002L);
        // Clearing goods turns 552 into a category mapping of category 202.
        moved.set("goods", null);
        assertTrue(save(moved).isSuccess());

        // Goods 1002 falls back to category mapping 551, goods 1003 now follows 552 through its
        // category with no material, and 1004 keeps goods mapping 553.
        assertEquals("551 category 7002", prod(1002));
        assertEquals("552 category null", prod(1003));
        assertEquals("553 prod 7002", prod(1004));
        assertEquals("[402]", republished().toString());
    }

    @Test
    void aMappingMovedToOtherGoodsOrAnotherCategoryLeavesTheOldOnesUnmappedWhenTheirCategoryHasNone() {
        assertTrue(save(mapping(553L, "goods", 1003L, 7002L)).isSuccess());

        // Moving 553 to goods 1003 leaves 1004 unmapped but still holding material 7002, so
        // unmapping does not clear the material.
        assertEquals("553 prod 7002", prod(1003));
        assertEquals("null  7002", prod(1004));
        assertEquals("[403, 404]", republished().toString());

        assertTrue(save(mapping(551L, "category", 202L, 7001L)).isSuccess());
        // Moving 551 to category 202 leaves goods 1001 unmapped, as its category keeps no other
        // mapping.
        assertEquals("null  7001", prod(1001));
    }

    @Test
    void deleteLeavesProductsOnTheirCategoryMappingOrUnmapped() {
        assertTrue(OpData.op(MAPPING, "delete", 552L, 553L).isSuccess());

        // After 552 and 553 are deleted, goods 1002 falls back to 551, while 1004 has nothing to
        // fall back to and its mapping status becomes 0.
        assertEquals("551 category 7002", prod(1002));
        assertEquals("null  7002", prod(1004));
        assertEquals("0", OpData.stored("pmm_prodmanage", 1004L).getString("prodmatmappingstatus"));
        assertNull(OpData.stored(MAPPING, 552L));
        assertEquals("[402, 404]", republished().toString());
    }

    @Test
    void deletingTheCategoryMappingTooLeavesNothingToFallBackTo() {
        assertTrue(OpData.op(MAPPING, "delete", 551L, 552L).isSuccess());

        // With category mapping 551 deleted as well, neither goods has a mapping left.
        assertEquals("null  7001", prod(1001));
        assertEquals("null  7002", prod(1002));
    }
}

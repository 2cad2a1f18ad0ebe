/*
 * Drives the goods-material mapping import and the goods attribute import through Imports.run.
 * That call takes the entity, rows parsed from lenient JSON and the import type, and returns a map
 * with the saved ids under saved and the per-row refusals under logs. Each test loads
 * import-ops.json afresh, so rows can refer to goods, categories, materials and attribute classes
 * by the numbers that file holds. A refused row only adds a log, and the other rows of the same
 * run can still be saved.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Imports;

/** The mapping and attribute imports, through their import plug-ins and the save operation. */
class ImportOpsTest {
    @BeforeEach
    void load() {
        OpData.load("/import-ops.json");
    }

    /**
     * The rows text uses unquoted keys and single quotes, which fastjson parses leniently into one
     * JSONObject per row.
     */
    private static Map<String, Object> run(String entity, String importType, String rows) {
        return Imports.run(entity, JSON.parseArray(rows, JSONObject.class), importType);
    }

    @SuppressWarnings("unchecked")
    private static List<String> logs(Map<String, Object> result) {
        // Each log becomes its 1-based row number, a space and its message, so a whole run
        // compares as one list string.
        List<String> logs = new ArrayList<>();
        for (Map<String, Object> log : (List<Map<String, Object>>) result.get("logs")) {
            logs.add(log.get("row") + " " + log.get("message"));
        }
        return logs;
    }

    @Test
    void mappingImportSavesItsRowsThroughTheSaveOperation() {
        Map<String, Object> result = run("pmm_prodmatmapping", "new",
                "[{goods: {number: 'G7'}, material: {number: 'M1'}}, {category: {number: 'C3'}, material: {number: 'M2'}}]");

        // Both rows, one mapping a goods and one a category, are saved with no log, and goods G7
        // (id 1007) now carries a goods-level mapping to material 7001.
        assertEquals(2, ((List<?>) result.get("saved")).size());
        assertEquals("[]", logs(result).toString());
        DynamicObject prod = OpData.stored("pmm_prodmanage", 1007L);
        assertEquals("prod", prod.getString("prodmatmappingtype"));
        assertEquals(7001L, prod.get("materiel_id"));
    }

    @Test
    void mappingImportRefusesRowsWithTwoTargetsRepeatsExistingMappingsAndMaterialsOfAnotherGroup() {
        Map<String, Object> result = run("pmm_prodmatmapping", "new", "["
                + "{goods: {number: 'G6'}, category: {number: 'C3'}, material: {number: 'M1'}},"
                + "{category: {number: 'C1'}, material: {number: 'M1'}}, {category: {number: 'C1'}, material: {number: 'M2'}},"
                + "{goods: {number: 'G1'}, material: {number: 'M2'}},"
                + "{category: {number: 'C2'}, material: {number: 'M3'}}, {goods: {number: 'G7'}, material: {number: 'M3'}}]");

        // Row 1 names both a goods and a category. Rows 2 and 3 map category C1 twice, so both are
        // refused. Row 4 repeats a mapping G1 already has. Rows 5 and 6 pick material M3, which
        // lies outside the material group mapped for category C2 and for G7's category.
        assertEquals("[1 引入失败：只能填写“商品”，“商品分类”，“采购类型”中的一个，请重新填写。, "
                + "2 引入失败：商品分类.分类编码编码[C1]存在多条数据重复关联，请调整一个商品分类只能关联一个物料。, "
                + "3 引入失败：商品分类.分类编码编码[C1]存在多条数据重复关联，请调整一个商品分类只能关联一个物料。, "
                + "4 引入失败：商品.商品编码[G1]已存在对应表。, "
                + "5 商品分类.分类编码[C2]已映射物料分类，ERP物料不属于对应分类，请修改。, "
                + "6 商品.商品编码[G7]所属商品分类已映射物料分类，ERP物料不属于对应分类，请修改。]", logs(result).toString());
        assertNull(result.get("save"));
    }

    @Test
    void mappingImportRefusesARowWithoutMaterialWhoseCategoryHasAMaterialGroup() {
        Map<String, Object> result = run("pmm_prodmatmapping", "new", "[{category: {number: 'C2'}}, {goods: {number: 'G6'}, material: {number: 'M2'}}]");

        // A row without material is still checked against its category's material group and
        // refused, while the next row is saved.
        assertEquals("[1 商品分类.分类编码[C2]已映射物料分类，ERP物料不属于对应分类，请修改。]", logs(result).toString());
        assertEquals(1, ((List<?>) result.get("saved")).size());
    }

    @Test
    void attributeImportRefusesARowWithAnUnknownClassOrNoGoodsClass() {
        Map<String, Object> result = run("pmm_prodattribute", "new",
                "[{group: {number: 'GC1'}, prodattributename: {number: 'AC9'}}, {prodattributename: {number: 'AC2'}}]");

        // Row 1 names an attribute class that does not exist, and row 2 has no goods class.
        assertEquals("[1 属性分类不存在, 2 商品分类不能为空]", logs(result).toString());
        assertNull(result.get("save"));
    }

    @Test
    void attributeImportNamesTheRowFromItsClassWithTheDefaultCreateOrg() {
        Map<String, Object> result = run("pmm_prodattribute", "new",
                "[{number: 'PA2', group: {number: 'GC1'}, prodattributename: {number: 'AC2'}}]");

        DynamicObject saved = OpData.stored("pmm_prodattribute", (Long) ((List<?>) result.get("saved")).get(0));
        // The name is taken from attribute class AC2, the create org falls back to 100, and the
        // group is GC1's id 41.
        assertEquals("Size", saved.getString("name"));
        assertEquals(100L, saved.get("createorg_id"));
        assertEquals(41L, saved.get("group_id"));
    }

    @Test
    void attributeImportRefusesANameTheGoodsClassHolds() {
        Map<String, Object> result = run("pmm_prodattribute", "override", "["
                + "{group: {number: 'GC1'}, prodattributename: {number: 'AC1'}},"
                + "{group: {number: 'GC2'}, prodattributename: {number: 'AC1'}}]");

        // In override mode the GC1 row repeats a name that goods class already holds and is
        // refused. The GC2 row is saved with group 42, name Colour and no create org.
        assertEquals("[1 同一商品分类下属性名称存在重复]", logs(result).toString());
        DynamicObject saved = OpData.stored("pmm_prodattribute", (Long) ((List<?>) result.get("saved")).get(0));
        assertEquals(42L, saved.get("group_id"));
        assertEquals("Colour", saved.getString("name"));
        assertNull(saved.get("createorg_id"));
    }
}

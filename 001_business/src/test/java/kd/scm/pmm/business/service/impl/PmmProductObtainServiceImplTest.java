/*
 * Exercises the product obtain service, taken from PmmBusinessServiceFactory, against the schemes
 * in the mall test data, covering categories, sales ranking, custom filter, sort within category,
 * supplier, custom select and plug-in schemes. Some tests change a scheme, save it and build a new
 * PmmProdObtain, because the scheme is read only in that constructor. Most results are compared as
 * the printed key set of the goods map, so both the goods and their order are checked.
 */
package kd.scm.pmm.business.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.pmm.business.MallData;
import kd.scm.pmm.business.model.product.PmmProdObtain;
import kd.scm.pmm.business.model.product.PmmProdObtainPlugin;
import kd.scm.pmm.business.model.product.ProductObtainResult;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;
import kd.scm.pmm.business.service.PmmProductObtainService;

class PmmProductObtainServiceImplTest {

    /** A customer's plug-in, as scheme 58 names it. */
    public static class FixedPlugin implements PmmProdObtainPlugin {
        @Override
        public ProductObtainResult obtain(PmmProdObtain pmmProdObtain) {
            ProductObtainResult result = new ProductObtainResult();
            Map<String, Object> goods = new HashMap<>();
            goods.put("goodsid", 42L);
            // The map key is the goods id, which is what the obtain helper prints, so this plug-in
            // gives "[42]".
            result.getGoodsObjMap().put(42L, goods);
            return result;
        }
    }

    /**
     * JUnit 5 creates a test instance per method by default, so the factory is asked for a new
     * service once per test.
     */
    private final PmmProductObtainService service = PmmBusinessServiceFactory.serviceOf(PmmProductObtainService.class);

    @BeforeEach
    void load() {
        MallData.load();
    }

    private String obtain(long schemeId) {
        // Prints the goods ids in map order, for example "[1003, 1005]".
        return service.obtain(new PmmProdObtain(schemeId)).getGoodsObjMap().keySet().toString();
    }

    @Test
    void categoriesSchemeGivesVisibleGoodsOnSaleOrderedByItsField() {
        ProductObtainResult result = service.obtain(new PmmProdObtain(51L));

        // The goods follow the scheme's order field rather than their ids, which is why 1002 comes
        // before 1001.
        assertEquals("[1002, 1007, 1001, 1003, 1004]", result.getGoodsObjMap().keySet().toString());
        assertEquals(5, result.getSize());
        // Platform 1 is reported because all five goods come from that one platform.
        assertEquals("1", result.getPlatform());
    }

    @Test
    void salesOrderPutsAuditedBestSellersFirst() {
        ProductObtainResult result = service.obtain(new PmmProdObtain(56L));

        // Goods with audited sales lead, 1003 with 6.0 sales, and the rest follow after them.
        assertEquals("[1003, 1005, 1001, 1002, 1004, 1007]", result.getGoodsObjMap().keySet().toString());
        assertEquals(6.0, result.getGoodsObjMap().get(1003L).get("sales"));
        // Scheme 54 gives only the two goods that have sales, 1003 and 1005.
        assertEquals("[1003, 1005]", obtain(54L));
        // supplier 12 has order lines in status A only: search order, no sales values
        ProductObtainResult unsold = service.obtain(new PmmProdObtain(59L));
        assertEquals("[1002, 1004]", unsold.getGoodsObjMap().keySet().toString());
        assertEquals(null, unsold.getGoodsObjMap().get(1002L).get("sales"));
        // a limit of zero or less means no limit, as for the search's page size
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(56L, "pmm_productobtain");
        // Both 0 and -1 are saved in turn, and each must give the same six goods as the unlimited
        // result.
        for (int unlimited : new int[] {0, -1}) {
            scheme.set("limit", unlimited);
            SaveServiceHelper.save(new DynamicObject[] {scheme});
            assertEquals("[1003, 1005, 1001, 1002, 1004, 1007]", obtain(56L));
        }
    }

    @Test
    void customFilterSchemeSearchesWithItsConditionsOnItsPlatform() {
        assertEquals("[1001, 1003, 1004]", obtain(55L));
        // Both fields come from the scheme's own filter rows, since emptying those rows below
        // leaves no filter fields at all.
        EsSearchParam param = service.getEsSearchParamByProdObtain(new PmmProdObtain(55L));
        assertEquals("source", param.getEsFilterFields().get(0).getField());
        assertEquals("price", param.getEsFilterFields().get(1).getField());

        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(55L, "pmm_productobtain");
        scheme.set("filtercondition", "{\"filterRow\":[]}");
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        assertTrue(service.getEsSearchParamByProdObtain(new PmmProdObtain(55L)).getEsFilterFields().isEmpty());
    }

    @Test
    void sortInCategoryAppliesOrderAndLimitWithinEachCategory() {
        ProductObtainResult result = service.obtain(new PmmProdObtain(57L));

        // Order and limit act within each category, and the two goods left, 1001 and 1004, give a
        // size of 2.
        assertEquals("[1001, 1004]", result.getGoodsObjMap().keySet().toString());
        assertEquals(2, result.getSize());
        EsSearchParam param = service.getEsSearchParamByProdObtain(new PmmProdObtain(57L));
        // The values hold one entry per configured category, here two.
        assertEquals(2, param.getEsFilterFields().get(0).getValues().length);
        assertEquals(2, param.getPageSize());
    }

    @Test
    void supplierAndCustomSelectSchemesGiveTheirGoods() {
        assertEquals("[1005, 1003]", obtain(52L));
        assertEquals("[1001, 1003]", obtain(53L));
        // An id with no scheme behind it gives an empty result rather than an error.
        assertEquals("[]", obtain(99L));
    }

    @Test
    void pluginSchemeHandsOverToItsPlugin() {
        // Scheme 58 names FixedPlugin, so that plug-in's single goods, 42, is the whole result.
        assertEquals("[42]", obtain(58L));

        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(58L, "pmm_productobtain");
        scheme.set("plugin", "no.such.Plugin");
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        // An unknown class name makes obtain fail with KDBizException, the type that getPlugin
        // throws.
        assertThrows(KDBizException.class, () -> obtain(58L));
    }
}

/*
 * Checks the stock-in bill's form plug-in through Forms. It covers a bill opened from the goods
 * ids in allProd, how qty (the change) and newqty (the resulting stock) follow each other from
 * currentqty, the goods selection list, and refusal on submit. rows renders each entry row as
 * goods, currentqty, qty and newqty.
 */
package kd.scm.pmm.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import standin.Forms;
import standin.Store;

class PmmInstockEditTest {
    @BeforeEach
    void load() {
        FormsData.load();
    }

    /**
     * allProd is a comma-separated list of goods ids, and each id gets one entry row.
     */
    private static Forms.View open(String allProd) {
        return Forms.open("pmm_instock", null, false, Collections.singletonMap("allProd", allProd));
    }

    private static String rows(Forms.View view) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getModel().getEntryEntity("entryentity").size(); i++) {
            rows.add(PmmProtocolCalEditTest.row(view, "entryentity", i, "goods", "currentqty", "qty", "newqty"));
        }
        return rows.toString();
    }

    @Test
    void newBillFromGoodsKeepsQtyAndNewQtyInStep() {
        Forms.View view = open("1001,1002");
        // Row 0 has 10 in stock, so qty −4 gives newqty 6. Row 1 has 5, so newqty 8 gives qty 3.
        view.set("qty", -4, 0);
        view.set("newqty", 8, 1);

        DynamicObject bill = view.getModel().getDataEntity();
        // Opening the bill from goods also fills the header with supplier 11, business partner 300
        // and organization 100.
        assertEquals("11 300 100", bill.getString("supplier") + " " + bill.getString("bizpartner") + " " + bill.getString("org"));
        assertEquals("[goods=1001 currentqty=10 qty=-4 newqty=6, goods=1002 currentqty=5 qty=3 newqty=8]", rows(view));
    }

    @Test
    void qtyTakingStockBelowZeroIsResetAndKeepsTheStock() {
        Forms.View view = open("1001");
        // 10 − 12 would leave −2 in stock, so qty falls back to 0 and newqty stays 10.
        view.set("qty", -12, 0);

        assertEquals("[goods=1001 currentqty=10 qty=0 newqty=10]", rows(view));
    }

    @Test
    void batchFillOfQtyRecomputesEveryRow() {
        Forms.View view = open("1001,1002");
        DynamicObject row = view.getModel().getEntryEntity("entryentity").get(1);
        // Values are written straight onto the rows. The single propertyChanged call that carries
        // two ChangeData items must then recompute newqty on both rows.
        view.getModel().getEntryEntity("entryentity").get(0).set("qty", -4);
        row.set("qty", 3);
        PmmInstockEdit plugin = new PmmInstockEdit();
        plugin.setView(view);
        plugin.propertyChanged(new PropertyChangedArgs(row.getDynamicObjectType().field("qty"), new ChangeData[] {
            new ChangeData(0, null, new BigDecimal(-4)), new ChangeData(1, null, new BigDecimal(3))}));

        assertEquals("[goods=1001 currentqty=10 qty=-4 newqty=6, goods=1002 currentqty=5 qty=3 newqty=8]", rows(view));
    }

    @Test
    void selectionListOffersTheSuppliersAuditedGoodsNotYetOnARow() {
        List<Object> offered = new ArrayList<>();
        for (DynamicObject goods : open("1001,1002").select("goods")) {
            offered.add(goods.getPkValue());
        }

        // Goods 1001 and 1002 are already on rows, so 1004 is the only goods offered.
        assertEquals("[1004]", offered.toString());
    }

    @Test
    void selectionListWaitsForASupplier() {
        Forms.View view = Forms.open("pmm_instock", null, false, Collections.emptyMap());

        // With no supplier, select returns null and the user is asked to enter one first.
        assertNull(view.select("goods"));
        assertEquals("[{confirm=请先录入“供应商”，再录入商品明细 [OK]}]", view.shown.toString());
    }

    @Test
    void submitIsRefusedForUnknownGoods() {
        Forms.View view = open("1001,1003");

        // Goods 1003 is not found, so submit stops with a message and stores no stock-in bill.
        assertNull(view.press("submit"));
        assertEquals("[{message=未发现相关商品数据}]", view.shown.toString());
        assertEquals(0, Store.loadAll("pmm_instock").size());
    }
}

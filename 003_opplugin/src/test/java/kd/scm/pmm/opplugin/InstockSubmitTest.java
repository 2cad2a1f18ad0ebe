/*
 * Submits stock-in bills from instock-submit.json and checks that each bill ends audited and that
 * the goods' inventory rows hold the expected quantities. The inventory helper flattens every row
 * of a goods into one string, so a missing or extra row changes the compared text.
 */
package kd.scm.pmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Store;

/** A stock-in submit audits the bill and adds its quantities to the supplier's inventory. */
class InstockSubmitTest {
    @BeforeEach
    void load() {
        OpData.load("/instock-submit.json");
    }

    /** The goods' inventory rows: qty, availableqty, goods class, unit, bizpartner. */
    private static String inventory(long goods) {
        StringBuilder rows = new StringBuilder();
        for (DynamicObject row : BusinessDataServiceHelper.load("pmm_inventory", "*", new QFilter("goods", "=", goods).toArray())) {
            rows.append(row.getBigDecimal("qty")).append(' ').append(row.getBigDecimal("availableqty")).append(' ')
                    .append(row.get("goodsclass_id")).append(' ').append(row.get("unit_id")).append(' ').append(row.get("bizpartner_id")).append(';');
        }
        return rows.toString();
    }

    @Test
    void submitAuditsTheBillAndAddsToItsInventoryRow() {
        // Submit leaves the bill in status C, and the first logged operation is an audit.
        assertTrue(OpData.op("pmm_instock", "submit", 711L).isSuccess());

        assertEquals("C", OpData.stored("pmm_instock", 711L).getString("billstatus"));
        assertEquals("audit", Store.operations().get(0).get("operation"));
        // Goods 1001 has a single row whose qty and available qty read 15 and 12.
        assertEquals("15 12 201 51 21;", inventory(1001L));
    }

    @Test
    void goodsWithoutInventoryGetARow() {
        assertTrue(OpData.op("pmm_instock", "submit", 712L).isSuccess());
        // A goods with no inventory row gets exactly one, with qty and available qty both 4.
        assertEquals("4 4 202 51 21;", inventory(1002L));
    }
}

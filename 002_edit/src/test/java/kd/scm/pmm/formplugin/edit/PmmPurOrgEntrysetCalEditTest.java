/*
 * Checks the purchase-org entry form of record 600. A material fills and locks the row, the tax
 * price recomputes it, and a refused discount-type change is rolled back.
 */
package kd.scm.pmm.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.Forms;

class PmmPurOrgEntrysetCalEditTest {
    @Test
    void materialFillsAndLocksTheRowAndTaxPriceRecomputesIt() {
        FormsData.load();
        Forms.View view = FormsData.open("pmm_purorgentryset", 600L);

        view.set("material", 21, 0);
        view.set("taxrateid", 31, 0);
        // Tax rate id 31 gives 13%, so 113 over quantity 3 yields price 100.000000, tax amount
        // 339.00, tax 39.00 and amount 300.00.
        view.set("taxprice", 113, 0);

        assertEquals("materialname=Pen unit=1 taxrate=13 price=100.000000 taxamount=339.00 tax=39.00 amount=300.00",
                PmmProtocolCalEditTest.row(view, "entryentity", 0, "materialname", "unit", "taxrate", "price",
                        "taxamount", "tax", "amount"));
        assertEquals("{materialgroup[0]=false, materialname[0]=false}", view.enabled.toString());
    }

    @Test
    void discountTypeChangeRefusedByTheRateIsRolledBack() {
        FormsData.load();
        Forms.View view = FormsData.open("pmm_purorgentryset", 600L);

        view.set("taxprice", 200, 0);
        view.set("discounttype", "B", 0);
        view.set("dctrate", 150, 0);
        // A unit discount of 150 is accepted under type B (450.00 for 3 units) but is out of range
        // as a rate, so the switch to A is refused and B stays.
        view.set("discounttype", "A", 0);

        assertEquals("[{errorNotification=折扣方式为单位折扣率(%)时，单位折扣(率)值范围[0,100]。}]", view.shown.toString());
        assertEquals("discounttype=B dctrate=150 dctamount=450.00",
                PmmProtocolCalEditTest.row(view, "entryentity", 0, "discounttype", "dctrate", "dctamount"));
    }
}

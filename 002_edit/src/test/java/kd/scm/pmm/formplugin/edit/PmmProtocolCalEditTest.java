/*
 * Checks the amounts in entryentity1 of protocol 500 after edits made through Forms. Row 0 starts
 * at quantity 2, a 13% tax rate and tax price 50, as the figures below bear out. row is shared
 * with the other form tests.
 */
package kd.scm.pmm.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Forms;

class PmmProtocolCalEditTest {
    private Forms.View view;

    @BeforeEach
    void open() {
        FormsData.load();
        view = FormsData.open("pmm_protocol", 500L);
    }

    /** The row's values for keys, as "key=value ...". */
    static String row(Forms.View view, String entry, int row, String... keys) {
        DynamicObject values = view.getModel().getEntryEntity(entry).get(row);
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            text.append(text.length() == 0 ? "" : " ").append(key).append('=').append(values.getString(key));
        }
        return text.toString();
    }

    private String amounts(int row) {
        return row(view, "entryentity1", row, "price", "dctamount", "taxamount", "tax", "amount");
    }

    @Test
    void taxPriceChangeRecomputesPriceTaxAndAmounts() {
        // At 13%, price is 113×100/113 = 100.000000, tax amount is 113×2 = 226.00, tax is
        // 226×13/113 = 26.00 and amount is 200.00.
        view.set("taxprice", 113, 0);

        assertEquals("price=100.000000 dctamount=0.00 taxamount=226.00 tax=26.00 amount=200.00", amounts(0));
    }

    @Test
    void taxPriceChangeOfADiscountedRowTakesTheNewDiscount() {
        view.set("taxrate", 9, 0);
        view.set("discounttype", "A", 0);
        view.set("dctrate", 20, 0);
        view.set("taxprice", 54.5, 0);
        // Only the last tax price counts. Price is 76.3×100/109 = 70.000000, the discount is
        // 76.3×2×20% = 30.52, the tax amount is 152.60 − 30.52 = 122.08, tax is 122.08×9/109 =
        // 10.08 and amount is 112.00.
        view.set("taxprice", 76.3, 0);

        assertEquals("price=70.000000 dctamount=30.52 taxamount=122.08 tax=10.08 amount=112.00", amounts(0));
    }

    @Test
    void discountRateTakesItsPercentOfTheTaxAmount() {
        view.set("discounttype", "A", 0);
        // 10% of 50×2 is 10.00 off, and tax is 90×13/113 = 10.35. Price stays null because no tax
        // price was changed.
        view.set("dctrate", 10, 0);

        assertEquals("price=null dctamount=10.00 taxamount=90.00 tax=10.35 amount=79.65", amounts(0));
    }

    @Test
    void unitDiscountIsTakenPerUnit() {
        view.set("discounttype", "B", 0);
        // 5 per unit over 2 units gives the same 10.00 discount.
        view.set("dctrate", 5, 0);

        assertEquals("price=null dctamount=10.00 taxamount=90.00 tax=10.35 amount=79.65", amounts(0));
    }

    @Test
    void discountRateAboveHundredIsRefusedAndRolledBack() {
        view.set("discounttype", "A", 0);
        view.set("dctrate", 10, 0);
        // 150% is outside [0,100], so an error is shown and the rate returns to 10 together with
        // its discount.
        view.set("dctrate", 150, 0);

        assertEquals("{errorNotification=折扣方式为单位折扣率(%)时，单位折扣(率)值范围[0,100]。}", view.shown.get(0).toString());
        assertEquals("dctrate=10 dctamount=10.00", row(view, "entryentity1", 0, "dctrate", "dctamount"));
    }

    @Test
    void unitDiscountAboveTheTaxPriceIsRefusedAndRolledBack() {
        view.set("discounttype", "B", 0);
        // 60 per unit is more than the tax price of 50, so the rate returns to 0.
        view.set("dctrate", 60, 0);

        assertEquals("{errorNotification=折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。}", view.shown.get(0).toString());
        assertEquals("dctrate=0 dctamount=0.00", row(view, "entryentity1", 0, "dctrate", "dctamount"));
    }

    @Test
    void importedRowIsRecomputedAndMayNotRepeatAProductName() {
        Map<String, Object> imported = new HashMap<>();
        imported.put("taxprice", 113);
        imported.put("qty", 1);
        imported.put("taxrateid", 31);
        // The imported row, with tax rate id 31 (13%) and one unit at 113, lands at index 2 and is
        // recomputed like a typed row.
        view.importRows("entryentity1", Collections.singletonList(imported));
        // Ink repeats the product name of the second row, so the name is refused and cleared.
        view.set("materialname", "Ink", 2);

        assertEquals("price=100.000000 dctamount=0.00 taxamount=113.00 tax=13.00 amount=100.00", amounts(2));
        assertEquals("[{errorNotification=在第2行存在相同的产品名称}]", view.shown.toString());
        assertEquals("materialname=null", row(view, "entryentity1", 2, "materialname"));
    }

    @Test
    void copyRecomputesFromTheTaxPrice() {
        // Opening as a copy sets tax type 1 and recomputes each row from its tax price. Row 1, at
        // 20 and 13%, gives price 17.699115, tax 2.30 and amount 17.70.
        view = Forms.open("pmm_protocol", 500L, true, Collections.emptyMap());

        assertEquals("1", view.getModel().getValue("taxtype"));
        assertEquals("price=17.699115 dctamount=0.00 taxamount=20.00 tax=2.30 amount=17.70", amounts(1));
    }
}

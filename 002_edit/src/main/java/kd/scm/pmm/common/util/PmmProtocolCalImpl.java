package kd.scm.pmm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.entity.datamodel.IDataModel;
import kd.scm.common.util.cal.ICal;

/**
 * Protocol entry calculation: for every row of an entry, from its tax price, quantity, tax rate (%) and discount
 * (type A: a rate in %, B: an amount per unit, else none), the price, discount amount, tax amount, tax and amount.
 * Prices keep 6 decimals, amounts 2.
 */
public class PmmProtocolCalImpl implements ICal {
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** price = tax price / (1 + tax rate %). */
    @Override
    public void calEntryPriceByTaxPrice(IDataModel model, String entryKey) {
        for (int row = 0; row < model.getEntryEntity(entryKey).size(); row++) {
            BigDecimal rate = decimal(model, "taxrate", row);
            BigDecimal price = decimal(model, "taxprice", row).multiply(HUNDRED).divide(HUNDRED.add(rate), 6, RoundingMode.HALF_UP);
            model.setValue("price", price, row);
        }
    }

    /** Type A: tax price × qty × rate %; B: unit discount × qty; none: 0. */
    @Override
    public void calEntryDiscountAmount(IDataModel model, String entryKey) {
        for (int row = 0; row < model.getEntryEntity(entryKey).size(); row++) {
            model.setValue("dctamount", discount(model, row), row);
        }
    }

    private static BigDecimal discount(IDataModel model, int row) {
        Object type = model.getValue("discounttype", row);
        BigDecimal qty = decimal(model, "qty", row);
        BigDecimal dctrate = decimal(model, "dctrate", row);
        BigDecimal amount = BigDecimal.ZERO;
        if ("A".equals(type)) {
            amount = decimal(model, "taxprice", row).multiply(qty).multiply(dctrate).divide(HUNDRED);
        } else if ("B".equals(type)) {
            amount = dctrate.multiply(qty);
        }
        return amount.setScale(2, RoundingMode.HALF_UP);
    }

    /** Tax amount = tax price × qty − the discount amount as computed above, not the stored one. */
    @Override
    public void calEntryTaxAmount(IDataModel model, String entryKey) {
        for (int row = 0; row < model.getEntryEntity(entryKey).size(); row++) {
            BigDecimal taxAmount = decimal(model, "taxprice", row).multiply(decimal(model, "qty", row))
                    .subtract(discount(model, row));
            model.setValue("taxamount", taxAmount.setScale(2, RoundingMode.HALF_UP), row);
        }
    }

    /** Tax = tax amount × rate / (100 + rate). */
    @Override
    public void calEntryTax(IDataModel model, String entryKey) {
        for (int row = 0; row < model.getEntryEntity(entryKey).size(); row++) {
            BigDecimal rate = decimal(model, "taxrate", row);
            BigDecimal tax = decimal(model, "taxamount", row).multiply(rate).divide(HUNDRED.add(rate), 2, RoundingMode.HALF_UP);
            model.setValue("tax", tax, row);
        }
    }

    /** Amount = tax amount − tax. */
    @Override
    public void calEntryAmount(IDataModel model, String entryKey) {
        for (int row = 0; row < model.getEntryEntity(entryKey).size(); row++) {
            model.setValue("amount", decimal(model, "taxamount", row).subtract(decimal(model, "tax", row)), row);
        }
    }

    /** A row's number field, an empty one as 0. */
    public static BigDecimal decimal(IDataModel model, String key, int row) {
        Object value = model.getValue(key, row);
        return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(String.valueOf(value));
    }
}

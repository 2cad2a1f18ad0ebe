/* Replacement of the maker's common utility (kd.scm.common): operation result check, unit conversion from stored bd_unitconversion records. */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import standin.Query;

public class CommonUtil {
    /** Throws the operation's messages when it failed. */
    public static void check(OperationResult result) {
        if (!result.isSuccess()) {
            throw new KDBizException(ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo()));
        }
    }

    /** A quantity in srcUnit as a quantity in desUnit: 1 srcunit = rate desunit, the material's own record first. */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit) {
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return qty;
        }
        List<DynamicObject> convs = Query.find("bd_unitconversion", new QFilter[] {units(srcUnit, desUnit),
                new QFilter("material", "=", material.getPkValue())}, null);
        if (convs.isEmpty()) {
            convs = Query.find("bd_unitconversion", new QFilter[] {units(srcUnit, desUnit),
                    new QFilter("material", "is null", null)}, null);
        }
        if (convs.isEmpty()) {
            throw new KDBizException("no conversion from unit " + srcUnit.getPkValue() + " to " + desUnit.getPkValue());
        }
        return qty.multiply(convs.get(0).getBigDecimal("rate"));
    }

    private static QFilter units(DynamicObject srcUnit, DynamicObject desUnit) {
        return new QFilter("srcunit", "=", srcUnit.getPkValue()).and("desunit", "=", desUnit.getPkValue());
    }
}

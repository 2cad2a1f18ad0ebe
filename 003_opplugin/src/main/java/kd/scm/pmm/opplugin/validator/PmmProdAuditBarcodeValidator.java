/*
 * Rejects a listing request whose goods rows repeat a barcode, either within the same bill or
 * against another goods record of the bill's supplier. Each bill gets its own set of seen
 * barcodes. Each non-blank barcode is checked first against that set, and only when it is new
 * there does a database lookup run.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 库存条形码校验：条形码在单据内不能重复，也不能与同一供应商的其他商品重复
 */
public class PmmProdAuditBarcodeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            // Seen barcodes are kept per bill, so the same barcode in two different bills of one
            // batch is not flagged by this set.
            Set<String> barcodes = new HashSet<>();
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                String barcode = entry.getString("barcode");
                if (StringUtils.isBlank(barcode)) {
                    continue;
                }
                // Excluding the row's own goods id lets a goods keep its barcode; only another
                // goods of the same supplier counts as a repeat.
                QFilter filter = new QFilter("barcode", "=", barcode).and("supplier", "=", bill.getLong("supplier_id"))
                        .and("id", "!=", entry.getLong("goods_id"));
                // The || short-circuits: a row repeating an earlier row of this bill is reported
                // without querying, and each offending row adds one error naming its seq.
                if (!barcodes.add(barcode) || QueryServiceHelper.queryOne("pmm_prodmanage", "id", filter.toArray()) != null) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("第{0}行条形码{1}重复。",
                            "PmmProdAuditBarcodeValidator_0", "scm-pmm-opplugin", entry.getInt("seq"), barcode));
                }
            }
        }
    }
}

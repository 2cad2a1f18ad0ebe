/*
 * Disable operation for supplier mall entrances: it asks for openstatus to be loaded, then inside
 * the operation transaction sets that field to 3 on every record in the batch, whatever its
 * current value.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * @Description: 供应商商城入口禁用
 */
public class PmmEcadmitDisableOp extends AbstractOperationServicePlugIn {


    /**
     * Declares openstatus so the field is present on the entities written in the transaction step.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("openstatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject bill : dynamicObjects) {
            //3-商城未开通
            bill.set("openstatus", "3");
        }
    }
}

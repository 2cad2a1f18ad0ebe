/*
 * Audit plugin for the product change bill: it requests the fields it needs, runs the submit
 * validator on each bill, and inside the transaction writes cfmstatus "A" on every bill being
 * audited.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.pmm.opplugin.validator.PmmProdChangeManageSubmitValidator;

/**
 * @Description : 商品管理变更单审核校验
 */
public class PmmProdChangeManageAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Requested here so these fields are present on the data entities that the validator and
        // beginOperationTransaction receive.
        fieldKeys.add("cfmstatus");
        fieldKeys.add("prod");
        fieldKeys.add("entryentity.fieldname");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new PmmProdChangeManageSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            dynamicObject.set("cfmstatus", "A");
        }
    }
}

/*
 * Submit operation for goods-obtain schemes. It requests the acquisition mode, the entry goods and
 * the filter condition for loading, and adds the scheme validator.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pmm.opplugin.validator.PmmProductObtainValidator;

/**
 * 商品获取方案提交
 */
public class PmmProductObtainSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // A field not listed here may be absent from the bills the operation receives.
        fieldKeys.add("acquisition_mode");
        fieldKeys.add("entryentity.goods");
        fieldKeys.add("filtercondition");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PmmProductObtainValidator());
    }
}

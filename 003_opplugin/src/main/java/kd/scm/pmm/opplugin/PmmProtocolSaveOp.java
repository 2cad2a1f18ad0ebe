/*
 * Save operation for purchase protocols. It only adds two validators, one for the effective date
 * of renewed protocols and one for the organization scope.
 */
package kd.scm.pmm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scm.pmm.opplugin.validator.PmmProtocolOrgEntryValidator;
import kd.scm.pmm.opplugin.validator.PmmProtocolSaveValidator;

/**
 * 采购协议保存
 */
public class PmmProtocolSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //续签协议生效日期校验
        e.addValidator(new PmmProtocolSaveValidator());
        //组织范围校验
        e.addValidator(new PmmProtocolOrgEntryValidator());
    }
}

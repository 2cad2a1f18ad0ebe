/*
 * Submit operation for purchase protocols. It requests the fields listed below for loading and
 * adds the period-overlap validator.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pmm.opplugin.validator.PmmProtocolSubmitValidator;

/**
 * 采购协议提交
 */
public class PmmProtocolSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Bill number, purchase mode, party B, effective and expiry dates, and entry org names are
        // requested. A field not listed may be absent from the bills that are checked.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("purmode");
        fieldKeys.add("partyb");
        fieldKeys.add("effectdate");
        fieldKeys.add("invaliddate");
        fieldKeys.add("entryentity.orgname");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //协议期间交叉校验
        e.addValidator(new PmmProtocolSubmitValidator());
    }
}

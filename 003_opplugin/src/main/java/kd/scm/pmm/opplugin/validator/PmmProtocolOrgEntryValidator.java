/*
 * Requires purchase organization scope rows on protocols, except when differentarea is true or
 * purmode is "1". An empty entryentity adds one message. Otherwise each row without an orgname
 * adds its own message that names the row's seq.
 */
package kd.scm.pmm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 采购协议涉及组织范围校验
 */
public class PmmProtocolOrgEntryValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {

            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            if (dynamicObject.getBoolean("differentarea") || "1".equals(dynamicObject.getString("purmode"))) {
                // 这两种情况下组织范围允许为空
                continue;
            }
            DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("entryentity");
            if (entryCol.size() == 0) {
                String msg = ResManager.loadKDString("采购组织范围不能为空", "PmmProtocolSubmitValidator_1",
                        "scm-pmm-opplugin");
                this.addErrorMessage(extendedDataEntity, msg);
            } else {
                for (DynamicObject row : entryCol){
                    if (null == row.getDynamicObject("orgname")){
                        // seq fills the {0} placeholder, so a blank organization in row 3 yields a
                        // message for row 3.
                        int seq = row.getInt("seq");
                        String msg = ResManager.loadKDString("适用组织范围第{0}行不能为空", "PmmProtocolSubmitValidator_4",
                                "scm-pmm-opplugin", seq);
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                }
            }
        }
    }
}

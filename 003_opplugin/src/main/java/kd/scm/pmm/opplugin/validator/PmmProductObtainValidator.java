/*
 * Checks product acquisition bills on submit according to acquisition_mode. CUSTOM_SELECT needs at
 * least one entryentity row. CUSTOM_FILTER needs a filtercondition JSON whose filterRow list is
 * not empty. Any other mode passes without checks. Each rule adds its message to the bill being
 * checked, and checking goes on to the next bill.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pmm.business.service.impl.AcquisitionModeEnum;

public class PmmProductObtainValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities ();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity ();
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection ("entryentity");
            // Both acquisition_mode comparisons call equals on the enum value, so a null mode
            // matches neither mode.
            if (AcquisitionModeEnum.CUSTOM_SELECT.getVal ().equals (dynamicObject.getString ("acquisition_mode")) && CollectionUtils.isEmpty (entryentity)) {
                this.addErrorMessage (extendedDataEntity, ResManager.loadKDString ("请维护一行商品信息。", "PmmProductObtainSubmitValidator_0", "scm-pmm-opplugin"));
            }
            if (AcquisitionModeEnum.CUSTOM_FILTER.getVal ().equals (dynamicObject.getString ("acquisition_mode"))) {
                String filtercondition = dynamicObject.getString ("filtercondition");
                if (StringUtils.isBlank (filtercondition)) {
                    this.addErrorMessage (extendedDataEntity, ResManager.loadKDString ("请维护一行过滤条件。", "PmmProductObtainSubmitValidator_1", "scm-pmm-opplugin"));
                } else {
                    // The JSON is parsed into a Map, and filterRow is read as a List. A blank
                    // string, a null parse result and an empty row list all give the same message.
                    Map<String, Object> filterMap = (Map<String, Object>) SerializationUtils.fromJsonString (filtercondition, Map.class);
                    if (filterMap == null || CollectionUtils.isEmpty ((List) filterMap.get ("filterRow"))) {
                        this.addErrorMessage (extendedDataEntity, ResManager.loadKDString ("请维护一行过滤条件。", "PmmProductObtainSubmitValidator_1", "scm-pmm-opplugin"));
                    }
                }
            }
        }
    }
}

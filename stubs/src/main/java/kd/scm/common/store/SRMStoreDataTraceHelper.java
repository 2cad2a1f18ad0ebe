/* Replacement of the maker's store helper (kd.scm.common): saves the data. */
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SRMStoreDataTraceHelper {
    public static void saveStoreData(DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
    }
}

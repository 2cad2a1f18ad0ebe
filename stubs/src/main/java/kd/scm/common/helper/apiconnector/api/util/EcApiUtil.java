/* Replacement of the maker's e-commerce API utility (kd.scm.common): the platform of a goods class standard. */
package kd.scm.common.helper.apiconnector.api.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EcApiUtil {
    /** The source (platform) stored on a goods class standard, or null. */
    public static String getSource(String standardId) {
        DynamicObject standard = BusinessDataServiceHelper.loadSingle(standardId, "pmm_goodsclassstandard");
        return standard == null ? null : standard.getString("source");
    }
}

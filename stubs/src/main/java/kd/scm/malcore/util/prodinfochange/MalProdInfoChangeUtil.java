/* Replacement of the maker's goods-info-change helper (kd.scm.malcore). */
package kd.scm.malcore.util.prodinfochange;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class MalProdInfoChangeUtil {
    /** True when a change bill changes the attribute entry of a goods that belongs to an SPU. */
    public static boolean checkAttributeChangeInfluenceSPU(DynamicObject chgDyn) {
        DynamicObject prod = chgDyn.getDynamicObject("prod");
        if (prod == null || StringUtils.isBlank(prod.getString("spunumber"))) {
            return false;
        }
        for (DynamicObject entry : chgDyn.getDynamicObjectCollection("entryentity")) {
            if ("prodattributeentry".equals(entry.getString("entryname"))) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Replacement of the maker's goods info change utility (kd.scm.malcore): which changes of a change bill touch mall
 * orders (the fields the info-change form locks for goods with orders, and the attributes) or the SPU (the attributes
 * of a goods that belongs to an SPU).
 */
package kd.scm.malcore.util.prodinfochange;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class MalProdInfoChangeUtil {
    private static final List<String> ORDER_FIELDS = Arrays.asList("name", "model", "taxrateid", "content_tag",
            "specification_tag", "packinglist", "guarantee");

    public static boolean checkChangeFieldInfluenceMalOrder(DynamicObject chgDyn) {
        return chgDyn.getDynamicObjectCollection("entryentity").stream().anyMatch(entry ->
                "prodattributeentry".equals(entry.getString("entryname")) || ORDER_FIELDS.contains(entry.getString("fieldname")));
    }

    public static boolean checkAttributeChangeInfluenceSPU(DynamicObject chgDyn) {
        DynamicObject prod = chgDyn.getDynamicObject("prod");
        if (prod == null || StringUtils.isBlank(prod.getString("spunumber"))) {
            return false;
        }
        return chgDyn.getDynamicObjectCollection("entryentity").stream().anyMatch(entry ->
                "prodattributeentry".equals(entry.getString("entryname")));
    }
}

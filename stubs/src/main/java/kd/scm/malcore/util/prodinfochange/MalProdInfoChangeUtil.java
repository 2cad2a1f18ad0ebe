/*
 * Replacement of the maker's goods info change utility (kd.scm.malcore): which changes of a change bill touch mall
 * orders (the fields the info-change form locks for goods with orders, and the attributes) or the SPU (the attributes).
 */
package kd.scm.malcore.util.prodinfochange;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class MalProdInfoChangeUtil {
    private static final List<String> ORDER_FIELDS = Arrays.asList("name", "model", "taxrateid", "content_tag",
            "specification_tag", "packinglist", "guarantee");

    public static boolean checkChangeFieldInfluenceMalOrder(DynamicObject chgDyn) {
        return chgDyn.getDynamicObjectCollection("entryentity").stream().anyMatch(entry ->
                "prodattributeentry".equals(entry.getString("entryname")) || ORDER_FIELDS.contains(entry.getString("fieldname")));
    }

    public static boolean checkAttributeChangeInfluenceSPU(DynamicObject chgDyn) {
        return chgDyn.getDynamicObjectCollection("entryentity").stream().anyMatch(entry ->
                "prodattributeentry".equals(entry.getString("entryname")));
    }
}

/*
 * Replacement of the maker's goods info change handler (kd.scm.malcore): writes the bill's attribute rows (entryname
 * prodattributeentry) into the product's attribute entry. A row names the product's attribute row by srcbillentryid
 * (0: a new row, numbered by entryseq) and the field by fieldname; the value is basedataid, else the new value. A row
 * whose attribute (prodattribute) changes to none (no basedataid, no new value) was removed: it leaves the product.
 */
package kd.scm.malcore.util.prodinfochange.handle.Impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.malcore.util.prodinfochange.handle.CommonFieldChangeHandle;

public class ProdAttributeEntryChangeHandleImpl extends CommonFieldChangeHandle {
    private static final String ENTRY = "prodattributeentry";
    private static final String ATTRIBUTE = "prodattribute";

    @Override
    public void changeEffectUpdateProd(DynamicObject chgDyn, DynamicObject prod) {
        DynamicObjectCollection attributes = prod.getDynamicObjectCollection(ENTRY);
        Map<String, DynamicObject> newRows = new HashMap<>();
        for (DynamicObject chgEntry : chgDyn.getDynamicObjectCollection("entryentity")) {
            if (!ENTRY.equals(chgEntry.getString("entryname"))) {
                continue;
            }
            long rowId = chgEntry.getLong("srcbillentryid");
            DynamicObject row = rowId == 0L ? newRows.computeIfAbsent(chgEntry.getString("entryseq"), seq -> attributes.addNew())
                    : attributes.stream().filter(r -> r.getLong("id") == rowId).findFirst().orElse(null);
            if (row == null) {
                continue;
            }
            if (ATTRIBUTE.equals(chgEntry.getString("fieldname")) && chgEntry.getLong("basedataid") == 0L
                    && StringUtils.isEmpty(chgEntry.getString("newvalue"))) {
                attributes.remove(row);
            } else {
                super.changeEffectUpdateProd(chgEntry, row);
            }
        }
    }
}

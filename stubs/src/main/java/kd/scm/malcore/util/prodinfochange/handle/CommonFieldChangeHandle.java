/*
 * Replacement of the maker's goods info change handler (kd.scm.malcore): writes one changed header field of a change
 * bill row into the product: the reference's basedataid when the row has one, else the new value.
 */
package kd.scm.malcore.util.prodinfochange.handle;

import kd.bos.dataentity.entity.DynamicObject;

public class CommonFieldChangeHandle {
    public void changeEffectUpdateProd(DynamicObject chgEntry, DynamicObject prod) {
        long basedataId = chgEntry.getLong("basedataid");
        prod.set(chgEntry.getString("fieldname"), basedataId != 0L ? (Object) basedataId : chgEntry.get("newvalue"));
    }
}

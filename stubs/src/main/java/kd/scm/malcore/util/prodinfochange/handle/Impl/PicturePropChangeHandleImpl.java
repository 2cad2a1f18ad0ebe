/* Replacement of the maker's goods info change handler (kd.scm.malcore): writes the bill's thumbnail and pictures 1-4 into the product. */
package kd.scm.malcore.util.prodinfochange.handle.Impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.malcore.util.prodinfochange.handle.CommonFieldChangeHandle;

public class PicturePropChangeHandleImpl extends CommonFieldChangeHandle {
    private static final String[] PICTURES = {"thumbnail", "picture1", "picture2", "picture3", "picture4"};

    @Override
    public void changeEffectUpdateProd(DynamicObject chgDyn, DynamicObject prod) {
        for (String picture : PICTURES) {
            prod.set(picture, chgDyn.get(picture));
        }
    }
}

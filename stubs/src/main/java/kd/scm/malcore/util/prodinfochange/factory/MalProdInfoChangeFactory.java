/* Replacement of the maker's goods info change handler factory (kd.scm.malcore): every header field goes through the common handler. */
package kd.scm.malcore.util.prodinfochange.factory;

import kd.scm.malcore.util.prodinfochange.handle.CommonFieldChangeHandle;

public class MalProdInfoChangeFactory {
    public static CommonFieldChangeHandle getFieldChangeHandleByInfoType(String infoType) {
        return new CommonFieldChangeHandle();
    }
}

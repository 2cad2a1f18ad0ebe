/* Replacement of the maker's mall order utility (kd.scm.common): the default mall version is a setting. */
package kd.scm.common.util;

import standin.Store;

public class MalOrderUtil {
    /** The setting "defaultMalVersion" (false by default). */
    public static boolean getDefaultMalVersion() {
        return Boolean.parseBoolean(String.valueOf(Store.setting("defaultMalVersion", false)));
    }
}

/* Stand-in of the host platform's object utilities (kd.bos API). */
package kd.bos.dataentity.utils;

import java.util.Collection;

public class ObjectUtils {
    public static boolean isEmpty(Object value) {
        return value == null || ((Collection<?>) value).isEmpty();
    }
}

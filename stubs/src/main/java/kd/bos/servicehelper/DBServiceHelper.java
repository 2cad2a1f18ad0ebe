/* Stand-in of the host platform's id service (kd.bos API). */
package kd.bos.servicehelper;

import standin.Store;

public class DBServiceHelper {
    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}

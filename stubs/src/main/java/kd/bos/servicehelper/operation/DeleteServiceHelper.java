/* Stand-in of the host platform's delete service (kd.bos API). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Query.find(entityName, filters, null)) {
            count += Store.delete(entityName, obj.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}

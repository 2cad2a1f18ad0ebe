/* Stand-in of the host platform's data loading service (kd.bos API), over the in-memory store. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Query;
import standin.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return Meta.type(entityName).createInstance();
    }

    /**
     * selectProperties is ignored in this stub, so whole objects come back, unlike the platform,
     * which loads only the listed properties; the overload below ignores it too.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = Query.find(entityName, filters, null);
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = Query.find(entityName, filters, orderBy);
        return found.subList(0, Math.min(top, found.size())).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkIds, String entityName) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (Object pk : pkIds) {
            DynamicObject obj = Store.load(entityName, pk);
            if (obj != null) {
                found.put(obj.getPkValue(), obj);
            }
        }
        return found;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject obj : Query.find(entityName, filters, null)) {
            found.put(obj.getPkValue(), obj);
        }
        return found;
    }
}

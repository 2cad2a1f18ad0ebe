/* Stand-in of the host platform's permission service (kd.bos API): the setting "permissions" grants the current user permission items per entity. */
package kd.bos.servicehelper.permission;

import java.util.Collection;
import java.util.Map;

import standin.Store;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        Object granted = ((Map<?, ?>) Store.setting("permissions", java.util.Collections.emptyMap())).get(entityNum);
        return granted instanceof Collection && ((Collection<?>) granted).contains(permItemId);
    }
}

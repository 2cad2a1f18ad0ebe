/* Stand-in of the host platform's request context (kd.bos API): user, org and tenant from the settings. */
package kd.bos.context;

import standin.Store;

public class RequestContext {
    public static RequestContext get() {
        return new RequestContext();
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public long getCurrUserId() {
        return Long.parseLong(String.valueOf(Store.setting("userId", 1L)));
    }

    public long getOrgId() {
        return Long.parseLong(String.valueOf(Store.setting("orgId", 1L)));
    }

    public String getTenantId() {
        return String.valueOf(Store.setting("tenantId", "tenant"));
    }
}

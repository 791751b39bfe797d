/*
 * Reports whether the current request comes from one of two fixed tenant ids or one fixed user
 * name.
 */
package kd.tmc.fca.business.ca;

import kd.bos.context.RequestContext;

public class DevHelper {
    public static boolean isDevEnv() {
        String tenantId = RequestContext.get().getTenantId();
        String userName = RequestContext.get().getUserName();
        return "devbiz".equals(tenantId) || "dev1211".equals(tenantId) || "IERP".equals(userName);
    }

}

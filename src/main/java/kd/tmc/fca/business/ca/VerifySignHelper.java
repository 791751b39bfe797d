/*
 * Static entry points that fetch a VerifySignService from SimpleBeanFactory on every call and
 * delegate to it. In the development environment, a service registered in the factory therefore
 * replaces the real one without any change to callers.
 */
package kd.tmc.fca.business.ca;

import java.util.Collection;

public class VerifySignHelper {

    public static boolean isConfigCA(String entityKey, Long orgId) {
        VerifySignService verifySignService = SimpleBeanFactory.getBean(VerifySignService.class);
        return verifySignService.isConfigCA(entityKey, orgId);
    }

    public static boolean isVerifySignOpreate(String entityKey, String opreate, Long orgId) {
        VerifySignService verifySignService = SimpleBeanFactory.getBean(VerifySignService.class);
        return verifySignService.isVerifySignOpreate(entityKey, opreate, orgId);
    }

    /**
     * Returns normally only when verification passes, and any failure surfaces as the service's
     * exception.
     */
    public static void verifySign(String entityKey, Collection<Long> pks) {
        VerifySignService verifySignService = SimpleBeanFactory.getBean(VerifySignService.class);
        verifySignService.verifySign(entityKey, pks);
    }

}

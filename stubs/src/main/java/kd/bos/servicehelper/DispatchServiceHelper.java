// Stand-in for the platform's kd.bos.servicehelper.DispatchServiceHelper: calls a service of an application by name.
package kd.bos.servicehelper;

import standin.Services;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return Services.invoke(appId, serviceName, methodName, args);
    }
}

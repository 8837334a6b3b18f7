// Stand-in for the platform's service dispatch: calls the named public method of the stand-in
// service registered under the service's name, in this process.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new HashMap<>(4);

    public static void register(String serviceName, Object service) {
        SERVICES.put(serviceName, service);
    }

    public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(serviceName);
        if (service == null) {
            throw new IllegalStateException("No service " + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException(serviceName + "." + methodName + " failed", e);
                }
            }
        }
        throw new IllegalStateException("No method " + serviceName + "." + methodName);
    }
}

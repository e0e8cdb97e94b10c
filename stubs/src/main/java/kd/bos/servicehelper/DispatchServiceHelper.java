// Stand-in for the host platform: microservice calls, served by a registry of local objects.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Services are local objects registered under cloud/app/service keys; a call looks up the exact
 * key, then the "*" cloud, and for a null cloud any key ending in the app and service, then
 * reflectively invokes the first public method with the given name and argument count, rethrowing
 * unchecked failures unwrapped and wrapping checked ones in IllegalStateException.
 */
public class DispatchServiceHelper {

    // Key "cloud/app/service"; cloud "*" serves any cloud.
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static void register(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(key(cloudId, appId, serviceName), service);
    }

    public static void register(String appId, String serviceName, Object service) {
        register("*", appId, serviceName, service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return invoke(cloudId, appId, serviceName, methodName, args);
    }

    public static Object invokeService(String prefix, String appId, String serviceName, String methodName, Object... args) {
        return invoke(prefix, appId, serviceName, methodName, args);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        return invoke(null, appId, serviceName, methodName, args);
    }

    private static String key(String cloudId, String appId, String serviceName) {
        return cloudId + "/" + appId + "/" + serviceName;
    }

    // A null cloud matches the app and service in any cloud.
    private static Object lookup(String cloudId, String appId, String serviceName) {
        Object service = SERVICES.get(key(cloudId, appId, serviceName));
        if (service == null) {
            service = SERVICES.get(key("*", appId, serviceName));
        }
        if (service == null && cloudId == null) {
            String suffix = "/" + appId + "/" + serviceName;
            for (Map.Entry<String, Object> e : SERVICES.entrySet()) {
                if (e.getKey().endsWith(suffix)) {
                    return e.getValue();
                }
            }
        }
        return service;
    }

    private static Object invoke(String cloudId, String appId, String serviceName, String methodName, Object[] args) {
        Object service = lookup(cloudId, appId, serviceName);
        String name = (cloudId == null ? "" : cloudId + "/") + appId + "/" + serviceName;
        if (service == null) {
            throw new IllegalStateException("Unknown service: " + name);
        }
        Object[] callArgs = args == null ? new Object[0] : args;
        Method method = findMethod(service.getClass(), methodName, callArgs);
        if (method == null) {
            throw new IllegalStateException("Service " + name + " has no method " + methodName
                    + " taking " + callArgs.length + " argument(s)");
        }
        try {
            method.setAccessible(true);
            return method.invoke(service, callArgs);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException("Service " + name + "." + methodName + " failed: " + cause, cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Service " + name + "." + methodName + " is not callable", e);
        }
    }

    // The public method of that name taking that many arguments (the services have no overloads).
    private static Method findMethod(Class<?> type, String methodName, Object[] args) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                return m;
            }
        }
        return null;
    }
}

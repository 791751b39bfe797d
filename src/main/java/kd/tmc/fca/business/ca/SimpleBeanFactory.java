/*
 * Hands out one object per class. When DevHelper.isDevEnv() is true and an instance has been
 * registered for that class, that shared instance is returned. Otherwise each call builds a new
 * instance through the class's no-argument constructor, so registration changes behaviour only for
 * the development tenants and user.
 */
package kd.tmc.fca.business.ca;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 可控的简单实例工厂，定向只给指定租户或者用户创建异常的ca实例，而其他用户正常创建，便于开发测试ca功能
 *
 */
public class SimpleBeanFactory {

    /**
     * Shared, thread-safe registry keyed by class. Entries stay until removeBean is called.
     */
    private static Map<Class<?>, Object> instanceMap = new ConcurrentHashMap<>();

    public static <T> T getBean(Class<T> cls) {
        if (DevHelper.isDevEnv()) {
            Object instance = instanceMap.get(cls);
            if (instance != null) {
                return (T) instance;
            }
        }

        try {
            return cls.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            // Reflection failures, such as an abstract class or an inaccessible constructor, are
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public static <T> void registerBean(Class<T> cls, T instance) {
        instanceMap.put(cls, instance);
    }

    public static <T> void removeBean(Class<T> cls) {
        instanceMap.remove(cls);
    }
}

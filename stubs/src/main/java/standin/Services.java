// Stand-in platform internals: the registry of services by name (app.service=class), read from services.properties
// (the module's own services) and standin/services.properties (the other applications' stand-ins).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public final class Services {

    private static Properties registry;

    private Services() {
    }

    private static synchronized Properties registry() {
        if (registry == null) {
            registry = new Properties();
            try {
                for (String file : new String[]{"services.properties", "standin/services.properties"}) {
                    Enumeration<URL> files = Services.class.getClassLoader().getResources(file);
                    while (files.hasMoreElements()) {
                        try (InputStream in = files.nextElement().openStream()) {
                            registry.load(in);
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return registry;
    }

    public static Object create(String app, String service) {
        String className = registry().getProperty(app + "." + service);
        if (className == null) {
            throw new IllegalArgumentException("no service " + service + " registered in app " + app);
        }
        return Reflect.create(className, new Object[0]);
    }

    public static Object invoke(String app, String service, String methodName, Object[] args) {
        Object target = create(app, service);
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(target, args);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw Reflect.unwrap(e);
                }
            }
        }
        throw new IllegalArgumentException("service " + app + "." + service + " has no method " + methodName + "/" + args.length);
    }
}

// Stand-in platform internals: creating plug-ins by class name, as the platform does from its bindings.
package standin;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Reflect {

    private Reflect() {
    }

    /** a new instance through the public constructor that takes the arguments given (a JSON list serves a Set) */
    public static Object create(String className, Object[] args) {
        try {
            for (Constructor<?> constructor : Class.forName(className).getConstructors()) {
                if (constructor.getParameterCount() == args.length) {
                    Object[] values = args.clone();
                    for (int i = 0; i < values.length; i++) {
                        if (Set.class.isAssignableFrom(constructor.getParameterTypes()[i]) && values[i] instanceof Collection) {
                            values[i] = new LinkedHashSet<>((Collection<?>) values[i]);
                        }
                    }
                    return constructor.newInstance(values);
                }
            }
            throw new IllegalArgumentException(className + " has no public constructor for " + args.length + " arguments");
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static RuntimeException unwrap(InvocationTargetException e) {
        Throwable cause = e.getCause();
        return cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
    }
}

// Stand-in platform internals: the lock table behind MutexServiceHelper and DataMutex; a second request for a
// held key fails until it is released.
package standin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Locks {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private Locks() {
    }

    public static boolean request(Object dataId, Object entity, Object opKey) {
        return HELD.add(dataId + "/" + entity + "/" + opKey);
    }

    public static void release(Object dataId, Object entity, Object opKey) {
        HELD.remove(dataId + "/" + entity + "/" + opKey);
    }
}

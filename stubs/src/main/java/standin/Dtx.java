// Stand-in platform internals: distributed-transaction sessions. Branches registered during a transaction run
// after it commits, in order, each service found by name; then the session's callback. A rollback drops them.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class Dtx {

    private static final Log LOGGER = LogFactory.getLog(Dtx.class);
    private static final ThreadLocal<Session> OPEN = new ThreadLocal<>();
    private static final Set<String> UNFINISHED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private Dtx() {
    }

    public static final class Session {
        private final Set<String> businessIds = new LinkedHashSet<>();
        private final List<Object[]> branches = new ArrayList<>();

        public Set<String> getBusinessIds() {
            return businessIds;
        }

        public void addBranch(String appId, String serviceName, Param param) {
            branches.add(new Object[]{appId, serviceName, param});
        }
    }

    /** the thread's open session; begin opens one when there is none */
    public static Session session(boolean begin) {
        if (OPEN.get() == null) {
            if (!begin) {
                throw new IllegalStateException("no distributed transaction begun");
            }
            OPEN.set(new Session());
        }
        return OPEN.get();
    }

    /** the business ids of sessions that have not finished */
    public static Set<String> unfinished() {
        return UNFINISHED;
    }

    /** called when the thread leaves its outermost transaction */
    public static void afterTransaction(boolean committed) {
        Session session = OPEN.get();
        OPEN.remove();
        if (session != null && committed) {
            run(session);
        }
    }

    private static void run(Session session) {
        UNFINISHED.addAll(session.businessIds);
        Object last = null;
        try {
            for (Object[] branch : session.branches) {
                EventualConsistencyService service = (EventualConsistencyService) Services.create((String) branch[0], (String) branch[1]);
                DtxResponse response = service.execute(branch[2], last);
                last = response;
            }
            UNFINISHED.removeAll(session.businessIds);
        } catch (Exception e) {
            LOGGER.error("distributed transaction branch failed", e);
        }
    }
}

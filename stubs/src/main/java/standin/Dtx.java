// Stand-in platform internals: distributed-transaction sessions. Branches registered during an operation run after
// it commits, in order, each service found by name, each answer handed to the next; then the session's callback.
// A rollback drops them. Until every branch has run, the session's business ids are kept in the store
// (kdtx_unfinished), which is what TxCheckUtil reports.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.invoke.DtxBranch;
import kd.bos.kdtx.common.invoke.DtxGlobalResult;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Dtx {

    private static final Log LOGGER = LogFactory.getLog(Dtx.class);
    private static final String UNFINISHED = "kdtx_unfinished";
    private static final ThreadLocal<Session> OPEN = new ThreadLocal<>();

    private Dtx() {
    }

    public static final class Session {
        private final Set<String> businessIds = new LinkedHashSet<>();
        private final List<Object[]> branches = new ArrayList<>();
        private DTXCallback callback;

        public Set<String> getBusinessIds() {
            return businessIds;
        }

        public void addBranch(String appId, String serviceName, Param param) {
            branches.add(new Object[]{appId, serviceName, param});
        }

        public void setCallback(DTXCallback callback) {
            this.callback = callback;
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

    /** the business ids given that belong to a session whose branches have not all run */
    public static List<String> unfinished(List<String> businessIds) {
        return QueryServiceHelper.query(UNFINISHED, "businessid", new QFilter[]{new QFilter("businessid", "in", businessIds)})
                .stream().map(r -> r.getString("businessid")).distinct().collect(Collectors.toList());
    }

    /** called when an operation has left its outermost transaction */
    public static void afterTransaction(boolean committed) {
        Session session = OPEN.get();
        OPEN.remove();
        if (session != null && committed) {
            run(session);
        }
    }

    private static void run(Session session) {
        List<DynamicObject> records = new ArrayList<>();
        for (String businessId : session.businessIds) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(UNFINISHED);
            record.set("businessid", businessId);
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        List<DtxBranch> done = new ArrayList<>();
        Object last = null;
        boolean committed = true;
        for (Object[] branch : session.branches) {
            try {
                EventualConsistencyService service = (EventualConsistencyService) Services.create((String) branch[0], (String) branch[1]);
                DtxResponse response = service.execute(branch[2], last);
                done.add(new DtxBranch(response));
                last = response;
            } catch (Exception e) {
                LOGGER.error("distributed transaction branch " + branch[1] + " failed: " + e.getMessage(), e);
                committed = false;
                break;
            }
        }
        if (committed) {
            DeleteServiceHelper.delete(UNFINISHED, new QFilter[]{new QFilter("id", "in", records.stream().map(DynamicObject::getPkValue).toArray())});
        }
        if (session.callback != null) {
            session.callback.callback(new DtxResult(new DtxGlobalResult(committed), done));
        }
    }
}

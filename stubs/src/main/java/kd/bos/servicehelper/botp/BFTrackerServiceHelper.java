// Stand-in for the platform's kd.bos.servicehelper.botp.BFTrackerServiceHelper: source and target bills from the
// link records of botp_billtracker.
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {

    /** target entity -> target bill ids of the source bills given */
    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceIds) {
        return links("sentity", sourceEntity, "sbillid", sourceIds, "tentity", "tbillid");
    }

    /** source entity -> source bill ids of the target bills given */
    public static Map<String, HashSet<Long>> findSourceBills(String targetEntity, Long[] targetIds) {
        return links("tentity", targetEntity, "tbillid", targetIds, "sentity", "sbillid");
    }

    private static Map<String, HashSet<Long>> links(String entityField, String entity, String idField, Long[] ids,
                                                    String otherEntity, String otherId) {
        Map<String, HashSet<Long>> bills = new HashMap<>();
        QFilter filter = new QFilter(entityField, "=", entity).and(idField, "in", ids);
        for (DynamicObject link : QueryServiceHelper.query("botp_billtracker", otherEntity + "," + otherId, filter.toArray())) {
            bills.computeIfAbsent(link.getString(otherEntity), k -> new HashSet<>()).add(link.getLong(otherId));
        }
        return bills;
    }
}

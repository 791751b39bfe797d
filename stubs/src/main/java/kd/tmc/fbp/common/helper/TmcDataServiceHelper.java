// Stand-in for the TMC base library's kd.tmc.fbp.common.helper.TmcDataServiceHelper: the platform's data helpers
// under the TMC name.
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    /** whole records keyed by id */
    public static Map<Long, DynamicObject> loadDataAndMapById(String entityName, Set<Long> ids) {
        Map<Long, DynamicObject> records = new HashMap<>();
        for (DynamicObject record : BusinessDataServiceHelper.loadFromCache(ids.toArray(), entityName)) {
            records.put(record.getLong("id"), record);
        }
        return records;
    }
}

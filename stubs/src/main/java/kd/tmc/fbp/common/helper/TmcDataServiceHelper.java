// Stand-in for the TMC base library's kd.tmc.fbp.common.helper.TmcDataServiceHelper: the platform's data helpers
// under the TMC name.
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBy);
    }

    public static boolean exists(Object pk, String entityName) {
        return QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public static void save(DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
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

// Stand-in for the platform's kd.bos.servicehelper.parameter.SystemParamServiceHelper: application parameters per
// org are records of the form bos_appparam (app, view, org, key, value); every org asked for gets a map.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrg(AppParam param, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            result.put(String.valueOf(orgId), new HashMap<>());
        }
        QFilter filter = new QFilter("appid", "=", param.getAppId()).and("viewtype", "=", param.getViewType()).and("org", "in", orgIds);
        for (DynamicObject row : QueryServiceHelper.query("bos_appparam", "org, key, value", filter.toArray())) {
            result.get(String.valueOf(row.getLong("org"))).put(row.getString("key"), row.getString("value"));
        }
        return result;
    }
}

// Stand-in for the TMC base library's kd.tmc.fbp.common.helper.TmcDataServiceHelper: the platform's data helpers
// under the TMC name.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }
}

// Stand-in for the bank interface application's (bei) smartRecPayHelperService: writes the recognition result of
// a transfer bill onto the bank detail record it was pushed from.
package standin.apps.bei;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SmartRecPayHelperService {

    /** recInfo: bank detail id -> {recedbilltype, recedbillnumber, recedbillid, recedbillentryid, amttype, ruleWay, ruleName, way} */
    public void writeDetail(HashMap<Long, HashMap<String, Object>> recInfo) {
        for (Map.Entry<Long, HashMap<String, Object>> info : recInfo.entrySet()) {
            DynamicObject detail = BusinessDataServiceHelper.loadSingle(info.getKey(), "bei_transdetail_cas");
            if (detail != null) {
                info.getValue().forEach((key, value) -> detail.set(key.toLowerCase(), value));
                SaveServiceHelper.save(new DynamicObject[]{detail});
            }
        }
    }
}

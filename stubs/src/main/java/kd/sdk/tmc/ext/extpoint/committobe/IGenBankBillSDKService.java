// Stand-in for the TMC SDK's extension point kd.sdk.tmc.ext.extpoint.committobe.IGenBankBillSDKService.
package kd.sdk.tmc.ext.extpoint.committobe;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IGenBankBillSDKService {

    /** bill id -> (field key -> value) to fill onto the bank transfer bills */
    Map<Long, Map<String, Object>> extFillBankBill(String entityName, List<DynamicObject> bills);
}

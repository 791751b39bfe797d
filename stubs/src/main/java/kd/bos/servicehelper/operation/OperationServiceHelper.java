// Stand-in for the platform's kd.bos.servicehelper.operation.OperationServiceHelper: runs an operation of a form.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute(operationKey, entityNumber, dataEntities, null, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        return Operations.execute(operationKey, entityNumber, null, pks, option);
    }
}

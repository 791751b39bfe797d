// Stand-in for the TMC base library's kd.tmc.fbp.common.helper.TmcOperateServiceHelper: runs an operation;
// execOperate throws when it fails, execOperateWithoutThrow does not.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import standin.Operations;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String opKey, String entity, DynamicObject[] data, OperateOption option) {
        return execOperate(opKey, entity, data, option, true);
    }

    public static OperationResult execOperate(String opKey, String entity, DynamicObject[] data, OperateOption option, boolean throwOnFail) {
        return check(Operations.execute(opKey, entity, data, null, option), throwOnFail);
    }

    public static OperationResult execOperate(String opKey, String entity, Object[] pkIds, OperateOption option) {
        return check(Operations.execute(opKey, entity, null, pkIds, option), true);
    }

    public static OperationResult execOperateWithoutThrow(String opKey, String entity, DynamicObject[] data, OperateOption option) {
        return Operations.execute(opKey, entity, data, null, option);
    }

    public static OperationResult execOperateWithoutThrow(String opKey, String entity, Object[] pkIds, OperateOption option) {
        return Operations.execute(opKey, entity, null, pkIds, option);
    }

    private static OperationResult check(OperationResult result, boolean throwOnFail) {
        if (throwOnFail && !result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        return result;
    }
}

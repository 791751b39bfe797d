/*
 * Rejects selected records that still have an unfinished distributed transaction. The primary keys
 * of the selection are turned into strings, key "0" and duplicates are dropped, and the remaining
 * list is sent to the transaction check utility. Each record whose key comes back gets an error.
 */
package kd.tmc.fca.business.validate.transbill;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 分布式事务锁校验
 */
public class TxLockValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // 校验列表选中数据中的业务标识
        List<String> businessIdList = Arrays.stream(extendedDataEntities)
                .map(d -> String.valueOf(d.getDataEntity().getPkValue()))
                .filter(d -> !"0".equals(d))
                .distinct() // 去重
                .collect(Collectors.toList());
        // No saved records, for example when every key is "0", means there is nothing to check.
        if (businessIdList.isEmpty())
            return;

        String isLock = "false";
        if (getOption().containsVariable("isLock")) {
            isLock = getOption().getVariableValue("isLock");
        }
        // An isLock option of "true" skips the transaction lookup altogether; without that
        // variable the default "false" keeps the check on.
        if ("true".equals(isLock)) {
            return;
        }
        // 根据业务标识查询正在处理中的事务信息
        List<String> lockBusinessIds = TxCheckUtil.loadUnfinishedTx(businessIdList);
        // 提取业务数据中的处理中业务标识
        if (!lockBusinessIds.isEmpty()) {
            for (ExtendedDataEntity dataEntity : extendedDataEntities) {
                DynamicObject info = dataEntity.getDataEntity();
                // Matching is by the string form of the key, the same form that was sent to the
                // lookup.
                if (lockBusinessIds.contains(String.valueOf(info.getPkValue()))) {
                    String message = ResManager.loadKDString("还在分布式事务中，不能操作。", "TxLockValidator_0", "tmc-fca-business");
                    addErrorMessage(dataEntity, message);
                }
            }
        }

    }
}

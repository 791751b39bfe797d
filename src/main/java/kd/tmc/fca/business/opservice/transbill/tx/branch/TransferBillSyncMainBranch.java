/*
 * Wraps a branch service chosen by branch code and runs its `operation` for a list of bills, by
 * default under a batch mutex keyed by bill id, entity name and branch code. If any bill's lock is
 * refused, the branch does not run and the error names those bills by bill number. Locks obtained
 * are released in `finally`, whether the branch succeeds or fails. With `isInterrupt` false, the
 * branch runs without locking. In both modes any exception is rethrown as a `KDBizException`
 * naming the branch.
 */
package kd.tmc.fca.business.opservice.transbill.tx.branch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.business.opservice.transbill.tx.BranchServiceFactory;

/**
 * 调拨单同步主分支
 */
public class TransferBillSyncMainBranch extends AbstractBranch<List<DynamicObject>> {
    private static final Log LOGGER = LogFactory.getLog(AbstractBranch.class);
    // 是否加锁并在锁失败时抛出异常终止
    private boolean isInterrupt = true;

    /**
     * The branch service comes from `BranchServiceFactory` for the code, and `isInterrupt` stays
     * true, so locking is on.
     */
    public TransferBillSyncMainBranch(BranchCodeEnum branchCodeEnum) {
        super(BranchServiceFactory.getBranchService(branchCodeEnum));
    }

    public TransferBillSyncMainBranch(BranchCodeEnum branchCodeEnum, boolean isInterrupt) {
        super(BranchServiceFactory.getBranchService(branchCodeEnum));
        this.isInterrupt = isInterrupt;
    }

    @Override
    public void invoke(List<DynamicObject> billList, String scenesCode) {
        LOGGER.info("AbstractBranch syncInvoker begin");
        if (billList == null || billList.isEmpty()) {
            return;
        }
        // All bills are taken to share the first bill's entity type, since the locks use that one
        // entity name.
        if (isInterrupt) {
            String entityName = billList.get(0).getDataEntityType().getName();
            // Keys are the primary keys as strings, and values are the bill numbers used in the
            // lock-failure message. Two bills with the same primary key make `toMap` throw before
            // any lock is requested.
            Map<String, String> pkIdNumberMap = billList.stream().collect(Collectors.toMap(b -> String.valueOf(b.getPkValue()), b -> b.getString("billno")));
            List<String> pkIdList = new ArrayList<>(pkIdNumberMap.keySet());
            // 申请锁成功的单据id
            List<String> requestIds = new ArrayList<>();
            // 申请锁失败的
            List<String> requestFailIds = new ArrayList<>();
            try {
                // 批量申请锁
                Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(pkIdList,
                        entityName, branch.getBranchCodeEnum().getValue());
                // 根据锁结果来判断
                for (Map.Entry<String, Boolean> next : lockResultMap.entrySet()) {
                    String key = next.getKey();
                    // Only ids with a TRUE result are recorded for release. A false or null result
                    // counts as a failure.
                    if (Boolean.TRUE.equals(next.getValue())) {
                        requestIds.add(key);
                    } else {
                        requestFailIds.add(key);
                    }
                }
                if(!requestFailIds.isEmpty()){
                    // 说明有申请锁失败的
                    StringBuilder requestFailBuild = new StringBuilder();
                    for (String requestFailId : requestFailIds) {
                        requestFailBuild.append(pkIdNumberMap.get(requestFailId));
                        requestFailBuild.append(",");
                    }
                    // The bill numbers are joined with trailing commas and the last comma is cut
                    // off, e.g. "B1,B2," becomes "B1,B2". This exception is caught below and its
                    // message is wrapped in the general branch-error message.
                    String message = String.format(ResManager.loadKDString("【%1$s】，单据【%2$s】 已被锁定，请稍后再试。",
                            "BillPayBranch_0", "tmc-fca-business"), branch.getBranchCodeEnum().getName(),
                            requestFailBuild.substring(0, requestFailBuild.length() - 1));
                    throw new KDBizException(message);
                }
                // 业务逻辑
                branch.operation(billList, scenesCode);
            } catch (Exception e) {
                LOGGER.error("AbstractSynchronous invoker error:", e);
                throw new KDBizException(String.format(ResManager.loadKDString("【%1$s】，分支事务执行异常：【%2$s】。",
                        "BillPayBranch_1", "tmc-fca-business"), branch.getBranchCodeEnum().getName(), e.getMessage()));
            } finally {
                // Only the locks actually granted are released. If the lock request itself throws,
                // the list is still empty and nothing is released.
                MutexServiceHelper.batchRelease(requestIds, entityName, branch.getBranchCodeEnum().getValue());
            }
        } else {
            try {
                // 业务逻辑
                branch.operation(billList, scenesCode);
            } catch (Exception e) {
                LOGGER.error("AbstractSynchronous invoker error:", e);
                throw new KDBizException(String.format(ResManager.loadKDString("【%1$s】，分支事务执行异常：【%2$s】。",
                        "BillPayBranch_1", "tmc-fca-business"), branch.getBranchCodeEnum().getName(), e.getMessage()));
            }
        }
    }
}

/*
 * Runs a branch service selected by branch code around a `LockService` that locks the bills' ids
 * before the branch operation runs. The ids the lock service reports as locked are released in
 * `finally`, whether the operation succeeds or throws. Any exception is rethrown as a
 * `KDBizException` carrying the branch name.
 */
package kd.tmc.fca.business.opservice.transbill.tx.branch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.business.opservice.transbill.tx.BranchServiceFactory;
import kd.tmc.fca.business.opservice.transbill.tx.LockService;

/**
 * 调拨单同步主分支，通过LockService加锁
 */
public class TransferBillSyncWaitMainBranch extends AbstractBranch<List<DynamicObject>> {
    private static final Log LOGGER = LogFactory.getLog(AbstractBranch.class);
    /**
     * Kept separately so the lock keys and the logged name use the code given to the constructor.
     */
    private final BranchCodeEnum branchCodeEnum;
    // 是否抛出异常终止
    private boolean isInterrupt = true;

    public TransferBillSyncWaitMainBranch(BranchCodeEnum branchCodeEnum) {
        super(BranchServiceFactory.getBranchService(branchCodeEnum));
        this.branchCodeEnum = branchCodeEnum;
    }

    public TransferBillSyncWaitMainBranch(BranchCodeEnum branchCodeEnum, boolean isInterrupt) {
        super(BranchServiceFactory.getBranchService(branchCodeEnum));
        this.branchCodeEnum = branchCodeEnum;
        this.isInterrupt = isInterrupt;
    }

    @Override
    public void invoke(List<DynamicObject> billList, String scenesCode) {
        LOGGER.info("AbstractBranch syncInvoker begin");
        if (billList == null || billList.isEmpty()) {
            return;
        }
        Set<String> successIds = null;
        String entityName = billList.get(0).getDataEntityType().getName();
        // `isInterrupt` is passed to the lock service, which decides how a refused lock is
        // handled.
        LockService lockService = new LockService(isInterrupt);
        try {
            Map<String, String> pkIdNumberMap = billList.stream().collect(Collectors.toMap(b -> String.valueOf(b.getPkValue()), b -> b.getString("billno")));
            List<String> pkIdList = new ArrayList<>(pkIdNumberMap.keySet());
            // The returned set is what gets released later. If this call throws, it stays null and
            // nothing is released.
            successIds = lockService.startNetworkCtrl(new HashSet<>(pkIdList), entityName,
                    this.branchCodeEnum.getValue(), this.branchCodeEnum.getName());
            // The branch runs with the whole bill list, including bills whose ids are not in the
            // returned set.
            branch.operation(billList, scenesCode);
        } catch (Exception e) {
            LOGGER.error("AbstractSynchronous invoker error:", e);
            throw new KDBizException(String.format(ResManager.loadKDString("【%1$s】，分支事务执行异常：【%2$s】。",
                    "BillPayBranch_1", "tmc-fca-business"), branch.getBranchCodeEnum().getName(), e.getMessage()));
        } finally {
            LOGGER.info("branchCode:{},mutex successIds:{}", this.branchCodeEnum.getValue(), successIds);
            // A null or empty set skips the release call.
            if(successIds != null && !successIds.isEmpty()){
                lockService.releaseDataMutex(successIds, entityName,
                        this.branchCodeEnum.getValue());
            }
        }
    }
}

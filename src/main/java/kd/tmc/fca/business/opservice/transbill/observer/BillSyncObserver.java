/*
 * Reacts to BillSyncInfoObservable notifications by running follow-up sync branches over the
 * changed bills. It splits the bills by TransBillHelper.isInnerAcctTrans. Inner-account bills get
 * the DELETE_IFM/PUSH_IFM and DELETE_INNER_CAS/PUSH_INNER_CAS branches, and the others get
 * DELETE_JOURNAL/BOOK_JOURNAL. Every bill then goes through DELETE_CAS/PUSH_CAS. Each pair runs
 * delete before push or book.
 */
package kd.tmc.fca.business.opservice.transbill.observer;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.business.opservice.transbill.tx.branch.TransferBillSyncMainBranch;
import kd.tmc.fca.business.opservice.transbill.tx.branch.TransferBillSyncWaitMainBranch;
import kd.tmc.fca.common.helper.TransBillHelper;

public class BillSyncObserver implements Observer {

    private static final Log LOGGER = LogFactory.getLog(BillSyncObserver.class);
    private static final String SCENES_CODE = "fca_sync";

    @Override
    public void update(Observable o, Object arg) {
        LOGGER.info("BillSyncObserver update begin");
        // Reads the list from the observable rather than from arg; o must be a
        // BillSyncInfoObservable or the cast fails.
        List<DynamicObject> billList = ((BillSyncInfoObservable) o).getBillList();
        if (billList != null && !billList.isEmpty()) {
            // The interrupt flag is false only when the first bill's entity is fca_transupbill,
            // and it applies to every branch in this call.
            boolean isInterrupt = !"fca_transupbill".equals(billList.get(0).getDataEntityType().getName());
            List<DynamicObject> isInnerAccountList = billList.stream().filter(TransBillHelper::isInnerAcctTrans).collect(Collectors.toList());
            List<DynamicObject> noInnerAccountList = billList.stream().filter(b -> !TransBillHelper.isInnerAcctTrans(b)).collect(Collectors.toList());
            // 涉及内部账户的转账单据
            if (!isInnerAccountList.isEmpty()) {
                // The IFM branches are called without a scene code, unlike the other branches,
                // which use SCENES_CODE.
                new TransferBillSyncWaitMainBranch(BranchCodeEnum.DELETE_IFM, isInterrupt).invoke(isInnerAccountList, null);
                new TransferBillSyncWaitMainBranch(BranchCodeEnum.PUSH_IFM, isInterrupt).invoke(isInnerAccountList, null);
                new TransferBillSyncMainBranch(BranchCodeEnum.DELETE_INNER_CAS, isInterrupt).invoke(isInnerAccountList, SCENES_CODE);
                new TransferBillSyncMainBranch(BranchCodeEnum.PUSH_INNER_CAS, isInterrupt).invoke(isInnerAccountList, SCENES_CODE);
            }
            if (!noInnerAccountList.isEmpty()) {
                new TransferBillSyncMainBranch(BranchCodeEnum.DELETE_JOURNAL, isInterrupt).invoke(noInnerAccountList, SCENES_CODE);
                new TransferBillSyncMainBranch(BranchCodeEnum.BOOK_JOURNAL, isInterrupt).invoke(noInnerAccountList, SCENES_CODE);
            }
            // 现金流水
            new TransferBillSyncMainBranch(BranchCodeEnum.DELETE_CAS, isInterrupt).invoke(billList, SCENES_CODE);
            new TransferBillSyncMainBranch(BranchCodeEnum.PUSH_CAS, isInterrupt).invoke(billList, SCENES_CODE);
        }
        LOGGER.info("BillSyncObserver update end");
    }
}

/*
 * Reacts to a pay notification by pushing the notified transfer bills to downstream records. It
 * reads the bills from the BillSyncInfoObservable that fired, and splits them into inner-account
 * transfers and the rest. Inner-account bills are pushed to IFM and then to inner CAS. The other
 * bills are booked to the journal. Every bill is then pushed to CAS last. The branches run one
 * after another in this fixed order.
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
import kd.tmc.fca.common.helper.TransBillHelper;

/**
 * 划拨单-支付-观察者(信息同步)
 *
 */
public class BillPayObserver implements Observer {

    private static final Log LOGGER = LogFactory.getLog(BillPayObserver.class);

    /**
     * Scene code passed to every branch except the IFM push, which receives null.
     */
    private static final String SCENES_CODE = "fca_pay";

    @Override
    public void update(Observable o, Object arg) {
        LOGGER.info("BillPayObserver update begin");
        // The cast means the observer works only when attached to a BillSyncInfoObservable.
        List<DynamicObject> billList = ((BillSyncInfoObservable) o).getBillList();
        if (billList != null && !billList.isEmpty()) {

            // Complementary filters, so every bill lands in exactly one list.
            List<DynamicObject> isInnerAccountList = billList.stream()
                .filter(TransBillHelper::isInnerAcctTrans).collect(Collectors.toList());

            List<DynamicObject> noInnerAccountList = billList.stream()
                .filter(b -> !TransBillHelper.isInnerAcctTrans(b)).collect(Collectors.toList());

            if (!isInnerAccountList.isEmpty()) {
                new TransferBillSyncMainBranch(BranchCodeEnum.PUSH_IFM).invoke(isInnerAccountList, null);
                new TransferBillSyncMainBranch(BranchCodeEnum.PUSH_INNER_CAS).invoke(isInnerAccountList, SCENES_CODE);
            }

            if (!noInnerAccountList.isEmpty()) {
                new TransferBillSyncMainBranch(BranchCodeEnum.BOOK_JOURNAL).invoke(noInnerAccountList, SCENES_CODE);
            }

            // Applies to all bills, after the inner-account and journal branches.
            new TransferBillSyncMainBranch(BranchCodeEnum.PUSH_CAS).invoke(billList, SCENES_CODE);
        }
        LOGGER.info("BillPayObserver update end");
    }
}

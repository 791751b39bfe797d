/*
 * Runs the push-to-IFM operation on transfer bills. It adds the fields from
 * TransBillPushHelper.buildSelectors to the base selector so the loaded bills carry what the push
 * reads, then hands the whole batch to a TransferBillSyncMainBranch built for
 * BranchCodeEnum.PUSH_IFM.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.business.opservice.transbill.tx.branch.TransferBillSyncMainBranch;
import kd.tmc.fca.common.helper.TransBillPushHelper;

/**
 * kd.tmc.fca.business.opservice.transbill.TransBillPushIfmService
 */
public class TransBillPushIfmService extends AbstractTmcBizOppService {

    private static final Log LOGGER = LogFactory.getLog(TransBillPushIfmService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.addAll(TransBillPushHelper.buildSelectors());
        return selector;
    }

    public void process(DynamicObject[] dataEntities) {
        LOGGER.info("TransBillPushIfmService process begin");
        // The array is copied into a new ArrayList so the branch receives all selected bills as
        // one List in a single call; the second argument is passed as null.
        new TransferBillSyncMainBranch(BranchCodeEnum.PUSH_IFM).invoke(new ArrayList<>(Arrays.asList(dataEntities)), null);
        LOGGER.info("TransBillPushIfmService process end");
    }
}

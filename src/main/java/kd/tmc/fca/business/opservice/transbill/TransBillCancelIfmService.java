/*
 * Passes every selected transfer bill to a TransferBillSyncMainBranch built for
 * BranchCodeEnum.DELETE_IFM. Before that, the selector is widened with the fields
 * TransBillPushHelper builds, and process logs its begin and end.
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
 * description: 资金转账 删除内部金融(ifm)数据
 */
public class TransBillCancelIfmService extends AbstractTmcBizOppService {
    private static final Log LOGGER = LogFactory.getLog(TransBillCancelIfmService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // The push helper's selectors are added to the base list in place, so the branch can read
        // those fields from the loaded bills.
        selector.addAll(TransBillPushHelper.buildSelectors());
        return selector;
    }

    public void process(final DynamicObject[] dataEntities) {
        LOGGER.info("TransBillCancelIfmService process begin");
        // The bill array is wrapped in a new ArrayList, which unlike Arrays.asList alone can be
        // resized; null is passed as the second argument of invoke.
        new TransferBillSyncMainBranch(BranchCodeEnum.DELETE_IFM).invoke(new ArrayList<>(Arrays.asList(dataEntities)), null);
        LOGGER.info("TransBillCancelIfmService process end");
    }
}

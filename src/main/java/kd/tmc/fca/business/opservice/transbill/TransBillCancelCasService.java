/*
 * Hands the selected transfer bills to a TransferBillSyncMainBranch created with
 * BranchCodeEnum.DELETE_CAS. Before that, the selector is extended with the TransBillPushHelper
 * fields the branch needs, and process logs at start and end.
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
 * description: 资金转账 删除现金管理数据
 */
public class TransBillCancelCasService extends AbstractTmcBizOppService {
    private static final Log LOGGER = LogFactory.getLog(TransBillCancelCasService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // The helper's field list is appended to the inherited selector, so these fields are
        // present on the bills passed to the branch.
        selector.addAll(TransBillPushHelper.buildSelectors());
        return selector;
    }

    public void process(final DynamicObject[] dataEntities) {
        LOGGER.info("TransBillCancelCasService process begin");
        // Arrays.asList alone would give a fixed-size view, so the bills are copied into an
        // ArrayList; invoke gets null as its second argument.
        new TransferBillSyncMainBranch(BranchCodeEnum.DELETE_CAS).invoke(new ArrayList<>(Arrays.asList(dataEntities)), null);
        LOGGER.info("TransBillCancelCasService process end");
    }
}

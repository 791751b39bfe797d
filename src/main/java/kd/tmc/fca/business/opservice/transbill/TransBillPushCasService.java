/*
 * Pushes transfer bills to cash by passing every bill to TransferBillSyncMainBranch with the
 * PUSH_CAS branch code and a null second argument. The selector extends the base selector with the
 * fields from TransBillPushHelper.buildSelectors.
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
 * 转账单下推现金
 */
public class TransBillPushCasService extends AbstractTmcBizOppService {
	
	private static final Log LOGGER = LogFactory.getLog(TransBillPushCasService.class);
	
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.addAll(TransBillPushHelper.buildSelectors());
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities){
		LOGGER.info("TransBillPushCasService process begin");
        // Arrays.asList returns a fixed-size list. Wrapping it in an ArrayList gives the branch a
        // list that can be resized.
        new TransferBillSyncMainBranch(BranchCodeEnum.PUSH_CAS).invoke(new ArrayList<>(Arrays.asList(dataEntities)),null);
        LOGGER.info("TransBillPushCasService process end");
    }
}

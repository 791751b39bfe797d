/*
 * Runs the manual booking operation on transfer bills. The selector is widened with the fields
 * TransBillPushHelper lists, and process forwards every selected bill to a
 * TransferBillSyncMainBranch built for BranchCodeEnum.BOOK_JOURNAL, logging before and after.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.business.opservice.transbill.tx.branch.TransferBillSyncMainBranch;
import kd.tmc.fca.common.helper.TransBillPushHelper;

/**
 * 手工登记单
 */
public class ManualBookBillService extends AbstractTmcBizOppService {

    private static final Log LOGGER = LogFactory.getLog(ManualBookBillService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // The inherited selector list is extended in place, so the push helper's fields are loaded
        // along with the base ones for the branch to read.
        selector.addAll(TransBillPushHelper.buildSelectors());
        return selector;
    }

    public void process(final DynamicObject[] dataEntities) throws KDException {
        LOGGER.info("ManualBookBillService process begin");
        // The array is copied into an ArrayList because Arrays.asList alone gives a fixed-size
        // view; invoke receives null as its second argument.
        new TransferBillSyncMainBranch(BranchCodeEnum.BOOK_JOURNAL).invoke(new ArrayList<>(Arrays.asList(dataEntities)), null);
        LOGGER.info("ManualBookBillService process end");
    }
}

/*
 * For each selected transfer bill, calls TransBillPayStatusChangeHelper.beiBitBack. It then
 * reloads the bill, stores the isbitback and bitbackopinion operation variables into isrepulsed
 * and repulsedreason, and saves with SaveServiceHelper.update.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fca.common.helper.TransBillPayStatusChangeHelper;

/**
 * description:资金转账 即时付驳回退票，回写驳回标识及驳回原因
 */
public class TransBillBeiBitBackService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(TransBillBeiBitBackService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // Adds the entrys collection to the fields loaded for the operation.
        selector.add("entrys");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {

        for(DynamicObject data : dataEntities) {
            // The entity name is taken from the first element for every bill, so the batch is
            // expected to hold one bill type.
            TransBillPayStatusChangeHelper.beiBitBack((Long)data.getPkValue(), dataEntities[0].getDataEntityType().getName());
            String isbitback = getOperationVariable().get("isbitback");
            String bitbackopinion = getOperationVariable().get("bitbackopinion");
            logger.info("isrepulsed 是：" +isbitback+";repulsedreason 是："+ bitbackopinion+"");
            // The bill is reloaded after the helper call, so the update starts from the stored
            // bill and not the passed object; when none is found, nothing is written.
            DynamicObject tranBill = TmcDataServiceHelper.loadSingle((Long)data.getPkValue(), dataEntities[0].getDataEntityType().getName());
            if (tranBill != null){
                tranBill.set("isrepulsed", isbitback);
                tranBill.set("repulsedreason", bitbackopinion);
                SaveServiceHelper.update(new DynamicObject[] {tranBill});
            }
        }
    }
}

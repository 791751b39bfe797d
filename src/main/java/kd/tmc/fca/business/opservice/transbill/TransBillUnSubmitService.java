/*
 * Withdraw service for transfer bills. It adds the entry collection to the loaded fields, but its
 * process method makes no change to the bills or their entries.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 划拨单撤回服务
 *
 */
public class TransBillUnSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    }
}

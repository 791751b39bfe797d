/*
 * Keeps the inherited field selection unchanged and leaves process empty, so running this
 * operation service loads the base fields but writes nothing to the bills.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * description:资金转账 审核后服务
 */
public class TransBillAuditService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        return super.getSelector();
    }

    public void process(final DynamicObject[] dataEntities) throws KDException {
    }

}

/*
 * Does nothing on unaudit: it keeps the base selector and its process method is empty.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class TransBillChangePayUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        return super.getSelector();
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    }
}

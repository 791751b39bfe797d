/*
 * On save of a payment-channel change bill, this sets ischangepaych to "1" on the source transfer
 * bill. The source bill is named by sourcebillid and sourcebilltype and is loaded with only that
 * property. Each source bill is saved on its own, one save per change bill.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class TransBillChangePaySaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("company");
        selector.add("prevpaychan");
        selector.add("paychan");
        selector.add("sourcebilltype");
        selector.add("remark");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject chgpayBill : dataEntities) {
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(chgpayBill.getLong("sourcebillid"), chgpayBill.getString("sourcebilltype"),"ischangepaych");
            sourceBill.set("ischangepaych","1");
            SaveServiceHelper.save(sourceBill.getDataEntityType(), new DynamicObject[]{sourceBill});
        }
    }
}

/*
 * Applies an audited payment-channel change bill to its source transfer bill. It reloads the
 * change bill as fca_transchgbill and loads the source bill named by sourcebillid and
 * sourcebilltype. It clears ischangepaych on the source bill. Each matching source entry gets the
 * new channel and the NORMAL state. Then the source bill is saved, once per change bill.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;

/**
 * 更改支付渠道审核
 * 1.回写转账单
 * 2.将转账单明细的paychanel修改为更改支付渠道单的paychan
 * 3.将转账单的entrys.state修改为'正常'
 *
 */
public class TransBillChangePayAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        return super.getSelector();
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject chgpayBill : dataEntities) {
            // The change bill is reloaded in full, because the selector adds no fields to the
            // passed object.
            chgpayBill = BusinessDataServiceHelper.loadSingle(chgpayBill.getPkValue(), "fca_transchgbill");
            //1-----------------------------------回写转账单---------------------------------------------
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(chgpayBill.getLong("sourcebillid"), chgpayBill.getString("sourcebilltype"));
            sourceBill.set("ischangepaych","0");
            
            DynamicObjectCollection sourceEntrys = sourceBill.getDynamicObjectCollection("entrys");
            // The keys are String.valueOf of each entry's primary key, so they match the string
            // read from sourceentryid.
            Map<String, DynamicObject> sourceEntryMap = new HashMap<>(16);
            for (DynamicObject entry : sourceEntrys) {
            	sourceEntryMap.put(String.valueOf(entry.getPkValue()),entry);
            }

            //2.将转账单明细的paychanel修改为更改支付渠道单的paychan
            String newPaychanel = chgpayBill.getString("paychan");
            DynamicObjectCollection entrys = chgpayBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entrys) {
                String sourceentryid = entry.getString("sourceentryid");
                DynamicObject sourceEntry = sourceEntryMap.get(sourceentryid);
                // A change entry whose sourceentryid matches no source entry is skipped without
                // error.
                if(null!=sourceEntry) {
                	sourceEntry.set("paychanel", newPaychanel);
                    sourceEntry.set("state", FcaTransDetailStatusEnum.NORMAL.getValue());
                }
            }
            
            // The source bill is saved once, after all of its entries have been updated.
            SaveServiceHelper.save(sourceBill.getDataEntityType(), new DynamicObject[]{sourceBill});
        }
    }
}

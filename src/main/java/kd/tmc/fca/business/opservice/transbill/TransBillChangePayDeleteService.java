/*
 * When a payment-channel change bill is deleted, this resets ischangepaych to "0" on its source
 * transfer bill. That happens only when sourcebillid is not empty and the source type is
 * fca_transdownbill or fca_transupbill. All affected bills are written in a single update call.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 更改支付渠道单删除时,同步修改转账单的 ischangepaych
 */
public class TransBillChangePayDeleteService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector(){
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("sourcebilltype");
        return selector;
    }
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> transBillList = new ArrayList<>(10);
        for(DynamicObject data:dataEntities){
            Long sourceId = data.getLong("sourcebillid");
            String sourceType = data.getString("sourcebilltype");
            if(EmptyUtil.isNoEmpty(sourceId) && ("fca_transdownbill".equals(sourceType) || "fca_transupbill".equals(sourceType))) {
                // Only the ischangepaych property is loaded for the source bill.
                DynamicObject transbill = BusinessDataServiceHelper.loadSingle(sourceId, sourceType, "ischangepaych");
                transbill.set("ischangepaych","0");
                transBillList.add(transbill);
            }
        }
        // When no bill qualified, the update call is skipped.
        if(!transBillList.isEmpty()){
            //  更新转账单
            SaveServiceHelper.update(transBillList.toArray(new DynamicObject[0]));
        }
    }
}

/*
 * Discards the chosen entries of each transfer bill, recomputes each bill's status, then saves
 * every bill through a "save" operation with discardFlag set to "1". The positions to discard come
 * from the operation variable discardIndex, a comma-separated list of zero-based entry positions.
 * The same positions apply to every bill in the batch. The reason variable, the current user and
 * one shared timestamp are written to each discarded entry.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;

/**
 * 付款明细废票
 */
public class TransBillDiscardDetailService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("paychanel");
        selector.add("ischangepaych");
        selector.add("entrys,paystatus");
        selector.add("entrys,discard_reason");
        selector.add("entrys,discard_user");
        selector.add("entrys,discard_time");
        selector.add("entrys,discard_time_str");
        selector.add("entrys,state");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Every item is parsed with Integer.valueOf, so a blank or non-numeric item throws
        // NumberFormatException. For example, "0,2" selects the first and third entries.
        String[] discardIndexs = operationVariable.get("discardIndex").split(",");
        String reason = operationVariable.get("reason");
        // The map works as a set of positions, and its values are always null.
        Map<Integer,Void> discardIndexMap = new HashMap<>(discardIndexs.length);
        Date currTime = new Date();
        DynamicObject discardUser = BusinessDataServiceHelper.loadSingleFromCache(
            RequestContext.get().getCurrUserId(),"bos_user");
        
        for(String discardIndex : discardIndexs){
            discardIndexMap.put(Integer.valueOf(discardIndex),null);
        }
        for(DynamicObject data : dataEntities){
            String status = data.getString("billstatus");
            boolean isAllDiscard = true;
            boolean flag = true;
            boolean hasSuccess = false;
            DynamicObjectCollection dbEntities = data.getDynamicObjectCollection("entrys");
            // curIndx counts every entry, so the positions refer to the entry collection's order.
            int curIndx = 0;
            for(DynamicObject entity : dbEntities){
                if(discardIndexMap.containsKey(curIndx++)){
                    entity.set("discard_reason", reason);
                    entity.set("discard_user", discardUser);
                    entity.set("discard_time", currTime);
                    entity.set("discard_time_str", DateUtils.formatString(currTime, "yyyyMMdd"));
                    entity.set("state", FcaTransDetailStatusEnum.DISCARD.getValue());
                }else{
                    // Only entries that were not just discarded decide the new status. A "back"
                    // entry forces AUDIT. Any entry that is neither "back" nor "discard" clears
                    // isAllDiscard. A non-discarded entry that is not PAYSUCCESS clears flag.
                    String payStatusE = entity.getString("paystatus");
                    Object state = entity.get("state");
                    if("back".equals(state)){
                        status = BillStatusEnum.AUDIT.getValue();
                    }else if(!"discard".equals(state)){
                        isAllDiscard = false;
                    }
                    
                    if(!FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatusE)
                        && !"discard".equals(state)){
                        flag = false;
                    }
                    if(FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatusE)){
                        hasSuccess = true;
                    }
                }
            }
            // Later assignments override earlier ones. Example: entry 0 is discarded now and entry
            // 1 is normal and PAYSUCCESS, so isAllDiscard is false, flag and hasSuccess are true,
            // and the result is PAYED. If every entry is discarded, or the rest are "back",
            // DISCARD replaces AUDIT.
            if(BillStatusEnum.AUDIT.getValue().equals(status)){
                data.set("billstatus", BillStatusEnum.AUDIT.getValue());
            }
            if(isAllDiscard){
                data.set("billstatus", BillStatusEnum.DISCARD.getValue());
            }
            if(hasSuccess && flag){
                data.set("billstatus", BillStatusEnum.PAYED.getValue());
            }
        }
        OperateOption op = OperateOption.create();
        op.setVariableValue("discardFlag", "1");
        // The entity name is taken from the first bill, so the batch must not be empty and all
        // bills are saved as that type.
        TmcOperateServiceHelper.execOperate("save", dataEntities[0].getDataEntityType().getName(),
            dataEntities, op);
    }
}

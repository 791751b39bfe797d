/*
 * Lets a transfer bill be deleted only while it is in SAVE status and nothing has been generated
 * from it. All checks are skipped when the operation option byAutoTrans is "true". Otherwise each
 * bill must be in SAVE status and have no matched amount. No detail row may carry a flag for a
 * generated receipt or inner finance document. getSelector adds exactly these fields.
 */
package kd.tmc.fca.business.validate.transbill;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class TransBillDeleteValidator extends AbsTransBillValidator {
    
    @Override
    public List<String> getSelector() {

        List<String> selectors = super.getSelector();
        selectors.add("matchamount"); //已认领金额
        selectors.add("entrys.isinneracccashbill"); //是否生成内部户回单
        selectors.add("entrys.iscashbill"); //是否生成账户回单
        selectors.add("entrys.isifmbill"); //是否生成内部金融单据
        selectors.add("billstatus"); //单据状态
        return selectors;
    }
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // The option is compared as a string that defaults to "false" when unset, so only the
        // exact value "true" turns the checks off.
        if("true".equals(getOption().getVariableValue("byAutoTrans", "false"))){
            //自动划拨时，不校验
            return;
        }
        for(ExtendedDataEntity data : dataEntity){
            DynamicObject obj = data.getDataEntity();
            Object billStatus = obj.get("billstatus");
            if (!BillStatusEnum.SAVE.getValue().equals(billStatus)) {
                addErrorMessage(data, ResManager.loadKDString("只有暂存状态单据才能删除。", "TransBillDeleteValidator_0", "tmc-fca-business"));
                // A bill not in SAVE status gets only this message; the amount and row checks are
                // skipped.
                continue;
            }
            BigDecimal matchAmount = obj.getBigDecimal("matchamount");
            // A positive matched amount adds a message but does not skip the row checks, so one
            // bill can collect several messages.
            if(matchAmount.floatValue() > 0){
                addErrorMessage(data, ResManager.loadKDString("单据已经关联交易明细，不能删除。", "TransBillDeleteValidator_1", "tmc-fca-business"));
            }
            DynamicObjectCollection entries = obj.getDynamicObjectCollection("entrys");
            if(entries != null && entries.size() > 0){
                boolean checkFlag = Boolean.FALSE;
                for(DynamicObject entry : entries){
                    if(entry.getBoolean("isinneracccashbill")){
                        addErrorMessage(data, ResManager.loadKDString("已生成内部户回单，不能删除。", "TransBillDeleteValidator_2", "tmc-fca-business"));
                        checkFlag = Boolean.TRUE;
                    }
                    if(entry.getBoolean("iscashbill")){
                        addErrorMessage(data, ResManager.loadKDString("已生成子账户回单，不能删除。", "TransBillDeleteValidator_3", "tmc-fca-business"));
                        checkFlag = Boolean.TRUE;
                    }
                    if(entry.getBoolean("isifmbill")){
                        addErrorMessage(data, ResManager.loadKDString("已生成内部金融单据，不能删除。", "TransBillDeleteValidator_4", "tmc-fca-business"));
                        checkFlag = Boolean.TRUE;
                    }
                    // One row can add up to three messages before the loop stops. Example: if the
                    // second row has iscashbill set, its message is added and later rows are not
                    // examined.
                    if(checkFlag){
                        break;
                    }
                }
            }
        }
    }

}

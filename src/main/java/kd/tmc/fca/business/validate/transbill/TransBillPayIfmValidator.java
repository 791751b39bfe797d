/*
 * Checks that an upward or downward transfer bill can be pushed to inner finance settlement; other
 * bill types pass without checks. The bill must be in PAYED status, and
 * TransBillHelper.isInnerAcctTrans must accept it. No detail row may already have isifmbill set.
 * The selector list is extended with the fields returned by TransBillPushHelper.buildSelectors.
 */
package kd.tmc.fca.business.validate.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fca.common.helper.TransBillHelper;
import kd.tmc.fca.common.helper.TransBillPushHelper;

/**
 * 划拨单内部金融付款校验器
 */
public class TransBillPayIfmValidator extends AbsTransBillValidator {

    @Override
    public List<String> getSelector() {
        List<String> selectors =  super.getSelector();
        selectors.addAll(TransBillPushHelper.buildSelectors());
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for(ExtendedDataEntity transBill : dataEntity) {
            DynamicObject info = transBill.getDataEntity();
            String name = info.getDataEntityType().getName();
            // Entities of any other type are skipped without a message.
            if(!"fca_transupbill".equals(name) && !"fca_transdownbill".equals(name)) {
                continue;
            }
            // 仅已付款划拨单才可通过
            if (!BillStatusEnum.PAYED.getValue().equals(info.getString("billstatus"))) {
                addErrorMessage(transBill, ResManager.loadKDString("划拨单非已付款状态。", "TransBillPayPushCasValidator_10",
                        "tmc-fca-business"));
            }
            // 明细已生成内部结算，或非子账户内部账户划拨时，不允许
            DynamicObjectCollection entries =  info.getDynamicObjectCollection("entrys");
            // None of the checks stop at the first failure. A bill can collect the status message,
            // this one, and one message for each row already marked isifmbill.
            if(!TransBillHelper.isInnerAcctTrans(info)) {
                addErrorMessage(transBill, ResManager.loadKDString("子账户内部账号为空或者是否下推内部金融为否。",
                        "TransBillPayPushCasValidator_11", "tmc-fca-business"));
            }
            for(DynamicObject entry : entries) {
                if(entry.getBoolean("isifmbill")) {
                    addErrorMessage(transBill, ResManager.loadKDString("划拨单已生成内部结算。",
                            "TransBillPayPushCasValidator_102", "tmc-fca-business"));
                }
            }
        }
    }
}

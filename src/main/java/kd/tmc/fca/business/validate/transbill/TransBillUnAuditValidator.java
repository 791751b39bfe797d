/*
 * Blocks un-auditing of transfer bills whose payments have already moved on. The selector asks the
 * framework to load the entry collection and the payment fields. validate then walks each bill. A
 * bill flagged as changing its payment channel is rejected outright. Otherwise its entries are
 * scanned, and the first entry that paid successfully, or that failed and was not sent back,
 * rejects the bill.
 */
package kd.tmc.fca.business.validate.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;

/**
 * 转账工作台单据反审核校验服务
 */
public class TransBillUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Extends the parent's field list so that the entries and the status fields read in
        // validate are loaded with the bills.
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("paychanel");
        selector.add("ischangepaych");
        selector.add("paystatus");
        selector.add("state");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            //检查是否正在切换支付渠道
            String ischangepaych = data.getString("ischangepaych");
            // Only the exact string "true" counts as a channel change in progress; any other
            // value, null included, leads to the entry scan.
            if(!"true".equals(ischangepaych)){
                //校验支付流水的支付状态
                DynamicObject transBill = extendedDataEntity.getDataEntity();
                DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
                // The scan stops at the first offending entry, so each bill gets at most one error
                // from this loop; an empty entry collection lets the bill pass.
                for (int i = 0; i < entries.size(); i++) {
                    DynamicObject entry = entries.get(i);

                    String payStatus = entry.getString("paystatus");
                    String state = entry.getString("state");

                    //支付失败 未打回
                    if(FcaTransPayStatusEnum.PAYFAIL.getValue().equals(payStatus) &&
                            FcaTransDetailStatusEnum.NORMAL.getValue().equals(state) ){
                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("单据号%s的单据中存在支付失败且未打回的明细，无法反审核。","TransBillUnAuditValidator_1", "tmc-fca-business"), data.getString("billno")));
                        break;
                    }else if(FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus)){
                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("单据号%s的单据中存在付款成功的明细，无法反审核。","TransBillUnAuditValidator_2", "tmc-fca-business"), data.getString("billno")));
                            break;
                    }
                }
            }else{
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据正在变更支付渠道，无法反审核。","TransBillUnAuditValidator_0", "tmc-fca-business"));
            }
        }
    }
}

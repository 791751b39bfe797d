/*
 * Decides whether a transfer bill may start a pay-channel change. The bill must be audited, must
 * not already be flagged as changing, and its detail rows must allow the change. getSelector adds
 * the header status, the change flag and each row's pay status and state. The rows are checked
 * twice: a loop looks for at least one live row that is pending or failed, and a stream looks for
 * any normal or returned row with another pay status. Both errors can be reported for one bill.
 */
package kd.tmc.fca.business.validate.transbill;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;

/**
 * 划拨单变更支付渠道前校验器
 */
public class TransBillChangePayBeforeValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("ischangepaych");
        selector.add("entrys.paystatus");
        selector.add("entrys.state");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for(ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject data = extendedDataEntity.getDataEntity();

            // 仅已审核单据可进行变更支付渠道
            if(!BillStatusEnum.AUDIT.getValue().equals(data.getString("billstatus"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("只有已审核的单据才能变更支付渠道。", "TransBillChangePayBeforeValidator_0",
                        "tmc-fca-business"));
                continue;
            }

            // 该划拨单正在变更支付渠道流程中，无法再次变更
            if(data.getBoolean("ischangepaych")) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("该单据正在变更支付渠道流程中，无法变更支付渠道。", "TransBillChangePayBeforeValidator_1",
                        "tmc-fca-business"));
                continue;
            }

            // 至少要有一笔未作废、未删除的明细，其支付状态是交易失败或准备提交
            boolean hasChgpayFlag = false;
            // Rows in state DISCARD or DELETE are skipped by both checks below, so they neither
            // enable nor block the change.
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
            for(DynamicObject entry : entries) {
                String payStatus = entry.getString("paystatus");
                String state = entry.getString("state");
                if(FcaTransDetailStatusEnum.DISCARD.getValue().equals(state) ||
                        FcaTransDetailStatusEnum.DELETE.getValue().equals(state)) {
                    continue;
                }
                if(FcaTransPayStatusEnum.PAYFAIL.getValue().equals(payStatus) ||
                        FcaTransPayStatusEnum.INIT.getValue().equals(payStatus)) {
                    // The flag only records that one qualifying row exists, and later rows never
                    // clear it. A single PAYFAIL or INIT row among others is enough here.
                    hasChgpayFlag = true;
                }
            }

            // 禁止情况：存在明细状态为NORMAL或BACK，且支付状态不为交易失败或准备提交的数据
            Optional<DynamicObject> isAllHas = entries.stream().filter(e ->
                    (FcaTransDetailStatusEnum.NORMAL.getValue().equals(e.getString("state")) ||
                            FcaTransDetailStatusEnum.BACK.getValue().equals(e.getString("state"))) &&
                            !(FcaTransPayStatusEnum.PAYFAIL.getValue().equals(e.getString("paystatus")) ||
                                    FcaTransPayStatusEnum.INIT.getValue().equals(e.getString("paystatus")))
            ).findFirst();
            // Only rows in state NORMAL or BACK are tested, and a row in any other state passes
            // whatever its pay status. Example: rows NORMAL/PAYFAIL and BACK with another pay
            // status set the flag, yet the bill still fails on the second row.
            if(isAllHas.isPresent()) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("明细付款状态必须全为准备提交和交易失败。", "TransBillChangePayBeforeValidator_2",
                        "tmc-fca-business"));
            }
            // Neither check uses continue, so a bill can get this message alongside the previous
            // one. A bill whose rows are all discarded or deleted gets only this one.
            if(!hasChgpayFlag) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("没有满足变更支付渠道明细数据，无法变更支付渠道。", "TransBillChangePayBeforeValidator_3",
                        "tmc-fca-business"));
            }
        }
    }
}

/*
 * Decides whether each sub-account transaction bill may be voided. Four header checks run in
 * order: match flag "0", saved status, manual source type, and no pay-channel change in progress.
 * The first failure adds its message and moves on to the next bill, so a bill gets at most one of
 * these messages. A bill that passes all four also needs at least one entry that is normal or
 * returned and whose payment failed or was never sent.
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
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;

/**
 * 子账户交易明细作废【编辑状态】 校验器
 */
public class TransBillCancellationValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Adds the status, source, match and entry fields to those loaded for validate.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("ischangepaych");
        selector.add("sourcetype");
        selector.add("matchflag");
        selector.add("ismatchbyhead");
        selector.add("entrys.paystatus");
        selector.add("entrys.state");
        selector.add("entrys.entrymatchflag");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            // Compared case-insensitively; a null match flag fails and is rejected.
            String matchFlag = data.getString("matchflag");
            // 只有未匹配的 才能作废
            if (!"0".equalsIgnoreCase(matchFlag)) {
                addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("匹配标识为未匹配才能作废。", "TransBillCancellationValidator_0", "tmc-fca-business"));
                continue;
            }
            // 只有暂存的单据才能作废
            if (!BillStatusEnum.SAVE.getValue().equals(data.getString("billstatus"))) {
                addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("暂存的单据才能作废。", "TransBillCancellationValidator_1", "tmc-fca-business"));
                continue;
            }
            // 创建方式是手工创建的才能作废
            if (!FcaTransSourceTypeEnum.MANUAL.getValue().equals(data.getString("sourcetype"))) {
                addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("手工创建的单据才能作废。", "TransBillCancellationValidator_2", "tmc-fca-business"));
                continue;
            }
            // 变更支付渠道为否
            if (data.getBoolean("ischangepaych")) {
                addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("该单据正在变更支付渠道流程中，无法作废。", "TransBillCancellationValidator_3", "tmc-fca-business"));
                continue;
            }
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
            // 有付款失败或者未发送的 才能作废
            Optional<DynamicObject> isAllHas = entries.stream()
                .filter(e -> (FcaTransDetailStatusEnum.NORMAL.getValue().equals(e.getString("state"))
                    || FcaTransDetailStatusEnum.BACK.getValue().equals(e.getString("state")))
                    && (FcaTransPayStatusEnum.PAYFAIL.getValue().equals(e.getString("paystatus"))
                        || FcaTransPayStatusEnum.INIT.getValue().equals(e.getString("paystatus"))))
                .findFirst();
            if (!isAllHas.isPresent()) {
                addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("没有满足作废支付明细的数据，无法作废。", "TransBillCancellationValidator_4", "tmc-fca-business"));
            }
        }
    }
}

/*
 * Checks, before a pay-channel change bill is approved, that the transfer bill it changes is still
 * audited and that no other unaudited change bill points at the same source. getSelector adds the
 * two source fields so they are loaded before validate reads them. validate queries the source
 * bill by the type and id those fields hold. A failure adds a message for that entity and the loop
 * moves to the next one.
 */
package kd.tmc.fca.business.validate.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 划拨单变更支付渠道审核校验器
 */
public class TransBillChangePayAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcebilltype");
        selector.add("sourcebillid");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for(ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            // The source is queried from whichever entity type sourcebilltype names, reading only
            // id and billstatus.
            DynamicObject dbTransBill = QueryServiceHelper.queryOne(data.getString("sourcebilltype"), "id, billstatus", new QFilter[]{
                    new QFilter("id", "=", data.getLong("sourcebillid"))
            });

            // 判断原始单据是否是已审核状态
            Object billStatus = dbTransBill.get("billstatus");
            if(!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据状态不是已审核，无法变更支付渠道。", "TransBillChgpaySubmitValidator_0",
                        "tmc-fca-business"));
                continue;
            }

            // 判断是否存在变更支付渠道的变更单
            // 限制情况：相同原始单存在当前单据以外的未审核变更单
            boolean existsChangePay = QueryServiceHelper.exists("fca_transchgbill", new QFilter[] {
                    new QFilter("sourcebillid", "=", dbTransBill.get("id")),
                    new QFilter("id", "<>", data.getPkValue()),
                    new QFilter("billstatus", "<>", BillStatusEnum.AUDIT.getValue())
            });
            // Excluding the current bill's own id stops it from blocking itself. Example: source
            // 100 has change bill A audited and B unaudited; validating B passes, while validating
            // a new bill C fails because of B.
            if(existsChangePay) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据正在变更支付渠道，无法变更支付渠道。", "TransBillChgpaySubmitValidator_1",
                        "tmc-fca-business"));
                continue;
            }
        }
    }
}

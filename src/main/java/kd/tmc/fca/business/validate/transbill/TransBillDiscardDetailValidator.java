/*
 * Checks whether selected detail rows of a transfer bill may be discarded. The row positions come
 * from the operation option discardIndex as a comma-separated list, parsed once into a lookup map
 * shared by all entities. For each bill, the status, change flag and rows are reloaded from the
 * database. The bill must be audited and not in a pay-channel change. Each selected row must not
 * already be discarded or deleted and must have pay status INIT or PAYFAIL.
 */
package kd.tmc.fca.business.validate.transbill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;

public class TransBillDiscardDetailValidator extends AbsTransBillValidator{

    @Override
    public List<String> getSelector() {

        List<String> selectors = super.getSelector();
        selectors.add("entrys");
        selectors.add("paychanel");
        selectors.add("paystatus");
        selectors.add("state");
        selectors.add("ischangepaych");

        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {

        String[] discardIndexs = getOption().getVariableValue("discardIndex").split(",");
        // Only the keys are used, so the map acts as a set, and duplicate indexes collapse into
        // one entry.
        Map<Integer, Void> discardIndexMap = new HashMap<>(discardIndexs.length);
        for(String discardIndex : discardIndexs) {
            discardIndexMap.put(Integer.valueOf(discardIndex), null);
        }

        for(ExtendedDataEntity extendedDataEntity : dataEntitys) {
            DynamicObject curData = extendedDataEntity.getDataEntity();
            // Reloading by primary key means the checks use stored values rather than edits held
            // in the entity being validated.
            DynamicObject dbTransBill = BusinessDataServiceHelper.loadSingle(curData.getPkValue(), curData.getDataEntityType().getName(),
                    "billstatus, ischangepaych, entrys.paystatus, entrys.state");
            Object billStatus = dbTransBill.get("billstatus");
            if(!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据状态非已审核，无法作废明细。", "TransBillDiscardDetailValidator_0",
                        "tmc-fca-business"));
                continue;
            }

            if(dbTransBill.getBoolean("ischangepaych")) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据正在变更支付渠道，无法作废明细。","TransBillDiscardDetailValidator_1",
                        "tmc-fca-business"));
                continue;
            }

            // 只有付款状态为交易失败或空的明细才能作废
            DynamicObjectCollection dbEntities = dbTransBill.getDynamicObjectCollection("entrys");
            // Positions are zero-based and follow the order of the reloaded rows. Example:
            // discardIndex "0,2" checks the first and third rows and skips the second; an index
            // past the last row matches nothing.
            int curIndx = 0;
            for(DynamicObject entity : dbEntities) {
                if(!discardIndexMap.containsKey(curIndx++)) {
                    continue;
                }
                Object payStatus = entity.get("paystatus");
                Object state = entity.get("state");
                // Each selected row is checked on its own, so several bad rows give several
                // messages. A discarded or deleted row gets only the state message, not the
                // pay-status one.
                if(FcaTransDetailStatusEnum.DISCARD.getValue().equals(state) ||
                        FcaTransDetailStatusEnum.DELETE.getValue().equals(state)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("操作失败，状态为交易作废或删除的明细不能作废明细。",
                            "TransBillDiscardDetailValidator_2", "tmc-fca-business"));
                } else if (!FcaTransPayStatusEnum.INIT.getValue().equals(payStatus) &&
                        !FcaTransPayStatusEnum.PAYFAIL.getValue().equals(payStatus)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("操作失败，只有付款状态为交易失败或空才能作废明细。",
                            "TransBillDiscardDetailValidator_3", "tmc-fca-business"));
                }
            }
        }
    }
}

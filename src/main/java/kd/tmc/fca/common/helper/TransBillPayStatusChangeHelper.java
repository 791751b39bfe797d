/*
 * Handles a bank's bounce-back of a transfer bill. It loads the bill and marks each
 * bank-enterprise entry that was paid successfully as pay-failed with detail status back. It then
 * hands those statuses to the bill's sync operation as JSON keyed by entry id, with the source
 * variable set to bitback.
 */
package kd.tmc.fca.common.helper;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.property.DetailStatus;

/**
 * 划拨单支付状态变更
 */
public class TransBillPayStatusChangeHelper {

    /**
     * 银行驳回退票：银企付款成功的明细改为交易失败、被打回，经同步操作撤回其回单与日记账
     */
    public static void beiBitBack(Long billId, String entityName) {
        DynamicObject transBill = BusinessDataServiceHelper.loadSingle(billId, entityName);
        Map<String, DetailStatus> detailMap = new HashMap<>(16);
        for (DynamicObject entry : transBill.getDynamicObjectCollection("entrys")) {
            // Entries paid through other channels, or not paid successfully, are left out of the
            // map, so the sync operation gets no status for them.
            if (FcaTransPayChanEnum.BEI.getValue().equals(entry.getString("paychanel"))
                    && FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(entry.getString("paystatus"))) {
                DetailStatus status = new DetailStatus(FcaTransPayStatusEnum.PAYFAIL.getValue(), null);
                status.setDetailStatus(FcaTransDetailStatusEnum.BACK.getValue());
                status.setBitBack(true);
                detailMap.put(String.valueOf(entry.getPkValue()), status);
            }
        }
        // When no entry qualifies, the sync operation is not run at all.
        if (detailMap.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("detailMap", JSON.toJSONString(detailMap));
        option.setVariableValue("source", "bitback");
        TmcOperateServiceHelper.execOperate("sync", entityName, new Object[]{billId}, option);
    }
}

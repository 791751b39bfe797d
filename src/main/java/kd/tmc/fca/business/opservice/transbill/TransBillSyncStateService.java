/*
 * Applies a payment-status sync to transfer bills. The operation variable detailMap holds JSON
 * that maps entry ids, as strings, to DetailStatus. For each matching entry the bill header gets
 * the repulse flag and reason, and when the pay status is not PAYSUCCESS the entry's iscashbill,
 * isifmbill and isinneracccashbill flags drop from "1" to "0". The whole batch and the map then go
 * to BillSyncInfoObservable with a BillSyncObserver, and afterProcess runs the synctrigger
 * operation on the same bills.
 */
package kd.tmc.fca.business.opservice.transbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fca.business.opservice.transbill.observer.BillSyncInfoObservable;
import kd.tmc.fca.business.opservice.transbill.observer.BillSyncObserver;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.helper.TransBillPushHelper;
import kd.tmc.fca.common.property.DetailStatus;

/**
 * kd.tmc.fca.business.opservice.transbill.TransBillSyncStateService
 */
public class TransBillSyncStateService extends AbstractTmcBizOppService {

    private static final Log LOGGER = LogFactory.getLog(TransBillSyncStateService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.addAll(TransBillPushHelper.buildSelectors());
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        String detail = getOperationVariable().get("detailMap");
        // Parsed with a TypeReference so the values are DetailStatus objects rather than generic
        // JSON maps.
        Map<String, DetailStatus> payDetailMap = JSON.parseObject(detail, new TypeReference<Map<String, DetailStatus>>() {
        });
        for (DynamicObject data : dataEntities) {
            for (DynamicObject entry : data.getDynamicObjectCollection("entrys")) {
                // Entries whose id is not in detailMap are left untouched.
                if (payDetailMap.get(entry.getPkValue().toString()) == null) {
                    continue;
                }
                String payStatus = payDetailMap.get(entry.getPkValue().toString()).getPayStatus();
                boolean isBitBack = payDetailMap.get(entry.getPkValue().toString()).isBitBack();
                String bitBackOpinion = payDetailMap.get(entry.getPkValue().toString()).getBitbackopinion();
                LOGGER.info("isrepulsed：{};repulsedreason：{}",isBitBack,bitBackOpinion);
                // Written on the header for each matching entry, so when several entries match,
                // the values from the last processed entry remain.
                data.set("isrepulsed", isBitBack);
                data.set("repulsedreason", bitBackOpinion);
                // A flag is cleared only when it was "1" and the payment did not succeed; a
                // successful payment leaves all three flags as they are.
                if (!FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus) && "1".equals(entry.getString("iscashbill"))) {
                    entry.set("iscashbill", "0");
                }
                if (!FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus) && "1".equals(entry.getString("isifmbill"))) {
                    entry.set("isifmbill", "0");
                }
                if (!FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus) && "1".equals(entry.getString("isinneracccashbill"))) {
                    entry.set("isinneracccashbill", "0");
                }
            }
        }
        // Runs after every entry has been updated, so the observable receives bills that already
        // carry the changed flags, together with the same status map.
        BillSyncInfoObservable billPayObservable = new BillSyncInfoObservable(Arrays.asList(dataEntities), payDetailMap);
        billPayObservable.addObserver(new BillSyncObserver());
        billPayObservable.syncInfo();
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // Uses the first bill's entity name for the whole batch, so the batch is expected to be
        // non-empty and of one entity type.
        TmcOperateServiceHelper.execOperate("synctrigger", dataEntities[0].getDataEntityType().getName(), dataEntities, OperateOption.create());
    }

}

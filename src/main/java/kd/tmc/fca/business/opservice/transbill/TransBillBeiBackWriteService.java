/*
 * Writes the outcome of an instant-payment submission back to a transfer bill. The JSON in the
 * operation variable result carries srcBillId and a payDetail map from entry id to a JSON status
 * string, and the bill is reloaded by srcBillId. If any detail reports the OF bank pay state,
 * matching entries are reset to INIT through the bill's sync operation. Otherwise every detail is
 * converted to DetailStatus and pushed through BillSyncInfoObservable.
 */
package kd.tmc.fca.business.opservice.transbill;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.business.opservice.transbill.observer.BillSyncInfoObservable;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.property.DetailStatus;

/**
 * description:资金转账 即时付提交操作后服务
 * 根据返回的结果回写单据。
 */
public class TransBillBeiBackWriteService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(TransBillBeiBackWriteService.class);

    public void process(final DynamicObject[] dataEntities) throws KDException {
        // One timestamp is put on every log line of this call.
        long currTime = System.currentTimeMillis();
        // 检查是否有待认领状态
        String resultStr = getOperationVariable().get("result");
        Map<String, Object> res = SerializationUtils.fromJsonString(resultStr, Map.class);
        // A missing payDetail becomes an empty map, which skips the OF check and leads to a sync
        // with no details.
        Map<String, Object> entryRes = res.get("payDetail") == null ? new HashMap<>() : (Map<String,Object>) res.get("payDetail");
        boolean hasOfRecord = false;
        if (!EmptyUtil.isEmpty(entryRes) && entryRes.size() > 0) {
            Iterator<Map.Entry<String, Object>> it = entryRes.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> en = it.next();
                logger.info("TransBillBeiBackWriteService--time: " + currTime + "  key:" + en.getKey() + "  value:" + en.getValue());
            }
            // Each value is parsed again from its string form; a single detail whose bankPayState
            // equals the OF value is enough to take the reset path.
            hasOfRecord = entryRes.values().stream().map(o -> (Map<String, String>)SerializationUtils.fromJsonString(o.toString(), Map.class)).anyMatch(o -> BeBillStatusEnum.OF.getValue().equals(o.get("bankPayState")));
        }
        // The entity name comes from the first entity, but the bill itself is loaded by the
        // srcBillId in the result.
        String transBillEntity = dataEntities[0].getDataEntityType().getName();
        Object srcBillId = res.get("srcBillId");
        DynamicObject transBill = BusinessDataServiceHelper.loadSingle(srcBillId, transBillEntity);
        if (hasOfRecord) {//待认领，则需要撤销已提交
            doFcaOnBankBillFail(transBill, entryRes);
        } else {
            Map<String, Map<String, String>> payDetail = new HashMap<>(entryRes.size());
            for (Map.Entry<String, Object> resEntry : entryRes.entrySet()) {
                String entryId = resEntry.getKey();
                Map<String, String> entryResMap =  SerializationUtils.fromJsonString(resEntry.getValue().toString(), Map.class);
                payDetail.put(entryId, entryResMap);
                if (entryResMap != null && entryResMap.size() > 0) {
                    Iterator<Map.Entry<String, String>> it = entryResMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> en = it.next();
                        logger.info("TransBillBeiBackWriteService--time: " + currTime + "  key:" + en.getKey() + "  value:" + en.getValue());
                    }
                }
            }

            // The parsed maps, keyed by entry id, are converted to DetailStatus objects and synced
            // onto this single bill.
            Map<String, DetailStatus> payDetailMap = DetailStatus.transfor(payDetail);
            new BillSyncInfoObservable(Collections.singletonList(transBill), payDetailMap).syncInfo();
        }
    }

    /**
     * 待认领执行的明细，撤回已提交操作
     */
    private void doFcaOnBankBillFail(DynamicObject transBill, Map<String, Object> entryRes) {
        // Every entry listed in the result is reset, not only those in OF state, provided it is
        // NORMAL, in BEIPROC pay status and on the BEI channel; other entries keep their state.
        DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
        Map<String, DetailStatus> payDetailMap = new HashMap<>();
        for (DynamicObject entry : entries) {
            String state = (String) entry.get("state");
            String payStatus = (String) entry.get("paystatus");
            String paychanel = (String) entry.get("paychanel");
            if (entryRes.containsKey(entry.getPkValue().toString())
                    && FcaTransDetailStatusEnum.NORMAL.getValue().equals(state)
                    && FcaTransPayStatusEnum.BEIPROC.getValue().equals(payStatus)
                    && FcaTransPayChanEnum.BEI.getValue().equals(paychanel)) {
                // The reset status is INIT with a null message and a cleared submit time.
                DetailStatus ds = new DetailStatus(FcaTransPayStatusEnum.INIT.getValue(), null);
                ds.submitPayTime = null;
                payDetailMap.put(String.valueOf(entry.getPkValue()), ds);
            }
        }
        // The reset map travels as JSON in operation variables, together with source writeBack and
        // the entity name, and the sync operation applies it to the bill; an empty map still runs
        // sync.
        OperateOption option = OperateOption.create();
        option.setVariableValue("detailMap", JSON.toJSONString(payDetailMap));
        option.setVariableValue("dateType", transBill.getDataEntityType().getName());
        option.setVariableValue("source", "writeBack");
        TmcOperateServiceHelper.execOperate("sync", transBill.getDataEntityType().getName(), new DynamicObject[]{transBill}, option);

    }
}

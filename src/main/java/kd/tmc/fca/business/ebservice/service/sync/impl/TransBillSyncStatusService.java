package kd.tmc.fca.business.ebservice.service.sync.impl;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.property.DetailStatus;

public class TransBillSyncStatusService extends AbstractPayBillSyncStatusService{
    private static final Log LOGGER = LogFactory.getLog(TransBillSyncStatusService.class);

    /**
     * Set by each doSyncStatusMainProcess call, so one instance should serve one sync at a time;
     * the factory creates a new one per call.
     */
    private DynamicObject transBill;

    @Override
    protected void doSyncStatusMainProcess(SyncStatusInfo info) {
        LOGGER.info("TransBillSyncStatusService doSyncStatusMainProcess begin");
        Long payBillId = info.getPayBillId();
        transBill = BusinessDataServiceHelper.loadSingle(payBillId, info.getEntityType());
        // An unknown id throws, which the base class turns into a ROLLBACK result.
        if (transBill == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未找到单据:[%1$s-%2$s]", "TransBillSyncStatusService_0", "tmc-fca-business")
                    , info.getEntityType(), info.getPayBillId()));
        }
        DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
        Map<String, DetailStatus> detailMap = new HashMap<>();
        // Details whose entry id matches no row of the bill, or is null, are skipped; a repeated
        // entry id keeps the last detail's status.
        for(SyncStatusDetail detail : info.getDetailList()){
            Long entryId = detail.getPayBillEntryId();
            for(DynamicObject entry : entries){
                if (entry.getPkValue().equals(entryId)) {
                    DetailStatus status = new DetailStatus();
                    // The bank's entry status is converted into the transfer bill's own pay
                    // status.
                    status.setPayStatus(FcaTransPayStatusEnum.beiBankStatusTransfor(detail.getBankEntryPayStatus()));
                    status.setPayReturninfo(detail.getBankMsg());
                    status.setBankcheckflag(detail.getBankDetailSeqId());
                    status.setPayDate(detail.getPayDate());
                    detailMap.put(entryId.toString(), status);
                }
            }
        }
        OperateOption option = OperateOption.create();
        // The sync operation receives the statuses as JSON keyed by entry id string, e.g. entry
        // 1001 becomes key "1001".
        option.setVariableValue("detailMap", JSON.toJSONString(detailMap));
        option.setVariableValue("dateType", info.getEntityType());
        option.setVariableValue("source", "sync");
        // Only fca_transupbill passes isLock.
        if("fca_transupbill".equals(info.getEntityType())){
            option.setVariableValue("isLock", "true");
        }

        TmcOperateServiceHelper.execOperate("sync", info.getEntityType(), new DynamicObject[]{transBill}, option);
        LOGGER.info("TransBillSyncStatusService doSyncStatusMainProcess end");

    }

    @Override
    protected List<IBranchProcess> getBranchProcess() {
        return Collections.singletonList(syncCasBill());
    }

    /**
     * This branch step does no work and always returns null as its message.
     */
    private IBranchProcess syncCasBill(){
        return new IBranchProcess() {
            @Override
            public String getProcessName() {
                return "syncCasBill";
            }

            @Override
            public String doBranchProcessWithoutException() {
                // 无需处理，不返回错误信息
                return null;
            }
        };
    }
}

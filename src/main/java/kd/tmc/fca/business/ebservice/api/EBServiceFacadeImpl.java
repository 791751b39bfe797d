/*
 * Serializes pay-bill status syncs per bill. It takes a mutex keyed by bill id, entity name and
 * operation, picks a sync service by entity name, and delegates to it. Every outcome comes back as
 * a SyncStatusResult: lock contention and exceptions become ERROR results instead of propagating.
 */
package kd.tmc.fca.business.ebservice.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.sync.IPayBillSyncStatusService;
import kd.tmc.fca.business.ebservice.service.sync.PayBillSyncStatusServiceFactory;

public class EBServiceFacadeImpl implements IEBServiceFacade {

    private static final String OP_SYNCPAYBILLSTATUS = "syncPayBillStatus";

    private static final Log LOGGER = LogFactory.getLog(EBServiceFacadeImpl.class);

    @Override
    public SyncStatusResult syncPayBillStatus(String entityName, SyncStatusInfo info) {
        LOGGER.info("EBServiceFacadeImpl syncPayBillStatus begin entityName:{} info:{}", entityName, SerializationUtils.toJsonString(info));
        // The mutex key uses the bill id as a string, so two syncs of the same bill and entity
        // exclude each other while different bills run in parallel.
        String id = String.valueOf(info.getPayBillId());
        boolean lock = MutexServiceHelper.request(id, entityName, OP_SYNCPAYBILLSTATUS);
        // When another caller holds the lock, the bill number is looked up only to name the bill
        // in the error message, and no sync is attempted.
        if (!lock) {
            DynamicObject payBill = QueryServiceHelper.queryOne(entityName, "billno",
                    new QFilter[]{new QFilter("id", "=", info.getPayBillId())});
            SyncStatusResult result = new SyncStatusResult();
            result.setErrMsg(new TmcErrorCode().BILL_MUTEX_LOCK_WITH_NUMBER(payBill.getString("billno")).getMessage());
            result.setStatusCode(EBResultStatusCode.ERROR);
            return result;
        }
        try {
            IPayBillSyncStatusService service = PayBillSyncStatusServiceFactory.createSyncStatusService(entityName);
            return service.syncStatus(info);
        } catch (Exception e) {
            SyncStatusResult result = new SyncStatusResult();
            result.setErrMsg(ExceptionUtils.getExceptionStackTraceMessage(e));
            result.setStatusCode(EBResultStatusCode.ERROR);
            return result;
        } finally {
            MutexServiceHelper.release(id, entityName, OP_SYNCPAYBILLSTATUS);
            LOGGER.info("EBServiceFacadeImpl syncPayBillStatus end");
        }
    }

}

/*
 * Enables or disables intelligent-allocation records by running the named operation on their
 * matching gl_intellexecschema rows, then switching the linked sch_schedule entries to match.
 * process splits the selected records into two groups: those whose schema still needs the change
 * go through the operation, and those already in the target state count as done. Records with no
 * schema row are dropped. The ids that succeed, plus the ones already done, go to
 * handleScheduleAndJobStatus. That method reads each schema's sheduleplanid, toggles those
 * schedules through ScheduleManager and saves their status field. The operation and the schedule
 * save each run in their own new transaction.
 */
package kd.tmc.fca.business.opservice.autotrans;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * @description:智能拨款公共服务:启用、禁用
 */
public class AutoTransCommService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    	
    	
        Map<String, String> operVariMap = getOperationVariable();
        //启用/禁用
        String operateName = operVariMap.get("operName");
        // operName must be set, or equals throws. The value is the enable flag a schema must
        // currently hold for the operation to have work to do. For "disable" it is "1", so only
        // enabled schemas are sent; for any other name it is "0".
        String enable = operateName.equals("disable") ? "1" : "0";
        
        List<Long> intelligentExecuteIds = Stream.of(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection intelligentExecutes =QueryServiceHelper.query("gl_intellexecschema"
                ,"id, sheduleplanid, enable",new QFilter[]{new QFilter("id","in",intelligentExecuteIds)});
        
        // Indexes the schemas by id so each record can find its schema by its own primary key,
        // which relies on the schema sharing the record's id.
        Map<Object, DynamicObject> intellExcesIndexMap = intelligentExecutes.stream().collect(Collectors.toMap((schema)->schema.get("id"), (schema)->schema));
        List<Object> operateIntelligentExecuteIds = new ArrayList<>(dataEntities.length);
        List<Object> successPkIds = new ArrayList<>(dataEntities.length);
        for(DynamicObject autoTrans:dataEntities) {
        	DynamicObject intelligentExecute = intellExcesIndexMap.getOrDefault(autoTrans.getPkValue(),null);
        	if(null != intelligentExecute) {
        		// Example: disabling a schema whose enable is "1" queues it for the operation. One
        		// already at "0" needs no call, is recorded as succeeded, and still has its
        		// schedule synced.
        		if((intelligentExecute.getString("enable")).equals(enable)) {
        			operateIntelligentExecuteIds.add(autoTrans.getPkValue());
        		}else {
        			successPkIds.add(autoTrans.getPkValue());
        		}
        	}
        }
        
        
        if(!CollectionUtils.isEmpty(operateIntelligentExecuteIds)) {
            //更新智能执行启用/禁用状态
            try (TXHandle tx = TX.requiresNew()) {
                OperationResult result = TmcOperateServiceHelper.execOperate(operateName, "gl_intellexecschema", operateIntelligentExecuteIds.toArray(), OperateOption.create());
                successPkIds.addAll(result.getSuccessPkIds());
            }
        }
        //调整定时任务的状态
        if(!CollectionUtils.isEmpty(successPkIds)) {
        	 handleScheduleAndJobStatus(successPkIds, operateName);
        }
    }
       
    
    /**
     * 启用/禁用时同步启用/禁用执行计划对应的调度计划并保存其状态
     * @param successPkIds
     * @param operateKey
     */
    private void handleScheduleAndJobStatus(List<Object> successPkIds,String operateKey)  {
        if (successPkIds == null || successPkIds.isEmpty()) {
        	return;
        }
        // A set, so schemas that share one schedule toggle it only once; blank sheduleplanid
        // values are skipped.
        Set<String> scheduleIds = new HashSet<>(10);
        DataSet ds = QueryServiceHelper.queryDataSet("fi_iep_intellaccountschema",
                "gl_intellexecschema",
                "id,sheduleplanid",
                new QFilter[]{new QFilter("id", "in", successPkIds)}, null);
        // The finally block closes the DataSet even when reading a row fails.
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                String scheduleId = row.getString("sheduleplanid");
                if (StringUtils.isNotEmpty(scheduleId)) {
                    scheduleIds.add(scheduleId);
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }

        }
        if (!scheduleIds.isEmpty()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("sch_schedule");
            DynamicObject[] dySchedules = BusinessDataServiceHelper.load(scheduleIds.toArray(), type);
            // Only the "enable" operation yields status "1"; every other name gives "0", matching
            // the enable or disable call chosen below.
            String status = "enable".equals(operateKey) ? "1" : "0";

            for (DynamicObject dySchedule : dySchedules) {
                dySchedule.set("status", status);
                ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
                boolean isEnable = "enable".equals(operateKey);
                String scheduleId = (String) dySchedule.getPkValue();
                if (isEnable) {
                    scheduleManager.enableSchedule(scheduleId);
                } else {
                    scheduleManager.disableSchedule(scheduleId);
                }
            }

            // The status values set in the loop are persisted by the save operation in a new
            // transaction, after the scheduler calls have been made for every schedule.
            try ( TXHandle tx = TX.requiresNew()) {
                OperationServiceHelper.executeOperate("save", "sch_schedule", dySchedules, OperateOption.create());
            }
        }
    }
}

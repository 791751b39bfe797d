/*
 * Removes the data attached to intelligent-allocation records: the gl_intellexecschema rows
 * sharing the records' ids, their sch_schedule entries and the sch_job each schedule points to,
 * three log entities keyed by intelschemaid, and fca_autotranslog rows whose autotrans matches a
 * record number. Schedules and jobs are deleted first, in one new transaction, then the schema and
 * its logs in a second. The transfer-log delete runs last, outside both.
 */
package kd.tmc.fca.business.opservice.autotrans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @description:删除智能拨款相关数据：
 * 删除调度作业和调度计划、执行计划、执行明细日志、操作汇总日志、执行汇总日志、资金划拨日志
 */
public class AutoTransDelService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<String> intellExceIds = Stream.of(dataEntities).map(dataEntity -> dataEntity.getString("id")).collect(Collectors.toList());
        // Ids are read as strings and parsed to Long after trimming, so a non-numeric id throws
        // NumberFormatException before anything is deleted.
        List<Long> intellExceIdsNew = intellExceIds.stream().map(id -> Long.parseLong(id.trim())).collect(Collectors.toList());
        DynamicObject[] intellExces =  TmcDataServiceHelper.load("gl_intellexecschema","id,sheduleplanid"
                ,new QFilter[]{new QFilter("id","in",intellExceIdsNew)});
        delintellExce(intellExces);
        //删除资金划拨日志
        List<String> numbers =  Stream.of(dataEntities).map(dataEntity -> dataEntity.getString("number")).collect(Collectors.toList());
        // Transfer logs are matched by record number, not by id.
        DeleteServiceHelper.delete("fca_autotranslog", new QFilter[]{new QFilter("autotrans","in",numbers)});
    }
    
    private void delintellExce(DynamicObject[] intellExces) {
        delSch(intellExces);
        // Only schemas that were actually loaded contribute ids, so a record without a schema
        // removes no schema logs here.
        List<Object> intellExceIds = Stream.of(intellExces).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        QFilter[] filters = new QFilter[]{new QFilter("intelschemaid", "in", intellExceIds)};
        try (TXHandle tx = TX.requiresNew()) {
            //删除执行计划
            DeleteServiceHelper.delete("gl_intellexecschema", new QFilter[]{new QFilter("id", "in", intellExceIds)});
            //删除执行明细日志
            DeleteServiceHelper.delete("gl_intellexecdetaillog", filters);
            //删除操作汇总日志
            DeleteServiceHelper.delete("gl_intellopersumlog", filters);
            //删除执行汇总日志
            DeleteServiceHelper.delete("gl_intelschemasumlog", filters);
        }
    }
    
    private void delSch(DynamicObject[] intellExces) {
        List<Object> scheduleIds = new ArrayList<>();
        Arrays.asList(intellExces).stream().forEach((intellExce) -> {
            scheduleIds.add(intellExce.get("sheduleplanid"));
        });
        DynamicObject[] schedules = TmcDataServiceHelper.load("sch_schedule","id,job",new QFilter[]{new QFilter("id", "in", scheduleIds)});
        List<Object> jobIds = new ArrayList<>();
        Arrays.asList(schedules).stream().forEach((schedule) -> {
            // Each loaded schedule must reference a job; a null job would throw here.
            jobIds.add(schedule.getDynamicObject("job").getPkValue());
        });

        // Jobs are removed before the schedules that reference them, both in the same new
        // transaction.
        try (TXHandle tx = TX.requiresNew()) {
            DeleteServiceHelper.delete("sch_job", new QFilter[]{new QFilter("id", "in", jobIds)});
            DeleteServiceHelper.delete("sch_schedule", new QFilter[]{new QFilter("id", "in", scheduleIds)});
        }

    }
}

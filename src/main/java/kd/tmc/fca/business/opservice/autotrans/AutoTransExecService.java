/*
 * Starts intelligent-allocation runs by dispatching one BIZ job per selected record through
 * JobClient. Each job carries that record's id for the task class kd.fi.iep.task.IntellExceTask in
 * app iep. A job runs as the schema's executor when one is set, otherwise as the current user, and
 * uses the current language.
 */
package kd.tmc.fca.business.opservice.autotrans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @description:智能拨款执行服务:执行
 */
public class AutoTransExecService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Object> intellExceIds = Stream.of(dataEntities).map(dataEntity -> dataEntity.get("id")).collect(Collectors.toList());
        excutePlanAsyn(intellExceIds);
    }
    
    /**
     * 异步执行
     *
     * @param schemaIdList
     */
    private void excutePlanAsyn(List<Object> schemaIdList) {
        RequestContext rc = RequestContext.get();

        // One job per id, not one for the batch: two selected ids dispatch two jobs, each with a
        // one-element id list.
        for (Object schemaId : schemaIdList) {
            List<Object> schemaIdListNew = new ArrayList<>();
            schemaIdListNew.add(schemaId);
            DynamicObject schemaDb =  QueryServiceHelper.queryOne("gl_intellexecschema"
            		,"executor",new QFilter("id", "=", schemaId).toArray());
            JobInfo job = new JobInfo();
            job.setRunByLang(Lang.get());
            job.setJobType(JobType.BIZ);
            // The job name always uses the current user, even when the job runs as the executor.
            job.setName(rc.getUserName() + " execute job");
            job.setId(Uuid16.create().toString());
            // Falls back to the current user, whose id string is parsed to long, when the schema
            // row is missing or its executor is 0.
            if (schemaDb == null || schemaDb.getLong("executor") == 0L) {
                job.setRunByUserId(Long.parseLong(rc.getUserId()));
            } else {
                job.setRunByUserId(schemaDb.getLong("executor"));
            }

            job.setTaskClassname("kd.fi.iep.task.IntellExceTask");
            Map<String, Object> params = new HashMap<>();
            // The task receives a list of maps keyed "Id", e.g. [{Id=42}], together with type "1".
            params.put("intellSchemaidList", this.createJobParam(schemaIdListNew));
            params.put("type", "1");
            job.setParams(params);
            job.setAppId("iep");
            JobClient.dispatch(job);
        }

    }

    private List<Map<String, Object>> createJobParam(List<Object> schemaIdList) {
        List<Map<String, Object>> list = new ArrayList<>(schemaIdList.size());

        for (Object id : schemaIdList) {
            Map<String, Object> map = new HashMap<>();
            map.put("Id", id);
            list.add(map);
        }

        return list;

    }
}

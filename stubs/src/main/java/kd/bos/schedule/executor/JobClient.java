// Stand-in for the platform's kd.bos.schedule.executor.JobClient: runs a dispatched job's task at once, as the job's
// user, and records the job (sch_job).
package kd.bos.schedule.executor;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Reflect;

public class JobClient {

    /**
     * Unlike the platform, where dispatch hands the job to the schedule service, this stub runs
     * the task in the caller's thread before it returns, so an exception from the task reaches the
     * caller of dispatch; the finally block puts the caller's user id back either way.
     */
    public static String dispatch(JobInfo job) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sch_job");
        record.set("id", job.getId());
        record.set("name", job.getName());
        record.set("taskclassname", job.getTaskClassname());
        SaveServiceHelper.save(new DynamicObject[]{record});
        RequestContext context = RequestContext.get();
        String user = context.getUserId();
        context.setUserId(String.valueOf(job.getRunByUserId()));
        try {
            ((AbstractTask) Reflect.create(job.getTaskClassname(), new Object[0])).execute(context, job.getParams());
        } finally {
            context.setUserId(user);
        }
        return job.getId();
    }
}

// Stand-in for the intelligent-execution application's (iep) task kd.fi.iep.task.IntellExceTask: for each scheme it
// runs the operation rows of the execution schema (gl_intellexecschema.operationentry) on the scheme's record,
// unless the scheme's stop flag is set, and records the run in the schema's logs.
package kd.fi.iep.task;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IntellExceTask extends AbstractTask {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        IAppCache cache = AppCache.get("iep");
        for (Map<String, Object> scheme : (List<Map<String, Object>>) params.get("intellSchemaidList")) {
            Object schemaId = scheme.get("Id");
            DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId, "gl_intellexecschema");
            if (schema == null) {
                continue;
            }
            DynamicObject run = log("gl_intelschemasumlog", schemaId);
            run.set("execstatus", "1");
            SaveServiceHelper.save(new DynamicObject[]{run});
            String stopKey = "iep-intllaccountschema-" + schemaId + "stop-flag";
            for (DynamicObject row : schema.getDynamicObjectCollection("operationentry")) {
                if ("stop".equals(cache.get(stopKey, String.class))) {
                    break;
                }
                OperationResult result = OperationServiceHelper.executeOperate(row.getString("oper"), row.getString("entity"),
                        new Object[]{schemaId}, OperateOption.create());
                DynamicObject operLog = log("gl_intellopersumlog", schemaId);
                operLog.set("oper", row.getString("oper"));
                operLog.set("status", result.isSuccess() ? "1" : "0");
                DynamicObject detail = log("gl_intellexecdetaillog", schemaId);
                detail.set("detail", result.getMessage());
                SaveServiceHelper.save(new DynamicObject[]{operLog, detail});
            }
            cache.remove(stopKey);
            run.set("execstatus", "2");
            SaveServiceHelper.save(new DynamicObject[]{run});
        }
    }

    private static DynamicObject log(String form, Object schemaId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(form);
        log.set("intelschemaid", schemaId);
        return log;
    }
}

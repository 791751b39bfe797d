/*
 * Scheduled task that runs PullPayBillService for a target entity and an optional pull rule taken
 * from the task parameters, then logs the outcome. Both parameters arrive as JSON strings
 * deserialized into BaseData, and only the id is used. An absent target entity defaults to
 * fca_applytransdownbill; an absent rule stays null. showMessage logs the message at info on
 * success; on failure it logs at warn the title and then every operation error and validation
 * error message.
 */
package kd.tmc.fca.business.service.task;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fca.business.opservice.applytransbill.PullPayBillService;

/**
 * @Description: 自动下推收支申请单据
 */
public class PullBillTaskService extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(PullBillTaskService.class);

    /**
     * Keys looked up in the task parameter map.
     */
    private static final String TARGET_ENTITY = "targetEntity";
    private static final String FCA_PULL_RULE = "fcaPullRule";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("PullBillTaskService begin");
        String targetEntity = null;
        Object fcaPullRule = null;
        // Only an absent key yields the default; a present value that parses to null or has no id
        // leaves targetEntity null.
        if (map.get(TARGET_ENTITY) != null) {
            BaseData baseData = SerializationUtils.fromJsonString(map.get(TARGET_ENTITY).toString(), BaseData.class);
            if (baseData != null && baseData.getId() != null) {
                targetEntity = baseData.getId().toString();
            }
        } else {
            targetEntity = "fca_applytransdownbill";
        }
        if (map.get(FCA_PULL_RULE) != null) {
            BaseData baseData = SerializationUtils.fromJsonString(map.get(FCA_PULL_RULE).toString(), BaseData.class);
            if (baseData != null && baseData.getId() != null) {
                // The rule id is passed as its own object, while the target entity id is turned
                // into a string.
                fcaPullRule = baseData.getId();
            }
        }
        PullPayBillService pullPayBillService = new PullPayBillService(targetEntity, fcaPullRule);
        // A fresh result is attached before process runs, so the result read back afterwards holds
        // only this run's outcome.
        pullPayBillService.setOperationResult(new OperationResult());
        pullPayBillService.process(null);
        showMessage(pullPayBillService.getOperationResult());
        LOGGER.info("PullBillTaskService end");
    }

    private void showMessage(OperationResult operationResult) {
        if (operationResult.isSuccess()) {
            LOGGER.info(operationResult.getMessage());
        } else {
            List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
            ValidateResultCollection validateResultCollection = operationResult.getValidateResult();
            String title = operationResult.getMessage();
            StringBuilder message = new StringBuilder();
            if (!allErrorInfo.isEmpty()) {
                for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                    // Each message ends with a "\r\n" separator.
                    message.append(operateErrorInfo.getMessage()).append("\r\n");
                }
            }
            if (!validateResultCollection.getValidateErrors().isEmpty()) {
                for (ValidateResult validateResult : validateResultCollection.getValidateErrors()) {
                    // A localized header line precedes the messages of each validation result.
                    message.append(ResManager.loadKDString("单据保存数据校验发生错误：", "ApplyTransBillList_8", "tmc-fca-formplugin"))
                            .append("\r\n");
                    for (OperateErrorInfo operateErrorInfo : validateResult.getAllErrorInfo()) {
                        message.append(operateErrorInfo.getMessage()).append("\r\n");
                    }
                }
            }
            LOGGER.warn(title);
            // The check skips logging when no message was collected; otherwise the trailing
            // separator is dropped, so "err\r\n" (length 5) is logged as "err".
            if (message.length() > 2) {
                LOGGER.warn(message.substring(0, message.length() - 2));
            }
        }
    }
}

/*
 * Pulls source bills into target bills of the entity given at construction, driven by the enabled,
 * audited collection schemes in fca_pullrule for that target. process takes a mutex keyed by the
 * target entity and loads the schemes, optionally narrowed to one. For each scheme it builds a
 * query filter from the stored condition, rejects counts above the cap, and loads the matching
 * ids. It then drops ids already pushed, pushes the rest through the scheme's conversion rule and
 * saves the produced bills, appending one summary line per scheme. Convert and save failures are
 * copied into the inherited operationResult, a daily total is shown as the message, and the lock
 * is released in finally.
 */
package kd.tmc.fca.business.opservice.applytransbill;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.helper.FcaBotpHelper;

public class PullPayBillService extends AbstractTmcBizOppService {

    /**
     * Logs the start and end of a run, each scheme's counts, and any exception before it is
     * rethrown.
     */
    private static final Log LOGGER = LogFactory.getLog(PullPayBillService.class);

    /**
     * Cap on distinct source bills one scheme may match; going over aborts the whole run, not just
     * that scheme.
     */
    private static final int MAX_PULL_SIZE = 100000;

    /**
     * Resource project passed to every ResManager.loadKDString call for the localized messages.
     */
    private static final String SYSTEM_TYPE = "tmc-fca-business";

    // 目标实体编码
    private final String targetEntityNumber;
    /**
     * Optional scheme id; when non-empty only that scheme is collected, otherwise every matching
     * scheme for the target is.
     */
    private Object fcaPullRule;

    /**
     * Without a scheme id, all enabled and audited schemes whose target entity matches are
     * processed.
     */
    public PullPayBillService(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public PullPayBillService(String targetEntityNumber, Object fcaPullRule) {
        this.targetEntityNumber = targetEntityNumber;
        this.fcaPullRule = fcaPullRule;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        LOGGER.info("PullPayBillService begin");
        // Checked before the lock is requested, so this failure leaves nothing to release.
        if (StringUtils.isBlank(targetEntityNumber)) {
            throw new KDBizException(ResManager.loadKDString("目标单据类型不能为空。", "PullPayBillService_7", SYSTEM_TYPE));
        }
        // getPushCount matches pushdate against this value by equality to find bills pushed today.
        Date currentDay = DateUtils.getCurrentDate();
        // 加锁防止重复操作
        boolean lock = MutexServiceHelper.request("pullbill", targetEntityNumber, "pullbill");
        if (!lock) {
            throw new KDBizException(ResManager.loadKDString("数据正在采集中。", "PullPayBillService_0", SYSTEM_TYPE));
        }
        StringBuilder message = new StringBuilder();

        try {
            // 根据目标单据获取采集方案
            QFilter filter = new QFilter("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue())
                    .and(new QFilter("status", QCP.equals, BillStatusEnum.AUDIT.getValue()))
                    .and(new QFilter("targetentity.number", QCP.equals, targetEntityNumber));
            if (EmptyUtil.isNoEmpty(fcaPullRule)) {
                // 判断是否有采集方案，当有采集方案时按照单个采集方案进行采集
                filter.and(new QFilter("id", QCP.equals, fcaPullRule));
            }
            DynamicObjectCollection pullRules = QueryServiceHelper.query("fca_pullrule",
                    "number,sourceentity.number,sourceentity.name,sourceentity.dentityid" +
                            ",targetentity.number,targetentity.dentityid" +
                            ",datafilter,datafilter_TAG,rule", filter.toArray());
            LOGGER.info("pullRules size:{}", pullRules.size());
            if (pullRules.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("单据没有配置数据采集方案。", "PullPayBillService_1", SYSTEM_TYPE));
            }
            // Running total over all schemes: bills pushed earlier today per source entity plus
            // this run's successful saves.
            int pushCount = 0;
            for (DynamicObject pullRule : pullRules) {
                String number = pullRule.getString("number");
                String sourceEntity = pullRule.getString("sourceentity.dentityid");
                String targetEntity = pullRule.getString("targetentity.dentityid");
                String sourceEntityNumber = pullRule.getString("sourceentity.number");
                String sourceEntityName = pullRule.getString("sourceentity.name");
                String filterStr;
                // The tagged filter text wins when present; the plain datafilter is the fallback.
                if (StringUtils.isNotBlank(pullRule.getString("datafilter_TAG"))) {
                    filterStr = pullRule.getString("datafilter_TAG");
                } else {
                    filterStr = pullRule.getString("datafilter");
                }
                // 校验数据
                if (StringUtils.isBlank(sourceEntity) && StringUtils.isBlank(targetEntity)) {
                    continue;
                }
                if (StringUtils.isBlank(filterStr)) {
                    continue;
                }
                // The stored JSON becomes a condition that FilterBuilder turns into a QFilter
                // against the source entity's metadata; a null filter skips the scheme.
                CRCondition crCondition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
                MainEntityType dataType = EntityMetadataCache.getDataEntityType(sourceEntityNumber);

                FilterBuilder fb = new FilterBuilder(dataType, crCondition.getFilterCondition(), true);
                fb.buildFilter(true);
                QFilter archiveFilter = fb.getQFilter();
                if (archiveFilter == null){
                    continue;
                }
                // 统计查询单据数量
                DataSet billCount = QueryServiceHelper.queryDataSet(sourceEntityNumber,
                        sourceEntityNumber, "count(distinct id) as billCount",
                        archiveFilter.toArray(), "");
                // 校验单据数量是否超出阀值
                for (Row row : billCount) {
                    // Example: 150000 matching bills gives an error naming the scheme number, the
                    // source name, 150000 and 100000. The outer catch wraps it, and the lock is
                    // still released.
                    if (row.getInteger("billCount") > MAX_PULL_SIZE) {
                        // Closed here as well because the throw leaves the loop before the close
                        // below.
                        billCount.close();
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("采集编码【%1$s】来源单据【%2$s】：查询出单据%3$d张，最大支持%4$d张，请修改采集方案。", "PullPayBillService_2", SYSTEM_TYPE),
                                number, sourceEntityName, row.getInteger("billCount"), MAX_PULL_SIZE));
                    }
                }
                billCount.close();
                // 获取单据
                DynamicObjectCollection bills = QueryServiceHelper.query(sourceEntityNumber, "id",
                        archiveFilter.toArray(), "id");
                LOGGER.info("push bill size:{}", bills.size());
                // 今日已采集的单据数量
                pushCount += getPushCount(sourceEntityNumber, currentDay);
                if (!bills.isEmpty()) {
                    // Kept as a mutable set because duplicateRemoval shrinks it in place.
                    Set<Long> ids = bills.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
                    // 去除重复数据（已推单，重复推单）
                    duplicateRemoval(sourceEntity, targetEntity, sourceEntityNumber, ids);
                    int successCount = 0, failCount = 0;
                    if (!ids.isEmpty()) {
                        // Pushes the remaining ids with the scheme's conversion rule to
                        // fca_applytransdownbill.
                        ConvertOperationResult convertOperationResult = FcaBotpHelper
                                .pushPage(pullRule.getString("rule"), ids.toArray(), sourceEntityNumber, "fca_applytransdownbill");
                        // A failed conversion does not stop the scheme; its warnings are recorded
                        // and any target objects it produced are still loaded and saved.
                        if (!convertOperationResult.isSuccess()) {
                            copyConvertOperationResult(operationResult, convertOperationResult);
                        }
                        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
                        List<DynamicObject> targetBillObject = convertOperationResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                                targetMainType);
                        DynamicObject[] pushBills = targetBillObject.toArray(new DynamicObject[0]);

                        // 保存
                        OperationResult result = OperationServiceHelper.executeOperate("save",
                                targetEntityNumber, pushBills, OperateOption.create());

                        // Example: 10 bills sent to save with 7 successful primary keys gives 7
                        // collected and 3 failed.
                        successCount = result.getSuccessPkIds().size();
                        failCount = result.getBillCount() - successCount;
                        // 包含保存成功数据的总体采集数量
                        pushCount += successCount;

                        String pullSuccessCountStr = String.format(ResManager.loadKDString("采集编码【%1$s】来源单据【%2$s】：本次采集成功%3$d张，保存失败%4$d张。",
                                "PullPayBillService_3", SYSTEM_TYPE), number, sourceEntityName, successCount, failCount);
                        message.append(pullSuccessCountStr).append("\r\n");
                        if (!result.isSuccess()) {
                            copyOperationResult(operationResult, result);
                        }
                    } else {
                        // Every matched bill had already been pushed, so both reported counts are
                        // zero.
                        String pullSuccessCountStr = String.format(ResManager.loadKDString("采集编码【%1$s】来源单据【%2$s】：本次采集成功%3$d张，保存失败%4$d张。",
                                "PullPayBillService_3", SYSTEM_TYPE), number, sourceEntityName, successCount, failCount, pushCount);
                        message.append(pullSuccessCountStr).append("\r\n");
                    }
                } else {
                    // The filter matched no source bills, so this scheme reports zero of each.
                    String pullSuccessCountStr = String.format(ResManager.loadKDString("采集编码【%1$s】来源单据【%2$s】：本次采集成功%3$d张，保存失败%4$d张。",
                            "PullPayBillService_3", SYSTEM_TYPE), number, sourceEntityName, 0, 0);
                    message.append(pullSuccessCountStr).append("\r\n");
                }
            }
            // The total covers bills pushed earlier today as well as those saved now.
            String pullCountNoticeStr = String.format(ResManager.loadKDString("今日累计采集%1$d张。", "PullPayBillService_4", SYSTEM_TYPE), pushCount);
            message.append(pullCountNoticeStr);
            if (StringUtils.isNotEmpty(message)) {
                operationResult.setShowMessage(true);
                operationResult.setMessage(message.toString());
            }
        } catch (Exception e) {
            LOGGER.error("pullBill error", e);
            throw new KDBizException(
                    String.format(ResManager.loadKDString("数据采集发生异常：%1$s", "PullPayBillService_5", SYSTEM_TYPE), e.getMessage()));
        } finally {
            // Runs on success and failure alike, so the target is never left locked after the lock
            // was taken.
            MutexServiceHelper.release("pullbill", targetEntityNumber, "pullbill");
        }
        LOGGER.info("PullPayBillService end");
    }

    /**
     * 去重
     */
    private void duplicateRemoval(String sourceEntity, String targetEntity, String sourceEntityNumber, Set<Long> ids) {
        // 判断是否已推单，判断依据是是否有botp关联单据
        Long tTableId = FcaBotpHelper.getTableIdByEntityId(targetEntity);
        // Two passes remove ids in place. The first drops sources with a bill-tracker link from
        // the source table to the target table. The second drops sources that a target bill's
        // source entries already reference for the same source entity number. Table ids come from
        // the entity ids through FcaBotpHelper.
        Long sTableId = FcaBotpHelper.getTableIdByEntityId(sourceEntity);
        QFilter qFilter = new QFilter("sbillid", QCP.in, ids)
                .and(new QFilter("stableid", QCP.equals, sTableId))
                .and(new QFilter("ttableid", QCP.equals, tTableId));


        DynamicObjectCollection billTracker = QueryServiceHelper.query("botp_billtracker",
                "sbillid", qFilter.toArray());
        Set<Long> sourceIds = billTracker.stream().map(d -> d.getLong("sbillid")).collect(Collectors.toSet());
        LOGGER.info("push sourceIds exist size:{}", billTracker.size());
        // Removed before the second query so it only checks ids the tracker did not already
        // exclude.
        ids.removeAll(sourceIds);

        // 判断是否重复推单，判断依据是目标单据的来源分录中是否已有该单据
        QFilter sourceEntryFilter = new QFilter("sourcebillentry.sbillid", QCP.in, ids)
                .and(new QFilter("sourcebillentry.sourceentity", QCP.equals, sourceEntityNumber));

        // Queries the target entity this service was built with, not the targetEntity argument
        // used only for the table id.
        DynamicObjectCollection source = QueryServiceHelper.query(targetEntityNumber, "sourcebillentry.sbillid",
                sourceEntryFilter.toArray());
        Set<Long> sBillIds = source.stream().map(d -> d.getLong("sourcebillentry.sbillid"))
                .collect(Collectors.toSet());
        LOGGER.info("push sBillIds exist size:{}", source.size());
        ids.removeAll(sBillIds);
    }

    /**
     * 判断已拉单数量
     */
    private int getPushCount(String sourceEntity, Date begin) {
        // Counts distinct target bills with a source entry from this source entity and a pushdate
        // equal to begin; stays 0 when the dataset yields no row.
        int pushCount = 0;
        // 统计查询单据数量
        QFilter qFilter = new QFilter("sourcebillentry.sourceentity", QCP.equals, sourceEntity)
                .and(new QFilter("sourcebillentry.pushdate", QCP.equals, begin));
        DataSet billCount = QueryServiceHelper.queryDataSet(targetEntityNumber, targetEntityNumber,
                "count(distinct id) as billCount", qFilter.toArray(), "");
        // 读取单据数量
        for (Row row : billCount) {
            pushCount = row.getInteger("billCount");
        }
        billCount.close();
        return pushCount;
    }

    /**
     * Merges a failed save into target: the infos of each validate error, the validate errors
     * themselves, and the plain error infos, so the caller sees all save problems.
     */
    private void copyOperationResult(OperationResult target, OperationResult source) {
        ValidateResultCollection validateResultCollection = source.getValidateResult();
        if (validateResultCollection != null && !validateResultCollection.getValidateErrors().isEmpty()) {
            for (ValidateResult vr : validateResultCollection.getValidateErrors()) {
                target.getAllErrorOrValidateInfo().addAll(vr.getAllErrorInfo());
            }
            target.getValidateResult().getValidateErrors().addAll(validateResultCollection.getValidateErrors());
        }
        target.getAllErrorInfo().addAll(source.getAllErrorInfo());
    }

    /**
     * Turns a failed conversion into one ValidateResult of warnings added to result's validate
     * errors.
     */
    private void copyConvertOperationResult(OperationResult result, ConvertOperationResult convertOperationResult) {
        List<SourceBillReport> sourceBillReports = convertOperationResult.getBillReports();
        ValidateResult validateResult = new ValidateResult();
        List<OperateErrorInfo> errorInfoList = validateResult.getAllErrorInfo();
        // Fallback warning holding the overall conversion message; it is only used when no source
        // bill report has a fail message.
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Warning, "");
        operateErrorInfo.setMessage(convertOperationResult.getMessage());
        for (SourceBillReport sourceBillReport : sourceBillReports) {
            // Each report with a non-blank fail message becomes a warning naming the rule, the
            // bill number and the reason.
            if (StringUtils.isNotBlank(sourceBillReport.getFailMessage())) {
                operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Warning, "");
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("转换规则【%1$s】单据编号【%2$s】下推异常：%3$s", "PullPayBillService_6", SYSTEM_TYPE), sourceBillReport.getRuleName(),
                        sourceBillReport.getBillNo(), sourceBillReport.getFailMessage()));
                errorInfoList.add(operateErrorInfo);
            }
        }
        // The loop only reassigns operateErrorInfo when it also adds it, so an empty list still
        // holds the fallback built before the loop.
        if (errorInfoList.isEmpty()) {
            errorInfoList.add(operateErrorInfo);
        }
        result.getValidateResult().getValidateErrors().add(validateResult);
    }
}

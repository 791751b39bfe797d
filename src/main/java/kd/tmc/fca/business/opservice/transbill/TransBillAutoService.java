/*
 * Runs one automatic transfer plan, either upward or downward, across every enabled account group
 * whose entries reference it. For each group it builds one transfer bill and records one run-log
 * line per entry. afterProcess hands the first selected plan to processOnAutoTrans, which loads
 * the groups and calls getBankInfos to fill bankAndBeBankMap. transfAcctGroups then filters
 * entries by sub-account ownership, and genTransUpInfo or genTransDownInfo turn each group's
 * entries into bill lines and log lines. doSaveAndCommitBei saves each bill and, in pay mode,
 * submits it to the bank interface. Log lines accumulate on one log object and are patched with
 * the outcome; saveLog counts them and persists the log once.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.VoucherHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.ExecstatusEnum;
import kd.tmc.fca.common.enums.FcaOperNameEnum;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;
import kd.tmc.fca.common.enums.FcaTransTypeEnum;
import kd.tmc.fca.common.helper.AcctGroupRelInnerAcctHelper;
import kd.tmc.fca.common.helper.AmtCalcHelper;
import kd.tmc.fca.common.resource.FcaBizResource;

import org.apache.commons.lang3.tuple.Pair;

public class TransBillAutoService extends AbstractTmcBizOppService {

    private final static Log logger = LogFactory.getLog(TransBillAutoService.class);

    /**
     * 金融机构ID 与 其银企联银行信息 的映射
     */
    private final Map<Object, DynamicObject> bankAndBeBankMap = new HashMap<>(10);

    /**
     * Adds the plan fields read later: opername selects pay mode, type selects up or down, number
     * is copied into the log, comment becomes the bill description, and executor becomes the bill
     * creator and, in pay mode, its auditor.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("opername");
        selector.add("number");
        selector.add("type");
        selector.add("name");
        selector.add("comment");
        selector.add("executor");
        return selector;
    }

    /**
     * 不做处理，业务在afterProcess中执行
     * @param dataEntities 单据实体对象
     * @throws KDException
     */
    public void process(DynamicObject[] dataEntities) throws KDException {

    }

    /**
     * 执行自动划拨处理
     * @param dataEntities 单据实体对象
     * @throws KDException
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // Only the first entity is handled, so the array must hold at least one entity; any
        // further selected plans in the same call are ignored.
        processOnAutoTrans(dataEntities[0]);
    }

    /**
     * 针对选中的定时任务进行处理
     */
    private void processOnAutoTrans(DynamicObject autoTrans) {
        // In pay mode, bills are created already audited and are submitted to the bank interface
        // after saving; otherwise they are only saved as drafts.
        boolean isPay = FcaOperNameEnum.DOSUBMITBEI.getValue().equals(autoTrans.getString("opername"));
        boolean isUpFlag = (FcaTransTypeEnum.TRANSUP.getValue().equals(autoTrans.getString("type")));
        // Names the entry field that links a group entry to this plan; it is used in the query
        // filter and again when entries are matched in transfAcctGroups.
        String type = isUpFlag ? "autotransup" : "autotransdown";
        // 创建日志
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fca_autotranslog");
        log.set("autotrans", autoTrans.getString("number"));
        log.set("opername", autoTrans.getString("opername"));
        log.set("excetime", new Date());
        // The log starts as SUCCESS; saveLog downgrades it to FAIL if any log line failed, and the
        // catch block sets FAIL when an exception escapes.
        log.set("execstatus", ExecstatusEnum.SUCCESS.getValue());
        log.set("execdetl", "");
        log.set("type", autoTrans.getString("type"));

        // Any exception aborts the remaining groups, but the log is still saved with FAIL status
        // and with counts taken from the log lines recorded before the failure.
        try {
            // 获取所有可用的资金组织
            DynamicObject[] acctGroups = TmcDataServiceHelper.load("fca_acctgroup",
                    "id, number, company, accountbank, currency, bankacct, transtrategy" +
                            ", transtrategy.istransup, autotransup, autotransdown, inneracct, isdefault",
                    new QFilter[] {
                            new QFilter("entrys." + type, "=", autoTrans.getPkValue()),
                            new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())
                    }
                    , "number");

            // When no enabled group references this plan, the log is saved with a 0 succeeded / 0
            // failed summary and SUCCESS status, and no bill is made.
            if (EmptyUtil.isEmpty(acctGroups)) {
                String typeName = isUpFlag ? FcaBizResource.getAutoUp() : FcaBizResource.getAutoDown();
                log.set("execdetl", new LocaleString( new FcaBizResource().getAutoLogMain(0, 0, typeName)));
                // 保存日志
                TmcOperateServiceHelper.execOperate("save", "fca_autotranslog", new DynamicObject[] { log },
                        OperateOption.create());
                return;
            }

            // 获取所有账户的银行信息
            getBankInfos(acctGroups);

            // 转换资金组织为map
            Map<String, Pair<DynamicObject, List<DynamicObject>>> acctGroupMap = transfAcctGroups(acctGroups, log, isUpFlag,
                    (Long) autoTrans.getPkValue());

            // Each value is one group paired with its accepted entries. Groups come out in HashMap
            // order, not in the "number" order of the query.
            Iterator<Pair<DynamicObject, List<DynamicObject>>> it = acctGroupMap.values().iterator();

            Pair<DynamicObject, List<DynamicObject>> pair;

            while (it.hasNext()) {
                pair = it.next();
                if (isUpFlag) {
                    genTransUpInfo(pair.getLeft(), pair.getRight(), isPay, log, autoTrans);
                } else {
                    genTransDownInfo(pair.getLeft(), pair.getRight(), isPay, log, autoTrans);
                }
            }

            // Recounts the log lines recorded by the bill builders and writes the final summary
            // and status before saving.
            saveLog(log, isUpFlag);
        } catch (Exception e) {
            logger.error("processOnAutoTrans exception: ", e);
            log.set("execstatus", ExecstatusEnum.FAIL.getValue());
            saveLog(log, isUpFlag);
        }
    }

    /**
     * 获取银行信息
     * @param acctGroups 资金组织
     */
    private void getBankInfos(DynamicObject[] acctGroups) {
        // 获取需要查询的银行ID
        Set<Object> bankIdSet = new HashSet<>(10);
        // Gathers the bank id of each group's master account and of every entry's sub account. It
        // expects each of those accounts to carry a bank reference.
        for (DynamicObject acctGroup : acctGroups) {
            bankIdSet.add(acctGroup.getDynamicObject("accountbank").getDynamicObject("bank").getPkValue());
            DynamicObjectCollection entries = acctGroup.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                bankIdSet.add(entry.getDynamicObject("bankacct").getDynamicObject("bank").getPkValue());
            }
        }

        // The query runs only when at least one id was found. Each row holds the linked bank's
        // country id and province and city text, keyed by bank id, for later use by genTransMain
        // and fillBeBankInfo.
        if (!bankIdSet.isEmpty()) {
            DynamicObjectCollection banks = QueryServiceHelper.query("bd_finorginfo",
                    "id,bebank.id beBankId,bebank.country.id countryid,bebank.provincetxt,bebank.citytxt",
                    new QFilter[] {new QFilter("id", "in", bankIdSet)});
            for (DynamicObject bank : banks) {
                bankAndBeBankMap.put(bank.get("id"), bank);
            }
        }
    }

    /**
     * 保存日志信息
     * @param log 日志单据实体体
     * @param isUpFlag 上划标记
     */
    private void saveLog(DynamicObject log, boolean isUpFlag) {
        int succCount = 0;
        int failCount = 0;
        DynamicObjectCollection logEntrys = log.getDynamicObjectCollection("entry");
        // Any line whose status is not SUCCESS counts as a failure. For example, lines SUCCESS,
        // SUCCESS, FAIL give a summary of 2 succeeded and 1 failed, and the log status becomes
        // FAIL.
        for (DynamicObject logEntry : logEntrys) {
            if (ExecstatusEnum.SUCCESS.getValue().equals(logEntry.getString("status"))) {
                succCount ++;
            } else {
                failCount ++;
            }
        }

        String typeName = isUpFlag ? FcaBizResource.getAutoUp() : FcaBizResource.getAutoDown();
        // The status is only ever lowered here, so a FAIL set by the catch block in
        // processOnAutoTrans is kept.
        if (failCount > 0) {
            log.set("execstatus", ExecstatusEnum.FAIL.getValue());
        }
        // The summary text replaces any earlier execdetl value.
        log.set("execdetl", new LocaleString( new FcaBizResource().getAutoLogMain(succCount, failCount, typeName)));

        // 保存日志
        TmcOperateServiceHelper.execOperate("save", "fca_autotranslog", new DynamicObject[] { log },
                OperateOption.create());
    }

    /**
     * 过滤和初始化资金组织信息
     * @param acctGroups 源资金组织信息
     * @param log 日志
     * @param isUpFlag 上划标记
     * @return 目标资金组织信息
     */
    private Map<String, Pair<DynamicObject, List<DynamicObject>>> transfAcctGroups(DynamicObject[] acctGroups,
                                    DynamicObject log, boolean isUpFlag, Long autoTransId) {
        // The result is keyed by the group id as a string, and each value pairs the group with the
        // entries allowed to create bill lines.
        Map<String, Pair<DynamicObject, List<DynamicObject>>> acctGroupEntryMap = new HashMap<>(16);
        // These two maps link each sub-account id to the groups that tie it to this plan: one for
        // non-default groups and one for default groups. The second pass reads them to decide
        // ownership.
        Map<Object, List<Object>> sonAccountIdMap = new HashMap<>(16);
        Map<Object, List<Object>> sonAccountIdDefaultMap = new HashMap<>(16);

        // The first pass only records which groups link each sub account to this plan. No entry is
        // accepted or rejected yet.
        for (DynamicObject acctGroup : acctGroups) {
            boolean isDefault = acctGroup.getBoolean("isdefault");
            DynamicObjectCollection entries = acctGroup.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                DynamicObject autoTransfer = isUpFlag ? entry.getDynamicObject("autotransup") : entry.getDynamicObject("autotransdown");
                if ((!EmptyUtil.isEmpty(autoTransfer)) && ((Long)autoTransfer.getPkValue()).compareTo(autoTransId) == 0) {
                    DynamicObject sonAccount = entry.getDynamicObject("bankacct");
                    if (isDefault) {
                        // The list is created on first sight and the group id is then appended. A
                        // group that lists the same sub account twice adds its id twice, which
                        // makes the list size 2.
                        sonAccountIdDefaultMap.computeIfAbsent(sonAccount.getPkValue(), k -> new ArrayList<>());
                        sonAccountIdDefaultMap.computeIfPresent(sonAccount.getPkValue(), (k, v) -> {
                            v.add(acctGroup.getPkValue());
                            return v;
                        });
                    } else {
                        sonAccountIdMap.computeIfAbsent(sonAccount.getPkValue(), k -> new ArrayList<>());
                        sonAccountIdMap.computeIfPresent(sonAccount.getPkValue(), (k, v) -> {
                            v.add(acctGroup.getPkValue());
                            return v;
                        });
                    }
                }
            }
        }

        // The second pass registers every group, even one with no accepted entries. Such a group
        // later yields an empty bill, which doSaveAndCommitBei skips.
        for (DynamicObject acctGroup : acctGroups) {
            String key = acctGroup.getPkValue().toString();
            Pair<DynamicObject, List<DynamicObject>> pair = acctGroupEntryMap.get(key);
            List<DynamicObject> acctGroupEntry;
            if (pair == null) {
                acctGroupEntry = new ArrayList<>();
                acctGroupEntryMap.put(key, Pair.of(acctGroup, acctGroupEntry));
            } else {
                acctGroupEntry = pair.getRight();
            }
            // 补充资金帐户
            AcctGroupRelInnerAcctHelper.fillInnerAccounts(acctGroup);

            DynamicObjectCollection entries = acctGroup.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                DynamicObject autotrans = isUpFlag ? entry.getDynamicObject("autotransup") : entry.getDynamicObject("autotransdown");
                if (EmptyUtil.isEmpty(autotrans)) {
                    continue;
                }
                // Only entries linked to this exact plan id are considered. Entries tied to
                // another plan, or to none, are skipped without any log line.
                if (((Long) autotrans.getPkValue()).compareTo(autoTransId) != 0) {
                    continue;
                }
                DynamicObject sonAccount = entry.getDynamicObject("bankacct");
                // A sub account linked by any default group may be used only by that single
                // default group. Non-default groups are rejected because the default list does not
                // contain them. Example: account A in default G1 and non-default G2 gives the list
                // [G1], so G1 is kept and G2 is logged as a failure.
                if (sonAccountIdDefaultMap.containsKey(sonAccount.getPkValue())) {
                    if (sonAccountIdDefaultMap.get(sonAccount.getPkValue()).size() > 1
                            || !sonAccountIdDefaultMap.get(sonAccount.getPkValue()).contains(acctGroup.getPkValue())) {
                        // The four-argument createLogEntry records the line as FAIL, so saveLog
                        // counts the rejection as a failure.
                        createLogEntry(log, acctGroup, entry,
                                ResManager.loadKDString("子账户关联多个母子组且非唯一默认。",
                                        "TransBillAutoService_0", "tmc-fca-business"));
                        continue;
                    }
                } else if (sonAccountIdMap.containsKey(sonAccount.getPkValue())) {
                    if (sonAccountIdMap.get(sonAccount.getPkValue()).size() > 1
                            || !sonAccountIdMap.get(sonAccount.getPkValue()).contains(acctGroup.getPkValue())) {
                        createLogEntry(log, acctGroup, entry,
                                ResManager.loadKDString("子账户关联多个母子组且非唯一默认。",
                                        "TransBillAutoService_0", "tmc-fca-business"));
                        continue;
                    }
                }
                // 归集策略
                DynamicObject transtrategy = entry.getDynamicObject("transtrategy");
                if (!EmptyUtil.isEmpty(transtrategy)) {
                    // The strategy is reloaded in full and written back onto the entry. Later
                    // checks read its enable flag and pass it to the amount helpers.
                    transtrategy = TmcDataServiceHelper.loadSingle(transtrategy.getPkValue(), "fca_transtrategy");
                    entry.set("transtrategy", transtrategy);
                }
                acctGroupEntry.add(entry);
            }
        }
        return acctGroupEntryMap;
    }

    /**
     * 生成下划单或上划单公共信息
     * @param acctGroup 资金组织
     * @param entityName 实体名称
     * @param isPay 是否支付
     * @param autoTrans 自动划拨方案
     * @return 划拨单据
     */
    private DynamicObject genTransMain(DynamicObject acctGroup, String entityName, boolean isPay, DynamicObject autoTrans) {
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject(entityName);
        // The id is allocated before saving, so log lines and logEntryMap can refer to the bill's
        // primary key while its lines are still being built.
        Long pkId = DB.genLongId(EntityMetadataCache.getDataEntityType(entityName).getAlias());
        form.set("id", pkId);
        // Pay runs create the bill already audited, with the plan executor as auditor. Other runs
        // leave it in saved status.
        if (isPay) {
            form.set("billstatus", BillStatusEnum.AUDIT.getValue());
            form.set("auditor", autoTrans.getDynamicObject("executor"));
        } else {
            form.set("billstatus", BillStatusEnum.SAVE.getValue());
        }
        Object bankId = acctGroup.getDynamicObject("accountbank").getDynamicObject("bank").getPkValue();
        form.set("company", acctGroup.getDynamicObject("company"));
        form.set("accountbank", acctGroup.getDynamicObject("accountbank"));
        // Stores the id of the master account's bank, which is also the key used to look up its
        // location below.
        form.set("bank", bankId);
        form.set("currency", acctGroup.getDynamicObject("currency"));
        // Totals start at zero. The gen methods add each line's amount to the bill and increase
        // transcount by one.
        form.set("amount", BigDecimal.ZERO);
        form.set("transcount", 0);
        form.set("transsucamt", BigDecimal.ZERO);
        form.set("transsuccount", 0);
        form.set("sourcetype", FcaTransSourceTypeEnum.AUTOTRAN.getValue());
        form.set("acctgrpid", acctGroup);
        form.set("description", autoTrans.getString("comment"));
        form.set("creator", autoTrans.getDynamicObject("executor"));
        Date date = new Date();
        // Both dates get the same timestamp.
        form.set("transbilldate", date);
        form.set("bizdate", date);

        // 母账户银行信息
        DynamicObject bankInfo = bankAndBeBankMap.get(bankId);
        // Country, province and city are set only when the bank was found by the query in
        // getBankInfos; otherwise they stay unset.
        if (bankInfo != null) {
            form.set("country", bankInfo.getLong("countryid"));
            form.set("province", bankInfo.getString("bebank.provincetxt"));
            form.set("city", bankInfo.getString("bebank.citytxt"));
        }

        // 交易性质
        DynamicObject paymentIdentify = BusinessDataServiceHelper.loadSingleFromCache("cas_paymentidentify",
                new QFilter[] {
                        new QFilter("type", "=", "0"),
                        new QFilter("isdefault", "=", "1"),
                        new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())
                });
        form.set("payflag", paymentIdentify);
        return form;
    }

    /**
     * 填充收款方银行信息
     * @param subAcct subAcct
     * @param line line
     */
    private void fillBeBankInfo(DynamicObject subAcct, DynamicObject line) {
        // 填充收款方信息
        DynamicObject bankInfo = bankAndBeBankMap.get(subAcct.getDynamicObject("bank").getPkValue());
        if (bankInfo != null) {
            line.set("entrycountry", bankInfo.get("countryid"));
            line.set("entryprovince", bankInfo.get("bebank.provincetxt"));
            line.set("entrycity", bankInfo.get("bebank.citytxt"));
        }
    }

    /**
     * 创建日志
     * @param log log
     * @param acctGroup acctGroup
     * @param acctGroupEntry acctGroupEntry
     * @param msg detail 执行情况
     * @param status status 执行状态
     * @return 日志分录
     */
    private DynamicObject createLogEntry(DynamicObject log, DynamicObject acctGroup, DynamicObject acctGroupEntry,
                                       String msg, String status) {
        // Builds a line with the default FAIL status, then overrides it with the given status.
        DynamicObject entry = createLogEntry(log, acctGroup, acctGroupEntry, msg);
        entry.set("status", status);
        return entry;
    }

    /**
     * 创建日志
     * @param log log日志单据
     * @param acctGroup 资金组织
     * @param acctGroupEntry 资金组织分录
     * @param msg detail 执行情况
     * @return 日志分录
     */
    private DynamicObject createLogEntry(DynamicObject log, DynamicObject acctGroup, DynamicObject acctGroupEntry,
                                       String msg) {
        DynamicObjectCollection entrys = log.getDynamicObjectCollection("entry");
        // The line is appended to the log's entry collection, which is where saveLog counts it.
        DynamicObject entry = entrys.addNew();
        // 资金组织
        entry.set("acctgroup", acctGroup.getPkValue());
        // 母账户
        entry.set("pbankacct", acctGroup.getDynamicObject("accountbank").getPkValue());
        // 子账户
        entry.set("sbankacct", acctGroupEntry.getDynamicObject("bankacct").getPkValue());
        entry.set("inneracct", acctGroupEntry.get("inneracct"));
        // 策略
        entry.set("transtrategy", acctGroupEntry.getDynamicObject("transtrategy"));
        // 执行状态
        entry.set("status", ExecstatusEnum.FAIL.getValue());
        // 执行情况
        if (!EmptyUtil.isEmpty(msg) && msg.length() > 400) {
            msg = msg.substring(0, 400);
        }
        entry.set("detail", msg);
        return entry;
    }

    /**
     * 生成转帐下划单据
     * @param acctGroup 组信息
     * @param entries 资金组织分录
     * @param isPay 是否支付
     * @param log 日志
     * @param autoTrans 自动划拨方案
     */
    private void genTransDownInfo(DynamicObject acctGroup, List<DynamicObject> entries,
                                  boolean isPay, DynamicObject log, DynamicObject autoTrans) {
        String entityName = "fca_transdownbill";
        DynamicObject currency = acctGroup.getDynamicObject("currency");
        DynamicObject accountBank = acctGroup.getDynamicObject("accountbank");
        // The master account's interface flag sets the channel for every line of the downward
        // bill: BEI when set, ONLINE otherwise.
        boolean masterIsOpenBei = accountBank.getBoolean("issetbankinterface");
        String payChanel = masterIsOpenBei ? FcaTransPayChanEnum.BEI.getValue() : FcaTransPayChanEnum.ONLINE.getValue();

        DynamicObject down = genTransMain(acctGroup, entityName, isPay, autoTrans);
        DynamicObjectCollection lineDown = down.getDynamicObjectCollection("entrys");

        // 日志和提交银企联交互
        Map<Long, List<DynamicObject>> logEntryMap = new HashMap<>();

        for (DynamicObject entry : entries) {
            // In pay mode a downward transfer needs the master account on the bank interface.
            // Without it, every entry fails with the same message and the bill gets no lines.
            if (isPay && !masterIsOpenBei) {
                createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoNoBeiDown());
                continue;
            }
            // 无策略或策略未启用时记录失败日志
            DynamicObject transtrategy = entry.getDynamicObject("transtrategy");
            if (transtrategy == null) {
                createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoNoStrategy());
                continue;
            }
            if (!transtrategy.getBoolean("enable")) {
                createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoEnableStrategy());
                continue;
            }

            DynamicObject subAcct = entry.getDynamicObject("bankacct");
            // The amount helper works from the sub account, the group currency and the reloaded
            // strategy. Only a positive result creates a line; null, zero or a negative value is
            // logged as a failure that shows the amount.
            BigDecimal refAmt = AmtCalcHelper.getBillTransDownRefTransAmt(subAcct, currency.getPkValue(),
                    entry.getDynamicObject("transtrategy"));
            if (refAmt != null && refAmt.compareTo(BigDecimal.ZERO) > 0) {
                DynamicObject line = lineDown.addNew();
                line.set("paychanel", payChanel);
                line.set("state", FcaTransDetailStatusEnum.NORMAL.getValue());
                line.set("paystatus", FcaTransPayStatusEnum.INIT.getValue());
                line.set("subacct", subAcct);
                line.set("subacct_company", subAcct.getDynamicObject("company"));
                line.set("referamt", refAmt);
                // The transfer amount starts equal to the reference amount.
                line.set("transamt", refAmt);
                line.set("iscashbill", "0");
                line.set("isifmbill", "0");
                line.set("isinneracccashbill", "0");
                line.set("inneracct", entry.get("inneracct"));

                // 填充收款方信息
                fillBeBankInfo(subAcct, line);

                // 内部账户取银行账户
                DynamicObject innerAcct = entry.getDynamicObject("inneracct");
                if (innerAcct != null) {
                    DynamicObject bankAcctByInnerAcct = TmcAccountHelper.getBankAcctByInnerAcct(innerAcct);
                    line.set("inneracctbank", bankAcctByInnerAcct);
                }

                // This success line is provisional. Its billno holds the bill id until
                // doSaveAndCommitBeiLog replaces it with the bill number or marks the line failed.
                DynamicObject logEntry = createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoSuccDown(),
                        ExecstatusEnum.SUCCESS.getValue());
                logEntry.set("billno", down.getPkValue());

                // Each call builds one bill, so the map only ever holds this bill's id as its key.
                List<DynamicObject> logEntryList = logEntryMap.get(down.getPkValue());
                if (EmptyUtil.isEmpty(logEntryList)) {
                    logEntryList = new ArrayList<>();
                    logEntryMap.put((Long) down.getPkValue(), logEntryList);
                }
                logEntryList.add(logEntry);

                // Running totals: lines of 100 and 250 give an amount of 350 and a transcount of
                // 2.
                down.set("amount", refAmt.add(down.getBigDecimal("amount")));
                down.set("transcount", down.getInt("transcount") + 1);
            } else {
                createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoRefAmtZero(refAmt));
            }
        }

        // Saves, and in pay mode submits, the bill, then rewrites the provisional success lines to
        // match the outcome.
        doSaveAndCommitBei(down, isPay, logEntryMap);
    }

    /**
     * 生成转帐上划单据
     * @param acctGroup 主组信息
     * @param entries 资金组织分录
     * @param isPay 是否支付
     * @param log 日志
     * @param autoTrans 自动划拨方案
     */
    private void genTransUpInfo(DynamicObject acctGroup, List<DynamicObject> entries,
                                boolean isPay, DynamicObject log, DynamicObject autoTrans) {
        String entityName = "fca_transupbill";
        DynamicObject currency = acctGroup.getDynamicObject("currency");
        DynamicObject upBill = genTransMain(acctGroup, entityName, isPay, autoTrans);
        DynamicObjectCollection lineUp = upBill.getDynamicObjectCollection("entrys");

        // 日志和提交银企联交互
        Map<Long, List<DynamicObject>> logEntryMap = new HashMap<>();

        for (DynamicObject entry : entries) {
            // 判断主子账户的状态是否正常
            if (!BankAcctStatusEnum.NORMAL.getValue().equals(acctGroup.getDynamicObject("accountbank").getString("acctstatus"))) {
                // 生成转账上划单-母账户异常
                createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoMasterAcctNormal());
                continue;
            }
            DynamicObject subAcct = entry.getDynamicObject("bankacct");
            if (!BankAcctStatusEnum.NORMAL.getValue().equals(subAcct.getString("acctstatus"))) {
                // 生成转账上划单-子账户异常
                createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoChildAcctNormal());
                continue;
            }

            // 无策略或策略未启用时记录失败日志
            DynamicObject transTrategy = entry.getDynamicObject("transtrategy");
            if (transTrategy == null) {
                createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoNoStrategy());
                continue;
            }
            if (!transTrategy.getBoolean("enable")) {
                createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoEnableStrategy());
                continue;
            }

            // 子账户是否开设银企联
            boolean subIsOpenBei = subAcct.getBoolean("issetbankinterface");
            if (isPay && !subIsOpenBei) {
                createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoNoBeiUp());
                continue;
            }

            String paychanel = subIsOpenBei ? FcaTransPayChanEnum.BEI.getValue() : FcaTransPayChanEnum.ONLINE.getValue();
            // The helper also takes the sub account's company id, read as a Long from the company
            // reference.
            DynamicObject subAcctCompany = (DynamicObject) entry.getDynamicObject("bankacct").get("company");
            BigDecimal refAmt = AmtCalcHelper.getBillTransUpRefTransAmt(subAcct, currency.getPkValue(),
                    entry.getDynamicObject("transtrategy"), (Long) subAcctCompany.getPkValue());
            // Same rule as downward: only a positive reference amount produces a line and adds to
            // the bill totals.
            if (refAmt != null && refAmt.compareTo(BigDecimal.ZERO) > 0) {
                DynamicObject line = lineUp.addNew();
                line.set("paychanel", paychanel);
                line.set("state", FcaTransDetailStatusEnum.NORMAL.getValue());
                line.set("paystatus", FcaTransPayStatusEnum.INIT.getValue());
                line.set("subacct", subAcct);
                line.set("subacct_company", subAcct.getDynamicObject("company"));
                line.set("iscashbill", "0");
                line.set("isifmbill", "0");
                line.set("isinneracccashbill", "0");
                line.set("referamt", refAmt);
                line.set("transamt", refAmt);
                line.set("inneracct", entry.get("inneracct"));

                // 填充收款方信息
                fillBeBankInfo(subAcct, line);

                // 内部账户取银行账户
                DynamicObject innerAcct = entry.getDynamicObject("inneracct");
                if (innerAcct != null) {
                    DynamicObject bankAcctByInnerAcct = TmcAccountHelper.getBankAcctByInnerAcct(innerAcct);
                    line.set("inneracctbank", bankAcctByInnerAcct);
                }

                DynamicObject logEntry = createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoSuccUp(),
                        ExecstatusEnum.SUCCESS.getValue());
                logEntry.set("billno", upBill.getPkValue());

                List<DynamicObject> logEntryList = logEntryMap.get(upBill.getPkValue());
                if (EmptyUtil.isEmpty(logEntryList)) {
                    logEntryList = new ArrayList<>();
                    logEntryMap.put((Long) upBill.getPkValue(), logEntryList);
                }
                logEntryList.add(logEntry);

                upBill.set("amount", refAmt.add(upBill.getBigDecimal("amount")));
                upBill.set("transcount", upBill.getInt("transcount") + 1);
            } else {
                // 生成转账上划单-划转金额不大于零
                createLogEntry(log, acctGroup, entry, FcaBizResource.getAutoRefAmtZero(refAmt));
            }
        }

        // 保存并提交银企联
        doSaveAndCommitBei(upBill, isPay, logEntryMap);
    }

    /**
     * 执行保存或提交银企联操作
     * @param bill bill
     * @param isPay isPay
     * @param logEntryMap logEntryMap
     */
    private void doSaveAndCommitBei(DynamicObject bill, boolean isPay,
                                    Map<Long, List<DynamicObject>> logEntryMap) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
        // 无分录时不保存
        if (entries.isEmpty()) {
            return;
        }
        // 先保存,需要支付时再提交至银企联
        Pair<Boolean, String> pair = doOper("save", bill);
        if (isPay && pair.getLeft()) {
            // 提交至银企联
            pair = doOper("autocommitbei", bill);
            // When submission fails, the saved bill is deleted with the byAutoTrans flag and the
            // delete result is ignored. pair keeps the submit failure, so the log lines are marked
            // failed.
            if (!pair.getLeft()) {
                // 删除单据
                OperateOption option = OperateOption.create();
                option.setVariableValue("byAutoTrans", "true");
                TmcOperateServiceHelper.execOperateWithoutThrow("delete", bill.getDataEntityType().getName(),
                        new DynamicObject[] {bill}, option);
            } else {
                // After a successful submission, the bill id and its company id are passed to
                // VoucherHelper under the "audit" operation.
                List<Long> ids = Collections.singletonList(bill.getLong("id"));
                Map<Long, Long> billAndMainOrgId = new HashMap<Long, Long>() {
                    {
                        put(bill.getLong("id"), bill.getDynamicObject("company").getLong("id"));
                    }
                };
                VoucherHelper.voucherWhiteListOpe(bill.getDataEntityType().getName(), "audit", ids, billAndMainOrgId, true);
            }
         }
        // The log reflects the last operation run: the save result when not in pay mode or when
        // the save failed, otherwise the submit result.
        doSaveAndCommitBeiLog(logEntryMap, pair, bill);
    }

    /**
     * 调用操作
     * @param opName opName
     * @param bill bill
     * @return 操作是否成功及提示信息
     */
    private Pair<Boolean, String> doOper(String opName, DynamicObject bill) {
        OperateOption option = OperateOption.create();
        // Every automatic operation carries the byAutoTrans and customsign variables.
        option.setVariableValue("byAutoTrans", "true");
        option.setVariableValue("customsign", "fca_autotrans");

        Pair<Boolean, String> pair;
        int index = 1;
        // Before saving, lines are renumbered in collection order starting at 1, because skipped
        // entries leave no line behind.
        if("save".equals(opName)){
            DynamicObjectCollection lines = bill.getDynamicObjectCollection("entrys");
            for (DynamicObject line:lines){
                line.set("seq",index++);
            }
        }
        // A thrown exception becomes a false result carrying the exception message, so callers
        // handle thrown errors and reported failures the same way.
        try {
            OperationResult result = TmcOperateServiceHelper.execOperate(opName, bill.getDataEntityType().getName(),
                    new DynamicObject[] {bill}, option);
            pair = Pair.of(result.isSuccess(), result.getMessage());
        } catch (Exception e) {
            // The opName, the entity name and the bill id fill the three placeholders; the stack
            // trace is logged separately below.
            logger.error("doOper opName:{}, entityName:{}, entity:{} error:",
                    new Object[] {opName, bill.getDataEntityType().getName(), bill.getPkValue()});
            logger.error("error:", e);
            pair = Pair.of(Boolean.FALSE, e.getMessage());
        }
        return pair;
    }

    /**
     * 设置保存和提交的日志结果
     * @param logEntryMap 单据ID与日志分录的映射
     * @param result 操作结果
     * @param transBill 划拨单据
     */
    private void doSaveAndCommitBeiLog(Map<Long, List<DynamicObject>> logEntryMap,
                                       Pair<Boolean, String> result, DynamicObject transBill) {
        List<DynamicObject> logEntryList = logEntryMap.get(transBill.getPkValue());
        // No list exists when the bill had no successful lines, and then there is nothing to
        // update.
        if (EmptyUtil.isEmpty(logEntryList)) {
            return;
        }
        if (result.getLeft()) {
            for (DynamicObject logEntry : logEntryList) {
                // On success each line's billno takes the bill's billno field in place of the
                // provisional id.
                logEntry.set("billno", transBill.get("billno"));
            }
        } else {
            for (DynamicObject logEntry : logEntryList) {
                // On failure each line takes the operation message, cut to 400 characters and
                // placed into the not-generated template. The line is set to FAIL, its billno is
                // cleared, and saveLog counts it as a failure.
                String msg = result.getRight();
                if (!EmptyUtil.isEmpty(msg) && msg.length() > 400) {
                    msg = msg.substring(0, 400);
                }
                logEntry.set("detail", String.format(FcaBizResource.getAutoNoGen(), msg));
                logEntry.set("status", ExecstatusEnum.FAIL.getValue());
                logEntry.set("billno", null);
            }
        }
    }
}

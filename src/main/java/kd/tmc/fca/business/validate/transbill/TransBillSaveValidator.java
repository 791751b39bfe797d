/*
 * Validates transfer bills on save, and skips the whole check when the operation runs as an
 * automatic transfer or carries a discard flag. Bills with source type GENERATE or ROUNDINGAMOUNT
 * are checked in one batch: their source entry ids are tested for duplicate pushes, and two
 * BPlusTrees are built, keyed by source bill id and source entry id. One tree holds the queried
 * application bills and the other holds the bills being saved, and CompareServiceImpl turns them
 * into results that become error messages. Bills pushed with source type RECINITIATIVE or
 * PAYPASSIVE get a parent-account and account-group check instead. Every bill then gets
 * payment-flag type checks.
 */
package kd.tmc.fca.business.validate.transbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.compare.BPlusTree;
import kd.tmc.fca.common.compare.CompareData;
import kd.tmc.fca.common.compare.CompareResult;
import kd.tmc.fca.common.compare.CompareService;
import kd.tmc.fca.common.compare.CompareServiceImpl;
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;
import kd.tmc.fca.common.enums.SymbolEnum;
import kd.tmc.fca.common.util.SysParameterHelp;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class TransBillSaveValidator extends AbsTransBillValidator {

    /**
     * The duplicate list and the three trees are built once for the whole batch before the
     * per-bill loop. Each bill then finds its messages by searching resultTree with its source
     * bill id or source entry id, and filtering on its own primary key, because several bills in
     * one batch can point at the same source key.
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 自动划拨或带作废标识时不走该校验
        if ("true".equals(this.getOption().getVariableValue("byAutoTrans", "false"))
                || this.getOption().getVariables().get("discardFlag") != null) {
            return;
        }
        // Reads the first element without a length check, so the batch must be non-empty. The
        // entity name taken here decides which bill and application-bill entities are queried, so
        // every bill in the batch is treated as that type.
        DynamicObject firstBill = dataEntity[0].getDataEntity();
        BillEntityType billEntityType = (BillEntityType) firstBill.getDataEntityType();
        String entityName = billEntityType.getName();
        // Gives a per-bill pair from the parent's entry rules. A false left at the loop below
        // records its message and skips every other check for that bill.
        Map<ExtendedDataEntity, Pair<Boolean, String>> validateEntryRule = this.validateEntryRule(dataEntity);
        // 源单明细ID
        List<Long> eSourceBillEntryIdList = Arrays.stream(dataEntity).filter(d -> FcaTransSourceTypeEnum.GENERATE.getValue().equals(d.getDataEntity().getString("sourcetype")) || FcaTransSourceTypeEnum.ROUNDINGAMOUNT.getValue().equals(d.getDataEntity().getString("sourcetype")))
                .map(d -> d.getDataEntity().getDynamicObjectCollection("entrys")).flatMap(e -> e.stream().filter(d -> EmptyUtil.isNoEmpty(d.getLong("e_sourcebillentryid"))).map(d -> d.getLong("e_sourcebillentryid"))).collect(Collectors.toList());
        // Ids of the same GENERATE/ROUNDINGAMOUNT bills whose source entry ids were gathered
        // above, where entries with an empty e_sourcebillentryid are left out. They are excluded
        // in repeatCheck so a bill being re-saved does not count its own entries as duplicates.
        List<Long> idList = Arrays.stream(dataEntity).filter(d -> FcaTransSourceTypeEnum.GENERATE.getValue().equals(d.getDataEntity().getString("sourcetype")) || FcaTransSourceTypeEnum.ROUNDINGAMOUNT.getValue().equals(d.getDataEntity().getString("sourcetype")))
                .map(d -> d.getDataEntity().getLong("id")).collect(Collectors.toList());
        // Source entry ids that some other bill of this entity already references; any entry in
        // the batch that points at one of them is reported as a repeated push.
        List<Long> existsEntryIdList = this.repeatCheck(idList, eSourceBillEntryIdList, entityName);
        // The source tree is empty when no GENERATE/ROUNDINGAMOUNT entry has a source entry id,
        // and in that case no query is run.
        BPlusTree<Long, CompareData> sourceTree = this.buildSourceTree(entityName, eSourceBillEntryIdList);
        BPlusTree<Long, CompareData> targetTree = this.buildTargetTree(dataEntity);
        CompareService compareService = new CompareServiceImpl(sourceTree, targetTree);
        BPlusTree<Long, CompareResult> resultTree = compareService.invoke();
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            Pair<Boolean, String> pair;
            // The assignment inside the condition runs only when the map is non-null, so a bill
            // missing from the map goes on to the checks below.
            if (validateEntryRule != null && (pair = validateEntryRule.get(extendedDataEntity)) != null && !pair.getLeft()) {
                this.addErrorMessage(extendedDataEntity, pair.getRight());
                continue;
            }

            // 下推校验
            String sourceType = extendedDataEntity.getDataEntity().getString("sourcetype");
            // Only bills pushed from receipt or payment entry get the account check; a failure
            // here adds an error but does not stop the later checks.
            if (FcaTransSourceTypeEnum.RECINITIATIVE.getValue().equals(sourceType)
                    || FcaTransSourceTypeEnum.PAYPASSIVE.getValue().equals(sourceType)) {
                Pair<Boolean, String> pairPush = checkPush(bill);
                if (!pairPush.getLeft()) {
                    this.addErrorMessage(extendedDataEntity, pairPush.getRight());
                }
            }

            if (FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType) || FcaTransSourceTypeEnum.ROUNDINGAMOUNT.getValue().equals(sourceType)) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
                Long sourceBillId = bill.getLong("sourcebillid");
                // Header-level results sit under the source bill id. Only results whose id equals
                // this bill's primary key belong to this bill, because other bills in the batch
                // may share the same source bill.
                for (CompareResult compareResult : resultTree.search(sourceBillId)) {
                    if (Objects.equals(bill.getPkValue(), compareResult.getId())) {
                        if (compareResult.isCheckSource()) {
                            // When the result concerns the source side, the field label is read
                            // from the application-bill entity. For example, a fca_transupbill
                            // looks up the field on fca_applytransupbill, which gives a message of
                            // the form "source <field> must <symbol> <value>".
                            IDataEntityProperty property = EntityMetadataCache.getDataEntityType(this.getSourceEntityName(entityName)).getProperties().get(compareResult.getFieldKey());
                            String fieldName = property.getDisplayName().getLocaleValue();
                            String message = String.format(ResManager.loadKDString("源单%1$s必须%2$s%3$s。", "CompareValidator_1", "tmc-fca-business"), fieldName, compareResult.getSymbolEnum().getName(), compareResult.getDisplayName());
                            this.addErrorMessage(extendedDataEntity, message);
                        } else {
                            IDataEntityProperty property = billEntityType.getProperties().get(compareResult.getFieldKey());
                            String fieldName = property.getDisplayName().getLocaleValue();
                            String message = String.format(ResManager.loadKDString("%1$s必须%2$s%3$s。", "CompareValidator_0", "tmc-fca-business"), fieldName, compareResult.getSymbolEnum().getName(), compareResult.getDisplayName());
                            this.addErrorMessage(extendedDataEntity, message);
                        }
                    }
                }
                // The row number in messages is one-based (i + 1). A duplicate entry reports only
                // the repeat error and skips its amount comparison.
                for (int i = 0; i < entries.size(); ++i) {
                    DynamicObject entry = entries.get(i);
                    Long sourceBillEntryId = entry.getLong("e_sourcebillentryid");
                    if (existsEntryIdList.contains(sourceBillEntryId)) {
                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("明细第%1$d条重复下推。", "CompareValidator_4", "tmc-fca-business"), i + 1));
                    } else {
                        // Entry-level results are keyed by source entry id and matched on the
                        // entry's primary key; labels come from the entry's own type.
                        for (CompareResult compareResult : resultTree.search(sourceBillEntryId)) {
                            if (Objects.equals(entry.getPkValue(), compareResult.getId())) {
                                IDataEntityProperty property = entry.getDataEntityType().getProperties().get(compareResult.getFieldKey());
                                String fieldName = property.getDisplayName().getLocaleValue();
                                String message = String.format(ResManager.loadKDString("明细第%1$d条%2$s必须%3$s%4$s。", "CompareValidator_2", "tmc-fca-business"), i + 1, fieldName, compareResult.getSymbolEnum().getName(), compareResult.getDisplayName());
                                this.addErrorMessage(extendedDataEntity, message);
                            }
                        }
                    }
                }
            }

            // 内部账户类型-关联
            this.validateDownIntelSourceType(bill, extendedDataEntity);
            // Each of the two checks acts only on its own entity and source-type pair, so calling
            // both for every bill adds at most one message.
            this.validateUpIntelSourceType(bill, extendedDataEntity);
        }
    }

    /**
     * 下推校验
     *
     * @param dynamicObject 划拨单
     * @return Pair(boolean, 错误信息)
     */
    private Pair<Boolean, String> checkPush(DynamicObject dynamicObject) {
        // Starts as an empty map so the later "group" lookup still works when the operation passed
        // no data.
        Map<String, Object> map = new HashMap<>(6);
        Long sonAccId = null;
        // 若有付款标识属性为实际付款
        DynamicObject payFlag = dynamicObject.getDynamicObject("payflag");
        // A missing payment flag or a type of "0" skips every check below, and the bill passes.
        if (payFlag != null && !"0".equals(payFlag.getString("type"))) {
            // 读取操作传入的子账户和账户组
            if (this.getOption().containsVariable("returnDataByOpHand")) {
                String returnDataByOpHand = this.getOption().getVariableValue("returnDataByOpHand");
                // The operation can pass a JSON map whose "sonacct" and "group" values override
                // the sub-account from the entries and pin a specific account group.
                map = SerializationUtils.fromJsonString(returnDataByOpHand, Map.class);
                if (map.containsKey("sonacct")) {
                    sonAccId = (Long) map.get("sonacct");
                }
            }
            // 获取第一行的子账户信息
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entrys");
            if (collection.isEmpty()) {
                // 请填写划拨明细信息
                return Pair.of(false, ResManager.loadKDString("请填写划拨明细信息。", "AbsTransBillValidator_5", "tmc-fca-business"));
            }
            // Only the first entry's sub-account is used, and only when the operation supplied no
            // "sonacct".
            DynamicObject sonAcc = collection.get(0).getDynamicObject("subacct");
            Long endSon;
            if (sonAccId != null) {
                endSon = sonAccId;
            } else {
                endSon = sonAcc == null ? null : sonAcc.getLong("id");
            }
            if (endSon == null) {
                // 划拨第一行子账户不能为空
                return Pair.of(false, ResManager.loadKDString("划拨明细子账号不能为空。", "AbsTransBillValidator_19", "tmc-fca-business"));
            }
            // Assumes accountbank and company are both filled; their ids feed the
            // fund-organization and account-group checks.
            Long acct = dynamicObject.getDynamicObject("accountbank").getLong("id");
            Long company = dynamicObject.getDynamicObject("company").getLong("id");
            Long group = null;
            if (map.containsKey("group")) {
                group = (Long) map.get("group");
            }
            // checkAcc returns null on success, which isNotBlank treats as a pass.
            String msg = this.checkAcc(endSon, acct, company, group);
            if (StringUtils.isNotBlank(msg)) {
                return Pair.of(false, msg);
            }
        }
        return Pair.of(true, "");
    }

    /**
     * 资金组织要相同
     *
     * @param endSon  子账户
     * @param acct    父账户
     * @param company 当前划拨单的资金组织
     * @param group   账户组
     * @return 错误信息，校验通过时为 null
     */
    private String checkAcc(Long endSon, Long acct, Long company, Long group) {
        // Reads the parent bank account's fund organization. If no account with this id is found,
        // the organization comparison is skipped and only the group check remains.
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks",
                "company", new QFilter[]{
                        new QFilter("id", "=", acct)
                });
        if (account != null) {
            Long pOrg = account.getLong("company");
            // compareTo rather than equals compares the two Long ids by value.
            if (pOrg.compareTo(company) != 0) {
                // 入账失败，交易明细资金组织和母账户资金组织不匹配。
                return ResManager.loadKDString("入账失败，交易明细资金组织和母账户资金组织不匹配。", "AbsTransBillValidator_22",
                        "tmc-fca-business");
            }
        }
        // When the company's isunacctgroup parameter is true, the account-group check is skipped
        // and the method returns null.
        boolean isFlag = SysParameterHelp.getFcaParameterBoolean(company, "isunacctgroup");
        if (!isFlag) {
            boolean exists;
            // With no group id, passes if any enabled group on this parent account lists endSon
            // among its entry bank accounts. With a group id, it checks only that this group is
            // enabled and belongs to the parent account, and endSon is not checked.
            if (group == null) {
                exists = QueryServiceHelper.exists("fca_acctgroup", new QFilter[]{
                        new QFilter("entrys.bankacct", "=", endSon),
                        new QFilter("accountbank", "=", acct),
                        new QFilter("enable", "=", true)
                });
            } else {
                exists = QueryServiceHelper.exists("fca_acctgroup",
                        new QFilter[]{new QFilter("id", "=", group),
                                new QFilter("accountbank", "=", acct),
                                new QFilter("enable", "=", true)});
            }
            if (!exists) {
                // 入账失败，入账账号不是母账户；请检查是否为资金划拨业务，如明确是划拨业务，请维护母子账户组信息或
                // 联系系统管理员打开资金调度应用【允许非母子账户组进行上划下拨】参数。
                return ResManager.loadKDString("入账失败，入账账号不是母账户；请检查是否为资金划拨业务，如明确是划拨业务，请维护母子账户组信息或" +
                        "联系系统管理员打开资金调度应用【允许非母子账户组进行上划下拨】参数。", "AbsTransBillValidator_21",
                        "tmc-fca-business");
            }
        }
        return null;
    }

    /**
     * fca_transupbill maps to fca_applytransupbill, and any other entity name falls through to
     * fca_applytransdownbill.
     */
    private String getSourceEntityName(String entityName) {
        if ("fca_transupbill".equals(entityName)) {
            return "fca_applytransupbill";
        } else {
            return "fca_applytransdownbill";
        }
    }

    /**
     * A downward bill from paypassive with a payment flag must have flag type "1"; a missing
     * payment flag skips the check.
     */
    private void validateDownIntelSourceType(DynamicObject info, ExtendedDataEntity dataEntity) {
        String meteName = info.getDynamicObjectType().getName();
        String sourceBillType = info.getString("sourcetype");
        DynamicObject paymentEntity = info.getDynamicObject("payflag");
        if ("fca_transdownbill".equals(meteName) && "paypassive".equals(sourceBillType) && paymentEntity != null) {
            String type = paymentEntity.getString("type");
            if (!"1".equals(type)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("被动付款入账下推生成的下拨单，属已发生的下拨业务，付款标识类别必须置为被动，以免重复支付", "AbsTransBillValidator_27", "tmc-fca-business"));
            }
        }
    }

    /**
     * The upward counterpart: a fca_transupbill from recinitiative with a payment flag must have
     * type "1".
     */
    private void validateUpIntelSourceType(DynamicObject info, ExtendedDataEntity dataEntity) {
        String meteName = info.getDynamicObjectType().getName();
        String sourceBillType = info.getString("sourcetype");
        DynamicObject paymentEntity = info.getDynamicObject("payflag");
        if ("fca_transupbill".equals(meteName) && "recinitiative".equals(sourceBillType) && paymentEntity != null) {
            String type = paymentEntity.getString("type");
            if (!"1".equals(type)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("收款入账中心下推生成的上划单，属已发生的上划业务，付款标识类别必须置为被动，以免重复支付", "AbsTransBillValidator_28", "tmc-fca-business"));
            }
        }
    }

    /**
     * Queries the given entity for bills outside idList whose entries reference any of the entry
     * ids. It returns those referenced ids, which may repeat, and callers only test membership.
     */
    private List<Long> repeatCheck(List<Long> idList, List<Long> entryIdList, String entityName) {
        QFilter filter = new QFilter("id", "not in", idList);
        filter.and(new QFilter("entrys.e_sourcebillentryid", "in", entryIdList));
        DynamicObjectCollection applyBills = QueryServiceHelper.query(entityName, "entrys.e_sourcebillentryid", filter.toArray());
        return applyBills.stream().map(b -> b.getLong("entrys.e_sourcebillentryid")).collect(Collectors.toList());
    }

    /**
     * Each query row is one bill/entry pair. Billstatus and currency are inserted under the bill
     * id once per matched entry row, and the amount goes under the entry id so it lines up with
     * the target tree's entry keys.
     */
    private BPlusTree<Long, CompareData> buildSourceTree(String entityName, List<Long> eSourceBillEntryIdList) {
        BPlusTree<Long, CompareData> sourceTree = new BPlusTree<>();
        if (!eSourceBillEntryIdList.isEmpty()) {
            DynamicObjectCollection sourceBills = QueryServiceHelper.query(this.getSourceEntityName(entityName),
                    "id, currency, currency.amtprecision, billstatus, currency.name, entrys.id, entrys.transamt",
                    new QFilter[]{new QFilter("entrys.id", "in", eSourceBillEntryIdList)});
            for (DynamicObject sourceBill : sourceBills) {
                sourceTree.insert(sourceBill.getLong("id"), new CompareData("billstatus", sourceBill.getString("billstatus")));
                sourceTree.insert(sourceBill.getLong("id"), new CompareData("currency", sourceBill.getLong("currency"),
                        sourceBill.getString("currency.name")));
                // Rounds the source amount to the currency's amount precision with HALF_UP. For
                // example, with precision 2, 100.005 becomes 100.01, and this rounded value is
                // kept next to the raw amount.
                BigDecimal sourceAmount = sourceBill.getBigDecimal("entrys.transamt").setScale(
                        sourceBill.getInt("currency.amtprecision"), RoundingMode.HALF_UP);
                sourceTree.insert(sourceBill.getLong("entrys.id"),
                        new CompareData("transamt", sourceBill.getBigDecimal("entrys.transamt"), sourceAmount));
            }
        }
        return sourceTree;
    }

    /**
     * Builds the expectations for the bills being saved, under the same keys the source tree uses,
     * so the compare service can pair them.
     */
    private BPlusTree<Long, CompareData> buildTargetTree(ExtendedDataEntity[] dataEntity) {
        BPlusTree<Long, CompareData> targetTree = new BPlusTree<>();
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObject currency = bill.getDynamicObject("currency");
            Object currencyId = currency == null ? null : currency.getPkValue();
            String sourceType = bill.getString("sourcetype");
            if (FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType) || FcaTransSourceTypeEnum.ROUNDINGAMOUNT.getValue().equals(sourceType)) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
                // A bill with an empty source bill id adds no header expectations. Otherwise it
                // expects the source to be in audit status and to have a currency equal to this
                // bill's currency, which may be null when the bill has no currency.
                if (EmptyUtil.isNoEmpty(bill.getLong("sourcebillid"))) {
                    targetTree.insert(bill.getLong("sourcebillid"), new CompareData(bill.getPkValue(), "billstatus",
                            BillStatusEnum.AUDIT.getValue(), BillStatusEnum.AUDIT.getName(), true));
                    targetTree.insert(bill.getLong("sourcebillid"), new CompareData(bill.getPkValue(),
                            "currency", currencyId, SymbolEnum.EQUALS));
                }

                // Only GENERATE bills add entry amount limits, where each entry's transamt must be
                // less than or equal to the source amount. ROUNDINGAMOUNT bills get header checks
                // only.
                if (FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType)) {
                    for (DynamicObject entry : entries) {
                        if (EmptyUtil.isNoEmpty(entry.getLong("e_sourcebillentryid"))) {
                            targetTree.insert(entry.getLong("e_sourcebillentryid"),
                                    new CompareData(entry.getPkValue(), "transamt",
                                            entry.getBigDecimal("transamt"), SymbolEnum.LESS_EQUALS));
                        }
                    }
                }
            }
        }
        return targetTree;
    }

}

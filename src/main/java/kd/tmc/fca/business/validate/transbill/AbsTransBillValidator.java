/*
 * Holds the shared back-end checks for transfer bills and their detail rows ("entrys").
 * getSelector lists the header and row fields that the checks below read. validateEntryRule loads
 * the bank accounts for a whole batch at once, then checks each bill through validEntryRule, which
 * may also remove rows with a zero amount from the bill. validPayChanel, discardEntry and the
 * organisation helpers are separate utilities that subclasses call as their operations need: a
 * pay-channel check, marking rows as discarded, and looking up cash-initialisation status and an
 * app parameter for a set of organisations.
 */
package kd.tmc.fca.business.validate.transbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;
import kd.tmc.fca.common.helper.TransBillHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @desc: 划拨申请单后台校验
 */
public abstract class AbsTransBillValidator extends AbstractTmcBizOppValidator {

    private static final Log LOGGER = LogFactory.getLog(AbsTransBillValidator.class);

    /**
     * Fields missing from this list are not loaded into the data entities, so any field read or
     * set in this class or in subclasses must be added here.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("currency");
        selector.add("amount");
        selector.add("accountbank");
        selector.add("subacct");
        selector.add("transamt");
        selector.add("discard_reason");
        selector.add("discard_user");
        selector.add("discard_time");
        selector.add("discard_time_str");
        selector.add("paystatus");
        selector.add("payuser");
        selector.add("discard_user");
        selector.add("state");
        selector.add("payreturninfo");
        selector.add("paychanel");
        selector.add("acctgrpid");
        selector.add("inneracct");
        selector.add("inneracctbank");
        selector.add("subacct_company");
        selector.add("usage");
        selector.add("payflag");
        selector.add("sourcetype");
        selector.add("company");
        selector.add("country");
        selector.add("province");
        selector.add("city");
        selector.add("entrycountry");
        selector.add("entryprovince");
        selector.add("entrycity");

        return selector;
    }

    /**
     * Returns one pass/fail result with a message for each checked bill. Bills whose sourcetype is
     * RECINITIATIVE or PAYPASSIVE are skipped and get no entry in the map. The inner-account
     * consistency error is added to the entity directly and is not part of the returned pair.
     */
    protected Map<ExtendedDataEntity, Pair<Boolean, String>> validateEntryRule(ExtendedDataEntity[] dataEntity) {
        Map<ExtendedDataEntity, Pair<Boolean, String>> validateMap = new HashMap<>(10);

        // Loads every header bank account in one query, so validEntryRule can read them from
        // bankAcctMap instead of querying once per bill.
        DynamicObject[] bankAccts = BusinessDataServiceHelper.load(
                Arrays.stream(dataEntity)
                        .map(ExtendedDataEntity::getDataEntity)
                        .filter(v-> !EmptyUtil.isEmpty(v.getDynamicObject("accountbank")))
                        .map(p -> p.getDynamicObject("accountbank").getPkValue()).toArray(),
                EntityMetadataCache.getDataEntityType("bd_accountbanks"));
        Map<Object, DynamicObject> bankAcctMap = Arrays.stream(bankAccts)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (o1, o2) -> o1, HashMap::new));
        // Sub-accounts of all rows in the batch are gathered into a set, so an account used on
        // several rows or bills is loaded only once.
        Set<Object> subAcctIds = Arrays.stream(dataEntity)
                .map(ExtendedDataEntity::getDataEntity)
                .map(v -> v.getDynamicObjectCollection("entrys"))
                .flatMap(s-> s.stream().filter(v-> v.getDynamicObject("subacct") != null)
                        .map(o -> o.getDynamicObject("subacct").getPkValue())).collect(Collectors.toSet());

        // Only rows without an inner account bank are collected here. Their sub-account ids are
        // passed to the inner-account lookup.
        Set<Object> bankAccountIds = Arrays.stream(dataEntity)
                .map(ExtendedDataEntity::getDataEntity)
                .map(v -> v.getDynamicObjectCollection("entrys"))
                .flatMap(s-> s.stream().filter(v-> v.getDynamicObject("inneracctbank") == null &&
                        v.getDynamicObject("subacct") != null)
                        .map(o -> o.getDynamicObject("subacct").getPkValue())).collect(Collectors.toSet());

        DynamicObject[] subAccts = BusinessDataServiceHelper.load(subAcctIds.toArray(),
                EntityMetadataCache.getDataEntityType("bd_accountbanks"));
        Map<Object, DynamicObject> subAcctMap = Arrays.stream(subAccts)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (o1, o2) -> o1, HashMap::new));

        // The result is read below as company id, then sub-account id, giving the matching inner
        // account.
        Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);

        // 明细信息校验
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject transBill = entity.getDataEntity();
            String sourceType = transBill.getString("sourcetype");
            if (!FcaTransSourceTypeEnum.RECINITIATIVE.getValue().equals(sourceType) && !FcaTransSourceTypeEnum.PAYPASSIVE.getValue().equals(sourceType)) {
                DynamicObject company = transBill.getDynamicObject("company");
                DynamicObject currency = transBill.getDynamicObject("currency");
                String billStatus = transBill.getString("billstatus");
                // Counts rows that already have an inner account bank, plus, for saved bills, rows
                // whose sub-account matches an inner account of the bill's company that supports
                // the bill's currency.
                int innerAccountCount = 0;

                DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entries) {
                    DynamicObject subAccount = entry.getDynamicObject("subacct");
                    DynamicObject innerAccountBank = entry.getDynamicObject("inneracctbank");

                    if(innerAccountBank == null) {
                        if(BillStatusEnum.SAVE.getValue().equals(billStatus) && subAccount != null
                                && company != null && currency != null && orgInnerAccountMap.containsKey(company.getPkValue())) {
                            DynamicObject innerAccount = orgInnerAccountMap.get(company.getPkValue()).get(subAccount.getPkValue());
                            if (innerAccount != null) {
                                DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
                                List<Object> currencyIdList = currencies.stream().map(c -> c.get("fbasedataid_id")).collect(Collectors.toList());
                                if (currencyIdList.contains(currency.getPkValue())) {
                                    innerAccountCount++;
                                }
                            }
                        }
                    } else {
                        innerAccountCount++;
                    }
                }

                // A bill must be all-or-nothing. For example, 3 rows with a count of 1 fail, while
                // a count of 0 or 3 passes.
                if(innerAccountCount != 0 && innerAccountCount != entries.size()) {
                    addErrorMessage(entity, ResManager.loadKDString("划拨单内银行账户必须全部与内部账户有关或者全部无关。", "AbsTransBillValidator_18", "tmc-fca-business"));
                }

                Pair<Boolean, String> validEntryRuleResult = validEntryRule(entity, bankAcctMap, subAcctMap);
                validateMap.put(entity, validEntryRuleResult);
            }
        }
        return validateMap;
    }

    /**
     * Checks run in this order: company, header account, currency, non-empty rows, then each row.
     * The first failure returns false with a message. Rows whose amount is zero or null are
     * removed from the bill's collection only when every check passes.
     */
    protected Pair<Boolean, String> validEntryRule(ExtendedDataEntity entity, Map<Object, DynamicObject> bankAcctMap, Map<Object, DynamicObject> subAcctMap) {
        DynamicObject transBill = entity.getDataEntity();
        // 母公司银行账号
        DynamicObject acct = EmptyUtil.isEmpty(transBill.getDynamicObject("accountbank")) ? null : bankAcctMap.get(transBill.getDynamicObject("accountbank").getPkValue());
        // 币种
        Object currency = transBill.get("currency");
        // 资金组织
        Object company = transBill.get("company");
        if (company == null) {
            return Pair.of(false, ResManager.loadKDString("请选择母账户资金组织。", "AbsTransBillValidator_2", "tmc-fca-business"));
        }
        if (acct == null) {
            return Pair.of(false, ResManager.loadKDString("母账号银行账号未选择，请选择。", "AbsTransBillValidator_3", "tmc-fca-business"));
        }
        if (currency == null) {
            return Pair.of(false, ResManager.loadKDString("币种未选择，请选择。", "AbsTransBillValidator_4", "tmc-fca-business"));
        }
        boolean motherIsOpenBei = acct.getBoolean("issetbankinterface");
        DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");

        List<DynamicObject> deleteEntryList = new ArrayList<>(10);
        // value 是重复计数
        Map<String, Integer> acctCountMap = new HashMap<>(16);
        if (entries == null || entries.isEmpty()) {
            return Pair.of(false, ResManager.loadKDString("请填写划拨明细信息。", "AbsTransBillValidator_5", "tmc-fca-business"));
        }

        String onePaychanel = "";
        StringBuilder payChanelMsg = new StringBuilder();

        // Row numbers in messages are i + 1, so they start at 1 as the user sees them.
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            String state = entry.getString("state");
            String payStatus = entry.getString("paystatus");
            String paychanel = entry.getString("paychanel");

            DynamicObject subAcct = EmptyUtil.isEmpty(entry.getDynamicObject("subacct"))
                    ? null : subAcctMap.get(entry.getDynamicObject("subacct").getPkValue());
            BigDecimal transamt = entry.getBigDecimal("transamt");

            // A row whose sub-account is set but missing from subAcctMap also fails here, because
            // subAcct comes only from the preloaded map.
            if (null == subAcct) {
                return Pair.of(false, String.format(ResManager.loadKDString("第%s行子账户银行账户不允许为空，请选择。", "AbsTransBillValidator_6", "tmc-fca-business"), i + 1));
            }

            boolean subIsOpenBei = subAcct.getBoolean("issetbankinterface");

            String acctNum = subAcct.getString("bankaccountnumber");

            // 处理金额不为0的情况
            if (transamt != null && BigDecimal.ZERO.compareTo(transamt) != 0) {
                Integer count = acctCountMap.get(acctNum);
                if (count != null) {
                    count++;
                } else {
                    count = 1;
                }
                acctCountMap.put(acctNum, count);
            } else {
                deleteEntryList.add(entry);
            }

            // Discarded rows are exempt from the pay-channel and amount rules below.
            if (FcaTransDetailStatusEnum.DISCARD.getValue().equals(state)) {
                continue;
            }

            // Only rows still waiting for payment are checked. The first such row fixes the
            // reference channel. For example, with channels BEI, ONLINE, ONLINE on rows 1 to 3,
            // rows 2 and 3 are collected as "2,3,".
            if (FcaTransPayStatusEnum.INIT.getValue().equals(payStatus)) {
                if(EmptyUtil.isEmpty(onePaychanel)) {
                    onePaychanel = paychanel;
                } else if(EmptyUtil.isNoEmpty(paychanel) && !onePaychanel.trim().equals(paychanel.trim())) {
                    payChanelMsg.append(i + 1).append(',');
                }

                if (EmptyUtil.isEmpty(paychanel)) {
                    return Pair.of(false, String.format(ResManager.loadKDString("第%s行支付渠道不允许为空，请选择。", "AbsTransBillValidator_8", "tmc-fca-business"), i + 1));
                }

                if (transamt.compareTo(BigDecimal.ZERO) == 0) {
                    return Pair.of(false, String.format(ResManager.loadKDString("第%1$s行划拨金额不允许为零，请输入。", "AbsTransBillValidator_9", "tmc-fca-business"), i + 1));
                }
                if (transamt.compareTo(BigDecimal.ZERO) < 0) {
                    return Pair.of(false, String.format(ResManager.loadKDString("第%s行划拨金额小于零，请输入。", "AbsTransBillValidator_10", "tmc-fca-business"), i + 1));
                }
                // The BEI channel needs the bank interface on the paying side: the parent account
                // for fca_transdownbill and the sub-account for fca_transupbill.
                if (FcaTransPayChanEnum.BEI.getValue().equals(paychanel)) {
                    if (!motherIsOpenBei && "fca_transdownbill".equals(transBill.getDataEntityType().getName())) {
                        return Pair.of(false, String.format(ResManager.loadKDString("支付渠道为[%s]，但是母账户银行账号未开通银企，不允许操作。", "AbsTransBillValidator_12", "tmc-fca-business"), FcaTransPayChanEnum.BEI.getName()));
                    }
                    if (!subIsOpenBei && "fca_transupbill".equals(transBill.getDataEntityType().getName())) {
                        return Pair.of(false, String.format(ResManager.loadKDString("支付渠道为[%1$s]，但是子账户银行账号未开通银企，不允许操作。", "AbsTransBillValidator_15", "tmc-fca-business"), FcaTransPayChanEnum.BEI.getName()));
                    }
                }
            }
        }

        // The mismatch error is reported only after the loop, so an earlier per-row error takes
        // priority. The trailing comma is cut off before formatting.
        if(payChanelMsg.length() > 0) {
            return Pair.of(false, String.format(ResManager.loadKDString("第%1$s行的支付渠道与第一行不一致，请修改。", "AbsTransBillValidator_13", "tmc-fca-business"), payChanelMsg.substring(0, payChanelMsg.length() - 1)));
        }

        if (!deleteEntryList.isEmpty()) {
            entries.removeAll(deleteEntryList);
        }

        return Pair.of(true, "");
    }

    /**
     * @param entity 划拨单数据包
     * @desc 判断是否存在与操作对应支付渠道并且需要付款的明细，不存在提示报错
     */
    public boolean validPayChanel(ExtendedDataEntity entity, String opKey) {
        // Returns true at the first row that still needs payment and matches the operation's
        // channel. Otherwise it adds an error to the entity and returns false.
        DynamicObject transBill = entity.getDataEntity();
        DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
        // Submit operations are treated like barpaybei, so they need at least one row using the
        // BEI channel.
        if ("commitbei".equals(opKey) || "autocommitbei".equals(opKey)) {
            opKey = "barpaybei";
        }
        for (DynamicObject entry : entries) {
            String paychanel = entry.getString("paychanel");
            String payStatus = entry.getString("paystatus");
            String state = entry.getString("state");
            // Rows that are discarded or already paid successfully never satisfy the check.
            if (FcaTransDetailStatusEnum.DISCARD.getValue().equals(state)
                    || FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus)) {
                continue;
            }
            if ("barpaybei".equals(opKey) && FcaTransPayChanEnum.BEI.getValue().equals(paychanel)) {
                return true;
            }
            if ("barpayconfirm".equals(opKey) && (FcaTransPayChanEnum.ONLINE.getValue().equals(paychanel) ||
                    FcaTransPayChanEnum.COUNTER.getValue().equals(paychanel))) {
                return true;
            }
        }

        // Any opKey other than barpaybei, including an unrecognised one, gets the ONLINE/COUNTER
        // message.
        if("barpaybei".equals(opKey)) {
            addErrorMessage(entity, String.format(ResManager.loadKDString("不存在支付渠道为[%s]并且需要付款的明细。", "AbsTransBillValidator_16", "tmc-fca-business"), FcaTransPayChanEnum.BEI.getName()));
        } else {
            addErrorMessage(entity, String.format(ResManager.loadKDString("不存在支付渠道为[%1$s]或[%2$s]并且需要付款的明细。", "AbsTransBillValidator_17", "tmc-fca-business"),
                    FcaTransPayChanEnum.ONLINE.getName(), FcaTransPayChanEnum.COUNTER.getName()));
        }
        return false;
    }

    /**
     * @param rows      分录行信息
     * @param reason    废弃原因
     * @param returnInfo 支付结果描述信息
     * @desc 标记明细的废弃信息
     */
    protected void discardEntry(List<DynamicObject> rows, String reason, String returnInfo, DynamicObject opUser) {
        // Each row gets its own new Date. discard_time_str keeps only the day, as yyyyMMdd.
        for (DynamicObject rowInfo : rows) {
            Date currTime = new Date();
            rowInfo.set("discard_reason", reason);
            rowInfo.set("discard_user", opUser);
            rowInfo.set("discard_time", currTime);
            rowInfo.set("discard_time_str", DateUtils.formatString(currTime, "yyyyMMdd"));
            rowInfo.set("state", FcaTransDetailStatusEnum.DISCARD.getValue());
            rowInfo.set("payreturninfo", returnInfo);
        }

    }

    /**
     * 获取母单与明细子账户的资金组织
     */
    public Set<Long> getAllOrgIds(ExtendedDataEntity[] dataEntity) {
        // The set removes duplicate ids, so a company shared by the header and several rows
        // appears once.
        Set<Long> accountIdSet = new HashSet<>(8);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject transBill = extendedDataEntity.getDataEntity();
            //母单资金组织id
            accountIdSet.add(transBill.getDynamicObject("company").getLong("id"));

            //明细子账户资金组织id
            DynamicObjectCollection dynamicObjectCol = transBill.getDynamicObjectCollection("entrys");
            // Rows without a sub-account company are skipped. The header company is added without
            // this check.
            for (DynamicObject dynamicObject : dynamicObjectCol) {
                if (EmptyUtil.isNoEmpty(dynamicObject) && (EmptyUtil.isNoEmpty(dynamicObject.getDynamicObject("subacct_company")))) {
                    accountIdSet.add(dynamicObject.getDynamicObject("subacct_company").getLong("id"));
                }
            }
        }
        return accountIdSet;
    }

    /**
     * 校验资金初始化 返回已初始化的资金组织
     */
    public Set<Long> getAllOrgIsInnit(Set<Long> orgIds) {
        // Empty or null input returns an empty set without running a query.
        if (CollectionUtils.isEmpty(orgIds)) {
            return new HashSet<>();
        }
        // Returns the orgs among orgIds that have a cas_cashmgtinit record with isfinishinit equal
        // to "1". Orgs without such a record are left out.
        DynamicObjectCollection coll = QueryServiceHelper.query("cas_cashmgtinit", "org ",
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("isfinishinit", "=", "1")});
        if (coll != null && !coll.isEmpty()) {
            return coll.stream().map(e -> e.getLong("org")).collect(Collectors.toSet());
        }
        return new HashSet<>();
    }

    /**
     * 基于组织批量获取应用参数cs105是否为"0"
     */
    public Map<Long, Boolean> loadBatchAppParameterByOrg(Set<Long> orgIds) {
        // An org with no parameter data in the result is left out of the map rather than mapped to
        // false. Callers should treat a missing key separately.
        Map<Long, Boolean> stringBooleanMap = new HashMap<>(8);
        if (CollectionUtils.isEmpty(orgIds)) {
            return new HashMap<>(8);
        }
        AppParam param = new AppParam();
        param.setViewType("08");
        param.setAppId("d2bb1733000000ac");
        // The returned map is keyed by the org id as a string, which is why the lookup below uses
        // String.valueOf.
        Map<String, Map<String, Object>> map = SystemParamServiceHelper.loadBatchAppParameterByOrg(param, new ArrayList<>(orgIds));
        for (Long org : orgIds) {
            Map<String, Object> stringObjectMap = map.get(String.valueOf(org));
            if (Objects.isNull(stringObjectMap)) {
                continue;
            }
            Object cs105 = stringObjectMap.get("cs105");
            // True only when cs105 equals the string "0". Any other value, or a missing value,
            // gives false.
            stringBooleanMap.put(org, "0".equals(cs105));
        }
        return stringBooleanMap;
    }
}

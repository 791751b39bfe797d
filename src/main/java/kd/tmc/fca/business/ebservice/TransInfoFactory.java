/*
 * Turns fund transfer bills of type fca_transupbill or fca_transdownbill into TransInfo beans,
 * then into new bank transfer bills. createTransInfo checks the entity name and hands the list to
 * createTransBill. That method gathers account and financial-institution ids from each bill header
 * and each eligible entry, batch-loads accounts, institutions and banks, and builds one TransInfo
 * per bill with one TransDetail per eligible entry. generateBankTransBill maps those beans onto
 * new DynamicObjects of the given entity. dealExPropValue then lets an extension plugin fill extra
 * fields on them.
 */
package kd.tmc.fca.business.ebservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.isv.ISVService;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.tmc.ext.extpoint.committobe.IGenBankBillSDKService;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.TransDetail;
import kd.tmc.fbp.service.ebservice.bean.TransInfo;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;

public class TransInfoFactory {

    /**
     * Only the first bill's entity name is checked, so the type of the others is not verified. An
     * empty input returns an immutable empty list.
     */
    public static List<TransInfo> createTransInfo(List<DynamicObject> transBillList) {
        if (transBillList.size() == 0) {
            return Collections.emptyList();
        }

        String billName = transBillList.get(0).getDataEntityType().getName();
        if (!"fca_transupbill".equals(billName) && !"fca_transdownbill".equals(billName)) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的付款单据类型: %s",
                    "IPayBillSyncStatusService_0", "tmc-fca-business"), billName));
        }

        // 【注意】这里调用的是划拨单
        return createTransBill(transBillList, billName);
    }

    /**
     * An entry qualifies only when its state is NORMAL or BACK and its pay status is BEIPROC. Both
     * tests call equals on the enum value, so a null field simply fails the test.
     */
    private static boolean canCommitToBe(DynamicObject entry) {
        String state = (String) entry.get("state");
        String payStatus = (String) entry.get("paystatus");
        //分录状态为正常或被打回，且付款状态为BEIPROC时，才可以推送be
        if ((FcaTransDetailStatusEnum.NORMAL.getValue().equals(state) || FcaTransDetailStatusEnum.BACK.getValue().equals(state))
                && FcaTransPayStatusEnum.BEIPROC.getValue().equals(payStatus)) {
            return true;
        }
        return false;
    }

    /**
     * Works in two passes so referenced data is loaded once per batch rather than once per bill.
     * The first pass only gathers ids and the second reads from the loaded maps. The result keeps
     * input order, with one TransInfo per bill, even for a bill with no eligible entries.
     */
    public static List<TransInfo> createTransBill(List<DynamicObject> transBillList, String entityName) {
        List<TransInfo> payInfoList = new ArrayList<>(transBillList.size());

        Set<Long> acctIdSet = new HashSet<>();
        Set<Long> finOrgIdSet = new HashSet<>();
        for (DynamicObject transBill : transBillList) {
            DynamicObject monAcct = transBill.getDynamicObject("accountbank");
            if (monAcct != null) {
                long monAcctId = monAcct.getLong("id");
                acctIdSet.add(monAcctId);

                DynamicObject monFinOrg = monAcct.getDynamicObject("bank");
                if (monFinOrg != null) {
                    finOrgIdSet.add(monFinOrg.getLong("id"));
                }
            }

            // Entries are filtered with the same rule as the second pass, so every sub-account
            // looked up later has been loaded.
            DynamicObjectCollection entryList = transBill.getDynamicObjectCollection("entrys");
            //遍历分录，将分录的子账号、金融机构添加到对应的set
            for (DynamicObject entry : entryList) {
                if (!canCommitToBe(entry)) {
                    continue;
                }
                DynamicObject subAcct = entry.getDynamicObject("subacct");
                if (subAcct != null) {
                    acctIdSet.add(subAcct.getLong("id"));
                    DynamicObject subFinOrg = subAcct.getDynamicObject("bank");
                    if (subFinOrg != null) {
                        finOrgIdSet.add(subFinOrg.getLong("id"));
                    }
                }
            }
        }

        //分别获取账号、金融机构、银行的DynamicObject数据
        Map<Long, DynamicObject> bankAcctMap = TmcDataServiceHelper.loadDataAndMapById("am_accountbank", acctIdSet);
        Map<Long, DynamicObject> finOrgMap = TmcDataServiceHelper.loadDataAndMapById("bd_finorginfo", finOrgIdSet);

        // Bank ids are only known from the loaded institutions' bebank references, so banks are
        // fetched in a third query.
        Set<Long> bankIdSet = new HashSet<>();
        for (DynamicObject finOrg : finOrgMap.values()) {
            DynamicObject beBank = finOrg.getDynamicObject("bebank");
            if (beBank != null) {
                bankIdSet.add(beBank.getLong("id"));
            }
        }

        Map<Long, DynamicObject> beBankMap = TmcDataServiceHelper.loadDataAndMapById("bd_bebank", bankIdSet);

        for (DynamicObject transBill : transBillList) {
            // Header account and its institution are taken from the batch maps by id.
            DynamicObject monAcct = bankAcctMap.get(transBill.getDynamicObject("accountbank").getLong("id"));
            DynamicObject monFinOrg = finOrgMap.get(monAcct.getDynamicObject("bank").getLong("id"));

            //构造一个TransInfo对象，用于后续封装信息
            TransInfo transInfo = new TransInfo();
            DynamicObject monOrg = transBill.getDynamicObject("company");
            transInfo.setMonAcctOrgId((Long) monOrg.getPkValue());
            transInfo.setMonAcctOrgName(monOrg.getString("name"));

            transInfo.setMonAcctId((Long) monAcct.getPkValue());
            // Bill currency wins, and the account's default currency is the fallback when the bill
            // has none.
            DynamicObject cny = transBill.getDynamicObject("currency");
            if (cny != null) {
                transInfo.setMonAcctCurrencyId(cny.getLong("id"));
            } else {
                transInfo.setMonAcctCurrencyId(monAcct.getDynamicObject("defaultcurrency").getLong("id"));
            }

            transInfo.setMonAcctName(monAcct.getString("acctname"));
            transInfo.setMonAcctBankName(monFinOrg.getString("name"));
            transInfo.setMonAcctBankNum(monAcct.getString("bankaccountnumber"));

            if (monFinOrg.getDynamicObject("country") != null) {
                transInfo.setMonAcctCountry(monFinOrg.getDynamicObject("country").getLong("id"));
            }

            //单据头上维护的省市优先，若为空会继续加载金融机构上的信息
            if (EmptyUtil.isNoEmpty(transBill.getString("province"))) {
                transInfo.setMonAcctProvince(transBill.getString("province"));
            } else if (monFinOrg.getDynamicObject("province") != null) {
                transInfo.setMonAcctProvince(monFinOrg.getDynamicObject("province").getString("name"));
            }

            if (EmptyUtil.isNoEmpty(transBill.getString("city"))) {
                transInfo.setMonAcctCity(transBill.getString("city"));
            } else if (monFinOrg.getDynamicObject("city") != null) {
                transInfo.setMonAcctCity(monFinOrg.getDynamicObject("city").getString("name"));
            }

            transInfo.setBillNo(transBill.getString("billno"));
            transInfo.setBillId((Long) transBill.getPkValue());
            transInfo.setBillType(entityName);
            // The bank id set here is the financial institution's id, not its bebank id.
            transInfo.setBankId(monFinOrg.getLong("id"));

            transInfo.setPayBillCreatorId(transBill.getDynamicObject("creator").getLong("id"));
            DynamicObject auditor = transBill.getDynamicObject("auditor");
            // Auditor is optional; without one the auditor id stays unset and
            // generateBankTransBill skips paybillauditor.
            if (EmptyUtil.isNoEmpty(auditor)) {
                transInfo.setPayBillAuditorId(auditor.getLong("id"));
            }

            DynamicObjectCollection entryList = transBill.getDynamicObjectCollection("entrys");
            List<TransDetail> transDetailList = new ArrayList<>();
            for (DynamicObject entry : entryList) {
                if (!canCommitToBe(entry)) {
                    continue;
                }
                // Skipping ineligible entries again keeps details aligned with the ids loaded in
                // the first pass.
                DynamicObject subAcct = bankAcctMap.get(entry.getDynamicObject("subacct").getLong("id"));
                DynamicObject subFinOrg = finOrgMap.get(subAcct.getDynamicObject("bank").getLong("id"));

                TransDetail transDetail = new TransDetail();
                // Sub-account bank name comes from the bebank record, unlike the header, which
                // uses the institution's own name.
                if (subFinOrg.getDynamicObject("bebank") != null) {
                    DynamicObject subBank = beBankMap.get(subFinOrg.getDynamicObject("bebank").getLong("id"));
                    transDetail.setSubAcctBankName(subBank.getString("name"));
                }

                transDetail.setSubAcctId(subAcct.getLong("id"));
                // Sub-account org name is read from the entry's subacct_company field, not from
                // the loaded account.
                transDetail.setSubAcctOrgName(entry.getDynamicObject("subacct_company").getString("name"));

                transDetail.setSubAcctName(subAcct.getString("acctname"));
                transDetail.setSubAcctBankNum(subAcct.getString("bankaccountnumber"));

                if (subFinOrg.getDynamicObject("country") != null) {
                    transDetail.setSubAcctCountryId(subFinOrg.getDynamicObject("country").getLong("id"));
                }

                //分录上维护的省市优先，若为空会继续加载金融机构上的信息
                if (EmptyUtil.isNoEmpty(entry.getString("entryprovince"))) {
                    transDetail.setSubAcctProvince(entry.getString("entryprovince"));
                } else if (subFinOrg.getDynamicObject("province") != null) {
                    transDetail.setSubAcctProvince(subFinOrg.getDynamicObject("province").getString("name"));
                }

                if (EmptyUtil.isNoEmpty(entry.getString("entrycity"))) {
                    transDetail.setSubAcctCity(entry.getString("entrycity"));
                } else if (subFinOrg.getDynamicObject("city") != null) {
                    transDetail.setSubAcctCity(subFinOrg.getDynamicObject("city").getString("name"));
                }

                transDetail.setEntryId(entry.getLong("id"));
                transDetail.setRemark(entry.getString("remark"));
                transDetail.setUsage(entry.getString("usage"));
                // The entry remark feeds both remark and comment of the detail, while usage is
                // kept separately.
                transDetail.setComment(entry.getString("remark"));
                transDetail.setAmount(entry.getBigDecimal("transamt"));
                transDetailList.add(transDetail);
            }

            // Sums eligible entry amounts, e.g. 100.00 and 50.50 give 150.50. With no eligible
            // entries the reduce is empty and the total is zero. Transfer and local totals are set
            // to the same sum.
            BigDecimal totalAmount = transDetailList.stream().map(TransDetail::getAmount).reduce(BigDecimal::add).orElseGet(() -> BigDecimal.ZERO);
            transInfo.setTotalTransAmt(totalAmount);
            transInfo.setTotalLocalAmt(totalAmount);
            transInfo.setTransDetails(transDetailList);

            payInfoList.add(transInfo);
        }

        return payInfoList;
    }

    /**
     * Calls the extFillBankBill extension point with the source bills and copies returned values
     * onto the matching bank bills. Only keys starting with the current ISV id are written, so all
     * other fields keep the values set by generateBankTransBill.
     */
    public static void dealExPropValue(String entityName, List<DynamicObject> bills, List<DynamicObject> bankBills) {
        PluginProxy<IGenBankBillSDKService> pluginProxy = PluginProxy.create(IGenBankBillSDKService.class,
                "kd.sdk.tmc.ext.extpoint.committobe.IGenBankBillSDKService.extFillBankBill");
        //插件方法的返回值为Map<单据id,Map<字段标识,字段值>>
        List<Map<Long, Map<String, Object>>> changeProps = pluginProxy.callReplace(service -> service.extFillBankBill(entityName, bills));

        // Only the first element of the plugin result list is used; a null or empty result leaves
        // the bank bills untouched.
        if (EmptyUtil.isNoEmpty(changeProps) && changeProps.size() > 0 && EmptyUtil.isNoEmpty(changeProps.get(0))) {
            String isv = ISVService.getISVInfo().getId();

            for (DynamicObject one : bankBills) {
                // Bank bills are matched to results by sourcebillid, and a bill whose source id is
                // absent gets no changes.
                Map<String, Object> extValue = changeProps.get(0).get(one.getLong("sourcebillid"));
                if (EmptyUtil.isNoEmpty(extValue)) {
                    for (Map.Entry<String, Object> oneExtValue : extValue.entrySet()) {
                        if (oneExtValue.getKey().startsWith(isv)) {
                            one.set(oneExtValue.getKey(), oneExtValue.getValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one bank transfer bill per TransInfo, in input order, each with a fresh id from
     * DB.genLongId for the entity's alias. This method does not save the bills. An empty input
     * yields an empty list.
     */
    public static List<DynamicObject> generateBankTransBill(String entityName, List<TransInfo> transInfos) {
        List<DynamicObject> bankTransBillList = new ArrayList<>(transInfos.size());

        if (!CollectionUtils.isEmpty(transInfos)) {
            MainEntityType bankTransEntityType = EntityMetadataCache.getDataEntityType(entityName);
            // User and time are read once, so every bill in the batch shares the same creator,
            // auditor and timestamps.
            Long currUser = RequestContext.get().getCurrUserId();
            Date currDate = DateUtils.getCurrentTime();

            for (TransInfo transInfo : transInfos) {
                long pkId = DB.genLongId(bankTransEntityType.getAlias());
                DynamicObject bankTransBill = new DynamicObject(bankTransEntityType, pkId);

                bankTransBill.set("bizdate", currDate);
                bankTransBill.set("creator", currUser);
                bankTransBill.set("createtime", currDate);
                // Bills start as submitted and audited by the current user, with pay state OP on
                // the bill and on each entry.
                bankTransBill.set("billstatus", BillStatusEnum.SUBMIT.getValue());
                bankTransBill.set("auditdate", currDate);
                bankTransBill.set("auditor", currUser);
                bankTransBill.set("paystate", BeBillStatusEnum.OP.getValue());
                bankTransBill.set("company", transInfo.getMonAcctOrgId());

                bankTransBill.set("accountbank", transInfo.getMonAcctId());
                bankTransBill.set("bank", transInfo.getBankId());
                bankTransBill.set("currency", transInfo.getMonAcctCurrencyId());
                bankTransBill.set("exchangerate", transInfo.getExchangeRate());
                // This amount is later overwritten with the sum recomputed from the entries.
                bankTransBill.set("amount", transInfo.getTotalTransAmt());
                bankTransBill.set("sourcebillid", transInfo.getBillId());
                bankTransBill.set("payunique", -1L);
                bankTransBill.set("sourcetype", transInfo.getBillType());
                bankTransBill.set("locamt", transInfo.getTotalLocalAmt());
                bankTransBill.set("transbillno", transInfo.getBillNo());
                bankTransBill.set("expectdealtime", transInfo.getExpectDealTime());
                bankTransBill.set("ispersonpay", transInfo.isPersonalPay());
                bankTransBill.set("paybillcreator", transInfo.getPayBillCreatorId());

                Long auditorId = transInfo.getPayBillAuditorId();
                if (EmptyUtil.isNoEmpty(auditorId)) {
                    bankTransBill.set("paybillauditor", auditorId);
                }
                //记录付款单，子账号，金融机构快照
                bankTransBill.set("monacctname", transInfo.getMonAcctName());
                bankTransBill.set("monacctorg", transInfo.getMonAcctOrgName());
                bankTransBill.set("monacctnumber", transInfo.getMonAcctBankNum());
                bankTransBill.set("monacctbankname", transInfo.getMonAcctBankName());
                bankTransBill.set("monacctcity", transInfo.getMonAcctCity());
                bankTransBill.set("monacctprovince", transInfo.getMonAcctProvince());

                DynamicObjectCollection entries = bankTransBill.getDynamicObjectCollection("entrys");
                List<TransDetail> transDetails = transInfo.getTransDetails();
                int seq = 1;
                BigDecimal totalAmount = BigDecimal.ZERO;
                // Entries get seq values from 1 in TransDetail order. The detail's usage is stored
                // as remark and its remark as comment.
                for (TransDetail transDetail : transDetails) {
                    DynamicObject newEntry = entries.addNew();
                    newEntry.set("seq", seq++);
                    newEntry.set("sourceentryid", transDetail.getEntryId());
                    newEntry.set("subacct", transDetail.getSubAcctId());
                    newEntry.set("remark", transDetail.getUsage());
                    newEntry.set("comment", transDetail.getRemark());
                    newEntry.set("transamt", transDetail.getAmount());
                    newEntry.set("status", BeBillStatusEnum.OP.getValue());
                    // Totals the values as stored on the entries, e.g. entries of 100 and 50.50
                    // give amount 150.50 and count 2.
                    totalAmount = totalAmount.add(newEntry.getBigDecimal("transamt"));

                    //记录付款单分录，子账号，金融机构快照
                    newEntry.set("sonacctname", transDetail.getSubAcctName());
                    newEntry.set("sonacctorg", transDetail.getSubAcctOrgName());
                    newEntry.set("sonacctnumber", transDetail.getSubAcctBankNum());
                    newEntry.set("sonacctbankname", transDetail.getSubAcctBankName());
                    newEntry.set("sonacctcity", transDetail.getSubAcctCity());
                    newEntry.set("sonacctprovince", transDetail.getSubAcctProvince());
                }

                // A TransInfo with no eligible details throws, aborting the whole batch, so no
                // list is returned even if other bills had entries.
                if (entries.size() == 0) {
                    throw new KDBizException(ResManager.loadKDString("不存在正常且付款成功/被打回且付款失败部分的划拨单分录。",
                            "AbstractTransBillCommitBeOp_3", "tmc-fca-opplugin"));
                }

                // Count and amount are taken from the built entries, which keeps them consistent
                // with what the bill actually holds.
                bankTransBill.set("count", entries.size());
                bankTransBill.set("amount", totalAmount);
                bankTransBillList.add(bankTransBill);
            }
        }

        return bankTransBillList;
    }
}

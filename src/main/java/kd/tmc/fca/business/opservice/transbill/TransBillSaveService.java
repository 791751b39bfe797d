/*
 * Prepares transfer bills for saving. It totals each bill's entry amounts into the header amount,
 * sets header and entry match amounts and flags, and fills an entry's inner account bank from its
 * sub-account when the company has a matching inner account in the bill currency. Inner-account
 * lookups are prefetched once for the batch through TransBillHelper and extended for each bill
 * when fillByWork picks a sub-account. For new bills from paypassive or recinitiative, fillByWork
 * also sets the sub-account and account group and records receipt-detail info. After the loop that
 * info is registered as one asynchronous WriteDetailService call.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.business.service.WriteDetailParam;
import kd.tmc.fca.common.enums.ReceredWayEnum;
import kd.tmc.fca.common.helper.TransBillHelper;

/**
 * kd.tmc.fca.business.opservice.transbill.TransBillSaveService
 */
public class TransBillSaveService extends AbstractTmcBizOppService {

	private static final Log LOGGER = LogFactory.getLog(TransBillSaveService.class);

    /**
     * Adds the amount and time fields that process reads and writes, so they are present on the
     * loaded bills.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("transamt");
        selector.add("amount");
        selector.add("createtime");
        selector.add("modifytime");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {

        LOGGER.info("TransBillSaveService begin");
        // Holds receipt-detail maps keyed by source bill id for the whole batch; writeBeiRecInfo
        // fills it and the step after the loop reads it.
        HashMap<Long,HashMap<String,Object>> recInfo = new HashMap<>(4);

        // Only entries that have a sub-account but no inner account bank yet need an inner-account
        // lookup.
        List<DynamicObject> list = Arrays.stream(dataEntities)
                .map(d -> d.getDynamicObjectCollection("entrys"))
                .flatMap(e -> e.stream().filter(d -> d.getDynamicObject("inneracctbank") == null && d.getDynamicObject("subacct") != null))
                .collect(Collectors.toList());
        // orgInnerAccountMap goes from company id to sub-account id to inner account, and
        // innerAcctMap goes from inner account id to the bank account stored in inneracctbank.
        // Both stay empty when no entry needs a lookup.
        Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = new HashMap<>(16);
        Map<Object, DynamicObject> innerAcctMap = new HashMap<>(1);
        if(!list.isEmpty()){
            Set<Object> bankAccountIds = list.stream().map(r -> r.getDynamicObject("subacct").getPkValue()).collect(Collectors.toSet());
            orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
            Set<DynamicObject> innerAccounts = new HashSet<>(16);
            // Flattens the per-company maps into one set so the bank accounts of all inner
            // accounts are fetched in a single helper call.
            for(Map<Object, DynamicObject> map : orgInnerAccountMap.values()){
                map.forEach((k,v)->{
                    innerAccounts.add(v);
                });
            }
            innerAcctMap = TransBillHelper.getBankAcctByInnerAcct(innerAccounts);
        }

        for(DynamicObject data : dataEntities){

            // When the operation variable byAutoTrans is the string "true", the creation time is
            // overwritten with the modify time.
            if("true".equals(this.operationVariable.get("byAutoTrans"))){
                data.set("createtime", data.get("modifytime"));
            }
            DynamicObjectCollection details = data.getDynamicObjectCollection("entrys");
            // Null entries are skipped. For entries with transamt 100 and 50, the header amount
            // becomes 150.
            BigDecimal amount = details.stream()
                    .filter(Objects::nonNull)
                    .map(o->o.getBigDecimal("transamt"))
                    .reduce(BigDecimal.ZERO,BigDecimal::add);

            data.set("amount",amount);

            // Non-null only for a new pushed bill whose sub-account was resolved; otherwise the
            // entries keep their own sub-accounts.
            Long acctSonId = fillByWork(data,recInfo);
            if (acctSonId != null) {
                // 手工指定的子账户不在保存前的内部账户映射中时补充
                for (Map.Entry<Object, Map<Object, DynamicObject>> orgInner : TransBillHelper.getInnerAccount(Collections.<Object>singleton(acctSonId)).entrySet()) {
                    // computeIfAbsent merges into the company's existing map, so sub-accounts
                    // prefetched earlier for the same company stay available.
                    orgInnerAccountMap.computeIfAbsent(orgInner.getKey(), k -> new HashMap<>(16)).putAll(orgInner.getValue());
                    innerAcctMap.putAll(TransBillHelper.getBankAcctByInnerAcct(new HashSet<>(orgInner.getValue().values())));
                }
            }
            DynamicObject company = data.getDynamicObject("company");
            DynamicObject currency = data.getDynamicObject("currency");
            BigDecimal payAmount = data.getBigDecimal("amount");
            String source = data.getString("sourcetype");
            // Bills from paypassive or recinitiative are treated as fully matched. Other bills are
            // reset to unmatched only when the flag is blank or "0", so a bill already matched
            // keeps its amounts. Example: an amount of 150 from paypassive gives matchamount 150,
            // unmatchamount 0 and flag "1"; from another source with flag "0" it gives 0 and 150.
            boolean isPush = "paypassive".equals(source) || "recinitiative".equals(source);

            if (isPush) {
                data.set("matchamount", payAmount);
                data.set("unmatchamount", BigDecimal.ZERO);
                data.set("matchflag", "1");
            }else if (data.getString("matchflag") == null || data.getString("matchflag").trim().length() < 1 || "0".equals(data.getString("matchflag"))) {
                data.set("matchamount", BigDecimal.ZERO);
                data.set("unmatchamount", payAmount);
                data.set("matchflag", "0");
            }

            for(DynamicObject entry : details){
                BigDecimal transAmount = entry.getBigDecimal("transamt");
                // Each entry follows the same match rule as the header, using its own transamt.
                if(isPush){
                    entry.set("entrymatchamount", transAmount);
                    entry.set("entryunmatchamount", BigDecimal.ZERO);
                    entry.set("entrymatchflag", "1");
                }else if(entry.getString("entrymatchflag") == null || entry.getString("entrymatchflag").trim().length() < 1 || "0".equals(entry.getString("entrymatchflag"))){
                    entry.set("entrymatchamount", BigDecimal.ZERO);
                    entry.set("entryunmatchamount", transAmount);
                    entry.set("entrymatchflag", "0");
                }

                DynamicObject subAccount;
                // A sub-account chosen by fillByWork replaces every entry's own sub-account for
                // the lookup below, and it is reloaded from bd_accountbanks for each entry.
                if(acctSonId == null) {
                     subAccount = entry.getDynamicObject("subacct");
                }else {
                    subAccount = BusinessDataServiceHelper.loadSingle(acctSonId,"bd_accountbanks");
                }

                // An entry that already has an inner account bank is left as it is. The lookup
                // also needs the company, the currency and the company's key in the prefetched
                // map.
                if(company != null && currency!=null && orgInnerAccountMap.containsKey(company.getPkValue())
                        && subAccount!=null && entry.get("inneracctbank") == null){
                    DynamicObject innerAccount = orgInnerAccountMap.get(company.getPkValue()).get(subAccount.getPkValue());

                    if(innerAccount !=null ){
                        // The inner account's currency field is a collection whose fbasedataid_id
                        // holds currency ids, and the inner account is dropped if the bill
                        // currency is not among them. For example, an account for currencies 1 and
                        // 2 gives no match for currency 3.
                        DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
                        List<Object> currencyIdList = currencies.stream().map(c->c.get("fbasedataid_id")).collect(Collectors.toList());
                        if(!currencyIdList.contains(currency.getPkValue())){
                            innerAccount = null;
                        }
                    }
                    if(innerAccount != null && innerAcctMap !=null){
                        // When innerAcctMap has no bank account for this inner account, get
                        // returns null and the field stays empty.
                        entry.set("inneracctbank", innerAcctMap.get(innerAccount.getPkValue()));
                    }
                }
            }
        }

        // Runs once after all bills, so every collected detail goes into a single
        // WriteDetailParam.
        if(recInfo.size()>0) {
            List<String> ids = new ArrayList<>(recInfo.size());
            Iterator<Map.Entry<Long, HashMap<String, Object>>> iterator = recInfo.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<Long, HashMap<String, Object>> entry = iterator.next();
                ids.add(String.valueOf(entry.getKey()));
            }
            WriteDetailParam param = new WriteDetailParam();
            param.setRecInfo(recInfo);
            // The detail write is not called here. It is registered with an asynchronous global
            // session on the tmc route, tagged workbench and carrying the source bill ids as
            // strings.
            ECGlobalSession.begin("WRITE_DETAIL_FCA", DBRoute.of("tmc"),true);
            ECGlobalSession.setAsync(true);
            ECGlobalSession.setBusinessType("workbench");
            ECGlobalSession.setBusinessInfo(ids);
            ECGlobalSession.register("tmc","fca","WriteDetailService",param,null,"");
        }
        LOGGER.info("TransBillSaveService end");
    }

    /**
     * description:工作台自动生成的单据， <br>
     *             根据子账户和币种查询资金账户组： <br>
     *
     */
    private Long fillByWork(DynamicObject data,HashMap<Long,HashMap<String,Object>> recInfo){

        // Acts only on a bill from paypassive or recinitiative that has entries and was not loaded
        // from the database; every other case returns null. Only the first entry is used, and its
        // type is recorded as "rec" for fca_transupbill and "pay" otherwise.
        String source = data.getString("sourcetype");
        boolean isPush = "paypassive".equals(source) || "recinitiative".equals(source);
        boolean isFromDB = data.getDataEntityState().getFromDatabase();
        if(isPush && !isFromDB ) {
            if( data.getDynamicObjectCollection("entrys").isEmpty() ){
                return null;
            }
            String ruleWay = "";
            String ruleName = "";
            String entityName = data.getDataEntityType().getName();
            String type = "pay";
            if(StringUtils.equals(entityName,"fca_transupbill")) {
                type = "rec";
            }
            DynamicObject currency = data.getDynamicObject("currency");
            DynamicObject detail = data.getDynamicObjectCollection("entrys").get(0);
            Long sonAccId = null;
            if(detail.getDynamicObject("subacct") != null) {
                sonAccId = detail.getDynamicObject("subacct").getLong("id");
            }

            QFilter currencyQFilter = null;
            if(currency != null) {
                currencyQFilter = new QFilter("currency", "=", currency.getPkValue());
            }
            Long group = null;
            // 手工指定或按规则获取
            if(getOperationVariable().containsKey("returnDataByOpHand")) {
                ruleWay = ReceredWayEnum.HAND.getValue();
                String returnDataByOpHand = getOperationVariable().get("returnDataByOpHand");
                HashMap<String,Object> map = (HashMap<String,Object>)SerializationUtils.fromJsonString(returnDataByOpHand, Map.class);
                if(map.containsKey("e_remark") && EmptyUtil.isNoEmpty(map.get("e_remark"))) {
                    detail.set("remark", map.get("e_remark"));
                }
                if(map.containsKey("sonacct")) {
                    Long id = (Long)map.get("sonacct");
                    if( id !=null && id != 0L) {
                        sonAccId = id;
                    }
                }
                DynamicObject sonAcct = BusinessDataServiceHelper.loadSingle(sonAccId, "bd_accountbanks");
                // The reloaded sub-account replaces the entry's one, and its company goes into
                // subacct_company.
                detail.set("subacct",sonAcct);
                if(sonAcct != null) {
                    detail.set("subacct_company",sonAcct.getDynamicObject("company"));
                }

                if(map.containsKey("group")) {
                    group = (Long)map.get("group");
                    DynamicObject acctGroup = BusinessDataServiceHelper.loadSingle("fca_acctgroup", "id", new QFilter[]{new QFilter("id", "=", group)});
                    data.set("acctgrpid", acctGroup);
                }

                // When no group is given, or the group key holds null, the group is looked up by
                // sub-account bank entry and currency. The result is set even when nothing is
                // found.
                if(group == null) {
                    DynamicObject acctGroup = BusinessDataServiceHelper.loadSingle("fca_acctgroup", "id", new QFilter[]{new QFilter("entrys.bankacct", "=", sonAccId),currencyQFilter});
                    data.set("acctgrpid", acctGroup);
                }
            }else {
                // On the rule path the group is looked up the same way but set only when found.
                // The rule name comes from the first entry's e_rule_name.
                DynamicObject sonAcct = BusinessDataServiceHelper.loadSingle(sonAccId,"bd_accountbanks");
                detail.set("subacct",sonAcct);
                if(sonAcct != null) {
                    detail.set("subacct_company",sonAcct.getDynamicObject("company"));
                }
                DynamicObject acctGroup = BusinessDataServiceHelper.loadSingle("fca_acctgroup", "id", new QFilter[]{new QFilter("entrys.bankacct", "=", sonAccId),currencyQFilter});
                if(acctGroup !=null) {
                    data.set("acctgrpid",acctGroup);
                }

                ruleWay = ReceredWayEnum.RULE.getValue();
                ruleName = detail.getString("e_rule_name");
            }

            // 写入收付明细参数类
            writeBeiRecInfo(ruleWay,ruleName, data,detail,type,recInfo);
            // May be null when neither the first entry nor the manual data supplies a sub-account.
            return sonAccId;
        }
        return null;
    }

    /**
     * Builds one map that describes this bill and its first entry, and stores it in recInfo under
     * the bill's sourcebillid. A later bill with the same source bill id replaces it.
     */
    private void writeBeiRecInfo(String ruleWay,String ruleName, DynamicObject bill, DynamicObject detail,String type, HashMap<Long,HashMap<String,Object>> recInfo) {

        // A new entry with id 0 gets a generated id first, so the recorded entry id is not 0.
        if(0L == detail.getLong("id")) {
            detail.set("id", DB.genLongId("t_fca_transdownbill_entry"));
        }

        HashMap<String,Object> map = new HashMap<>(8);
        map.put("recedbilltype", bill.getDataEntityType().getName());
        map.put("recedbillnumber", bill.getString("billno"));
        map.put("recedbillid", bill.getLong("id"));
        map.put("recedbillentryid", detail.getLong("id"));
        map.put("amttype", "");
        map.put("ruleWay", ruleWay);
        map.put("ruleName", ruleName);
        map.put("way",type);

        recInfo.put(bill.getLong("sourcebillid"),map);
    }
}

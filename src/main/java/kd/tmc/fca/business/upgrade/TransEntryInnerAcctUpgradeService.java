/*
 * Backfills the inner account on the entry rows of transfer-up and transfer-down bills. upgrade
 * opens a new transaction and loads both bill types whose inner account id is 0 and whose status
 * is A, B, C, D or P. It passes each array through setInnerAcct and saves the bills that come
 * back. Any exception rolls the transaction back and is reported in the returned JSON RpcResult
 * instead of being thrown.
 */
package kd.tmc.fca.business.upgrade;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;
import kd.tmc.fca.common.helper.TransBillHelper;

public class TransEntryInnerAcctUpgradeService {

    public String upgrade() {
        RpcResult rpcResult = new RpcResult();
        // requiresNew keeps these writes apart from any caller transaction, and both saves share
        // it, so a failure in the second save also rolls back the first.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // billstatus => A, B, C, D, P
                QFilter qFilterUp = new QFilter("inneracctbank.id", "=", 0);
                List<String> stat = new ArrayList<>(5);
                stat.add("A");
                stat.add("B");
                stat.add("C");
                stat.add("D");
                stat.add("P");
                qFilterUp.and("billstatus", "in", stat);
                // The same filter serves both bill types, so both entities must carry the
                // inneracctbank and billstatus fields it names.
                DynamicObject[] transUpBills = BusinessDataServiceHelper.load("fca_transupbill",
                        "company, currency, entrys.subacct,entrys.inneracctbank", qFilterUp.toArray());
                List<DynamicObject> upgradeUpList = setInnerAcct(transUpBills);

                DynamicObject[] transDownBills = BusinessDataServiceHelper.load("fca_transdownbill",
                        "company, currency, entrys.subacct,entrys.inneracctbank", qFilterUp.toArray());
                List<DynamicObject> upgradeDownList = setInnerAcct(transDownBills);

                // Empty lists are skipped so save is never called with an empty array.
                if (!upgradeUpList.isEmpty()) {
                    SaveServiceHelper.save(upgradeUpList.toArray(new DynamicObject[upgradeUpList.size()]));
                }
                if (!upgradeDownList.isEmpty()) {
                    SaveServiceHelper.save(upgradeDownList.toArray(new DynamicObject[upgradeDownList.size()]));
                }

            } catch (Exception e) {
                // 回滚事务并返回异常信息
                txHandle.markRollback();
                // The full stack trace text becomes the result message, so the caller can see why
                // the upgrade failed.
                String exception = ExceptionUtils.getExceptionStackTraceMessage(e);
                rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
                rpcResult.setMessage(exception);
            }
        }
        return JSON.toJSONString(rpcResult);
    }

    /**
     * Sets inneracctbank on entries whose sub account maps to an inner account of the bill's
     * company that also lists the bill's currency, and returns the bills to save. The lookups run
     * only if some entry has an empty inner account and a non-empty sub account; otherwise an
     * empty list comes back. Once they run, every bill with both a company and a currency is
     * returned, whether changed or not.
     */
    private List<DynamicObject> setInnerAcct(DynamicObject[] transBills) {
        List<DynamicObject> upgradeList = new ArrayList<>(transBills.length);
        if (transBills.length > 0) {
            // 筛选出单据行内 内部账户为空,银行账号不为空的数据
            List<DynamicObject> list = Arrays.stream(transBills)
                    .map(d -> d.getDynamicObjectCollection("entrys"))
                    .flatMap(e -> e.stream().filter(d -> d.getDynamicObject("inneracctbank") == null && d.getDynamicObject("subacct") != null)).collect(Collectors.toList());
            if (!list.isEmpty()) {
                // 查找范围匹配的内部账户
                Set<Object> bankAccountIds = list.stream().map(r -> r.getDynamicObject("subacct").getPkValue()).collect(Collectors.toSet());
                Map<Object/*bizOrgId*/, Map<Object/*bankAcctId*/, DynamicObject>> orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
                Set<DynamicObject> innerAccounts = new HashSet<>(16);
                for (Map<Object, DynamicObject> map : orgInnerAccountMap.values()) {
                    map.forEach((k, v) -> innerAccounts.add(v));
                }
                // A second lookup resolves each distinct inner account to the object stored in
                // inneracctbank, keyed by inner account id.
                Map<Object/*innerAcctId*/, DynamicObject> innerAcctMap = TransBillHelper.getBankAcctByInnerAcct(innerAccounts);

                for (DynamicObject transBill : transBills) {
                    DynamicObject company = transBill.getDynamicObject("company");
                    DynamicObject currency = transBill.getDynamicObject("currency");
                    if (company == null || currency == null) {continue;}
                    DynamicObjectCollection details = transBill.getDynamicObjectCollection("entrys");
                    // Bills whose company has no entry in the map keep their entries untouched but
                    // are still added to the result.
                    if (orgInnerAccountMap.containsKey(company.getPkValue())) {
                        for (DynamicObject detail : details) {
                            DynamicObject subAccount = detail.getDynamicObject("subacct");
                            if (subAccount == null) {continue;}
                            // Example: company 100, sub account 7 and the map {100: {7: A}} give
                            // inner account A.
                            DynamicObject innerAccount = orgInnerAccountMap.get(company.getPkValue()).get(subAccount.getPkValue());
                            if (innerAccount != null) {
                                // 内部账户不为空,判断币种是否一致
                                DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
                                List<Object> currencyIdList = currencies.stream().map(c -> c.get("fbasedataid_id")).collect(Collectors.toList());

                                // Continuing the example, if A lists currency ids [1, 2] and the
                                // bill currency is 1, the entry gets A's mapped value; with
                                // currency 3, A is discarded and the entry is left as it was.
                                if (!currencyIdList.contains(currency.getPkValue())) {
                                    innerAccount = null;
                                }
                            }
                            if (innerAccount != null) {
                                detail.set("inneracctbank", innerAcctMap.get(innerAccount.getPkValue()));
                            }
                        }
                    }
                    upgradeList.add(transBill);
                }
            }
        }
        return upgradeList;
    }
}

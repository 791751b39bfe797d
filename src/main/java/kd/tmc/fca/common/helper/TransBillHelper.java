/*
 * Helpers for transfer bills whose entries use internal accounts. One method tests a bill's
 * entries. The other two build lookup maps from stored internal accounts (ifm_inneracct):
 * getInnerAccount groups them by owning organization and then by bank account, and
 * getBankAcctByInnerAcct maps each internal account's id to its innerbankacct. Together the maps
 * let callers go from a sub-account's bank account to its internal account and back.
 */
package kd.tmc.fca.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 划拨单帮助类
 */
public class TransBillHelper {

    /**
     * 是否子账户内部账户划拨：明细都填了内部账户
     */
    public static boolean isInnerAcctTrans(DynamicObject transBill) {
        DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
        // A bill with no entries counts as not an internal-account transfer, and a single entry
        // without inneracctbank also makes the result false.
        return !entries.isEmpty() && entries.stream().allMatch(e -> e.getDynamicObject("inneracctbank") != null);
    }

    /**
     * 银行账户对应的内部账户
     *
     * @param bankAcctIds 子账户银行账户ID
     * @return 内部账户所属组织ID -> (银行账户ID -> 内部账户)
     */
    public static Map<Object, Map<Object, DynamicObject>> getInnerAccount(Set<Object> bankAcctIds) {
        Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = new HashMap<>(16);
        DynamicObject[] innerAccounts = BusinessDataServiceHelper.load("ifm_inneracct", "bizorg, bankacct, innerbankacct, currency",
                new QFilter[]{new QFilter("bankacct", "in", bankAcctIds)});
        for (DynamicObject innerAccount : innerAccounts) {
            // If one organization has two internal accounts on the same bank account, the one
            // loaded later replaces the earlier one in the inner map.
            orgInnerAccountMap.computeIfAbsent(innerAccount.getDynamicObject("bizorg").getPkValue(), k -> new HashMap<>(16))
                    .put(innerAccount.getDynamicObject("bankacct").getPkValue(), innerAccount);
        }
        return orgInnerAccountMap;
    }

    /**
     * @return 内部账户ID -> 内部账户的银行账户
     */
    public static Map<Object, DynamicObject> getBankAcctByInnerAcct(Set<DynamicObject> innerAccounts) {
        Map<Object, DynamicObject> innerAcctMap = new HashMap<>(16);
        for (DynamicObject innerAccount : innerAccounts) {
            innerAcctMap.put(innerAccount.getPkValue(), innerAccount.getDynamicObject("innerbankacct"));
        }
        return innerAcctMap;
    }
}

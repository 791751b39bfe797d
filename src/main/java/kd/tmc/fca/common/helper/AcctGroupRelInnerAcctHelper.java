/*
 * Fills missing inner accounts on an account group's entries. It gathers the bank account IDs of
 * entries that lack an inner account and asks TransBillHelper for inner accounts grouped by
 * company, keeping only those under the group's company. It then sets an inner account on each
 * empty entry whose bank account maps to one that lists the group's currency.
 */
package kd.tmc.fca.common.helper;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 母子账户组关联内部账户
 */
public class AcctGroupRelInnerAcctHelper {

    /**
     * 为未填内部账户的分录补充子账户在账户组资金组织下、币种相符的内部账户
     */
    public static void fillInnerAccounts(DynamicObject acctGroup) {
        DynamicObject company = acctGroup.getDynamicObject("company");
        DynamicObject currency = acctGroup.getDynamicObject("currency");
        // Without a company or a currency no account can match, so the group is left untouched.
        if (company == null || currency == null) {
            return;
        }
        Set<Object> bankAcctIds = acctGroup.getDynamicObjectCollection("entrys").stream()
                .filter(e -> e.getDynamicObject("inneracct") == null && e.getDynamicObject("bankacct") != null)
                .map(e -> e.getDynamicObject("bankacct").getPkValue()).collect(Collectors.toSet());
        if (bankAcctIds.isEmpty()) {
            return;
        }
        // The lookup result is keyed first by company ID, then by bank account ID.
        Map<Object, DynamicObject> innerAccounts = TransBillHelper.getInnerAccount(bankAcctIds).get(company.getPkValue());
        if (innerAccounts == null) {
            return;
        }
        for (DynamicObject entry : acctGroup.getDynamicObjectCollection("entrys")) {
            DynamicObject bankAcct = entry.getDynamicObject("bankacct");
            // Entries that already have an inner account, or have no bank account, are never
            // overwritten.
            DynamicObject innerAccount = bankAcct == null || entry.getDynamicObject("inneracct") != null ? null : innerAccounts.get(bankAcct.getPkValue());
            // The inner account's currency is a multi-valued collection, and fbasedataid_id holds
            // each currency ID. An account without the group currency leaves the entry empty.
            if (innerAccount != null && innerAccount.getDynamicObjectCollection("currency").stream()
                    .anyMatch(c -> currency.getPkValue().equals(c.get("fbasedataid_id")))) {
                entry.set("inneracct", innerAccount);
            }
        }
    }
}

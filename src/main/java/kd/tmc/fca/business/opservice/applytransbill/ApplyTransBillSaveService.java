/*
 * Keeps apply transfer bills' totals and account links consistent when they are saved. process
 * sums the entry amounts into the header, loads inner accounts for all sub-accounts in the batch
 * with one helper call, and fills entry inner accounts. beforeCommit matches account groups for
 * bills that have a source bill id, reloads those bills, links the matched group, its bank account
 * and its company, repeats the inner account fill, and writes the bills back. The inner account
 * map is an instance field shared by both phases, so beforeCommit fills inner accounts only if
 * process ran first and found sub-accounts.
 */
package kd.tmc.fca.business.opservice.applytransbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.business.service.match.bean.MatchResultBean;
import kd.tmc.fca.business.service.match.impl.MatchRuleServiceImpl;
import kd.tmc.fca.business.service.match.transfer.DetailMatchDataTransfer;
import kd.tmc.fca.common.helper.TransBillHelper;

/**
 * 	调拨申请单 保存操作
 */
public class ApplyTransBillSaveService extends AbstractTmcBizOppService {

	private static final Log logger = LogFactory.getLog(ApplyTransBillSaveService.class);

    /**
     * Maps a parent org id to sub-account ids to inner accounts, as read in fillInnerAccount. It
     * stays null when no entry in the batch has a sub-account, which turns the inner account fill
     * into a no-op.
     */
    private Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = null;

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {

        // Collects the entries that have a sub-account across all bills, so the lookup below runs
        // once per batch.
        List<DynamicObject> list = Arrays.stream(dataEntities)
                .map(d -> d.getDynamicObjectCollection("entrys"))
                .flatMap(e -> e.stream().filter(d -> d.getDynamicObject("subacct") != null))
                .collect(Collectors.toList());
        if (!list.isEmpty()) {
            Set<Object> bankAccountIds = list.stream()
                    .map(r -> r.getDynamicObject("subacct").getPkValue())
                    .collect(Collectors.toSet());
            orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
        }

        for (DynamicObject applyTransBill : dataEntities) {
            // 调拨申请单分录
            DynamicObjectCollection entityList = applyTransBill.getDynamicObjectCollection("entrys");
            // 调拨金额合计
            BigDecimal transSumAmt = entityList.stream().filter(Objects::nonNull)
                    .map(o -> o.getBigDecimal("transamt"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // Example: entry transfer amounts of 100 and 50 give a header transfer total of 150;
            // apply amounts are summed the same way into amount.
            applyTransBill.set("transamount", transSumAmt);
            // 申请金额合计
            BigDecimal transApplySumAmt = entityList.stream().filter(Objects::nonNull)
                    .map(o -> o.getBigDecimal("applyamt"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            applyTransBill.set("amount", transApplySumAmt);

            //匹配内部账户
            fillInnerAccount(applyTransBill);
        }
	}

	@Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // Bills of this entity type skip account-group matching and the reload and update that
        // follow.
        if ("fca_applytransupbill".equals(dataEntities[0].getDataEntityType().getName())) {
            return;
        }
        // Only bills created from a source bill take part in matching; their ids drive both the
        // match and the reload.
        Object[] matchBillIds = Arrays.stream(dataEntities)
                .filter(d -> EmptyUtil.isNoEmpty(d.get("sourcebillid")))
                .map(DataEntityBase::getPkValue)
                .toArray();
        logger.info("match size {}", matchBillIds.length);
        if (matchBillIds.length == 0) {
            return;
        }
        DetailMatchDataTransfer transfer = new DetailMatchDataTransfer(matchBillIds);
        List<MatchResultBean> matchResultBeanList = new MatchRuleServiceImpl(transfer).match();
        if (matchResultBeanList == null) {
            return;
        }
        // Maps each matched bill id to its account group. Results with empty data are dropped, and
        // if one id appears twice, the first group is kept.
        Map<Object, Object> matchMap = matchResultBeanList.stream()
                .filter(m -> !m.getData().isEmpty())
                .collect(Collectors.toMap(MatchResultBean::getId, m -> m.getData().get("e_acctgroup"), (e1, e2) -> e1));
        Set<Object> ids = new HashSet<>(16);
        for (Object object : matchMap.values()) {
            DynamicObject acctGroup = (DynamicObject)object;
            ids.add(acctGroup.getPkValue());
        }
        logger.info("ids :{}", ids);
        Map<Long, List<Long>> acctGroupMap = new HashMap<>(16);
        if (!ids.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", ids).and(new QFilter("enable", "=", '1'));
            // Reads only enabled groups, one row per group entry with its bank account.
            DynamicObjectCollection acctGroups = QueryServiceHelper.query("fca_acctgroup", "id,entrys.bankacct", qFilter.toArray());
            // Rows of the same group are merged into one list, so rows (10, 1) and (10, 2) give
            // group 10 the bank accounts [1, 2]. A group absent here has no list, so its entries
            // with a sub-account are skipped below.
            acctGroupMap = acctGroups.stream().collect(Collectors.toMap(d -> d.getLong("id"), each -> Collections.singletonList(each.getLong("entrys.bankacct")), (value1, value2) -> {
                List<Long> union = new ArrayList<>(value1);
                union.addAll(value2);
                return union;
            }));
        }
        logger.info("acctGroupMap {}", acctGroupMap);
        // Reloads the matched bills with only the fields to change; the update at the end writes
        // these reloaded objects.
        DynamicObject[] applyTransBills = BusinessDataServiceHelper.load(dataEntities[0].getDataEntityType().getName(), "id,company, parentorg, accountbank, currency, entrys.acctgrp, entrys.subacct, entrys.pbankacct, entrys.inneracct ",
                new QFilter[] {new QFilter("id", "in", matchBillIds)});
        for (DynamicObject applyTransBill : applyTransBills) {
            if (matchMap.get(applyTransBill.getPkValue()) != null) {
                DynamicObject acctGroup = (DynamicObject)matchMap.get(applyTransBill.getPkValue());
                DynamicObjectCollection entries = applyTransBill.getDynamicObjectCollection("entrys");
                boolean isSet = false;
                for (DynamicObject entry : entries) {
                    if(entry.get("acctgrp")  != null) {
                        continue;
                    }
                    // An entry with a sub-account is linked only if the group's enabled bank
                    // accounts include it; an entry without one is linked regardless. Entries
                    // already holding a group are never overwritten.
                    if (entry.getDynamicObject("subacct") != null) {
                        List<Long> bankAcctIds = acctGroupMap.get(acctGroup.getPkValue());
                        if (bankAcctIds == null || !bankAcctIds.contains(entry.getDynamicObject("subacct").getPkValue())) {
                            continue;
                        }
                    }
                    entry.set("acctgrp", acctGroup);
                    if (acctGroup.getDynamicObject("accountbank") != null) {
                        entry.set("pbankacct", acctGroup.getDynamicObject("accountbank"));
                    }
                    isSet = true;
                }
                // The header parent org moves to the group's company only when at least one entry
                // was linked. That changes which inner accounts fillInnerAccount picks just below.
                if (isSet && acctGroup.getDynamicObject("company") != null) {
                    applyTransBill.set("parentorg", acctGroup.getDynamicObject("company"));
                }
            }
            //匹配内部账
            fillInnerAccount(applyTransBill);
        }
        SaveServiceHelper.update(applyTransBills);
    }

    /**
     * 填充内部账户
     *
     * @param applyTransBill the apply trans bill
     */
    private void fillInnerAccount(DynamicObject applyTransBill) {
        // Nothing changes unless the bill has a currency and a parent org, and the inner account
        // map contains that org.
        DynamicObject currency = applyTransBill.getDynamicObject("currency");
        DynamicObjectCollection    entityList       = applyTransBill.getDynamicObjectCollection("entrys");
        DynamicObject              parentOrg        = applyTransBill.getDynamicObject("parentorg");
        if(currency != null &&  orgInnerAccountMap != null && parentOrg != null && orgInnerAccountMap.containsKey(parentOrg.getPkValue())) {
            for (DynamicObject detail : entityList) {
                if (detail.getDynamicObject("subacct") != null) {
                    // An entry with a sub-account always has its inner account rewritten. It gets
                    // the inner account found for its parent org and sub-account if that account
                    // lists the bill currency, compared by each currency row's fbasedataid_id.
                    // Otherwise it gets null, clearing any earlier value. Entries without a
                    // sub-account keep theirs.
                    DynamicObject innerAccount = orgInnerAccountMap.get(parentOrg.getPkValue()).get(detail.getDynamicObject("subacct").getPkValue());
                    if(innerAccount != null) {
                        DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
                        List<Object> currencyIdList = currencies.stream().map(c -> c.get("fbasedataid_id")).collect(Collectors.toList());
                        if (!currencyIdList.contains(currency.getPkValue())) {
                            innerAccount = null;
                        }
                    }
                    detail.set("inneracct", innerAccount);
                }
            }
        }
    }
}

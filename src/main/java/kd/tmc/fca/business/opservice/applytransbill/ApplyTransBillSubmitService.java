/*
 * On submit, drops entries whose apply amount is not above zero and sets each remaining entry's
 * transfer amount to its apply amount. It then writes both totals to the header and fills entry
 * inner accounts. Inner accounts for the batch's sub-accounts are fetched once up front into a
 * local map, then matched by parent org, sub-account and currency.
 */
package kd.tmc.fca.business.opservice.applytransbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fca.common.helper.TransBillHelper;

/**
 * 	调拨申请单 提交操作
 */
public class ApplyTransBillSubmitService extends AbstractTmcBizOppService {

	private static final Log LOGGER = LogFactory.getLog(ApplyTransBillSubmitService.class);

	@Override
	public List<String> getSelector() {
		// Adds the amount, currency, org and account fields this operation reads to the base
		// selector list.
		List<String> selector = super.getSelector();
		selector.add("applyamt");
		selector.add("transamt");
		selector.add("transamount");
		selector.add("amount");
		selector.add("currency");
        selector.add("parentorg");
        selector.add("subacct");
        selector.add("inneracct");
		return selector;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		LOGGER.info("ApplyTransBillSubmitService begin");
        // Sub-accounts are gathered before zero-amount entries are removed, so the lookup can
        // include accounts of entries dropped below.
        List<DynamicObject> list = Arrays.stream(dataEntities)
                .map(d -> d.getDynamicObjectCollection("entrys"))
                .flatMap(e -> e.stream().filter(d -> d.getDynamicObject("subacct") != null))
                .collect(Collectors.toList());
        Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = new HashMap<>(16);
        if (!list.isEmpty()) {
            Set<Object> bankAccountIds = list.stream()
                    .map(r -> r.getDynamicObject("subacct").getPkValue())
                    .collect(Collectors.toSet());
            orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
        }

	    for (DynamicObject applyTransBill : dataEntities) {
	        // Currency and parent org are read before the entries change, and they drive the inner
	        // account match below.
	        DynamicObject currency = applyTransBill.getDynamicObject("currency");
	        DynamicObject parentOrg = applyTransBill.getDynamicObject("parentorg");
            // 调拨申请单分录
			DynamicObjectCollection details = applyTransBill.getDynamicObjectCollection("entrys");
			// 移除本次申请金额不大于0的分录
			details.removeIf(v -> v.getBigDecimal("applyamt").compareTo(Constants.ZERO) <= 0);
			// 设置调拨金额 = 申请金额
			details.forEach(v -> {
				v.set("transamt", null);
				v.set("transamt", v.get("applyamt"));
			});
			// 调拨金额合计
            BigDecimal transSumAmt = details.stream().filter(Objects::nonNull)
                .map(o -> o.getBigDecimal("transamt"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
            // Example: apply amounts of 100, 0 and -5 leave one entry of 100, so transamount and
            // amount are both 100. Because each transfer amount copies its apply amount, the two
            // totals always match here.
            applyTransBill.set("transamount", transSumAmt);
            // 申请金额合计
            BigDecimal transApplySumAmt = details.stream().filter(Objects::nonNull)
                .map(o -> o.getBigDecimal("applyamt"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
            applyTransBill.set("amount", transApplySumAmt);

            // An entry with a sub-account has its inner account replaced by the one found for the
            // parent org and sub-account if that account lists the bill currency, and by null
            // otherwise. Nothing is touched when the currency or parent org is missing, or when
            // the org has no inner accounts in the map.
            if(currency != null &&  orgInnerAccountMap != null && parentOrg != null && orgInnerAccountMap.containsKey(parentOrg.getPkValue())) {
                for (DynamicObject detail : details) {
                    if (detail.getDynamicObject("subacct") != null) {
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
		LOGGER.info("ApplyTransBillSubmitService end");
	}

}

/*
 * At submit, recomputes each bill's amount as the sum of its entries' transamt, sets header and
 * entry match amounts and flags, and fills an entry's inner account bank from its sub-account.
 * Inner accounts for all sub-accounts that still need one are fetched once for the batch through
 * TransBillHelper and then read for each entry. Bills from paypassive or recinitiative are marked
 * fully matched. Other bills are reset to unmatched only when their flag is blank or "0".
 */
package kd.tmc.fca.business.opservice.transbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;
import kd.tmc.fca.common.helper.TransBillHelper;

/**
 * kd.tmc.fca.business.opservice.transbill.TransBillSubmitService
 */
public class TransBillSubmitService extends AbstractTmcBizOppService {

	private static final Log LOGGER = LogFactory.getLog(TransBillSubmitService.class);

	/**
	 * Loads the source, account and amount fields that process reads, along with the match fields
	 * it rewrites.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("sourcebillid");
		selector.add("sourcetype");

		selector.add("inneracctbank");
		selector.add("subacct");
		selector.add("transamt");
		selector.add("amount");
		// 表头识别状态
		selector.add("matchamount");
		selector.add("unmatchamount");
		selector.add("matchflag");
		// 明细识别状态
		selector.add("entrymatchamount");
		selector.add("entryunmatchamount");
		selector.add("entrymatchflag");
		return selector;
	}

	public void process(DynamicObject[] dataEntities) throws KDException {

		LOGGER.info("TransBillSubmitService begin");
		// Only entries that have a sub-account and no inner account bank need a lookup. When there
		// are none, both maps stay empty and no inner account bank is set below.
		List<DynamicObject> list = Arrays.stream(dataEntities)
				.map(d -> d.getDynamicObjectCollection("entrys"))
				.flatMap(e -> e.stream().filter(d -> d.getDynamicObject("inneracctbank") == null && d.getDynamicObject("subacct") != null))
				.collect(Collectors.toList());
		// orgInnerAccountMap goes from company id to sub-account id to inner account, and
		// innerAcctMap goes from inner account id to the bank account put in inneracctbank.
		Map<Object, Map<Object,DynamicObject>> orgInnerAccountMap = new HashMap<>(0);
		Map<Object,DynamicObject> innerAcctMap = new HashMap<>(0);
		if(!list.isEmpty()){
			Set<Object> bankAccountIds = list.stream().map(r -> r.getDynamicObject("subacct").getPkValue()).collect(Collectors.toSet());
			orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
			Set<DynamicObject> innerAccounts = new HashSet<>(16);
			for(Map<Object, DynamicObject> map : orgInnerAccountMap.values()){
				map.forEach((k,v)->{
					innerAccounts.add(v);
				});
			}
			innerAcctMap = TransBillHelper.getBankAcctByInnerAcct(innerAccounts);
		}


		for(DynamicObject transBill : dataEntities){

			String source = transBill.getString("sourcetype");
			// Computed before the match step so the header uses the fresh total: entries of 100
			// and 50 give 150 even if amount held another value.
			BigDecimal payAmount = transBill.getDynamicObjectCollection("entrys").stream().map(o->o.getBigDecimal("transamt")).reduce(BigDecimal.ZERO,BigDecimal::add);
			// Example: a paypassive bill of 150 gets matchamount 150, unmatchamount 0 and flag
			// "1". A bill from another source with a blank flag gets 0 and 150, while a flag such
			// as "1" keeps its amounts.
			if (FcaTransSourceTypeEnum.PAYPASSIVE.getValue().equals(source) || FcaTransSourceTypeEnum.RECINITIATIVE.getValue().equals(source)) {
				transBill.set("matchamount", payAmount);
				transBill.set("unmatchamount", BigDecimal.ZERO);
				transBill.set("matchflag", "1");
			}else if(StringUtils.isBlank(transBill.getString("matchflag")) || "0".equals(transBill.getString("matchflag"))) {
				transBill.set("matchamount", BigDecimal.ZERO);
				transBill.set("unmatchamount", payAmount);
				transBill.set("matchflag", "0");
			}

			DynamicObject company = transBill.getDynamicObject("company");
			DynamicObject currency = transBill.getDynamicObject("currency");
			DynamicObjectCollection details = transBill.getDynamicObjectCollection("entrys");
			for(DynamicObject detail : details){
				BigDecimal transAmount = detail.getBigDecimal("transamt");

				// The same rule applies to each entry with its own transamt, so all entries of a
				// pushed bill are matched in full.
				if (FcaTransSourceTypeEnum.PAYPASSIVE.getValue().equals(source) || FcaTransSourceTypeEnum.RECINITIATIVE.getValue().equals(source)) {
					detail.set("entrymatchamount", transAmount);
					detail.set("entryunmatchamount", BigDecimal.ZERO);
					detail.set("entrymatchflag", "1");
				}else if(detail.getString("entrymatchflag") == null || detail.getString("entrymatchflag").trim().length() < 1 || "0".equals(detail.getString("entrymatchflag"))) {
					detail.set("entrymatchamount", BigDecimal.ZERO);
					detail.set("entryunmatchamount", transAmount);
					detail.set("entrymatchflag", "0");
				}

				// Needs the company, the currency and the company's presence in the prefetched
				// map. An inner account bank that is already set is never overwritten.
				if(company != null && currency!=null && orgInnerAccountMap.containsKey(company.getPkValue())){
					DynamicObject subAccount = detail.getDynamicObject("subacct");

					if(subAccount!=null && detail.get("inneracctbank") == null){
						DynamicObject innerAccount = orgInnerAccountMap.get(company.getPkValue()).get(subAccount.getPkValue());
						if(innerAccount != null){
							// The inner account is kept only when the bill currency id is among
							// the fbasedataid_id values of its currency entries.
							DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
							List<Object> currencyIdList = currencies.stream().map(c->c.get("fbasedataid_id")).collect(Collectors.toList());
							if(!currencyIdList.contains(currency.getPkValue())){
								innerAccount = null;
							}
						}
						// If innerAcctMap holds no bank account for that inner account,
						// inneracctbank is set to null.
						if(innerAccount != null && innerAcctMap !=null){
							detail.set("inneracctbank", innerAcctMap.get(innerAccount.getPkValue()));
						}
					}
				}
			}

			// Written after the entry loop; the match amounts above already used this total.
			transBill.set("amount",payAmount);
		}

		LOGGER.info("TransBillSubmitService end");
	}
}

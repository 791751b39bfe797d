/*
 * Cancels payment on transfer bill entries that were paid successfully through a channel other
 * than BEI and are not discarded. For each bill it first resets three flags on every entry to "0".
 * It then records a DetailStatus for each qualifying entry, keyed by the entry's primary key as a
 * string. It stops with an error as soon as a bill has no qualifying entry. Otherwise the bills
 * and the collected map go to BillSyncInfoObservable, which has BillCancelPayObserver registered
 * before syncInfo runs.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fca.business.opservice.transbill.observer.BillCancelPayObserver;
import kd.tmc.fca.business.opservice.transbill.observer.BillSyncInfoObservable;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.property.DetailStatus;

/**
 * 转账单取消支付service
 */
public class TransBillCancelPayService extends AbstractTmcBizOppService {
	
	/**
	 * Extra field names from the caller, appended to the selector in getSelector, so this set must
	 * not be null.
	 */
	private Set<String> selectorStr;
	
	public TransBillCancelPayService(Set<String> selectorStr) {
		this.selectorStr = selectorStr;
	}
	
    @Override
    public List<String> getSelector() {
        // The selector is read from the super implementation and then extended in place, so the
        // fixed fields, the caller's fields and the entry-level flag fields all end up in one
        // list.
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("state");
        selector.add("paystatus");
        selector.add("paychanel");
        selector.add("iscashbill");
        selector.add("currency");
        selector.add("accountbank");
        selector.add("paydate");
        selector.add("payuser");
        selector.add("subacct");
        selector.add("billstatus");
        selector.add("transsuccount");
        selector.add("transsucamt");
        selector.add("transamt");
        selector.add("submitpaytime");
        selector.add("payreturntime");
        selector.add("payreturninfo");
        selector.add("discard_reason");
        selector.add("discard_user");
        selector.add("discard_time");
        selector.add("discard_time_str");
        selector.add("company");
        selector.add("bizdate");
        selector.add("acctgrpid");
        selector.add("bankcheckflag");
        selector.add("isifmbill");
        selector.add("isinneracccashbill");
        selector.addAll(selectorStr);
        selector.add("entrys.isifmbill");
        selector.add("entrys.isinneracccashbill");
        selector.add("entrys.iscashbill");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // An empty batch returns before any observable is built, so nothing is synced.
        if (dataEntities.length == 0) {
            return;
        }
        // One map is shared by every bill in the batch, and all of their qualifying entries end up
        // in it.
        Map<String,DetailStatus> payDetailMap = new HashMap<>(16);
        for (DynamicObject data : dataEntities) {
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
            boolean cancelFlag = false;
            for (DynamicObject entry : entries) {
                String state = entry.getString("state");
                String payStatus = entry.getString("paystatus");
                String paychanel = entry.getString("paychanel");
                // Every entry gets its three flags written as "0", whether or not it qualifies for
                // cancellation below.
                entry.set("iscashbill",null);
                entry.set("iscashbill", "0");
                entry.set("isifmbill",null);
                entry.set("isifmbill", "0");
                entry.set("isinneracccashbill", null);
                entry.set("isinneracccashbill", "0");
                // The entry must not be discarded, must not use the BEI channel, and must be
                // PAYSUCCESS. For example, a normal entry paid successfully through BEI is
                // skipped, while the same entry on another channel qualifies.
                if (!FcaTransDetailStatusEnum.DISCARD.getValue().equals(state) 
                        && !FcaTransPayChanEnum.BEI.getValue().equals(paychanel)
                        && FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus)) {
                    // The new status puts the pay status back to INIT, clears the submit time and
                    // pay date, and sets the pay user id to 0.
                    DetailStatus ds = new DetailStatus();
                    payDetailMap.put(entry.getPkValue().toString(), ds);
                    ds.setPayStatus(FcaTransPayStatusEnum.INIT.getValue());
                    ds.setSubmitPayTime(null);
                    ds.setPayDate(null);
                    ds.setPayUserId(0L);
                    cancelFlag = true;
                }
            }
            // The check runs per bill. The first bill without a qualifying entry throws before
            // syncInfo runs, so no bill in the batch is synced.
            if(!cancelFlag){
           	 throw new KDBizException(ResManager.loadKDString("没有符合条件的取消付款明细。", "TransBillCancelPayService_0", "tmc-fca-business"));
            }
        }
        
        // The observer is added before syncInfo so that it takes part in the sync.
        BillSyncInfoObservable billPayObservable = new BillSyncInfoObservable(Arrays.asList(dataEntities),payDetailMap);
        // 同步之后做的事
      	billPayObservable.addObserver(new BillCancelPayObserver());
        // 同步明细信息
      	billPayObservable.syncInfo();

    }
}

/*
 * Marks transfer bill entries as paid and passes the details of discarded entries along. Each
 * discarded entry gets a DetailStatus carrying its discard reason, user, time and return info.
 * Each normal entry that is not yet PAYSUCCESS or BEIPROC gets a PAYSUCCESS status with the
 * current user, a pay date and a submit time. For cash-type bills, with source type PAYPASSIVE or
 * RECINITIATIVE and a source id, the dates come from a bei_transdetail_cas record found by one
 * batched query. The map of statuses then goes to BillSyncInfoObservable, with BillPayObserver
 * registered before syncInfo.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.business.opservice.transbill.observer.BillPayObserver;
import kd.tmc.fca.business.opservice.transbill.observer.BillSyncInfoObservable;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;
import kd.tmc.fca.common.helper.TransBillPushHelper;
import kd.tmc.fca.common.property.DetailStatus;

/**
 * 转账单废票、支付成功
 */
public class TransBillPayService extends AbstractTmcBizOppService {

	private static final Log LOGGER = LogFactory.getLog(TransBillPayService.class);
	
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.addAll(TransBillPushHelper.buildSelectors());
        selector.add("entrymatchflag");
        selector.add("bankcheckflag");
        selector.add("paydate");
        selector.add("submitpaytime");
        selector.add("sourcebillid");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    	LOGGER.info("TransBillPayService process begin");
    	// The optional paydate variable is parsed as yyyyMMdd. When it is blank, payDate stays
    	// null.
    	String payDateStr = getOperationVariable().get("paydate");
        Date payDate = null;
        // One timestamp serves the whole batch, both as the default submit time and as the source
        // for today's date.
        Date systemTime = new Date();
        if(StringUtils.isNotBlank(payDateStr)){
           payDate = DateUtils.stringToDate(payDateStr,"yyyyMMdd");
        }
        // 现金类单据
        Set<Long> detailIds = Arrays.stream(dataEntities)
            .filter(d -> EmptyUtil.isNoEmpty(d.getLong("sourcebillid"))
                && (FcaTransSourceTypeEnum.PAYPASSIVE.getValue().equals(d.getString("sourcetype"))
                || FcaTransSourceTypeEnum.RECINITIATIVE.getValue().equals(d.getString("sourcetype"))))
            .map(d -> d.getLong("sourcebillid"))
            .collect(Collectors.toSet());
        Map<Long,DynamicObject> detailMap = new HashMap<>(detailIds.size());
        if(!detailIds.isEmpty()){
            DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail_cas", "id, biztime, bizdate",
                new QFilter[]{new QFilter("id", "in", detailIds)});
            // If the same id appears twice, the first row is kept.
            detailMap = details.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (e1,e2) -> e1));
        }
        LOGGER.info("detailMap : {}",detailMap);
        Map<String,DetailStatus> payDetailMap = new HashMap<>(16);
        for(DynamicObject data : dataEntities){
            String sourceType = data.getString("sourcetype");
            Long sourceId = data.getLong("sourcebillid");
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                Object state = entry.get("state");
                Object payStatus = entry.get("paystatus");
                // These are the defaults for each entry; the branches below may replace them.
                Date actualPayDate = payDate;
                Date actualSubmitPayTime = systemTime;
                if (FcaTransDetailStatusEnum.DISCARD.getValue().equals(state)) {
                    payDetailMap.put(String.valueOf(entry.getPkValue()),new DetailStatus(Boolean.TRUE, entry.getString("discard_reason"),
                    		entry.getDynamicObject("discard_user"), entry.getDate("discard_time"), entry.getString("payreturninfo")));
                } else if (FcaTransDetailStatusEnum.NORMAL.getValue().equals(state) && !FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus) && !FcaTransPayStatusEnum.BEIPROC.getValue().equals(payStatus)) {
                	// Only normal entries that are not already PAYSUCCESS or BEIPROC reach this
                	// point. Entries in any other state get no status.
                	Long currentUserId = RequestContext.get().getCurrUserId();
                	DetailStatus ds = new DetailStatus(FcaTransPayStatusEnum.PAYSUCCESS.getValue(), currentUserId);
                	// 现金类单据
                	if(EmptyUtil.isNoEmpty(sourceId)
                			&& (FcaTransSourceTypeEnum.PAYPASSIVE.getValue().equals(sourceType) || FcaTransSourceTypeEnum.RECINITIATIVE.getValue().equals(sourceType))){
                		// For cash-type bills, the record's bizdate wins and the operation's
                		// paydate is ignored. If there is no record or no bizdate, today's date is
                		// used.
                		DynamicObject detail = detailMap.get(sourceId);
                		if(detail != null && detail.getDate("bizdate") != null){
                			actualPayDate = detail.getDate("bizdate");
                		}else{
                			// Formatting and re-parsing as yyyyMMdd drops the time. For example,
                			// 15:30 on a given day becomes midnight of that same day.
                			actualPayDate = DateUtils.stringToDate(DateUtils.formatString(systemTime, "yyyyMMdd"), "yyyyMMdd");
                		}
                		// 支付完成时间
                		if(detail != null && detail.getDate("biztime") != null){
                			// The record's biztime replaces the default submit time only when it
                			// is present. Otherwise the batch timestamp stays.
                			actualSubmitPayTime = detail.getDate("biztime");
                		}
                	}else if(payDate == null){//非现金类单据，未指定付款日期时取系统日期
                    	// For other bills, the operation's paydate is used when given, and
                    	// otherwise today's date at midnight.
                    	actualPayDate = DateUtils.stringToDate(DateUtils.formatString(systemTime, "yyyyMMdd"), "yyyyMMdd");
                    }
                	// bankcheckflag is copied unless entrymatchflag is exactly "0". A null match
                	// flag also copies it.
                	if(!"0".equals(entry.getString("entrymatchflag"))){
                    	ds.setBankcheckflag(entry.getString("bankcheckflag"));
                    }
                    ds.setPayDate(actualPayDate);
                    ds.setSubmitPayTime(actualSubmitPayTime);
                    payDetailMap.put(String.valueOf(entry.getPkValue()),ds);
                }
            }
            // The logged map is cumulative, so it also includes entries from the bills handled
            // before this one.
            LOGGER.info("payDetailMap：{}", payDetailMap);
        }

         BillSyncInfoObservable billPayObservable = new BillSyncInfoObservable(Arrays.asList(dataEntities),payDetailMap);
        // 同步之后做的事
        billPayObservable.addObserver(new BillPayObserver());
        // 同步明细信息
        billPayObservable.syncInfo();
       
    }
}

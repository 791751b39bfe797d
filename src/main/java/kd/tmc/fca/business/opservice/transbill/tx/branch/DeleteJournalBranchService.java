/*
 * Cancels the cash bank journal bookings of transfer bill entries whose payment failed or has not
 * started, skipping inner-account transfers. operation gathers the candidate bills and entries and
 * narrows them to those that have rows in cas_bankjournal. It then asks the cash service to
 * validate the delete and registers a SyncParam with the EC global session under the
 * DELETE_JOURNAL code, so operation itself deletes nothing. transactionInvoke takes that SyncParam
 * and asks the cash service to cancel the entry bookings.
 */
package kd.tmc.fca.business.opservice.transbill.tx.branch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.business.opservice.transbill.bean.SyncParam;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.helper.TransBillHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 删日记账
 * 
 */
public class DeleteJournalBranchService implements Branch<List<DynamicObject>> {

    private static final Log LOGGER = LogFactory.getLog(DeleteJournalBranchService.class);

    @Override
    public void operation(List<DynamicObject> billList, String scenesCode) {
        LOGGER.info("DeleteJournalBranchService operation begin");
        if(billList == null || billList.isEmpty()){
            return;
        }
        // Every bill in the list is expected to share one entity type; the first bill supplies the
        // name used as the journal source bill type and passed to the cash service.
        String entityName = billList.get(0).getDataEntityType().getName();
        //跳过内部账户交易，只处理支付失败或初始状态的分录
        Set<Object> pkIdList = new HashSet<>(10);
        // Bill ids go in a set so a bill with several qualifying entries is counted once, while
        // entry ids are kept in a list.
        List<Object> pkEntryIdList = new ArrayList<>(10);
        for(DynamicObject bill : billList){
            if(TransBillHelper.isInnerAcctTrans(bill)){
                continue;
            }
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
            for(DynamicObject entry : entries){
                String payStatus = entry.getString("paystatus");
                // An entry qualifies only when its pay status equals the PAYFAIL or INIT value;
                // any other status, including null, skips it.
                if(!(FcaTransPayStatusEnum.PAYFAIL.getValue().equals(payStatus)
                     || FcaTransPayStatusEnum.INIT.getValue().equals(payStatus))){
                    continue;
                }
                pkIdList.add(bill.getPkValue());
                pkEntryIdList.add(entry.getPkValue());
            }
        }
        if(!pkIdList.isEmpty()) {
            QFilter filter = new QFilter("sourcebilltype", "=", entityName);
            filter.and("sourcebillid", "in", pkIdList);
            DynamicObjectCollection bankJournals = QueryServiceHelper.query("cas_bankjournal",
                    "sourcebillid, sourcebillentryid", filter.toArray());
            // With no journal for any candidate bill there is nothing to cancel, so no validation
            // runs and no session is begun.
            if(!bankJournals.isEmpty()) {
                //需要删除的流水只保留出传进来的重复的数据
                Set<Object> existsEntryIdList = bankJournals.stream().filter(b -> EmptyUtil.isNoEmpty(b.get("sourcebillentryid")))
                        .map(b -> b.get("sourcebillentryid")).collect(Collectors.toSet());
                // Entry ids are narrowed only when each journal row carries a distinct non-empty
                // source entry id. For three journals where one has an empty entry id, the set
                // holds two, the sizes differ, and every candidate entry is kept.
                if(bankJournals.size() == existsEntryIdList.size()){
                    pkEntryIdList.retainAll(existsEntryIdList);
                }
                Set<Object> existsIdList = bankJournals.stream().map(b -> b.get("sourcebillid")).collect(Collectors.toSet());
                // Bills that have no journal row are dropped before the cash service is called.
                pkIdList.retainAll(existsIdList);
                if(!pkIdList.isEmpty() && !pkEntryIdList.isEmpty() ) {
                    // The cash service returns pairs whose right values are messages. Any returned
                    // pair stops the whole batch with those messages joined by newlines, before
                    // anything is registered.
                    List<Pair<Long, String>> pairList = (List<Pair<Long, String>>) DispatchServiceHelper.invokeBizService("fi",
                            "cas", "tmcbookservice", "validateDeleteEntryJournal",
                            new Object[]{entityName, new ArrayList<>(pkIdList), pkEntryIdList});
                    if(pairList!=null && !pairList.isEmpty()){
                        StringBuilder validateMessage = new StringBuilder();
                        pairList.forEach(e -> validateMessage.append(e.getRight()).append("\n"));
                        throw new KDBizException(validateMessage.toString());
                    }
                    Set<String> pkIdStringList = pkIdList.stream().map(Object::toString).collect(Collectors.toSet());
                    SyncParam syncParam = new SyncParam(new ArrayList<>(pkIdList), pkEntryIdList, entityName, getBranchCodeEnum());
                    // Begins a session on the tmc route for the scene code, runs it
                    // asynchronously, and registers the SyncParam with syncTxService under this
                    // branch's code, with the bill ids as strings for business info.
                    ECGlobalSession.begin(scenesCode, DBRoute.of("tmc"), true);
                    ECGlobalSession.setBusinessType("transfer_sync");
                    ECGlobalSession.setAsync(true);
                    ECGlobalSession.setBusinessInfo(new ArrayList<>(pkIdStringList));
                    ECGlobalSession.register("tmc", "fca", "syncTxService", syncParam,
                            getBranchCodeEnum().getValue(), new ArrayList<>(pkIdStringList));
                }
            }
        }
        LOGGER.info("DeleteInnerCasBranchService operation end");
    }

    @Override
    public void transactionInvoke(Param param) {
        // Expects the SyncParam built in operation; any other Param type fails the cast with
        // ClassCastException.
        SyncParam syncParam = (SyncParam) param;
        DispatchServiceHelper.invokeBizService("fi", "cas", "tmcbookservice", "cancelEntryBook",
                new Object[]{syncParam.getEntityName(), syncParam.getPkIdList(), syncParam.getEntryPkIdList()});
    }

    @Override
    public void callBack(Param param) {
    }
    
    @Override
    public BranchCodeEnum getBranchCodeEnum() {
        // This code is stored in the SyncParam and used as the registration key in operation.
        return BranchCodeEnum.DELETE_JOURNAL;
    }
}

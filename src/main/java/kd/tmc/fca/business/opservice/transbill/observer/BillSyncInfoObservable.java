/*
 * Applies payment results to a batch of transfer bills and announces the change to observers. For
 * each bill, syncInfo first updates every detail entry from payDetailMap, keyed by the entry's
 * primary key as a string. It then recomputes the header status and success totals from those
 * entries, and saves the whole list. Next, it reloads the bills whose sourcetype is neither MANUAL
 * nor AUTOTRAN, runs the "save" write-back on them and batch-releases the write-back mutex locks
 * held on their source bills. Finally it marks the observable changed and notifies observers,
 * passing the same list.
 */
package kd.tmc.fca.business.opservice.transbill.observer;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.service.botp.BFTrackerServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;
import kd.tmc.fca.common.property.DetailStatus;

public class BillSyncInfoObservable extends Observable {

    private static final Log LOGGER = LogFactory.getLog(BillSyncInfoObservable.class);
    /**
     * Not final, so the list can be replaced through setBillList; syncInfo and observers reading
     * getBillList both use whatever list is current.
     */
    private List<DynamicObject> billList;
    private final Map<String, DetailStatus> payDetailMap; // 支付结果映射集合
    /**
     * Used as both the group id and the operation key of every lock-release request.
     */
    private static final String WRITE_BACK_MUTEX_KEY = "writeback"; // 互斥锁统一维度

    /**
     * 构造器
     *
     * @param businessBillList 操作单据
     * @param detailStatusMap  映射集合
     */
    public BillSyncInfoObservable(List<DynamicObject> businessBillList, Map<String, DetailStatus> detailStatusMap) {
        this.billList = businessBillList;
        this.payDetailMap = detailStatusMap;
    }

    /**
     * 同步业务单据
     */
    public void syncInfo() {
        // A null or empty list returns before any save, write-back or notification, so observers
        // are not called either.
        if (billList == null || billList.isEmpty()) {
            return;
        }
        LOGGER.info("BillSyncInfoObservable syncInfo begin");
        // The entity type of the first bill is used for loading, write-back and source lookup of
        // every bill.
        String entityKey = billList.get(0).getDataEntityType().getName();
        for (DynamicObject bill : billList) {
            // Each bill is modified in memory only; all of them are persisted together by the
            // single save that follows.
            transBillChangeCoreLogic(bill, payDetailMap);
        }
        // 保存单据
        SaveServiceHelper.save(billList.toArray(new DynamicObject[0]));

        // 按来源类型筛选需反写的单据
        Long[] billIds = billList.stream()
                .filter(b -> !FcaTransSourceTypeEnum.MANUAL.getValue().equals(b.getString("sourcetype")) && !FcaTransSourceTypeEnum.AUTOTRAN.getValue().equals(b.getString("sourcetype")))
                .map(b -> b.getLong("id")).toArray(Long[]::new);
        // Bills with MANUAL or AUTOTRAN source type are excluded here but are still saved and
        // passed to observers.
        if (billIds.length > 0) {
            LOGGER.info("BillSyncInfoObservable syncInfo backWriting begin");
            // Loads the just-saved state from the database so that write-back works on persisted
            // values.
            DynamicObject[] bills = BusinessDataServiceHelper.load(billIds, EntityMetadataCache.getDataEntityType(entityKey));
            if (bills.length > 0) {
                //反写操作
                BFTrackerServiceImpl bfTrackerService = new BFTrackerServiceImpl();
                bfTrackerService.invokeWriteBack("save", entityKey, bills);

                // 释放网控 拼接释放需要参数
                Map<String, HashSet<Long>> sourceBillsMap = BFTrackerServiceHelper.findSourceBills(entityKey, billIds);
                // The initial capacity is only a size hint; the list grows by one entry for every
                // source bill id found.
                List<Map<String, Object>> mutexRequireList = new ArrayList<>(bills.length);
                // Each source entity key maps to a set of bill ids, and one release request is
                // built per id.
                for (Map.Entry<String, HashSet<Long>> entry : sourceBillsMap.entrySet()) {
                    for (Long id : entry.getValue()) {
                        String billId = String.valueOf(id);
                        Map<String, Object> requireParam = createDataMutexParam(billId, entry.getKey());
                        mutexRequireList.add(requireParam);
                    }
                }

                // The mutex is closed by try-with-resources; an IOException is logged and not
                // rethrown, so notification still runs.
                try (DataMutex dataMutex = DataMutex.create()) {
                    dataMutex.batchRelease(mutexRequireList);
                } catch (IOException e) {
                    LOGGER.error("释放反写网控异常：", e);
                }
                LOGGER.info("BillSyncInfoObservable syncInfo backWriting end");
            }
        }
        // setChanged must come before notifyObservers, otherwise java.util.Observable skips
        // notifying observers.
        setChanged();
        notifyObservers(billList);
        LOGGER.info("BillSyncInfoObservable syncInfo end");
    }

    public List<DynamicObject> getBillList() {
        return billList;
    }

    public void setBillList(List<DynamicObject> billList) {
        this.billList = billList;
    }

    /**
     * 所有被代表修改的单据,都经过这里处理
     *
     * @param tranBill      被修改的单据
     * @param payDetailMap  支付结果映射 支付结果按单据明细的付款id存储
     */
    private static void transBillChangeCoreLogic(DynamicObject tranBill, Map<String, DetailStatus> payDetailMap) {
        // Runs details first because the header step reads the paystatus and state values that the
        // detail step has just written.
        LOGGER.info("transBillChangeCoreLogic begin");
        LOGGER.info("payDetailMap:{}", payDetailMap);

        // 处理明细数据
        doDetailProperties(tranBill, payDetailMap);

        // 处理主字段
        doMainProperties(tranBill);
        LOGGER.info("transBillChangeCoreLogic  end");
    }

    /**
     * 处理转账单明细
     *
     * @param tranBill      转账单据
     * @param payDetailMap 交易结果
     */
    private static void doDetailProperties(DynamicObject tranBill, Map<String, DetailStatus> payDetailMap) {
        // One timestamp is taken per bill and reused as the fallback pay date and the return-info
        // time for every entry.
        Date currDate = new Date();
        DynamicObjectCollection entries = tranBill.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : entries) {
            DetailStatus ds = payDetailMap.get(String.valueOf(entry.getPkValue()));
            String state = entry.get("state").toString();
            String payState = entry.get("paystatus").toString();
            //查不到交易结果 或者 该明细本地即为作废数据  都不处理
            if(( ds != null) &&
                    // 其他两种情况：1、本地已经作废 2、都是交易成功
                    ((!ds.getIsDiscard() || !FcaTransDetailStatusEnum.DISCARD.getValue().equals(state)) &&
                            !(FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payState) && payState.equals(ds.getPayStatus())))){
                // Reached only when a result exists and neither of two cases holds: the result is
                // a discard and the entry is already DISCARD, or both the local and the remote pay
                // status are PAYSUCCESS.
                if(ds.getIsDiscard()){
                    entry.set("state", FcaTransDetailStatusEnum.DISCARD.getValue());// 状态
                    entry.set("discard_reason",ds.getDiscardReason());
                    entry.set("discard_user",ds.getDiscardUser());
                    entry.set("discard_time",ds.getDiscardTime());
                    entry.set("discard_time_str",DateUtils.formatString(ds.getDiscardTime(), "yyyyMMdd"));
                }else{
                    if (FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(ds.getPayStatus())){
                        // The payer is filled only when empty, using the user of the current
                        // request; an existing payer is kept.
                        if (EmptyUtil.isEmpty(entry.getDynamicObject("payuser"))) {
                            Long currentUserId = RequestContext.get().getCurrUserId();
                            DynamicObject curUser = BusinessDataServiceHelper.loadSingle(currentUserId, "bos_user");
                            entry.set("payuser",curUser);
                        }
                        // A missing remote pay date falls back to the current time.
                        Date payDate = ds.getPayDate() == null ? currDate : ds.getPayDate();
                        entry.set("paydate",payDate);
                        entry.set("bankcheckflag", ds.getBankcheckflag());
                    }else{
                        // Any non-success result clears the pay date, which also covers a
                        // previously successful entry.
                        entry.set("paydate",null);
                    }
                    // The submit time is cleared when the remote status is neither success nor
                    // fail while the local one was success or fail, e.g. local PAYFAIL and remote
                    // pending. Otherwise a non-null remote time overwrites it, and a null one
                    // leaves it unchanged.
                    if (!FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(ds.getPayStatus()) && !FcaTransPayStatusEnum.PAYFAIL.getValue().equals(ds.getPayStatus())
                            && (FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payState) || FcaTransPayStatusEnum.PAYFAIL.getValue().equals(payState))){
                        entry.set("submitpaytime",null);
                    }else if(ds.getSubmitPayTime()!=null){
                        entry.set("submitpaytime",ds.getSubmitPayTime());
                    }

                    entry.set("paystatus", ds.getPayStatus());// 支付状态
                    // The entry state is changed only when the result carries a non-empty detail
                    // status.
                    if (! EmptyUtil.isEmpty(ds.getDetailStatus())){
                        entry.set("state", ds.getDetailStatus());// 状态
                    }
                }

                // Return info is overwritten for both discards and payment results, even when
                // empty, but the return time is stamped only for non-empty info.
                entry.set("payreturninfo", ds.getPayReturninfo());
                if (!EmptyUtil.isEmpty(ds.getPayReturninfo())){
                    entry.set("payreturntime",currDate);
                }
            }
        }
    }


    /**
     * 处理转账单据的主字段值
     *
     * @param tranBill 转账单据
     */
    private static void doMainProperties(DynamicObject tranBill) {
        boolean allPaySuccess = true;// 所有记录都支付成功才会变为已支付
        DynamicObjectCollection entries = tranBill.getDynamicObjectCollection("entrys");
        int transSuccessCount = 0; // 转账成功记录条数
        BigDecimal transSuccessAmt = BigDecimal.ZERO; // 转账成功记录金额
        for (DynamicObject entry : entries) {
            String payStatus = entry.getString("paystatus");
            String state = entry.getString("state");
            // Discarded entries count neither toward the success totals nor against allPaySuccess.
            if (FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus) && !FcaTransDetailStatusEnum.DISCARD.getValue().equals(state)) {
                transSuccessCount++;
                transSuccessAmt = transSuccessAmt.add(entry.getBigDecimal("transamt"));
            }
            if (!FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus) && !FcaTransDetailStatusEnum.DISCARD.getValue().equals(state)) {
                allPaySuccess = false;
            }
        }
        // Example: three entries, two PAYSUCCESS and one DISCARD gives count 2 and PAYED. If every
        // entry is discarded, the count stays 0, so the bill is not PAYED.
        if (allPaySuccess && transSuccessCount > 0) {
            tranBill.set("billstatus", BillStatusEnum.PAYED.getValue());
        } else {
            // True when any non-discarded entry uses the BEI pay channel.
            boolean isBei = entries.stream().anyMatch(e -> !FcaTransDetailStatusEnum.DISCARD.getValue().equals(e.getString("state")) && FcaTransPayChanEnum.BEI.getValue().equals(e.getString("paychanel")));
            // A BEI bill moves to PAYING unless its current status is AUDIT; every other non-PAYED
            // case is set to AUDIT.
            if (isBei && !BillStatusEnum.AUDIT.getValue().equals(tranBill.get("billstatus"))) {
                tranBill.set("billstatus", BillStatusEnum.PAYING.getValue());
            } else {
                tranBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            }
        }
        // Totals are rewritten on every call, so they always reflect the current entries.
        tranBill.set("transsuccount", transSuccessCount);
        tranBill.set("transsucamt", transSuccessAmt);

    }

    /**
     * @param billId    单据id
     * @param entityKey 实体编码
     * @return 网控参数
     */
    private Map<String, Object> createDataMutexParam(String billId, String entityKey) {
        // Builds one release request in strict mode without intent locks, grouped under the shared
        // write-back key.
        Map<String, Object> requireParam = new HashMap<>(8);

        requireParam.put("dataObjId", billId);               // 数据id
        requireParam.put("groupId", WRITE_BACK_MUTEX_KEY);   // 分组
        requireParam.put("entityKey", entityKey);            // 实体
        requireParam.put("operationKey", WRITE_BACK_MUTEX_KEY);  // 操作
        requireParam.put("isStrict", true);                      // 严格模式
        requireParam.put("isOpenIntentLocks", false);            // 不启用倾向锁
        return requireParam;
    }
}

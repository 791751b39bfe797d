/*
 * Creates cash management bills from transfer bill entries that were paid successfully and not yet
 * turned into cash bills, then flags those entries and triggers matching of related transaction
 * details. When a scene code is given, operation collects the entries and registers a SyncParam
 * with the EC global session, with CallBackService as callback. Without a scene code it runs
 * transactionInvoke and then callBack directly. transactionInvoke pushes only entries that have no
 * target bill yet and records the returned ids on the param. callBack flags entries that now have
 * a target bill through a direct SQL update, then runs matchbill on unclaimed details tied to
 * inner-account bills of those entries.
 */
package kd.tmc.fca.business.opservice.transbill.tx.branch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fca.business.opservice.transbill.bean.CallbackParam;
import kd.tmc.fca.business.opservice.transbill.bean.SyncParam;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.business.opservice.transbill.tx.CallBackService;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.helper.FcaBotpHelper;
import kd.tmc.fca.common.helper.TransBillPushHelper;
import kd.tmc.fca.common.util.DbUtil;

/**
 * 生成现金管理单据
 * 
 */
public class PushCasBranchService implements Branch<List<DynamicObject>> {

    private static final Log LOGGER = LogFactory.getLog(PushCasBranchService.class);

    @Override
    public void operation(List<DynamicObject> billList, String scenesCode) {
        LOGGER.info("PushCasBranchService operation begin");
        if(billList == null || billList.isEmpty()){
            return;
        }
        //只处理支付成功，生成单据为否的单据
        Set<Object> pkIdList = new HashSet<>(10);
        // String forms of the bill ids are kept separately because the session's business info and
        // registration take strings.
        Set<String> pkIdStringList = new HashSet<>(10);
        List<Object> unPushedEntryIds = new ArrayList<>(10);
        for(DynamicObject transBill : billList){
            DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
            for(DynamicObject entry : entries){
                String payStatus = entry.getString("paystatus");
                // Matches entries whose pay status is PAYSUCCESS and whose iscashbill flag reads
                // "0". Unlike the delete branch, every bill is examined, whether or not it is an
                // inner-account transfer.
                if(FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus) && "0".equals(entry.getString("iscashbill"))){
                    unPushedEntryIds.add(entry.getPkValue());
                    pkIdList.add(transBill.getPkValue());
                    pkIdStringList.add(String.valueOf(transBill.getPkValue()));
                }
            }
        }
        if(!unPushedEntryIds.isEmpty()){
            // The target entity follows from the first bill's type, so all bills are expected to
            // share one type.
            String entityName = billList.get(0).getDataEntityType().getName();
            String targetEntityName = TransBillPushHelper.getCasTargetEntityName(entityName);
            SyncParam syncParam = new SyncParam(new ArrayList<>(pkIdList), unPushedEntryIds, entityName,
                    targetEntityName, getBranchCodeEnum());
            // A blank or null scene code means no global session. Both steps then run here in the
            // calling thread, and an exception from either is rethrown as a KDBizException
            // carrying only its message.
            if(StringUtils.isNotBlank(scenesCode)) {
                ECGlobalSession.begin(scenesCode, DBRoute.of("tmc"), true);
                ECGlobalSession.setBusinessType("transfer_sync");
                ECGlobalSession.setAsync(true);
                ECGlobalSession.setBusinessInfo(new ArrayList<>(pkIdStringList));
                ECGlobalSession.register("tmc", "fca", "syncTxService", syncParam, getBranchCodeEnum().getValue(), new ArrayList<>(pkIdStringList));
                ECGlobalSession.setCallback("fca",new CallBackService());
            } else {
                try {
                    LOGGER.info("PushCasBranchService operation SyncParam:{}",syncParam.toString());
                    transactionInvoke(syncParam);
                    // The CallbackParam is built only after transactionInvoke has set the target
                    // ids on syncParam.
                    callBack(new CallbackParam(syncParam));
                } catch (Exception e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        LOGGER.info("PushCasBranchService operation end");
    }

    @Override
    public void transactionInvoke(Param param) {
        SyncParam syncParam = (SyncParam) param;
        //查找已存在的database，看是否有重复处理的
        DynamicObjectCollection casBills = QueryServiceHelper.query(syncParam.getTargetEntityName(), "entry.e_sourcebillentryid",
                new QFilter[]{new QFilter("sourcebilltype", "=", syncParam.getEntityName()), new QFilter("entry.e_sourcebillid", "in", syncParam.getPkIdList()),
                        new QFilter("entry.e_sourcebillentryid", "in", syncParam.getEntryPkIdList())});
        List<Object> existsEntryPkIdList = casBills.stream().map(b -> b.get("entry.e_sourcebillentryid")).collect(Collectors.toList());
        List<Object> entryPkIdList = new ArrayList<>(syncParam.getEntryPkIdList());
        entryPkIdList.removeAll(existsEntryPkIdList);
        if(!entryPkIdList.isEmpty()){
            // All source bills are loaded again with only id and entry id, including a bill whose
            // entries were all pushed already. The entry id set passed to the push limits which
            // entries are converted.
            DynamicObject[] bills = BusinessDataServiceHelper.load(syncParam.getEntityName(), "id,entrys.id", new QFilter[] {
                    new QFilter("id", "in", syncParam.getPkIdList().toArray())
            });
            if(bills.length==0){
                return;
            }
            DynamicObject[] targetBills = FcaBotpHelper.pushBySpecifiedEntry(bills, "entrys", new HashSet<>(entryPkIdList), syncParam.getTargetEntityName());
            // No converted bill means nothing is sent to the cash service and no target ids are
            // recorded.
            if(targetBills.length==0){
                return;
            }
            // Only cas_paybill targets get a payment identify: the enabled cas_paymentidentify of
            // type "1", read from cache and set on every converted bill.
            if("cas_paybill".equals(syncParam.getTargetEntityName())){
                DynamicObject paymentIdentify = BusinessDataServiceHelper.loadSingleFromCache("cas_paymentidentify", new QFilter[]{
                        new QFilter("type", "=", "1"),
                        new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())
                });
                for(DynamicObject targetBill : targetBills){
                    targetBill.set("paymentidentify", paymentIdentify);
                }
            }
            // The cash service receives the converted bills and returns a list of ids, which are
            // stored on syncParam and logged.
            List<Object> resultBillIds = (List<Object>) DispatchServiceHelper.invokeBizService("fi", "cas",
                    "FundTransPushService", "push", new Object[] {targetBills});
            syncParam.setTargetPkIdList(resultBillIds);
            LOGGER.info("pushCas result pks：{}", resultBillIds);
        }
    }

    @Override
    public void callBack(Param param) {
        LOGGER.info("PushCasBranchService callBack param:{}",param.toString());
        CallbackParam callbackParam = (CallbackParam) param;
        // A null or empty entry list ends the callback before any query or update.
        if(callbackParam.getEntryPkIdList() == null || callbackParam.getEntryPkIdList().isEmpty()){
            return;
        }
        //查找已存在的database，已存在生成的单据的行，直接更新
        DynamicObjectCollection casBills = QueryServiceHelper.query(callbackParam.getTargetEntityName(), "entry.e_sourcebillentryid",
                new QFilter[]{new QFilter("sourcebilltype", "=", callbackParam.getEntityName()), new QFilter("entry.e_sourcebillid", "in", callbackParam.getPkIdList()),
                        new QFilter("entry.e_sourcebillentryid", "in", callbackParam.getEntryPkIdList())});
        List<Object> entryIdList = casBills.stream().map(c -> c.get("entry.e_sourcebillentryid")).collect(Collectors.toList());
        callbackParam.getEntryPkIdList().retainAll(entryIdList);
        if(!callbackParam.getEntryPkIdList().isEmpty()){
            List<Object[]> paramList = callbackParam.getEntryPkIdList().stream().map(id -> new Object[]{id}).collect(Collectors.toList());
            String sql = "UPDATE ";
            sql = sql.concat(getTableName(callbackParam.getEntityName()));
            // The fiscashbill = '0' guard leaves already-flagged entries unchanged, so a repeated
            // callback changes nothing; each entry id becomes one batch row.
            sql = sql.concat(" SET fiscashbill = '1' WHERE fentryId = ? and fiscashbill = '0' ");
            DbUtil.executeBatchSql(callbackParam.getEntityName(), sql, paramList);
        }
        // 查找对应的内部账户单据，对其未认领的交易明细执行匹配
        String targetEntityName = TransBillPushHelper.getIfmTargetEntityName(callbackParam.getEntityName());
        DynamicObjectCollection ifmBill = QueryServiceHelper.query(targetEntityName, "id", new QFilter[]{
                new QFilter("sourcebilltype", "=", callbackParam.getEntityName()),
                new QFilter("sourcebillentryid", "in", callbackParam.getEntryPkIdList())
        });
        if(!ifmBill.isEmpty()) {
            Object[] ifmBillId = ifmBill.stream().map(d -> d.get("id")).toArray();
            // Only transaction details of those inner-account bills whose receredtype is "0" are
            // sent to matching.
            DynamicObjectCollection transDetailBills = QueryServiceHelper.query("bei_transdetail_cas", "id", new QFilter[] {
                    new QFilter("sourcebilltype", "=", targetEntityName),
                    new QFilter("sourcebillid", "in", ifmBillId),
                    new QFilter("receredtype", "=", "0")
            });
            if(!transDetailBills.isEmpty()){
                Object[] detailIds = transDetailBills.stream().map(d -> d.get("id")).toArray();
                // Matching failures, whether returned or thrown, are only logged, so the callback
                // still completes after the flag update.
                try{
                    OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("matchbill",
                            "bei_transdetail_cas", detailIds, OperateOption.create());
                    if(operationResult.isSuccess()) {
                        LOGGER.info("match operationResult:{}", operationResult.getMessage());
                    } else {
                        LOGGER.error("match error operationResult:{}", operationResult.getMessage());
                    }
                }catch (Exception e){
                    LOGGER.error("match error:",e);
                }
            }
        }
    }

    @Override
    public BranchCodeEnum getBranchCodeEnum() {
        // Used as the registration key in operation and stored in the SyncParam.
        return BranchCodeEnum.PUSH_CAS;
    }

    private String getTableName(String entityName){
        // Any entity name other than fca_transupbill maps to the down-bill entry table, so the
        // name alone decides which table the flag update touches.
        return "fca_transupbill".equals(entityName) ? "t_fca_transupbill_entry" : "t_fca_transdownbill_entry";
    }

}

/*
 * Creates inner-account transaction bills from entries of inner-account transfer bills that were
 * paid successfully and not yet turned into such bills, then flags those entries. When a scene
 * code is given, operation gathers the entries and registers a SyncParam with the EC global
 * session, with CallBackService as callback. Without a scene code it runs transactionInvoke and
 * then callBack directly. transactionInvoke converts and saves only entries without a target bill
 * yet and keeps the saved ids on the param. callBack sets the isifmbill flag on each entry that
 * now has a target bill, using a direct SQL update.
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fca.business.opservice.transbill.bean.CallbackParam;
import kd.tmc.fca.business.opservice.transbill.bean.SyncParam;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.business.opservice.transbill.tx.CallBackService;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.helper.FcaBotpHelper;
import kd.tmc.fca.common.helper.TransBillHelper;
import kd.tmc.fca.common.helper.TransBillPushHelper;
import kd.tmc.fca.common.util.DbUtil;

/**
 * 生成内部账户交易单据
 * 
 */
public class PushIfmBranchService implements Branch<List<DynamicObject>> {

    private static final Log LOGGER = LogFactory.getLog(PushIfmBranchService.class);

    @Override
    public void operation(List<DynamicObject> billList, String scenesCode) {
        LOGGER.info("PushIfmBranchService operation begin");
        if(billList == null || billList.isEmpty()){
            return;
        }
        //只处理支付成功，生成单据为否的单据
        Set<Object> pkIdList = new HashSet<>(10);
        Set<String> pkIdStringList = new HashSet<>(10);
        List<Object> unPushedEntryIds = new ArrayList<>(10);
        for(DynamicObject transBill : billList){
            // 内部账户交易才生成
            if(!TransBillHelper.isInnerAcctTrans(transBill)){
                continue;
            }
            DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
            for(DynamicObject entry : entries){
                String payStatus = entry.getString("paystatus");
                // An entry qualifies only with PAYSUCCESS status and an isifmbill flag of "0"; a
                // null status or flag never matches.
                if(FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus) && "0".equals(entry.getString("isifmbill"))){
                    unPushedEntryIds.add(entry.getPkValue());
                    pkIdList.add(transBill.getPkValue());
                    pkIdStringList.add(String.valueOf(transBill.getPkValue()));
                }
            }
        }
        // Bill ids and entry ids are added together, so a non-empty bill set also means at least
        // one entry.
        if(!pkIdList.isEmpty()){
            String entityName = billList.get(0).getDataEntityType().getName();
            String targetEntityName = TransBillPushHelper.getIfmTargetEntityName(entityName);
            SyncParam syncParam = new SyncParam(new ArrayList<>(pkIdList), unPushedEntryIds, entityName,
                    targetEntityName, getBranchCodeEnum());
            // A blank or null scene code skips the global session. Both steps then run here, and
            // an exception from either is rethrown as a KDBizException carrying only its message.
            if(StringUtils.isNotBlank(scenesCode)){
                ECGlobalSession.begin(scenesCode, DBRoute.of("tmc"), true);
                ECGlobalSession.setBusinessType("transfer_sync");
                ECGlobalSession.setAsync(true);
                ECGlobalSession.setBusinessInfo(new ArrayList<>(pkIdStringList));
                ECGlobalSession.register("tmc", "fca", "syncTxService", syncParam, getBranchCodeEnum().getValue(), new ArrayList<>(pkIdStringList));
                ECGlobalSession.setCallback("fca", new CallBackService());
            } else {
                try {
                    LOGGER.info("PushIfmBranchService operation SyncParam:{}", syncParam.toString());
                    transactionInvoke(syncParam);
                    callBack(new CallbackParam(syncParam));
                } catch (Exception e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        LOGGER.info("PushIfmBranchService operation end");
    }

    @Override
    public void transactionInvoke(Param param) {
        SyncParam syncParam = (SyncParam) param;
        //查找已存在的database，看是否有重复处理的
        DynamicObjectCollection ifmBills = QueryServiceHelper.query(syncParam.getTargetEntityName(), "sourcebillentryid",
                new QFilter[]{new QFilter("sourcebilltype", "=", syncParam.getEntityName()), new QFilter("sourcebillentryid", "in", syncParam.getEntryPkIdList())});
        List<Object> existsEntryPkIdList = ifmBills.stream().map(b -> b.get("sourcebillentryid")).collect(Collectors.toList());
        List<Object> entryPkIdList = new ArrayList<>(syncParam.getEntryPkIdList());
        entryPkIdList.removeAll(existsEntryPkIdList);
        if(!entryPkIdList.isEmpty()){
            // All source bills are loaded again with only id and entry id; the entry set passed to
            // the push limits which entries become target bills.
            DynamicObject[] pushIfmBills = BusinessDataServiceHelper.load(syncParam.getEntityName(), "id,entrys.id", new QFilter[] {
                    new QFilter("id", "in", syncParam.getPkIdList().toArray())
            });
            if(pushIfmBills.length==0){
                return;
            }
            DynamicObject[] targetBills = FcaBotpHelper.pushBySpecifiedEntry(pushIfmBills, "entrys",
                    new HashSet<>(entryPkIdList), syncParam.getTargetEntityName());
            if(targetBills.length==0){
                return;
            }
            // Only ifm_transhandlebill targets get the enabled cas_paymentidentify of type "1",
            // read from cache and set on every converted bill.
            if("ifm_transhandlebill".equals(syncParam.getTargetEntityName())){
                DynamicObject paymentIdentify = BusinessDataServiceHelper.loadSingleFromCache("cas_paymentidentify", new QFilter[]{
                        new QFilter("type", "=", "1"),
                        new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())
                });
                for(DynamicObject targetBill : targetBills){
                    targetBill.set("paymentidentify", paymentIdentify);
                }
            }
            // The converted bills are saved through the operation service. A failed result throws
            // a KDBizException with its message before any target ids are recorded.
            OperationResult ifmResult = TmcOperateServiceHelper.execOperate("save",
                    syncParam.getTargetEntityName(), targetBills, OperateOption.create(), false);
            if(!ifmResult.isSuccess()){
                throw new KDBizException(ifmResult.getMessage());
            }
            // The ids of the saved bills are kept on syncParam.
            syncParam.setTargetPkIdList(ifmResult.getSuccessPkIds());
        }
    }
    
    @Override
    public void callBack(Param param) {
        LOGGER.info("PushIfmBranchService callBack param:{}",param.toString());
        CallbackParam callbackParam = (CallbackParam) param;
        // A null or empty entry list ends the callback before any query or update.
        if(callbackParam.getEntryPkIdList() == null || callbackParam.getEntryPkIdList().isEmpty()){
            return;
        }
        //查找已存在的database，已存在生成的单据的行，直接更新
        DynamicObjectCollection ifmBills = QueryServiceHelper.query(callbackParam.getTargetEntityName(), "sourcebillentryid",
                new QFilter[]{new QFilter("sourcebilltype", "=", callbackParam.getEntityName()), new QFilter("sourcebillentryid", "in", callbackParam.getEntryPkIdList())});
        List<Object> entryIdList = ifmBills.stream().map(c -> c.get("sourcebillentryid")).collect(Collectors.toList());
        //已生成单据的分录标记为已生成
        List<Object[]> paramList = entryIdList.stream().map(id -> new Object[]{id}).collect(Collectors.toList());
        String sql = "UPDATE ";
        sql = sql.concat(getTableName(callbackParam.getEntityName()));
        // The isifmbill = '0' guard leaves already-flagged entries unchanged, so a repeated
        // callback has no further effect.
        sql = sql.concat(" SET fisifmbill = '1' WHERE fentryId = ? and fisifmbill = '0' ");
        DbUtil.executeBatchSql(callbackParam.getEntityName(), sql, paramList);
    }

    @Override
    public BranchCodeEnum getBranchCodeEnum() {
        return BranchCodeEnum.PUSH_IFM;
    }
    
    /**
     * Any entity name other than fca_transupbill maps to the down-bill entry table.
     */
    private String getTableName(String entityName){
        return "fca_transupbill".equals(entityName) ? "t_fca_transupbill_entry" : "t_fca_transdownbill_entry";
    }
}

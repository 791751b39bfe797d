/*
 * Cancels the cas bills pushed from transfer-bill entries whose pay status is PAYFAIL or INIT and
 * whose iscashbill is "0". operation collects those entry ids and their bill ids, then queries the
 * target entity by source type, source bill id and source entry id. It runs the getOpKey operation
 * on the matches with ishasright set, and a failed result aborts. Only then is a SyncParam built
 * and either registered on an ECGlobalSession or passed to transactionInvoke, which calls the
 * remote cas cancelPay service.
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
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fca.business.opservice.transbill.bean.SyncParam;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.helper.TransBillPushHelper;

/**
 * @desc 收付款单删除
 */
public class DeleteCasBranchService implements Branch<List<DynamicObject>> {

    private static final Log LOGGER = LogFactory.getLog(DeleteCasBranchService.class);

    @Override
    public void operation(List<DynamicObject> billList,String scenesCode){
        LOGGER.info("DeleteCasBranchService operation begin");
        // 获取待更新mainId、entryId数据
        if (billList == null || billList.isEmpty()) {
            return;
        }
        Set<Object> pkIdList = new HashSet<>(10);
        Set<String> pkIdStringList = new HashSet<>(10);
        // Entry ids go into a list and bill ids into sets, because a bill adds its id once per
        // qualifying entry; entries 11 and 12 of bill 5 give [11, 12] and {5}.
        List<Object> cancelledEntryIds =  new ArrayList<>(6);
        String entityName = billList.get(0).getDataEntityType().getName();
        //获取待取消付款单数据
        for (DynamicObject transBill : billList) {
            DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                String payStatus = (String) entry.get("paystatus");
                //取消支付
                if ((FcaTransPayStatusEnum.PAYFAIL.getValue().equals(payStatus) ||
                        FcaTransPayStatusEnum.INIT.getValue().equals(payStatus)) && "0".equals(entry.getString("iscashbill"))) {
                    // Only entries in PAYFAIL or INIT with iscashbill "0" qualify; a bill with no
                    // such entry is left out entirely.
                    cancelledEntryIds.add(entry.getPkValue());
                    pkIdList.add(transBill.getPkValue());
                    pkIdStringList.add(String.valueOf(transBill.getPkValue()));
                }
            }
        }
        //1  获取待删除的付款单、收款单
        if (!cancelledEntryIds.isEmpty()) {
            String targetEntityName = TransBillPushHelper.getCasTargetEntityName(entityName);
            // A target bill matches when its source type is this entity and its entry source
            // fields point into the selected bills and entries.
            DynamicObjectCollection casBills = QueryServiceHelper.query(targetEntityName, "id",
                    new QFilter[] {
                            new QFilter("sourcebilltype", "=", entityName),
                            new QFilter("entry.e_sourcebillid", "in",pkIdList),
                            new QFilter("entry.e_sourcebillentryid", "in", cancelledEntryIds)
                    });
            // A bill with several matching entries yields several rows, so the ids are made
            // distinct before the operation.
            List<Object> toCancelledBillIds = casBills.stream().map(d -> d.get("id")).distinct().collect(Collectors.toList());
            if(!toCancelledBillIds.isEmpty()){
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("byfca", "true");
                operateOption.setVariableValue("currbizappid", "cas");
                // 跳过权限校验
                operateOption.setVariableValue("ishasright", "true");
                // The operation runs before the SyncParam exists, so a failure here aborts before
                // anything is registered or cancelled.
                OperationResult operationResult = TmcOperateServiceHelper.execOperate(getOpKey(targetEntityName), targetEntityName, toCancelledBillIds.toArray(), operateOption);
                if (!operationResult.isSuccess()) {
                    throw new KDBizException(operationResult.getMessage());
                }
                // This constructor also carries the entry ids and the target bill ids and entity,
                // which transactionInvoke reads.
                SyncParam syncParam = new SyncParam(new ArrayList<>(pkIdList),cancelledEntryIds,entityName,toCancelledBillIds,targetEntityName,getBranchCodeEnum());
                // With a scene code, cancelPay is not called here; the SyncParam is registered for
                // syncTxService under DELETE_CAS's value and keyed by the bill ids as strings.
                if(StringUtils.isNotBlank(scenesCode)) {
                    // 底层api eclink注册离散模式进行事务
                    ECGlobalSession.begin(scenesCode, DBRoute.of("tmc"), true);
                    // 同步转换单与付款单事务
                    ECGlobalSession.setBusinessType("transfer_sync");
                    ECGlobalSession.setAsync(true);
                    ECGlobalSession.setBusinessInfo(new ArrayList<>(pkIdStringList));
                    ECGlobalSession.register("tmc", "fca", "syncTxService", syncParam, getBranchCodeEnum().getValue(), new ArrayList<>(pkIdStringList));
                } else {
                    try {
                        LOGGER.info("DeleteCasBranchService operation SyncParam:{}", syncParam.toString());
                        transactionInvoke(syncParam);
                    } catch (Exception e){
                        throw new KDBizException(e.getMessage());
                    }
                }
            }
        }
        LOGGER.info("DeleteCasBranchService operation end");
    }

    @Override
    public BranchCodeEnum getBranchCodeEnum() {
        return BranchCodeEnum.DELETE_CAS;
    }

    @Override
    public void transactionInvoke(Param param) {
        SyncParam p = (SyncParam) param;
        // The target ids are copied into a Long array, so the list must hold Long values or
        // toArray throws ArrayStoreException.
        Long[] billIds = p.getTargetPkIdList().toArray(new Long[0]);
        DispatchServiceHelper.invokeBizService("fi", "cas", "FundTransPushService", "cancelPay", new Object[]{p.getTargetEntityName(),billIds});
    }

    @Override
    public void callBack(Param param) {

    }

    private String getOpKey(String entityNumber){
        // Only the exact name "cas_paybill" gets validcancelpay; any other entity name gets
        // validvancelrec.
        return "cas_paybill".equals(entityNumber) ? "validcancelpay" : "validvancelrec";
    }

}

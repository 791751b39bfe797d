/*
 * Cancels the ifm target bills pushed from entries of inner-account transfer bills. operation
 * skips bills that are not inner-account transfers and picks entries in PAYFAIL or INIT whose
 * isifmbill is "0". It then queries the target entity by source type and source entry id. Unlike
 * the cas branches, operation itself runs no operation on the targets. The SyncParam is either
 * registered on an ECGlobalSession when a scene code is given, or passed to transactionInvoke,
 * which runs "canclepay" on the target bills and throws on failure.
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fca.business.opservice.transbill.bean.SyncParam;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.helper.TransBillHelper;
import kd.tmc.fca.common.helper.TransBillPushHelper;

/**
 * @desc 内部金融单据删除
 */
public class DeleteIfmBranchService implements Branch<List<DynamicObject>> {

    private static final Log LOGGER = LogFactory.getLog(DeleteIfmBranchService.class);

    @Override
    public void operation(List<DynamicObject> billList,String scenesCode) {
        LOGGER.info("DeleteIfmBranchService operation begin");
            if(billList == null || billList.isEmpty()){
                return;
            }
            Set<Object> pkIdList = new HashSet<>(10);
            Set<String> pkIdStringList = new HashSet<>(10);
            List<Object> cancelledEntryIds =  new ArrayList<>(5);
            // The entity name comes from the first bill even if that bill is later skipped as not
            // inner-account, and it selects the ifm target entity.
            String entityName = billList.get(0).getDataEntityType().getName();
            for (DynamicObject transBill : billList) {
            // 仅处理内部账户转账
            if(!TransBillHelper.isInnerAcctTrans(transBill)){
                continue;
            }
            DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                String payStatus = (String) entry.get("paystatus");
                // 支付失败或初始状态
                if ((FcaTransPayStatusEnum.PAYFAIL.getValue().equals(payStatus) ||
                        FcaTransPayStatusEnum.INIT.getValue().equals(payStatus)) && "0".equals(entry.get("isifmbill"))) {
                    // "0".equals(entry.get(...)) matches only when the stored value is the String
                    // "0"; a numeric or boolean value never matches.
                    cancelledEntryIds.add(entry.getPkValue());
                    pkIdList.add(transBill.getPkValue());
                    pkIdStringList.add(String.valueOf(transBill.getPkValue()));
                }
            }
        }
        //1  获取待删除的内部金融单据
        if (!cancelledEntryIds.isEmpty()) {
            String targetEntityName = TransBillPushHelper.getIfmTargetEntityName(entityName);
            // Matching uses source type and source entry id alone, with no filter on source bill
            // id.
            DynamicObjectCollection ifmBills = QueryServiceHelper.query(targetEntityName, "id, sourcebillentryid",
                    new QFilter[] {
                    new QFilter("sourcebilltype", "=", entityName),
                    new QFilter("sourcebillentryid", "in", cancelledEntryIds)
            });
            // Ids are made distinct because several rows can share one target bill.
            List<Object> toBeCancelIfmBillIds = ifmBills.stream().map(d -> d.get("id")).distinct().collect(Collectors.toList());
            // If no ifm bill was pushed for the selected entries, nothing is registered and no
            // operation runs.
            if(!toBeCancelIfmBillIds.isEmpty()){
                SyncParam syncParam = new SyncParam(new ArrayList<>(pkIdList),cancelledEntryIds,entityName,toBeCancelIfmBillIds,targetEntityName,getBranchCodeEnum());
                // With a scene code the cancel operation is deferred to syncTxService, registered
                // under DELETE_IFM's value with the bill ids as strings.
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
                        LOGGER.info("DeleteIfmBranchService operation SyncParam:{}", syncParam.toString());
                        transactionInvoke(syncParam);
                    } catch (Exception e){
                        // A failed canclepay result raises KDBizException in transactionInvoke,
                        // and it is rethrown here with its message.
                        throw new KDBizException(e.getMessage());
                    }
                }
            }
        }
        LOGGER.info("DeleteIfmBranchService operation end");
    }

    @Override
    public BranchCodeEnum getBranchCodeEnum() {
        return BranchCodeEnum.DELETE_IFM;
    }

    @Override
    public void transactionInvoke(Param param) {
        SyncParam p = (SyncParam) param;
        // The operation gets fresh default options, without the byfca and ishasright variables
        // that the cas branches set.
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("canclepay", p.getTargetEntityName(), p.getTargetPkIdList().toArray(),
                OperateOption.create());
        if (!operationResult.isSuccess()) {
            throw new KDBizException(operationResult.getMessage());
        }
    }

    @Override
    public void callBack(Param param) {

    }

}

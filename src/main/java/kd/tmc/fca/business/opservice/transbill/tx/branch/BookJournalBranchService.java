/*
 * Books journal entries for transfer bills that are not inner-account transfers. operation filters
 * the bills and builds JournalInfo records from them. It asks the remote cas validateBook service
 * for problems but only logs them, then packs the bill ids and journal records into a SyncParam.
 * With a scene code that SyncParam is registered on an ECGlobalSession for syncTxService; without
 * one, transactionInvoke runs at once and calls the remote book service.
 */
package kd.tmc.fca.business.opservice.transbill.tx.branch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.business.opservice.transbill.bean.SyncParam;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.common.helper.JournalInfo;
import kd.tmc.fca.common.helper.TransBillHelper;
import kd.tmc.fca.common.helper.TransBillPayBookJournalBuilder;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @desc 同步登账凭证
 */
public class BookJournalBranchService implements Branch<List<DynamicObject>> {

    private static final Log LOGGER = LogFactory.getLog(BookJournalBranchService.class);

    @Override
    public void operation(List<DynamicObject> billList,String scenesCode) {
        LOGGER.info("BookJournalBranchService operation begin");
        // 1 获取待处理数据
        if (billList == null || billList.isEmpty()) {
            return;
        }
        // Sets keep each bill id once; both forms are built because SyncParam takes the objects
        // and the session calls take strings.
        Set<Object> pkIdList = new HashSet<>(10);

        List<DynamicObject> needBookList = new ArrayList<>(10);
        Set<String> pkIdStringList = new HashSet<>(10);
        // 3 获取payBill需要登账的数据（排除内部账户转账）
        for(DynamicObject transBill : billList){
            // 是否是内部账户
            if (TransBillHelper.isInnerAcctTrans(transBill)) {
                continue;
            }
            // 需要进行登账的数据
            pkIdList.add(transBill.getPkValue());
            pkIdStringList.add(String.valueOf(transBill.getPkValue()));
            needBookList.add(transBill);
        }

        // 4 构造需要登账的数据
        List<JournalInfo> paySuccessInfos =  TransBillPayBookJournalBuilder.doJournalInfoList(needBookList);
        // Nothing to book, for example when every bill was an inner-account transfer, so no
        // session is started.
        if(EmptyUtil.isEmpty(paySuccessInfos)){
            LOGGER.info("BookJournalBranchService operation end");
            return;
        }
        // The entity name comes from the first bill even if it was skipped as inner-account; the
        // whole batch is treated as one entity type.
        String entityName = billList.get(0).getDataEntityType().getName();
        List<Pair<Long, String>> pairList = (List<Pair<Long, String>>)  DispatchServiceHelper.invokeBizService("fi", "cas", "tmcbookservice","validateBook",
                SerializationUtils.toJsonString(paySuccessInfos));

        // Validation failures are only logged, one message per line, and booking still goes ahead.
        if(pairList != null && !pairList.isEmpty()){
            StringBuilder validateMessage = new StringBuilder();
            pairList.forEach(e -> validateMessage.append(e.getRight()).append("\n"));
            LOGGER.warn("登账校验异常：{}", validateMessage.toString());
        }
        // 5 调用登账接口
        SyncParam syncParam = new SyncParam(new ArrayList<>(pkIdList), entityName, paySuccessInfos, getBranchCodeEnum());
        // With a scene code, booking is deferred: the SyncParam is registered under this branch's
        // code with the bill ids as business info, and the book call is not made here.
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
                LOGGER.info("BookJournalBranchService operation SyncParam:{}", syncParam.toString());
                transactionInvoke(syncParam);
            } catch (Exception e){
                // Any failure, including one from the remote book call, is rethrown as a
                // KDBizException that carries only the message.
                throw new KDBizException(e.getMessage());
            }
        }

        LOGGER.info("BookJournalBranchService operation end");
    }

    @Override
    public void transactionInvoke(Param param) {
        // The param must be the SyncParam built in operation; only its journal list is sent, as
        // JSON.
        SyncParam p = (SyncParam) param;
        DispatchServiceHelper.invokeBizService("fi", "cas", "tmcbookservice","book",
                SerializationUtils.toJsonString(p.getJournalInfoList()));
    }

    @Override
    public void callBack(Param param) {
    }

    @Override
    public BranchCodeEnum getBranchCodeEnum() {
        return BranchCodeEnum.BOOK_JOURNAL;
    }
}

/*
 * Executes one branch of a distributed transaction. It locks the bills named in the SyncParam,
 * runs the branch's transactional work and releases the locks. It then returns the serialized
 * CallbackParam that CallBackService reads back after commit.
 */
package kd.tmc.fca.business.opservice.transbill.tx;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fca.business.opservice.transbill.bean.CallbackParam;
import kd.tmc.fca.business.opservice.transbill.bean.SyncParam;
import kd.tmc.fca.business.opservice.transbill.tx.branch.Branch;

/**
 * 同步事务型服务
 * 申请互斥锁后执行对应分支的数据处理，结束后释放锁
 **/
public class SyncTxService extends EventualConsistencyService {

	private static final Log LOGGER = LogFactory.getLog(SyncTxService.class);

	@Override
	public DtxResponse execute(Object param, Object lastReturn) {
		LOGGER.info("SyncTxService execute begin");
		if (param == null) {
			// A null input returns a response without param, so no callback runs for it.
			return new CommonDtxResponse();
		}
		SyncParam syncParam = (SyncParam) param;
		LOGGER.info("SyncTxService execute SyncParam:{}", syncParam.toString());
		Set<String> successIds = null;
		// For fca_transupbill, lock failures don't throw, so the branch runs even if some bills
		// stay unlocked; every other entity stops with KDBizException.
		boolean isInterrupt = !"fca_transupbill".equals(syncParam.getEntityName());
		LockService lockService = new LockService(isInterrupt);
		// The finally block releases whatever was locked even when the branch throws. If
		// startNetworkCtrl itself throws, successIds stays null and that method's own cleanup
		// applies.
		try {
			successIds = lockService.startNetworkCtrl(syncParam.getPkIdList().stream().map(String::valueOf).collect(Collectors.toSet()), syncParam.getEntityName(), syncParam.getBranchCode().getValue(), syncParam.getBranchCode().getName());
			Branch<List<DynamicObject>> branch = BranchServiceFactory.getBranchService(syncParam.getBranchCode());
			if (branch != null) {
				branch.transactionInvoke(syncParam);
			}
		} finally {
			LOGGER.info("branchCode:{},mutex successIds:{}", syncParam.getBranchCode().getValue(), successIds);
			if (successIds != null && !successIds.isEmpty()) {
				lockService.releaseDataMutex(successIds, syncParam.getEntityName(), syncParam.getBranchCode().getValue());
			}
		}
		// Built only after a normal return, so a failing branch produces no callback param.
		CommonDtxResponse response = new CommonDtxResponse();
		response.put("param", SerializationUtils.toJsonString(new CallbackParam(syncParam)));
		LOGGER.info("SyncTxService end ");
		return response;
	}
}

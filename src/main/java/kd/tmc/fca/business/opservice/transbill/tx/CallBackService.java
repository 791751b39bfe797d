/*
 * Runs after a distributed transaction finishes and, only when the global result is committed,
 * replays each branch's follow-up step. Each branch response carries the JSON that SyncTxService
 * stored under "param". That JSON becomes a CallbackParam again, and its branch code picks the
 * handler from BranchServiceFactory, which then receives the callback.
 */
package kd.tmc.fca.business.opservice.transbill.tx;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxBranch;
import kd.bos.kdtx.common.invoke.DtxGlobalResult;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fca.business.opservice.transbill.bean.CallbackParam;
import kd.tmc.fca.business.opservice.transbill.tx.branch.Branch;

public class CallBackService implements DTXCallback {

	private static final Log LOGGER = LogFactory.getLog(CallBackService.class);

	@Override
	public void callback(DtxResult dtxResult) {
		LOGGER.info("CallBackService callback begin");
		DtxGlobalResult globalResult = dtxResult.getDtxGlobalResult();
		List<DtxBranch> branches = dtxResult.getBranchList();
		// A rolled-back transaction runs no branch callbacks; only the begin and end log lines
		// appear.
		if (globalResult.isCommitted()) {
			for (DtxBranch dtxBranch : branches) {
				if (dtxBranch.getDtxResponse() != null) {
					CommonDtxResponse dtxResponse = (CommonDtxResponse) dtxBranch.getDtxResponse();
					LOGGER.info("CallBackService callback param:{}", dtxResponse.get("param"));
					// Responses without a param entry are skipped, such as the empty response
					// SyncTxService returns for a null input.
					if (dtxResponse.get("param") == null) {
						continue;
					}
					CallbackParam callbackParam = SerializationUtils.fromJsonString(dtxResponse.getString("param"), CallbackParam.class);
					Branch<List<DynamicObject>> branch = BranchServiceFactory.getBranchService(callbackParam.getBranchCode());
					if (branch != null) {
						branch.callBack(callbackParam);
					}
				}
			}
		}
		LOGGER.info("CallBackService callback end");
	}
}

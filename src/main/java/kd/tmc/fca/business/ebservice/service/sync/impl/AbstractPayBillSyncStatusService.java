/*
 * Template for pay-bill status sync: syncStatus runs the subclass's main process inside a new
 * transaction and maps the outcome to a status code. An exception rolls the transaction back and
 * yields ROLLBACK with its message; otherwise the result is SUCCESS.
 */
package kd.tmc.fca.business.ebservice.service.sync.impl;

import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.sync.IPayBillSyncStatusService;

public abstract class AbstractPayBillSyncStatusService implements IPayBillSyncStatusService {

	private static final Log logger = LogFactory.getLog(AbstractPayBillSyncStatusService.class);

	@Override
	public SyncStatusResult syncStatus(SyncStatusInfo info) {
		SyncStatusResult result = new SyncStatusResult();
		StringBuilder errMsg = new StringBuilder();

		// requiresNew keeps this work apart from any caller transaction, so the rollback below
		// undoes only the main process; try-with-resources closes the handle even on the early
		// return.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				// 付款单主流程处理
				doSyncStatusMainProcess(info);
			} catch (Exception e) {
				tx.markRollback();
				logger.error(e);
				result.setErrMsg(e.getMessage());
				result.setStatusCode(EBResultStatusCode.ROLLBACK);
				return result;
			}
		}
		if (errMsg.length() > 0) {
			result.setStatusCode(EBResultStatusCode.ERROR);
			result.setErrMsg(errMsg.toString());
		} else {
			result.setStatusCode(EBResultStatusCode.SUCCESS);
		}
		return result;
	}

	protected abstract void doSyncStatusMainProcess(SyncStatusInfo info);

	protected abstract List<IBranchProcess> getBranchProcess();

	/**
	 * A named branch step that returns a String, supplied by subclasses through getBranchProcess.
	 */
	interface IBranchProcess {
		String getProcessName();

		String doBranchProcessWithoutException();
	}

}

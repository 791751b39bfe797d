/*
 * Acquires and releases per-bill mutex locks, grouped by branch code, around branch processing.
 * startNetworkCtrl retries the batch request for the bills still blocked, pausing between
 * attempts. It either returns the bills it locked or, in interrupt mode with bills still blocked,
 * releases what it took and throws. Callers pass the returned set to releaseDataMutex, which
 * empties the set it is given.
 */
package kd.tmc.fca.business.opservice.transbill.tx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;

import org.apache.commons.lang3.tuple.Pair;

public class LockService {

	private static final Log LOGGER = LogFactory.getLog(LockService.class);
	/**
	 * When true, a failed lock request or bills still blocked after the last attempt raise
	 * KDBizException. When false, the caller gets back only the bills that were locked.
	 */
	private boolean isInterrupt = true;
	/**
	 * The counter starts at 1 and is compared before it is incremented, so the loop makes at most
	 * 599 attempts: about a minute of waiting at 100 ms per pause.
	 */
	private static final int MUTEX_TRY_AGAIN = 600;
	private static final int SLEEP_MS = 100;

	public LockService() {
	}

	public LockService(boolean isInterrupt) {
		this.isInterrupt = isInterrupt;
	}


	/**
	 * 单据使用前申请互斥锁, 返回成功申请的单据ID
	 */
	public Set<String> startNetworkCtrl(Set<String> srcBillIds, String entityKey, String branchCode, String branchCodeName) {
		if (srcBillIds.isEmpty()) {
			LOGGER.info("return, srcBillIds.isEmpty");
			return new HashSet<>();
		}
		return doStartNetworkCtrlAgain(srcBillIds, entityKey, branchCode, branchCodeName);
	}

	/**
	 * Makes one batch request and splits the result into locked (left) and blocked (right) IDs. An
	 * IOException in non-interrupt mode yields two empty sets, which ends the retry loop with only
	 * the successes from earlier passes.
	 */
	private Pair<Set<String>, Set<String>> doStartNetworkCtrl(Set<String> srcBillIds, String entityKey, String branchCode) throws KDBizException {
		if (srcBillIds.isEmpty()) {
			return Pair.of(new HashSet<>(0), new HashSet<>(0));
		}

		List<Map<String, Object>> mutexRequireList = new ArrayList<>(srcBillIds.size());
		Set<String> failIds = new HashSet<>(1);
		Set<String> successIds = new HashSet<>(srcBillIds.size());
		String objId;
		boolean ret;
		for (String srcBillId : srcBillIds) {
			Map<String, Object> requireParam = createDataMutexParam(srcBillId, entityKey, branchCode);
			mutexRequireList.add(requireParam);
		}
		//互斥锁单据不在事务中，避免影响单据读取
		try (TXHandle suspend = TX.notSupported()) {
			try (DataMutex dataMutex = DataMutex.create()) {
				Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
				for (Map.Entry<String, Boolean> entry : mutexResult.entrySet()) {
					objId = entry.getKey();
					ret = entry.getValue();
					if (ret) {
						successIds.add(objId);
					} else {
						failIds.add(objId);
					}
				}
			} catch (IOException e) {
				LOGGER.error("dataMutex batchRequire error：", e);
				if (isInterrupt) {
					throw new KDBizException(String.format(ResManager.loadKDString("申请互斥锁出错;error:%1$s", "SyncTxService_0", "tmc-fca-business"), e.getMessage()));
				}
			}
		}
		return Pair.of(successIds, failIds);
	}

	/**
	 * Each pass retries only the IDs the previous pass could not lock and adds new successes to
	 * successIds. Reassigning the local srcBillIds leaves the caller's set as passed.
	 */
	private Set<String> doStartNetworkCtrlAgain(Set<String> srcBillIds, String entityKey, String branchCode, String branchCodeName) {
		Set<String> successIds = new HashSet<>(srcBillIds.size());
		int tryAgain = 1;
		while (!srcBillIds.isEmpty() && tryAgain++ < MUTEX_TRY_AGAIN) {
			try {
				Pair<Set<String>, Set<String>> result = doStartNetworkCtrl(srcBillIds, entityKey, branchCode);
				if (!result.getLeft().isEmpty()) {
					successIds.addAll(result.getLeft());
				}
				//最后一次循环申请完释放锁
				if (!result.getRight().isEmpty() && tryAgain + 1 > MUTEX_TRY_AGAIN) {
					LOGGER.info("branchCode:{},mutex successIds:{}", branchCode, successIds);
					LOGGER.info("branchCode:{},mutex failIds:{}", branchCode, result.getRight());
					if (isInterrupt) {
						if (!successIds.isEmpty()) {
							releaseDataMutex(successIds, entityKey, branchCode);
						}
						String msg = String.format(ResManager.loadKDString("并发冲突，【%1$s】申请互斥锁失败，请稍后再试。", "SyncTxService_1", "tmc-fca-business"), branchCodeName);
						throw new KDBizException(msg);
					}
				}
				srcBillIds = result.getRight();
				if (!srcBillIds.isEmpty()) {
					Thread.sleep(SLEEP_MS);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				LOGGER.error("sleep error", e);
			} catch (KDBizException e) {
				// Releases the locks gained in earlier passes before rethrowing. On the
				// blocked-bills path, releaseDataMutex has already emptied successIds, so nothing
				// is released twice.
				if (!successIds.isEmpty()) {
					releaseDataMutex(successIds, entityKey, branchCode);
				}
				throw e;
			}
		}
		return successIds;
	}


	/**
	 * The same map shape is used to acquire and to release, so both send identical dataObjId,
	 * groupId, entityKey and operationKey values, with branchCode as both group and operation key.
	 */
	private Map<String, Object> createDataMutexParam(String billId, String entityKey, String branchCode) {
		Map<String, Object> requireParam = new HashMap<>(8);
		requireParam.put("dataObjId", billId);
		requireParam.put("groupId", branchCode);
		requireParam.put("entityKey", entityKey);
		requireParam.put("operationKey", branchCode);
		requireParam.put("isStrict", true);
		requireParam.put("isOpenIntentLocks", false);
		return requireParam;
	}

	/**
	 * 单据使用结束后释放互斥锁
	 */
	public void releaseDataMutex(Set<String> srcBillIds, String entityKey, String branchCode) {
		if (srcBillIds.isEmpty()) {
			LOGGER.info("return, srcBillIds.isEmpty");
			return;
		}
		doReleaseDataMutex(srcBillIds, entityKey, branchCode);
	}

	private void doReleaseDataMutex(Set<String> srcBillIds, String entityKey, String branchCode) {
		List<Map<String, Object>> mutexRequireList = new ArrayList<>(srcBillIds.size());
		for (String srcBillId : srcBillIds) {
			Map<String, Object> requireParam = createDataMutexParam(srcBillId, entityKey, branchCode);
			mutexRequireList.add(requireParam);
		}
		try (DataMutex dataMutex = DataMutex.create()) {
			dataMutex.batchRelease(mutexRequireList);
		} catch (IOException e) {
			LOGGER.error("doReleaseDataMutex error：", e);
		} finally {
			// Clearing in finally empties the caller's set even if the release fails.
			srcBillIds.clear();
		}
	}

}

/*
 * Maps each branch code to the service that runs its work, so the transaction executor and the
 * commit callback both resolve the same handler from a code alone. The map is filled once in the
 * static initializer and only read afterwards, so all callers share one service instance per
 * branch.
 */
package kd.tmc.fca.business.opservice.transbill.tx;

import java.util.EnumMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fca.business.opservice.transbill.tx.branch.BookJournalBranchService;
import kd.tmc.fca.business.opservice.transbill.tx.branch.Branch;
import kd.tmc.fca.business.opservice.transbill.tx.branch.DeleteCasBranchService;
import kd.tmc.fca.business.opservice.transbill.tx.branch.DeleteIfmBranchService;
import kd.tmc.fca.business.opservice.transbill.tx.branch.DeleteInnerCasBranchService;
import kd.tmc.fca.business.opservice.transbill.tx.branch.DeleteJournalBranchService;
import kd.tmc.fca.business.opservice.transbill.tx.branch.PushCasBranchService;
import kd.tmc.fca.business.opservice.transbill.tx.branch.PushIfmBranchService;
import kd.tmc.fca.business.opservice.transbill.tx.branch.PushInnerCasBranchService;

public class BranchServiceFactory {

	private BranchServiceFactory() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * All eight constants are registered below, so a lookup returns null only if a constant is
	 * added without a matching put.
	 */
	private static final EnumMap<BranchCodeEnum, Branch<List<DynamicObject>>> branchMap = new EnumMap<>(
			BranchCodeEnum.class);

	static {
		// 生成单据分支
		branchMap.put(BranchCodeEnum.PUSH_CAS, new PushCasBranchService());
		branchMap.put(BranchCodeEnum.PUSH_INNER_CAS, new PushInnerCasBranchService());
		branchMap.put(BranchCodeEnum.PUSH_IFM, new PushIfmBranchService());
		branchMap.put(BranchCodeEnum.BOOK_JOURNAL, new BookJournalBranchService());

		// 删除单据分支
		branchMap.put(BranchCodeEnum.DELETE_CAS, new DeleteCasBranchService());
		branchMap.put(BranchCodeEnum.DELETE_INNER_CAS, new DeleteInnerCasBranchService());
		branchMap.put(BranchCodeEnum.DELETE_IFM, new DeleteIfmBranchService());
		branchMap.put(BranchCodeEnum.DELETE_JOURNAL, new DeleteJournalBranchService());
	}

	/**
	 * Returns null for a null code or an unregistered one; both callers check for null and skip
	 * the branch rather than fail.
	 */
	public static Branch<List<DynamicObject>> getBranchService(BranchCodeEnum branchEnum) {
		return branchMap.get(branchEnum);
	}
}

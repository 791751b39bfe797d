/*
 * Enumerates the eight branch codes that drive transfer-bill processing: four that generate
 * downstream documents or journal entries, and four matching deletes. Each constant pairs a stable
 * string code with a bridge that yields its localized label on demand. The string code also serves
 * as the lock group and operation key.
 */
package kd.tmc.fca.business.opservice.transbill.tx;

import java.io.Serializable;

import kd.tmc.fca.common.bridge.MultiLangEnumBridge;

public enum BranchCodeEnum implements Serializable {

	PUSH_CAS("push_cas", new MultiLangEnumBridge("生成子账户回单", "BranchCodeEnum_0", "tmc-fca-business")),
	PUSH_INNER_CAS("push_inner_cas", new MultiLangEnumBridge("生成内部账户回单", "BranchCodeEnum_1", "tmc-fca-business")),
	PUSH_IFM("push_ifm", new MultiLangEnumBridge("生成内部金融单据", "BranchCodeEnum_2", "tmc-fca-business")),
	BOOK_JOURNAL("book_journal", new MultiLangEnumBridge("登记母账户日记账", "BranchCodeEnum_3", "tmc-fca-business")),

	DELETE_CAS("delete_cas", new MultiLangEnumBridge("删除子账户回单", "BranchCodeEnum_4", "tmc-fca-business")),
	DELETE_INNER_CAS("delete_inner_cas",
			new MultiLangEnumBridge("删除内部账户回单", "BranchCodeEnum_5", "tmc-fca-business")),
	DELETE_IFM("delete_ifm", new MultiLangEnumBridge("删除内部金融单据", "BranchCodeEnum_6", "tmc-fca-business")),
	DELETE_JOURNAL("delete_journal", new MultiLangEnumBridge("删除母账户日记账", "BranchCodeEnum_7", "tmc-fca-business"));

	private final String value;
	private final MultiLangEnumBridge bridge;

	BranchCodeEnum(String value, MultiLangEnumBridge bridge) {
		this.value = value;
		this.bridge = bridge;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Reverse lookup from a stored code to its localized label by a linear scan over the
	 * constants. It returns null for null and for any code that matches no constant; for example,
	 * getName("push_ifm") gives PUSH_IFM's label.
	 */
	public static String getName(String value) {
		if (value == null)
			return null;
		for (BranchCodeEnum branchCode : BranchCodeEnum.values()) {
			if (value.equals(branchCode.getValue())) {
				return branchCode.getName();
			}
		}
		return null;
	}

	public String getName() {
		return bridge.loadKDString();
	}

}

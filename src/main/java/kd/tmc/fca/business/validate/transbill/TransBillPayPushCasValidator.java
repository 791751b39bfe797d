/*
 * Checks the same two bill types before a push, recording an error when a bill is not in the paid
 * status or when any entry row already has a payment receipt. Bills of other entity types pass
 * unchecked, and getSelector extends the parent's field list with the push fields that validate
 * reads.
 */
package kd.tmc.fca.business.validate.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fca.common.helper.TransBillPushHelper;

public class TransBillPayPushCasValidator extends AbsTransBillValidator {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.addAll(TransBillPushHelper.buildSelectors());
		return selector;
	}


	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		for (ExtendedDataEntity transBill : dataEntity) {
			DynamicObject info = transBill.getDataEntity();
			// 已付款状态校验
			String name = info.getDataEntityType().getName();
			if ("fca_transupbill".equals(name) || "fca_transdownbill".equals(name)) {
				// A null billstatus fails this comparison too, since equals is called on the enum
				// value.
				if (!BillStatusEnum.PAYED.getValue().equals(info.getString("billstatus"))) {
					this.addErrorMessage(transBill, ResManager.loadKDString("划拨单非已付款状态。",
							"TransBillPayPushCasValidator_10", "tmc-fca-business"));
				}
				// 是否生成了付款回单
				DynamicObjectCollection entries = info.getDynamicObjectCollection("entrys");
				for (DynamicObject entry : entries) {
					// The error is added once for each flagged entry, so a bill with three flagged
					// entries gets three copies.
					if (entry.getBoolean("iscashbill")) {
						this.addErrorMessage(transBill, ResManager.loadKDString("划拨单已生成付款回单。",
								"TransBillPayPushCasValidator_101", "tmc-fca-business"));
					}
				}
			}
		}
	}
}

/*
 * Rejects a batch of more than one transfer bill, using the base TMC validator's fields unchanged.
 * An empty or null batch passes quietly, and a larger batch gets one message attached only to its
 * first bill.
 */
package kd.tmc.fca.business.validate.transbill;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.resource.FcaBizResource;

/**
 * 不允许同时处理多张单据的校验器
 */
public class TransBillAutoTransferValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		return super.getSelector();
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		if (EmptyUtil.isEmpty(dataEntity)) {
			return;
		}

		if (dataEntity.length > 1) {
			addErrorMessage(dataEntity[0], FcaBizResource.getAutoNoMultiple());
			return;
		}
	}

}

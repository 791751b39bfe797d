/*
 * Checks the batch input form before it is confirmed. The chosen batch field decides which content
 * field must be filled, and an empty one stops the operation with an exception.
 */
package kd.tmc.fca.business.validate.acctgroup;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.FcaBatchInputFieldEnum;
import kd.tmc.fca.common.errorcode.AcctGroupErrorCode;
import kd.tmc.fca.common.exception.FcaException;

/**批量录入校验器
 * 
 *
 */
public class BatchInputBtnokValidator extends AbstractTmcBizOppValidator{
	
	/**
	 * Loads the chosen batch field and the three content fields that validate reads.
	 */
	@Override
	 public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("batchfield");
		selector.add("batchcontent_strategy");
		selector.add("batchcontent_autoup");
		selector.add("batchcontent_autodown");
		return selector;
	}
	
	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		// Only the first entity is read; any others in the array are not checked.
		ExtendedDataEntity extendedDataEntity = extendedDataEntities[0];
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		
		String batchfield = dataEntity.getString("batchfield");

		// Each batch field value maps to its own content field, and a value matching none of the
		// three requires nothing. Throwing ends validation at the first empty content instead of
		// collecting messages.
		if (FcaBatchInputFieldEnum.TRANSTRATEGY.getValue().equals(batchfield)) {
			String batchcontent_strategy = dataEntity.getString("batchcontent_strategy");
			
			if (EmptyUtil.isEmpty(batchcontent_strategy)) {
				throw new FcaException(new AcctGroupErrorCode().BATCHCONTENT_CANNOTNULL());
			}
		}
		if (FcaBatchInputFieldEnum.AUTOTRANSUP.getValue().equals(batchfield)) {
			String batchcontent_autoup = dataEntity.getString("batchcontent_autoup");
			
			if (EmptyUtil.isEmpty(batchcontent_autoup)) {
				throw new FcaException(new AcctGroupErrorCode().BATCHCONTENT_CANNOTNULL());
			}
		}
		if (FcaBatchInputFieldEnum.AUTOTRANSDOWN.getValue().equals(batchfield)) {
			String batchcontent_autodown = dataEntity.getString("batchcontent_autodown");
			
			if (EmptyUtil.isEmpty(batchcontent_autodown)) {
				throw new FcaException(new AcctGroupErrorCode().BATCHCONTENT_CANNOTNULL());
			}
		}
	}
}

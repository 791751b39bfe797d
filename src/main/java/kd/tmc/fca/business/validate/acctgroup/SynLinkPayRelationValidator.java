/*
 * Before the creditor-debtor relation table is generated, requires that at least one selected
 * mother-child account group is enabled.
 */
package kd.tmc.fca.business.validate.acctgroup;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**生成债权关系表校验器
 * 
 *
 */
public class SynLinkPayRelationValidator extends AbstractTmcBizOppValidator{
	
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("enable");
		return selector;
	}
	
	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		

		// Counts the selected groups that are not enabled.
		int size = 0;
		
		for (ExtendedDataEntity data : extendedDataEntities) {
			DynamicObject info = data.getDataEntity();
			boolean enable = info.getBoolean("enable");

			if(!enable)
				size ++ ;
		}
		
		// The exception is thrown only when that count equals the length of dataEntities, so a
		// single enabled row lets the operation go on.
		if(size == dataEntities.length) {
			throw new KDBizException(ResManager.loadKDString("请至少选中一条已启用的母子账户数据。", "SynLinkPayRelationValidator_0", "tmc-fca-business"));
		}
	}
}

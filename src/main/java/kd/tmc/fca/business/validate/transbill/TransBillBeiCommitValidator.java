/*
 * Blocks submitting a bank-account transfer bill unless it is audited and its amount is above
 * zero. It throws a business exception at the first bill that fails, so later bills in the batch
 * are not checked.
 */
package kd.tmc.fca.business.validate.transbill;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fca.common.errorcode.TransErrorCode;

/**
 * @Description: 银行账号提交
 */
public class TransBillBeiCommitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds bill status, amount and accountbank to the parent's field selection loaded with
        // each bill.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("amount");
        selector.add("accountbank");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        TransErrorCode transErrorCode = new TransErrorCode();
        for (ExtendedDataEntity extendedDataEntity : dataEntity){
            DynamicObject info = extendedDataEntity.getDataEntity();
            String billStatus = info.getString("billstatus");
            if(!billStatus.equals(BillStatusEnum.AUDIT.getValue())){
                //单据状态不是已审核时
                throw new KDBizException(transErrorCode.COMMITBE_STATUS());
            }
            BigDecimal amt = info.getBigDecimal("amount");
            // Zero is rejected as well as negatives; for example, 0.00 compares equal to ZERO and
            // fails.
            if(amt.compareTo(BigDecimal.ZERO) <= 0){
                throw new KDBizException(transErrorCode.AMT_MORETHANZERO());
            }

        }
    }
}

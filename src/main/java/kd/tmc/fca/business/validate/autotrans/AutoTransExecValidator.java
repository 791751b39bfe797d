/*
 * Refuses to execute more than one auto-transfer at once by throwing an exception with the
 * batch-operation error code.
 */
package kd.tmc.fca.business.validate.autotrans;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fca.common.errorcode.TransErrorCode;
import kd.tmc.fca.common.exception.FcaException;

/**
 * 自动划转执行校验器
 */
public class AutoTransExecValidator extends AbstractTmcBizOppValidator {

    public AutoTransExecValidator() {
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // A null array or a single entity passes; a batch fails as a whole instead of getting a
        // message per record.
        if (null != dataEntity && dataEntity.length > 1) {
            throw new FcaException(new TransErrorCode().BATCH_OP_ERROR());
        }
    }
}

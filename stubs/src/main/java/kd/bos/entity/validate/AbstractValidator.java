// Stand-in for the platform's kd.bos.entity.validate.AbstractValidator: a validator bound to an operation; its
// error messages take the bill out of the operation, warnings do not.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option = OperateOption.create();
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, ErrorLevel.Error, message);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, ErrorLevel.Warning, message);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, ErrorLevel.Error, message);
    }

    private void add(ExtendedDataEntity dataEntity, ErrorLevel level, String message) {
        OperateErrorInfo info = new OperateErrorInfo(getClass().getSimpleName(), level, dataEntity.getBillPkId());
        info.setMessage(message);
        validateResult.getAllErrorInfo().add(info);
    }
}

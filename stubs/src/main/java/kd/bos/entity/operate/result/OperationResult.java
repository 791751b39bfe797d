// Stand-in for the platform's kd.bos.entity.operate.result.OperationResult: what an operation answers.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success = true;
    private boolean showMessage;
    private String message = "";
    private int billCount;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorOrValidateInfo = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}

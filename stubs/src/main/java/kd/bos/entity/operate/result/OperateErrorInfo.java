// Stand-in for the platform's kd.bos.entity.operate.result.OperateErrorInfo: one message of an operation.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {

    private final String errorCode;
    private final ErrorLevel level;
    private final Object pkValue;
    private String message;

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

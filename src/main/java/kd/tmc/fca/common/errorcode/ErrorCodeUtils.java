/*
 * Wraps the ErrorCode constructor, pairing a code with a message that is already resolved.
 */
package kd.tmc.fca.common.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * 错误码工具
 */
public class ErrorCodeUtils {

    public static ErrorCode create(String code, String message) {
        return new ErrorCode(code, message);
    }
}

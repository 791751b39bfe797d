/*
 * Defines a KDBizException subtype whose only constructor hands an ErrorCode straight to the
 * parent.
 */
package kd.tmc.fca.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 资金调度业务异常，消息为错误码的消息
 */
public class FcaException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public FcaException(ErrorCode errorCode) {
        super(errorCode);
    }
}

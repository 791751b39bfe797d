// Stand-in for the platform's kd.bos.exception.KDBizException: a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    /**
     * This stub keeps only the code's message and drops the code, unlike the platform, which keeps
     * the error code on the exception.
     */
    public KDBizException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }
}

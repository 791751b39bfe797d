// Stand-in for the platform's kd.bos.exception.KDException: the unchecked base of platform errors.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }
}

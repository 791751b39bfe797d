// Stand-in for the platform's kd.bos.entity.ca.VerifySignInfo: the signature check of one bill.
package kd.bos.entity.ca;

public class VerifySignInfo {

    private final boolean success;
    private final String message;

    public VerifySignInfo(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}

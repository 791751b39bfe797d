// Stand-in for the platform's kd.bos.entity.ca.SignScheme: which operations of a form check the CA signature.
package kd.bos.entity.ca;

public class SignScheme {

    private final String verifyOperate;

    public SignScheme(String verifyOperate) {
        this.verifyOperate = verifyOperate;
    }

    /** comma-separated operation keys */
    public String getVerifyOperate() {
        return verifyOperate;
    }
}

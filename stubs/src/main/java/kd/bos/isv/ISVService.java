// Stand-in for the platform's kd.bos.isv.ISVService: the developer whose extension fields may be filled.
package kd.bos.isv;

public class ISVService {

    public static ISVInfo getISVInfo() {
        return new ISVInfo();
    }

    public static class ISVInfo {
        public String getId() {
            return "kd";
        }
    }
}

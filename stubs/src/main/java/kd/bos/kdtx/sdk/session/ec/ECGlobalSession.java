// Stand-in for the platform's kd.bos.kdtx.sdk.session.ec.ECGlobalSession: registers branches on the thread's
// session; they run after the current transaction commits (see standin.Dtx).
package kd.bos.kdtx.sdk.session.ec;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.api.DTXCallback;
import standin.Dtx;

public class ECGlobalSession {

    public static void begin(String sceneCode, DBRoute route, boolean discrete) {
        Dtx.session(true);
    }

    public static void setAsync(boolean async) {
        // branches run after the commit, in order
    }

    public static void setBusinessType(String businessType) {
        // recorded by the platform for its monitor only
    }

    public static void setBusinessInfo(List<String> businessIds) {
        Dtx.session(false).getBusinessIds().addAll(businessIds);
    }

    public static void register(String cloudId, String appId, String serviceName, Param param, String branchKey, Object businessIds) {
        Dtx.session(false).addBranch(appId, serviceName, param);
    }

    public static void setCallback(String appId, DTXCallback callback) {
        Dtx.session(false).setCallback(callback);
    }
}
